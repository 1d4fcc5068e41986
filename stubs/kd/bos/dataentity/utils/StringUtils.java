/*
 * Stand-in for the host platform's kd.bos.dataentity.utils.StringUtils.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
