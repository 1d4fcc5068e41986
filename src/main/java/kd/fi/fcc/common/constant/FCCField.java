/*
 * Base of the field-key constant classes: builds the query names of reference fields.
 */
package kd.fi.fcc.common.constant;

public class FCCField {

    /**
     * 引用字段的id查询名, 如 id("org") 为 "org.id"
     */
    public static String id(String field) {
        return field + ".id";
    }
}
