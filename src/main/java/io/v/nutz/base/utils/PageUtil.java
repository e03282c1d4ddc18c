/*
 * Any value that starts with desc, ignoring case (for example DESCENDING), yields desc; everything
 * else yields asc.
 */
package io.v.nutz.base.utils;

/**
 * 分页工具
 */
public class PageUtil {

    /**
     * 前端排序方式（asc/ascending、desc/descending）转为 SQL 的 asc/desc
     */
    public static String getOrder(String pageOrderBy) {
        return pageOrderBy.toLowerCase().startsWith("desc") ? "desc" : "asc";
    }
}
