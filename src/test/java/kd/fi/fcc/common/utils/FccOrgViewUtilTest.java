/*
 * Tests the org view map and the tree that FccOrgViewUtil builds from it, on the data of HostData.
 */
package kd.fi.fcc.common.utils;

import static kd.fi.fcc.common.utils.HostData.EAST;
import static kd.fi.fcc.common.utils.HostData.ROOT;
import static kd.fi.fcc.common.utils.HostData.SOUTH;
import static kd.fi.fcc.common.utils.HostData.VIEW;
import static kd.fi.fcc.common.utils.HostData.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;

/**
 * Builds the org map from the shared view and turns it into a tree, checking each node's id, text,
 * opened flag and data.
 */
class FccOrgViewUtilTest {

    @Test
    void treeHasTheOpenedRootWithSortedLeafChildren() {
        // The map is keyed by Long org id. With the flag false it holds the three enabled orgs;
        // with it true, CLOSED is added.
        Map<Long, Map<String, String>> orgs = FccOrgViewUtil.getAllOrgByViewId(id(VIEW), null, false);
        assertEquals(4, FccOrgViewUtil.getAllOrgByViewId(id(VIEW), null, true).size());
        Map<Long, List<Map<String, String>>> byParent = orgs.values().stream()
                .collect(Collectors.groupingBy(org -> Long.valueOf(org.get("parentid"))));
        // The children are handed over in descending longnumber order, with SOUTH first, yet the
        // tree is expected to list EAST ("01!02") before SOUTH.
        byParent.values().forEach(children -> children.sort(
                Comparator.comparing((Map<String, String> org) -> org.get("longnumber")).reversed()));

        TreeNode root = FccOrgViewUtil.createRootNode(orgs);
        // Only the id strings in the last argument mark a child as opened, so EAST is opened and
        // SOUTH is not. The root comes out opened anyway.
        FccOrgViewUtil.createChildNodes(byParent, id(ROOT), root, Collections.singleton(String.valueOf(id(EAST))));
        assertEquals(String.valueOf(id(ROOT)), root.getId());
        // Node text is "[number]name", and the node data holds level and isleaf as strings.
        assertEquals("[01]总部", root.getText());
        assertTrue(root.isIsOpened());
        assertEquals("1", ((Map<?, ?>) root.getData()).get("level"));
        assertEquals("0", ((Map<?, ?>) root.getData()).get("isleaf"));
        List<TreeNode> children = root.getChildren();
        assertEquals(2, children.size());
        TreeNode east = children.get(0);
        assertEquals(String.valueOf(id(EAST)), east.getId());
        assertEquals("[02]华东", east.getText());
        assertTrue(east.isIsOpened());
        assertEquals(String.valueOf(id(SOUTH)), children.get(1).getId());
        assertFalse(children.get(1).isIsOpened());
        for (TreeNode child : children) {
            assertEquals("1", ((Map<?, ?>) child.getData()).get("isleaf"));
            assertEquals("2", ((Map<?, ?>) child.getData()).get("level"));
        }
    }

    @Test
    void treeBuildersGiveNullWithoutRootOrRows() {
        Map<Long, Map<String, String>> noRoot = new HashMap<>();
        noRoot.put(1L, Collections.singletonMap("parentid", "5"));
        assertNull(FccOrgViewUtil.createRootNode(noRoot));
        assertNull(FccOrgViewUtil.createChildNodes(new HashMap<>(), 1L, new TreeNode(), Collections.emptySet()));
    }
}
