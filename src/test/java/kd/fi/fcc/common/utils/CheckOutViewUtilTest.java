/*
 * Tests the plan views, copied org structures, org maps, leaf orgs, flow creation, permission
 * items and plan executors of CheckOutViewUtil, on the data of HostData.
 */
package kd.fi.fcc.common.utils;

import static kd.fi.fcc.common.utils.HostData.CLOSED;
import static kd.fi.fcc.common.utils.HostData.DEC;
import static kd.fi.fcc.common.utils.HostData.EAST;
import static kd.fi.fcc.common.utils.HostData.NOV;
import static kd.fi.fcc.common.utils.HostData.ROOT;
import static kd.fi.fcc.common.utils.HostData.SOUTH;
import static kd.fi.fcc.common.utils.HostData.VIEW;
import static kd.fi.fcc.common.utils.HostData.flow;
import static kd.fi.fcc.common.utils.HostData.id;
import static kd.fi.fcc.common.utils.HostData.plan;
import static kd.fi.fcc.common.utils.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;

/**
 * Every test makes fresh plans and flows through HostData, while all of them share the one view
 * and its four orgs.
 */
class CheckOutViewUtilTest {

    private static final String MONTH = CheckoutCycleEnum.MONTH_END.getValue();
    private static final String DAY = CheckoutCycleEnum.DAY_END.getValue();
    private static final String UNCONFIRM = CheckoutFlowStatusEnum.unconfirm.getType();

    /**
     * Finds every row of the entity whose plan field equals the plan's primary key.
     */
    private static List<DynamicObject> rows(String entity, DynamicObject plan) {
        return BusinessDataServiceHelper.find(entity, new QFilter("plan", "=", plan.getPkValue()).toArray());
    }

    /**
     * A set is used, so these checks ignore the order and count of rows; size is asserted
     * separately where it matters.
     */
    private static Set<Long> orgIds(Collection<DynamicObject> rows) {
        return rows.stream().map(row -> row.getLong("org.id")).collect(Collectors.toSet());
    }

    private static Set<Long> ids(DynamicObject... orgs) {
        return Arrays.stream(orgs).map(HostData::id).collect(Collectors.toSet());
    }

    @Test
    void viewIsTheCopiedStructuresElseTheEnabledViewElseZero() {
        DynamicObject copied = plan(MONTH, null);
        DynamicObject other = plan(MONTH, null);
        CheckOutViewUtil.copyOrgStrcutureToFcc(copied);
        assertEquals(id(VIEW), CheckOutViewUtil.getView(null));
        assertEquals(id(VIEW), CheckOutViewUtil.getView(id(other)));
        // This changes the stored row itself. The finally block turns it back on, so that other
        // tests still find an enabled view.
        HostData.stored("fcc_checkout_view", VIEW).set("enable", false);
        try {
            assertEquals(id(VIEW), CheckOutViewUtil.getView(id(copied)));
            assertEquals(0L, CheckOutViewUtil.getView(0L));
            assertEquals(0L, CheckOutViewUtil.getView(id(other)));
        } finally {
            HostData.stored("fcc_checkout_view", VIEW).set("enable", true);
        }
    }

    @Test
    void copyCutsNumberAndNameLeavesBosRowsAndReplacesTheOldCopy() {
        DynamicObject plan = plan(MONTH, null);
        CheckOutViewUtil.copyOrgStrcutureToFcc(plan);
        // Copying twice still leaves four rows, so the second copy replaces the first instead of
        // adding to it.
        CheckOutViewUtil.copyOrgStrcutureToFcc(plan);
        List<DynamicObject> copy = rows("fcc_org_structure", plan);
        // The disabled CLOSED org is copied too, so the copy takes every structure row, enabled or
        // not.
        assertEquals(ids(ROOT, SOUTH, EAST, CLOSED), orgIds(copy));
        assertEquals(4, copy.size());
        DynamicObject east = copy.stream().filter(row -> row.getLong("org.id") == id(EAST)).findFirst().get();
        assertEquals("02", east.getString("number"));
        assertEquals("华东", east.getString("name"));
        assertEquals("01!02", east.getString("longnumber"));
        assertEquals("总部!华东", east.getString("fullname"));
        List<DynamicObject> bos = BusinessDataServiceHelper.find("bos_org_structure",
                new QFilter("org", "=", id(EAST)).toArray());
        assertEquals("01!02", bos.get(0).getString("number"));
        assertEquals("总部!华东", bos.get(0).getString("name"));
    }

    @Test
    void deleteRemovesOnlyThatPlansCopy() {
        DynamicObject plan = plan(MONTH, null);
        DynamicObject other = plan(MONTH, null);
        CheckOutViewUtil.copyOrgStrcutureToFcc(plan);
        CheckOutViewUtil.copyOrgStrcutureToFcc(other);
        CheckOutViewUtil.deleteFccOrgStrcuture(plan);
        assertEquals(0, rows("fcc_org_structure", plan).size());
        assertEquals(4, rows("fcc_org_structure", other).size());
    }

    @Test
    void planOrgMapReadsTheCopyFallsBackToTheViewAndIsCached() {
        DynamicObject plan = plan(MONTH, null);
        CheckOutViewUtil.copyOrgStrcutureToFcc(plan);
        // With the last argument false, only the three enabled orgs come back. With it true,
        // CLOSED is added, giving 4.
        Map<String, Map<String, String>> orgs = CheckOutViewUtil.getAllOrgByViewId(id(plan), null, false);
        assertEquals(Arrays.asList(id(ROOT), id(SOUTH), id(EAST)).stream().map(String::valueOf).collect(Collectors.toSet()),
                orgs.keySet());
        Map<String, String> root = orgs.get(String.valueOf(id(ROOT)));
        assertEquals("0", root.get("parentid"));
        assertEquals("0", root.get("isleaf"));
        Map<String, String> east = orgs.get(String.valueOf(id(EAST)));
        assertEquals(String.valueOf(id(ROOT)), east.get("parentid"));
        assertEquals("1", east.get("isleaf"));
        assertEquals("华东", east.get("name"));
        assertEquals("02", east.get("number"));
        assertEquals("01!02", east.get("longnumber"));
        assertEquals(4, CheckOutViewUtil.getAllOrgByViewId(id(plan), null, true).size());

        CheckOutViewUtil.deleteFccOrgStrcuture(plan);
        // The copy was deleted, yet the same map instance comes back, so the first result is
        // served from a cache.
        assertSame(orgs, CheckOutViewUtil.getAllOrgByViewId(id(plan), null, false));

        DynamicObject uncopied = plan(MONTH, null);
        // A plan without a copy falls back to the view's orgs. The result is a new map with the
        // same keys, and a longnumber filter narrows it to EAST alone.
        Map<String, Map<String, String>> fallback = CheckOutViewUtil.getAllOrgByViewId(id(uncopied), null, false);
        assertNotSame(orgs, fallback);
        assertEquals(orgs.keySet(), fallback.keySet());
        assertEquals(Collections.singleton(String.valueOf(id(EAST))), CheckOutViewUtil.getAllOrgByViewId(id(uncopied),
                new QFilter("longnumber", "=", "01!02"), false).keySet());
    }

    @Test
    void enabledLeafOrgsOfTheView() {
        // ROOT is left out because it is not a leaf, and CLOSED because it is disabled. A view id
        // of 0 gives an empty list instead of an error.
        assertEquals(ids(SOUTH, EAST), orgIds(CheckOutViewUtil.getEnableLeafOrgByView(id(VIEW)).values()));
        assertEquals(ids(SOUTH, EAST), new HashSet<>(CheckOutViewUtil.getAllLeaveOrgs(id(VIEW))));
        assertEquals(0, CheckOutViewUtil.getAllLeaveOrgs(0L).size());
    }

    @Test
    void permittedLeafOrgsFollowTheGrants() {
        PermissionServiceHelper.grant(71L, "47150e89000000ac", Arrays.asList(id(ROOT), id(EAST), id(CLOSED)));
        PermissionServiceHelper.grant(72L, "47150e89000000ac", null);
        RequestContext.get().setCurrUserId(71L);
        assertEquals(ids(EAST), orgIds(CheckOutViewUtil.getHasPermOrgByView(id(VIEW)).values()));
        RequestContext.get().setCurrUserId(72L);
        assertEquals(ids(SOUTH, EAST), orgIds(CheckOutViewUtil.getHasPermOrgByView(id(VIEW)).values()));
        RequestContext.get().setCurrUserId(73L);
        assertEquals(0, CheckOutViewUtil.getHasPermOrgByView(id(VIEW)).size());
    }

    @Test
    void createFlowsAddsUnconfirmedRowsOnlyForOrgsWithoutOneOnTheFlowDate() {
        RequestContext.get().setCurrUserId(81L);
        List<Long> leaves = Arrays.asList(id(SOUTH), id(EAST));
        DynamicObject month = plan(MONTH, null);
        flow(month, EAST, CheckoutFlowStatusEnum.confirm.getType(), NOV);
        CheckOutViewUtil.createFlows(month, leaves);
        List<DynamicObject> added = rows("fcc_checkout_flow_detail", month);
        assertEquals(2, added.size());
        DynamicObject south = added.get(1);
        assertEquals(id(SOUTH), south.getLong("org"));
        assertEquals(UNCONFIRM, south.getString("flowstatus"));
        assertEquals(NOV, south.getDate("flowdate"));
        assertEquals(81L, south.getLong("creator"));

        // For a day plan the flow date is the latest existing flow date, here DEC. EAST already
        // has a DEC row, so only SOUTH is added, giving 3 rows.
        DynamicObject day = plan(DAY, null);
        flow(day, EAST, UNCONFIRM, NOV);
        flow(day, EAST, UNCONFIRM, DEC);
        CheckOutViewUtil.createFlows(day, leaves);
        assertEquals(DEC, rows("fcc_checkout_flow_detail", day).get(2).getDate("flowdate"));
        assertEquals(3, rows("fcc_checkout_flow_detail", day).size());

        // The tests expect no rows in two cases: a month plan whose structure was copied, and a
        // day plan with no flows to take a date from.
        DynamicObject copied = plan(MONTH, null);
        CheckOutViewUtil.copyOrgStrcutureToFcc(copied);
        CheckOutViewUtil.createFlows(copied, leaves);
        DynamicObject noFlowYet = plan(DAY, null);
        CheckOutViewUtil.createFlows(noFlowYet, leaves);
        assertEquals(0, rows("fcc_checkout_flow_detail", copied).size() + rows("fcc_checkout_flow_detail", noFlowYet).size());
    }

    @Test
    void createFlowsForActivePlansSkipsDatelessPlansAndGoesOn() {
        DynamicObject dateless = plan(DAY, "A");
        DynamicObject active = plan(MONTH, "A");
        DynamicObject inactive = plan(MONTH, "B");
        CheckOutViewUtil.createFlows(Collections.singletonList(id(EAST)));
        assertEquals(ids(EAST), orgIds(rows("fcc_checkout_flow_detail", active)));
        assertEquals(0, rows("fcc_checkout_flow_detail", dateless).size() + rows("fcc_checkout_flow_detail", inactive).size());
    }

    @Test
    void permItemIdByNumber() {
        DynamicObject item = save("perm_permitem", "number", "QXX_TEST_9");
        assertEquals(String.valueOf(id(item)), CheckOutViewUtil.getPermItemId("QXX_TEST_9"));
        assertEquals("", CheckOutViewUtil.getPermItemId("QXX_NONE"));
    }

    @Test
    void executorsOfReleasedFlowsOnly() {
        DynamicObject plan = plan(MONTH, null);
        DynamicObject released = flow(plan, EAST, CheckoutFlowStatusEnum.release.getType(), NOV);
        task(released, 7L, 8L);
        task(released, 8L);
        DynamicObject open = flow(plan, SOUTH, UNCONFIRM, NOV);
        task(open, 9L);
        assertEquals(new HashSet<>(Arrays.asList(7L, 8L)), CheckOutViewUtil.getPlanExecutorsByPlan(plan));
    }

    /**
     * Builds one task entry whose multi-value planexecutiontor rows each point to a bos_user
     * through fbasedataid, then saves the whole flow again.
     */
    private static void task(DynamicObject flow, Long... executors) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("taskentry");
        for (Long executor : executors) {
            DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("id", executor);
            DynamicObject value = BusinessDataServiceHelper.newDynamicObject("planexecutiontor");
            value.set("fbasedataid", user);
            task.getDynamicObjectCollection("planexecutiontor").add(value);
        }
        flow.getDynamicObjectCollection("taskentry").add(task);
        SaveServiceHelper.save(new DynamicObject[] { flow });
    }
}
