/*
 * Type row stored in train_edu_type, the table name Nutz derives from the class. Albums point to a
 * type by storing its id in their typeId.
 */
package io.v.nutz.trainEducation.models;

import lombok.Data;
import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 培训教育类型实体类
 */
@Data
@Table
public class TrainEduType {

    /**
     * Set by uuid() before insert; the tests expect a 32-character id, which is the full VARCHAR
     * width.
     */
    @Name
    @Prev(els = @EL("uuid()"))
    @ColDefine(type = ColType.VARCHAR, width = 32)
    @Comment("主键")
    private String id;

    /**
     * 类型名称
     */
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 100)
    @Comment("类型名称")
    private String typeName;

    /**
     * 附件
     */
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 255)
    @Comment("附件")
    private String files;

}
