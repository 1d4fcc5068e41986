/*
 * Stand-in for a sibling app's ContextUtil on the host platform: the current user of RequestContext.
 */
package kd.fi.bd.util;

import kd.bos.context.RequestContext;

public class ContextUtil {

    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
