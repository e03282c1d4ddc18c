package io.v.nutz.base.service;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 分页查询服务
 */
@IocBean(args = "refer:dao")
public class SimpleService extends BaseServiceImpl<Object> {

    public SimpleService(Dao dao) {
        super(dao);
    }
}
