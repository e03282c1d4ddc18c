/*
 * Manages training-education categories: a page view guarded by the trainEdu.type permission,
 * insert, update and delete of TrainEduType rows through the injected Dao, and a paged listing.
 * The listing passes fixed SQL with no condition to SimpleService.listPageMap. Every category is
 * therefore paged, returning only id, typeName and files.
 */
package io.v.nutz.trainEducation.controller;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.SimpleService;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.trainEducation.models.TrainEduType;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@At("/platform/trainEdu/type")
@Ok("json:full")
@IocBean
public class TrainEduTypeController {

    @Inject
    private Dao dao;

    @Inject
    private SimpleService simpleService;

    /**
     * 培训教育：类型前端页面
     */
    @At("")
    @Ok("beetl:/platform/trainEdu/type.html")
    @RequiresPermissions("trainEdu.type")
    public void index(){
    }

    /**
     * 添加分类
     */
    @At
    @ViReturn
    public Object doAdd(@Param("trainEduType") TrainEduType trainEduType) {
        dao.insert(trainEduType);
        return null;
    }

    /**
     * 编辑分类
     */
    @At
    @ViReturn
    public Object doEdit(@Param("trainEduType") TrainEduType trainEduType) {
        // update writes all mapped fields by primary key, so fields absent from the bound entity
        // are stored as null.
        dao.update(trainEduType);
        return null;
    }

    /**
     * 根据id删除分类
     */
    @At
    @ViReturn
    public Object doDelete(String id){
        // Only the category row is deleted here; albums whose typeId points at it are not touched
        // by this call, and an unknown id removes nothing.
        dao.clear(TrainEduType.class, Cnd.where("id","=",id));
        return null;
    }

    /**
     * 分页查询分类表
     */
    @At
    @ViReturn
    public Object pageData(PageForm pageForm) {
        Sql sql = Sqls.create("""
                select
                    id,
                    typeName,
                    files
                from train_edu_type
                """);
        // No sort is given, so which categories land on which page follows whatever order the
        // database returns.
        return simpleService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }
}
