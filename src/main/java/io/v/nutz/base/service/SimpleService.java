/*
 * Adds no members; Ioc builds it from the dao bean exactly as BaseService does.
 */
package io.v.nutz.base.service;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 分页查询服务，与 BaseService 相同
 */
@IocBean(args = "refer:dao")
public class SimpleService extends BaseService {

    public SimpleService(Dao dao) {
        super(dao);
    }
}
