/*
 * Video row in train_edu_video, tied to an album by albumId and to a VOD media file by fileId.
 * Before insert, Nutz fills id with uuid(), createdBy by calling uid() on this entity, and
 * createdAt with now(). coverUrl has no @Column while the other fields do, so Nutz leaves it out
 * of the table.
 */
package io.v.nutz.trainEducation.models;

import lombok.Data;
import org.apache.shiro.SecurityUtils;
import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.interceptor.annotation.PrevInsert;

/**
 * 培训教育视频实体类
 */
@Data
@Table
public class TrainEduVideo {

    /**
     * A 32-character uuid() value, assigned just before insert.
     */
    @Name
    @Prev(els = @EL("uuid()"))
    @ColDefine(type = ColType.VARCHAR, width = 32)
    @Comment("主键")
    private String id;

    /**
     * 专辑ID
     */
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 32)
    @Comment("专辑Id")
    private String albumId;

    /**
     * 视频标题
     */
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 100)
    @Comment("视频标题")
    private String title;

    /**
     * 云点播文件ID
     */
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 64)
    @Comment("云点播文件Id")
    private String fileId;

    /**
     * 播放地址
     */
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 255)
    @Comment("播放地址")
    private String mediaUrl;

    /**
     * 文件大小
     */
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 20)
    @Comment("文件大小")
    private String fileSize;

    /**
     * 视频时长：秒
     */
    @Column
    @Comment("视频时长（秒）")
    private Long fileDuration;

    /**
     * 上传用户
     */
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 32)
    @Comment("上传用户")
    @PrevInsert(els = @EL("$me.uid()"))
    private String createdBy;

    /**
     * 上传时间：毫秒
     */
    @Column
    @Comment("上传时间")
    @PrevInsert(els = @EL("now()"))
    private Long createdAt;

    /**
     * 封面地址，取自云点播
     */
    private String coverUrl;

    /**
     * Called at insert time through the $me.uid() EL on createdBy. It returns the current Shiro
     * subject's principal cast to String, so a principal that is not a String throws
     * ClassCastException.
     */
    public String uid() {
        return (String) SecurityUtils.getSubject().getPrincipal();
    }

}
