/*
 * Ioc builds it by passing the bean named dao to the constructor, with the entity type left as
 * Object.
 */
package io.v.nutz.base.service;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 通用查询服务
 */
@IocBean(args = "refer:dao")
public class BaseService extends BaseServiceImpl<Object> {

    public BaseService(Dao dao) {
        super(dao);
    }
}
