package io.v.nutz.base.service;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import java.util.List;
import java.util.Map;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 通用查询服务
 */
@IocBean(args = "refer:dao")
public class BaseService extends BaseServiceImpl<Object> {

    public BaseService(Dao dao) {
        super(dao);
    }

    /**
     * 查询结果以 Map 列表返回
     */
    public List<Map> listMap(Sql sql) {
        sql.setCallback(Sqls.callback.maps());
        dao().execute(sql);
        return sql.getList(Map.class);
    }
}
