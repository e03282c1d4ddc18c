package io.v.nutz.trainEducation.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Table;

/**
 * 培训教育视频观看记录实体类
 */
@Data
@Table
public class TrainEduVideoWatchRecord {

    /**
     * 观看用户
     */
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 32)
    @Comment("观看用户")
    private String userId;

    /**
     * 观看视频ID
     */
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 32)
    @Comment("观看视频Id")
    private String videoId;

    /**
     * 专辑ID
     */
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 32)
    @Comment("专辑Id")
    private String albumId;

    /**
     * 观看时长：秒
     */
    @Column
    @Comment("观看时长（秒）")
    private Long watchDuration;

}
