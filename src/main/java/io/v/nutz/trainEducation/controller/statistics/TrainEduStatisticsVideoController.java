/*
 * Serves album-level video statistics. index renders the page behind a permission check. pageData
 * lists albums with their type name, total video duration and distinct watcher count.
 * getWatchDuration lists each watcher's summed watch time for one album. Both data actions build
 * raw SQL and page it through BaseService.
 */
package io.v.nutz.trainEducation.controller.statistics;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.modules.models.PageForm;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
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
@At("/platform/trainEdu/statistics/video")
@Ok("json:full")
public class TrainEduStatisticsVideoController {
    @Inject
    private Dao dao;
    @Inject
    private BaseService baseService;

    /**
     * 主页面
     */
    @At("")
    @Ok("beetl:/platform/trainEdu/statistics/video.html")
    @RequiresPermissions("trainEdu.statistics.video")
    public void index(){
    }

    /**
     * @return 分页列表数据
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm pageForm) {
    // Correlated subqueries compute per-album totals, so the outer LEFT JOIN on type keeps one row
    // per album. An album with no videos gets a null sumDuration rather than 0, and one with no
    // watch records gets studyNum 0.
    Sql sql = Sqls.create("SELECT\n" +
            "\ttea.*,\n" +
            "\ttet.typeName,\n" +
            "\t( SELECT sum( fileDuration ) FROM train_edu_video WHERE albumId = tea.id ) AS sumDuration,\n" +
            "\t( SELECT count( DISTINCT ( userid )) FROM train_edu_video_watch_record WHERE albumId = tea.id ) AS studyNum\n" +
            "FROM\n" +
            "\ttrain_edu_album tea\n" +
            "\tLEFT JOIN train_edu_type tet ON tet.id = tea.typeId \n" +
            "$condition\n");
    // The empty Cnd fills the $condition placeholder with no filter, so no album is excluded.
    Cnd cnd = Cnd.NEW();
    sql.setCondition(cnd);
    return baseService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
}

    /**
     * 某专辑各个用户观看时长
     * @param albumId 专辑Id
     * @return 用户观看时长
     */
    @At
    @ViReturn
    public Object getWatchDuration(PageForm pageForm, String albumId) {
    // Sums watchDuration per user for the album bound to @albumId. Because users are LEFT JOINed,
    // a record whose user row is missing still yields a row with null user columns. Example:
    // records of 120 and 300 seconds by one user give studyDuration 420.
    Sql sql = Sqls.create("SELECT\n" +
            "\tu.username,\n" +
            "\tu.loginname,\n" +
            "\tu.unitname,\n" +
            "\tu.unionname,\n" +
            "\tsum( tevwr.watchDuration ) AS studyDuration\n" +
            "FROM\n" +
            "\t`train_edu_video_watch_record` tevwr\n" +
            "\tLEFT JOIN `user` u ON u.id = tevwr.userId\n" +
            "WHERE\n" +
            "\ttevwr.albumId = @albumId\n" +
            "GROUP BY\n" +
            "\ttevwr.userId\n");
    sql.setParam("albumId", albumId);
    return baseService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
}

}
