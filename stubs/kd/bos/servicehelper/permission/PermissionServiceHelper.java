/*
 * Stand-in for the host platform's PermissionServiceHelper: answers from the grants it holds. A
 * user holds a permission item on listed orgs or on all orgs; no grant, no org.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    private static final Map<String, List<Long>> GRANTS = new ConcurrentHashMap<>();

    /**
     * Grants the user the permission item on the listed orgs; null grants it on all orgs.
     */
    public static void grant(long userId, String permItemId, List<Long> orgIds) {
        GRANTS.put(userId + "/" + permItemId, orgIds == null ? Collections.singletonList(null) : new ArrayList<>(orgIds));
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItemId) {
        List<Long> orgIds = GRANTS.getOrDefault(userId + "/" + permItemId, Collections.emptyList());
        boolean all = orgIds.contains(null);
        return new HasPermOrgResult(all, all ? new ArrayList<>() : new ArrayList<>(orgIds));
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entity,
                                                  String permItemId) {
        return getAllPermOrgs(userId, appId, entity, permItemId);
    }
}
