/*
 * Album row stored in train_edu_album, the table name Nutz derives from the class. eduType is not
 * a column: @One ties it through typeId to a TrainEduType id. Nutz fills it only when links are
 * fetched, not on a plain fetch.
 */
package io.v.nutz.trainEducation.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.One;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 培训教育专辑实体类
 */
@Data
@Table
public class TrainEduAlbum {

    /**
     * uuid() runs before insert and yields 32 characters, which matches the column width.
     */
    @Name
    @Prev(els = @EL("uuid()"))
    @ColDefine(type = ColType.VARCHAR, width = 32)
    @Comment("主键")
    private String id;

    /**
     * 专辑标题
     */
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 100)
    @Comment("专辑标题")
    private String title;

    /**
     * 类型ID
     */
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 32)
    @Comment("类型Id")
    private String typeId;

    /**
     * 所属类型
     */
    @One(field = "typeId")
    private TrainEduType eduType;

}
