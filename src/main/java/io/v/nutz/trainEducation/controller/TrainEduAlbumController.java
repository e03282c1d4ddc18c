/*
 * Serves the album part of the training-education area over Nutz MVC: a page view guarded by the
 * trainEdu.album permission, insert, update and delete of album rows through the injected Dao, and
 * two listing queries. The paged queries build raw SQL whose $condition placeholder is filled from
 * a Cnd. They then hand it to SimpleService.listPageMap with the page number and size taken from
 * the request. The add, edit and delete actions return null once the Dao call completes.
 */
package io.v.nutz.trainEducation.controller;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.SimpleService;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.trainEducation.models.TrainEduAlbum;

import java.util.List;
import java.util.regex.Pattern;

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
import org.nutz.mvc.annotation.Param;

@At("/platform/trainEdu/album")
@Ok("json:full")
@IocBean
public class TrainEduAlbumController {

    /**
     * Accepts a bare identifier or one table-qualified name such as tea.title, so only
     * column-shaped text reaches the LIKE condition; a value like "title or 1" fails the match and
     * the search is skipped.
     */
    private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

    @Inject
    private Dao dao;

    @Inject
    private SimpleService simpleService;

    /**
     * 培训教育：专辑前端页面
     */
    @At("")
    @Ok("beetl:/platform/trainEdu/album.html")
    @RequiresPermissions("trainEdu.album")
    public void index() {
    }

    @At
    @ViReturn
    public Object doAdd(TrainEduAlbum trainEduAlbum) {
        dao.insert(trainEduAlbum);
        return null;
    }

    @At
    @ViReturn
    public Object doEdit(TrainEduAlbum trainEduAlbum) {
        // update writes every mapped field by primary key, unlike the updateIgnoreNull used for
        // videos, so fields missing from the request are stored as null.
        dao.update(trainEduAlbum);
        return null;
    }

    @At
    @ViReturn
    public Object doDelete(String id) {
        // Deletes through a condition rather than by entity, so an unknown id simply removes no
        // rows.
        dao.clear(TrainEduAlbum.class, Cnd.where("id", "=", id));
        return null;
    }

    /**
     * 分页查询专辑
     */
    @At
    @ViReturn
    public Object pageData(PageForm page, String typeId){
        // count(tev.id) counts only matched videos, so an album with no videos still appears once
        // with videoCount 0, and an album whose type row is missing gets a null typeName.
        Sql sql = Sqls.create("""
                SELECT
                	tea.*,
                	count( tev.id ) AS videoCount,
                	tet.typeName
                FROM
                	train_edu_album tea
                	LEFT JOIN train_edu_video tev ON tev.albumId = tea.id
                	LEFT JOIN train_edu_type tet ON tet.id = tea.typeId
                $condition
                """);
        Cnd cnd = Cnd.NEW();
        // The keyword filter is added only when the column name passes isColumnName and the
        // keyword is not blank; otherwise the search is ignored.
        if (isColumnName(page.getSearchName()) && StrUtil.isNotBlank(page.getSearchKeyword())) {
            cnd.and(Cnd.likeEX(page.getSearchName(), page.getSearchKeyword())); //模糊查询
        }
        // andEX drops the condition when typeId is empty, so omitting it lists albums of every
        // type.
        cnd.andEX("tea.typeId", "=", typeId);
        // Grouping by album id folds the one-row-per-video join back to one row per album; without
        // it the count would collapse all albums into a single row.
        cnd.groupBy("tea.id");
        sql.setCondition(cnd);
        return simpleService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    /**
     * 查询所有专辑
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getAllAlbum() {
        // A null condition selects every album, and fetchLinks then loads the eduType link for
        // each one in the list.
        List<TrainEduAlbum> list = dao.query(TrainEduAlbum.class, null);
        dao.fetchLinks(list, "eduType");
        return list;
    }

    /**
     * 根据typeId查询专辑
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getAlbumByTypeId(@Param("typeId")String typeId, PageForm pageForm) {
        Sql sql = Sqls.create("select * from train_edu_album $condition");
        Cnd cnd = Cnd.NEW();
        // As in pageData, an empty typeId adds no filter and every album is paged.
        cnd.andEX("typeId","=",typeId);
        sql.setCondition(cnd);
        return simpleService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }

    /**
     * Null is rejected before matching, because Pattern.matcher throws on null input.
     */
    private static boolean isColumnName(String name) {
        return name != null && COLUMN_NAME.matcher(name).matches();
    }
}
