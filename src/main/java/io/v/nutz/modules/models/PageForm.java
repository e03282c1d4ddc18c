/*
 * Paging, search and sort request fields; Lombok @Data generates their accessors, equals and
 * toString.
 */
package io.v.nutz.modules.models;

import lombok.Data;

/**
 * 分页查询参数
 */
@Data
public class PageForm {

    private int pageNumber;

    private int pageSize;

    private String searchName;

    private String searchKeyword;

    private String pageOrderName;

    private String pageOrderBy;
}
