/*
 * Manages training videos whose media lives in Tencent Cloud VOD while their metadata rows live in
 * train_edu_video. Uploads arrive as multipart requests: the file goes to VOD through
 * TencentVideoService, and the returned fileId and media URL are stored with the JSON-described
 * record. Size and duration read from the local temp file are stored alongside them. Editing with
 * a new file uploads first, updates the row, then deletes the old VOD media; deleting removes the
 * VOD media before the row. Listing merges cover URLs fetched from VOD by fileId into the stored
 * records.
 */
package io.v.nutz.trainEducation.controller;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import com.qcloud.vod.model.VodUploadResponse;
import com.tencentcloudapi.common.exception.TencentCloudSDKException;
import com.tencentcloudapi.vod.v20180717.models.DeleteMediaResponse;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.trainEducation.models.TrainEduVideo;
import io.v.nutz.trainEducation.util.TencentVideoService;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;
import org.nutz.mvc.annotation.Param;
import org.nutz.mvc.upload.TempFile;
import org.nutz.mvc.upload.UploadAdaptor;

@At("/platform/trainEdu/video")
@Ok("json:full")
@IocBean
public class TrainEduVideoController {

    /**
     * Same identifier check as in the album controller: one name, optionally table-qualified,
     * guards both the search column and the sort column.
     */
    private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

    @Inject
    private Dao dao;

    @Inject
    private BaseService baseService;

    /**
     * 培训教育：视频前端页面
     */
    @At("")
    @Ok("beetl:/platform/trainEdu/video.html")
    @RequiresPermissions("trainEdu.video")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm page, String albumId) {
        // createdAt is treated as epoch milliseconds: dividing by 1000 gives the seconds
        // FROM_UNIXTIME expects, for example 1500 becomes 1.5, formatted to second precision.
        Sql sql = Sqls.create("""
                SELECT
                	tev.*,
                	tea.title AS albumTitle,
                	u.username AS createUserName,
                	FROM_UNIXTIME(tev.createdAt/1000,'%Y-%m-%d %H:%i:%s') AS createTime
                FROM
                	train_edu_video tev
                	LEFT JOIN train_edu_album tea ON tea.id = tev.albumId
                	LEFT JOIN sys_user u on u.id = tev.createdBy
                $condition
                """);
        Cnd cnd = Cnd.NEW();
        // With an empty albumId, andEX adds nothing and videos of all albums are paged.
        cnd.andEX("tev.albumId","=", albumId);
        if (isColumnName(page.getSearchName()) && StrUtil.isNotBlank(page.getSearchKeyword())) {
            cnd.and(Cnd.likeEX(page.getSearchName(), page.getSearchKeyword())); //模糊查询
        }
        // Sorting is added only for an identifier-shaped column with a non-blank direction;
        // PageUtil.getOrder turns the request value into the order that Cnd.orderBy takes.
        if (isColumnName(page.getPageOrderName()) && StrUtil.isNotBlank(page.getPageOrderBy())) {
            cnd.orderBy(page.getPageOrderName(), PageUtil.getOrder(page.getPageOrderBy()));
        }
        sql.setCondition(cnd);
        return baseService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    /**
     * 添加视频
     */
    @At
    @AdaptBy(type = UploadAdaptor.class, args = {"ioc:fileUpload"})
    @POST
    @ViReturn
    public Object doAdd(@Param("file") TempFile file, @Param("data") String data) {
        // The JSON is parsed before the try block, so malformed data escapes as an exception
        // instead of becoming Result.error.
        TrainEduVideo trainEduVideo = Json.fromJson(TrainEduVideo.class, data);
        try {
            // A missing file part throws inside the try and is reported as Result.error, just like
            // a failed upload.
            VodUploadResponse response = TencentVideoService.uploadFile(file.getFile(), TencentVideoService.trainEducationClassId);
            String fileId = response.getFileId();
            String mediaUrl = response.getMediaUrl();
            // Size and duration are read from the local temp file, not from the VOD response.
            trainEduVideo.setFileSize(TencentVideoService.getFileLength(file.getFile()));
            trainEduVideo.setFileDuration(TencentVideoService.getFileDuration(file.getFile()));
            trainEduVideo.setMediaUrl(mediaUrl);
            trainEduVideo.setFileId(fileId);
            // The row is inserted only after the upload returned, so a failed upload leaves no row
            // behind.
            dao.insert(trainEduVideo);
        } catch (Exception e){
            e.printStackTrace();
            return Result.error();
        }
        return null;
    }

    @At
    @AdaptBy(type = UploadAdaptor.class, args = {"ioc:fileUpload"})
    @POST
    @ViReturn
    public Object doEdit(@Param("file") TempFile file, @Param("data") String data){
        TrainEduVideo trainEduVideo = Json.fromJson(TrainEduVideo.class, data);
        if(file != null){
            try{
                // The previous fileId must be read from the incoming data before setFileId
                // overwrites it, which means the client has to send the current fileId inside
                // data.
                String oldFileId = trainEduVideo.getFileId();
                VodUploadResponse response = TencentVideoService.uploadFile(file.getFile(), TencentVideoService.trainEducationClassId);
                String fileId = response.getFileId();
                String mediaUrl = response.getMediaUrl();
                trainEduVideo.setFileSize(TencentVideoService.getFileLength(file.getFile()));
                trainEduVideo.setFileDuration(TencentVideoService.getFileDuration(file.getFile()));
                trainEduVideo.setMediaUrl(mediaUrl);
                trainEduVideo.setFileId(fileId);
                // updateIgnoreNull writes only non-null fields, so attributes missing from data
                // keep their stored values.
                dao.updateIgnoreNull(trainEduVideo);
                // The old media is removed only after the row points at the new one; if this
                // deletion throws, Result.error is returned even though the row is already
                // updated.
                TencentVideoService.deleteFile(oldFileId,TencentVideoService.subAppId);
            } catch (Exception e){
                e.printStackTrace();
                return Result.error();
            }
        } else {
            // Without a file only the metadata changes, and the VOD media is left as it is.
            dao.updateIgnoreNull(trainEduVideo);
        }
        return null;
    }

    @At
    @ViReturn
    public Object doDelete(String id) {
        // The row is fetched first because its fileId is needed for the VOD deletion; an unknown
        // id returns Result.error.
        TrainEduVideo eduVideo = dao.fetch(TrainEduVideo.class, Cnd.where("id", "=", id));
        if (eduVideo == null) {
            return Result.error();
        }
        String fileId = eduVideo.getFileId();
        try {
            // Remote deletion comes before the row deletion, so a TencentCloudSDKException leaves
            // the row in place and falls through to Result.error.
            DeleteMediaResponse deleteMediaResponse = TencentVideoService.deleteFile(fileId,TencentVideoService.subAppId);
            System.out.println(deleteMediaResponse);
            dao.delete(eduVideo);
            return Result.success();
        } catch (TencentCloudSDKException e) {
            e.printStackTrace();
        }
        return Result.error();
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object getVideoList(@Param("albumId")String albumId){
        List<TrainEduVideo> list = dao.query(TrainEduVideo.class, Cnd.where("albumId","=",albumId));

        List<String> fileIdsList = list.stream().map(TrainEduVideo::getFileId).collect(Collectors.toList());
        // All fileIds of the album go to VOD in one batch call rather than one call per video.
        List<HashMap<String,String>> mediaCoverInfos = TencentVideoService.getMediaCoverInfo(fileIdsList.toArray(new String[0]));

        for(TrainEduVideo trainEduVideo : list){
            // Each video is matched against the returned list by fileId with a linear search; a
            // video without a matching entry keeps coverUrl unset, so three videos with two
            // returned entries leave one without a cover.
            Optional<HashMap<String,String>> mediaCoverInfo = mediaCoverInfos.stream().filter(v -> v.get("fileId").equals(trainEduVideo.getFileId())).findFirst();
            mediaCoverInfo.ifPresent(info -> trainEduVideo.setCoverUrl(info.get("coverUrl")));
        }
        return list;
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object getDescribeMediaInfos(@Param("fileId")String fileId){
        // Wraps the single fileId in an array to reuse the batch lookup and returns its list of
        // maps unchanged.
        return TencentVideoService.getMediaCoverInfo(new String[]{fileId});
    }

    private static boolean isColumnName(String name) {
        return name != null && COLUMN_NAME.matcher(name).matches();
    }
}
