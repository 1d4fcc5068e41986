/*
 * Loads the org-structure rows of one org view into a map keyed by org id and turns them into a
 * TreeNode hierarchy. createRootNode picks the row whose parent id is "0". createChildNodes then
 * walks down recursively through a parent-to-children map supplied by the caller, so the caller
 * must group the loaded rows by parent id first. Along the way it attaches children, marks leaves,
 * records each node's depth and sorts siblings. Node data is kept as string maps, and the
 * recursion expects each node's data to be a HashMap.
 */
package kd.fi.fcc.common.utils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class FccOrgViewUtil {
    /**
     * 根据指定的组织视图id获取全部组织
     * @param orgViewSchemaId 组织视图id
     * @param qFilter 过滤条件
     * @param isIncludeDisable 是否包括不启用的组织
     * @return 结构体 <组织id, <组织字段名称, 组织字段值>>
     */
    public static Map<Long, Map<String, String>> getAllOrgByViewId(Long orgViewSchemaId, QFilter qFilter,
                                                                   boolean isIncludeDisable) {
        // Rows are always limited to the given view. A caller filter is ANDed in when present, and
        // disabled orgs are excluded unless isIncludeDisable is true.
        QFilter orgViewIdFilter =  new QFilter("view", "=", orgViewSchemaId);
        if (qFilter != null){
            orgViewIdFilter.and(qFilter);
        }
        if (!isIncludeDisable){
            orgViewIdFilter.and(new QFilter("org.enable", "=", "1"));
        }
        Map<Long, Map<String, String>> orgTreeMap = new HashMap<>();
        try (DataSet data = QueryServiceHelper.queryDataSet("kd.bd.AccountingSysViewPlugin.getAllOrgByViewId()",
                "bos_org_structure",
                "id," + "org.id,org.name,org.number,parent.id,isleaf,longnumber", orgViewIdFilter.toArray(), "longnumber");) {
            while (data.hasNext()) {
                // Each row becomes a map of strings. The display name is "[number]name", so number
                // 01 and name HQ give "[01]HQ". A later row with the same org id overwrites an
                // earlier one, and the rows arrive ordered by longnumber.
                Map<String, String> mtree = new HashMap<>();
                Row row = data.next();
                Long id = row.getLong("org.id");
                String orgNumber = row.getString("org.number");
                String orgName = row.getString("org.name");
                mtree.put("id", id.toString());
                mtree.put("name", "[" + orgNumber + "]" + orgName);
                mtree.put("number", orgNumber);
                mtree.put("parentid", String.valueOf(row.getLong("parent.id")));
                mtree.put("isleaf", (row.getBoolean("isleaf")) ? "1" : "0");
                mtree.put("longnumber", row.getString("longnumber"));
                orgTreeMap.put(id, mtree);
            }
        }
        return orgTreeMap;
    }

    public static TreeNode createChildNodes(Map<Long, List<Map<String, String>>> orgTreeParentToChildrenMap,
                                            Long rootId, TreeNode root, Set<String> expandIds) {
        // Returns null when any input is missing or the map is empty. Otherwise it fills root in
        // place and returns that same node.
        if ((orgTreeParentToChildrenMap == null) || (rootId == null)
                || (orgTreeParentToChildrenMap.size() == 0) || (root == null)) {
            return null;
        }
        buildTreeNode(orgTreeParentToChildrenMap, rootId, root, expandIds);
        return root;
    }

    private static void buildTreeNode(Map<Long, List<Map<String, String>>> orgTreeParentToChildrenMap, Long rootId, TreeNode treeNode, Set<String> expandIds) {
        //先寻找当前节点的子节点
        List<Map<String, String>> childList = orgTreeParentToChildrenMap.get(rootId);
        // The cast requires the node's data to be a HashMap. createRootNode and the child step
        // below both set one.
        HashMap<String, String> dataMap = (HashMap) treeNode.getData();
        //如果当前节点没有子节点，标记为叶子节点
        if ((childList == null) || (childList.size() == 0)) {
            dataMap.put("isleaf", "1");
            return;
        }
        for (Map<String, String> org : childList) {
            TreeNode childrenTree = new TreeNode();
            String orgid = org.get("id");
            Long orgLongId = Long.valueOf(orgid);
            // A child with id 0 or an empty name is skipped together with its whole subtree.
            if (!Long.valueOf(0L).equals(orgLongId)) {
                if (!StringUtils.isEmpty(org.get("name"))) {
                    childrenTree.setParentid(org.get("parentid"));
                    childrenTree.setId(orgid);
                    childrenTree.setText(org.get("name"));
                    childrenTree.setIsOpened(expandIds.contains(orgid));
                    childrenTree.setLongNumber(org.get("longnumber"));
                    HashMap<String, String> childDataMap = new HashMap<>(3);
                    childDataMap.put("isleaf", "0");
                    // Depth is the number of "!"-separated segments in longnumber, so "01!02!05"
                    // gives level 3.
                    childDataMap.put("level", String.valueOf(childrenTree.getLongNumber().split("!").length));
                    childrenTree.setData(childDataMap);
                    treeNode.addChild(childrenTree);
                    buildTreeNode(orgTreeParentToChildrenMap, orgLongId, childrenTree, expandIds);
                }
            }
        }
        // Siblings are sorted only after all their subtrees have been built.
        sortTreeNode(treeNode.getChildren());
    }

    public static void sortTreeNode(List<TreeNode> nodes){
        if ((nodes != null) && (!nodes.isEmpty())){
            nodes.sort(new Comparator<TreeNode>() {
                @Override
                public int compare(TreeNode o1, TreeNode o2) {
                    // Level and then longnumber are compared as text, not as numbers.
                    int levelCompareResult = ((String)((Map) o1.getData()).get("level"))
                            .compareTo((String)((Map) o2.getData()).get("level"));
                    if (levelCompareResult != 0){
                        return levelCompareResult;
                    }else {
                        return o1.getLongNumber().compareTo(o2.getLongNumber());
                    }
                }
            });
        }
    }

    public static TreeNode createRootNode(Map<Long, Map<String, String>> orgTreeMap) {
        // Roots are entries whose parentid string is "0". If several exist, the first in the key
        // set's iteration order is used.
        Map<Long, Map<String, String>> rootIdMap = orgTreeMap.entrySet().stream().filter((v) -> "0".equals(v.getValue().get("parentid")))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        Set<Long> rootIdSet = rootIdMap.keySet();
        if (rootIdSet.isEmpty()) {
            return null;
        }
        Long rootId = rootIdSet.toArray(new Long[0])[0];
        String rootName = orgTreeMap.get(rootId).get("name");
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId(rootId.toString());
        root.setText(rootName);
        // Only the root is opened by default, has level "1" and carries a fullname entry.
        root.setIsOpened(true);
        root.setLongNumber(orgTreeMap.get(rootId).get("longnumber"));
        HashMap<String, String> dataMap = new HashMap<>();
        dataMap.put("isleaf", "0");
        dataMap.put("level", "1");
        dataMap.put("fullname", rootName);
        root.setData(dataMap);
        return root;
    }

}
