/*
 * Records how long the current user watched a training video: besides the page view guarded by
 * trainEdu.study, its one action binds a TrainEduVideoWatchRecord from the request and inserts it.
 * The user id comes from the Shiro subject rather than the request, so it follows the
 * authenticated login.
 */
package io.v.nutz.trainEducation.controller;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.trainEducation.models.TrainEduVideoWatchRecord;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * 培训教育：学习
 */
@At("/platform/trainEdu/study")
@Ok("json:full")
@IocBean
public class TrainStudyController {

    @Inject
    private Dao dao;

    @Inject
    private BaseService baseService;

    /**
     * 培训教育：学习前端页面
     */
    @At("")
    @Ok("beetl:/platform/trainEdu/study.html")
    @RequiresPermissions("trainEdu.study")
    public void index() {
    }

    /**
     * 记录当前用户的观看时长（秒）
     */
    @At
    @ViReturn
    @RequiresAuthentication
    public Object doAdd(TrainEduVideoWatchRecord trainEduVideoWatchRecord) {
        // The principal is cast to String, so this works only with a String principal, and any
        // userId sent by the client is overwritten.
        trainEduVideoWatchRecord.setUserId((String) SecurityUtils.getSubject().getPrincipal());
        // Each call inserts a new row, so repeated reports for the same video accumulate instead
        // of replacing one another.
        dao.insert(trainEduVideoWatchRecord);
        return null;
    }
}
