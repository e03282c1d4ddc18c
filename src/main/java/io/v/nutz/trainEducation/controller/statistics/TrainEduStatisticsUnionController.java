/*
 * Serves union learning-rate statistics. index renders the page behind a permission check.
 * pageData returns one page of rows, each group counting its distinct users and how many of them
 * have at least one video watch record. searchType picks whether rows are grouped by union or by
 * unit, and the chosen SQL goes to BaseService for paging.
 */
package io.v.nutz.trainEducation.controller.statistics;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.modules.models.PageForm;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * 统计控制器
 */
@IocBean
@At("/platform/trainEdu/statistics/union")
@Ok("json:full")
public class TrainEduStatisticsUnionController {
    @Inject
    private Dao dao;
    @Inject
    private BaseService baseService;

    /**
     * 主页面
     */
    @At("")
    @Ok("beetl:/platform/trainEdu/statistics/union.html")
    @RequiresPermissions("trainEdu.statistics.union")
    public void index() {
    }

    /**
     * 工会学习率统计
     *
     * @param page       分页参数
     * @param searchType 查询条件
     * @return 统计数据
     */
    @At
    @ViReturn
    public Object pageData(PageForm page, String searchType) {
        Sql sql;
        // A null or empty searchType, or exactly the union-analysis label, groups by union. Any
        // other value, including an unrecognised one, falls through to grouping by unit.
        if (searchType == null || searchType.equals("") || searchType.equals("按部门工会分析")) {
            // The LEFT JOINs keep unions that have no users or no watch records, so those rows
            // show zero counts. COUNT DISTINCT stops a user with several records from being
            // counted twice. Example: a union with 3 users, one of whom has 5 records, gives
            // unionSum 3 and studyNum 1.
            sql = Sqls.create("SELECT\n" +
                    "\tgh.id,\n" +
                    "\tgh.unionname AS unionName,\n" +
                    "\tgh.unioncode AS unionCode,\n" +
                    "\tCOUNT(DISTINCT u.id) AS unionSum,\n" +
                    "\tCOUNT(DISTINCT ( tevwr.userId )) AS studyNum\n" +
                    "FROM\n" +
                    "\tsys_union gh\n" +
                    "\tLEFT JOIN `user` u ON u.unionid = gh.id\n" +
                    "\tLEFT JOIN train_edu_video_watch_record tevwr ON tevwr.userId = u.id\n" +
                    "GROUP BY\n" +
                    "\tgh.id\n" +
                    "ORDER BY\n" +
                    "\tgh.unioncode ASC\n");
        } else {
            // Same counts per unit, joined on u.unitid. The user total keeps the alias unionSum,
            // so both branches return that key, while the name and code columns come back as
            // unitName and unitCode.
            sql = Sqls.create("SELECT\n" +
                    "\tdw.id,\n" +
                    "\tdw.`name` AS unitName,\n" +
                    "\tdw.unitcode AS unitCode,\n" +
                    "\tCOUNT( DISTINCT u.id ) AS unionSum,\n" +
                    "\tCOUNT(DISTINCT ( tevwr.userId )) AS studyNum\n" +
                    "FROM\n" +
                    "\tsys_unit dw\n" +
                    "\tLEFT JOIN `user` u ON u.unitid = dw.id\n" +
                    "\tLEFT JOIN train_edu_video_watch_record tevwr ON tevwr.userId = u.id\n" +
                    "GROUP BY\n" +
                    "\tdw.id\n" +
                    "ORDER BY\n" +
                    "\tdw.unitcode ASC\n");

        }
        return baseService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }


}
