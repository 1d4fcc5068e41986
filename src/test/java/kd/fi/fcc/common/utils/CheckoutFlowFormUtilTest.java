/*
 * Tests the task keys, pre-task mappings, flow existence checks and release and unrelease of
 * CheckoutFlowFormUtil, on the data of HostData.
 */
package kd.fi.fcc.common.utils;

import static kd.fi.fcc.common.utils.HostData.CLOSED;
import static kd.fi.fcc.common.utils.HostData.DEC;
import static kd.fi.fcc.common.utils.HostData.EAST;
import static kd.fi.fcc.common.utils.HostData.NOV;
import static kd.fi.fcc.common.utils.HostData.SOUTH;
import static kd.fi.fcc.common.utils.HostData.flow;
import static kd.fi.fcc.common.utils.HostData.id;
import static kd.fi.fcc.common.utils.HostData.plan;
import static kd.fi.fcc.common.utils.HostData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;

/**
 * All data comes from HostData. The tests that release flows depend on which user is current and
 * on which permission items exist.
 */
class CheckoutFlowFormUtilTest {

    private static final String MONTH = CheckoutCycleEnum.MONTH_END.getValue();
    private static final String DAY = CheckoutCycleEnum.DAY_END.getValue();
    private static final String UNCONFIRM = CheckoutFlowStatusEnum.unconfirm.getType();
    private static final String CONFIRM = CheckoutFlowStatusEnum.confirm.getType();
    private static final String RELEASE = CheckoutFlowStatusEnum.release.getType();

    /**
     * Reads the stored row, not the test's own object, so that changes saved by the utility are
     * seen.
     */
    private static String status(DynamicObject flow) {
        return HostData.stored("fcc_checkout_flow_detail", flow).getString("flowstatus");
    }

    /**
     * The suffix selects the field names. An empty suffix fills the fields getCopyKey reads, and
     * "_id" fills those getKey reads. Both are given 101, 7, the type and 3.
     */
    private static DynamicObject task(String prefix, Object type) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("taskentry");
        task.set("tasknumber" + prefix, 101L);
        task.set("ebizorg" + prefix, 7L);
        task.set("type", type);
        task.set("bizbooktype" + prefix, 3L);
        return task;
    }

    @Test
    void taskKeysTurnABlankTypeIntoOneSpace() {
        assertEquals("101-7- -3", CheckoutFlowFormUtil.getCopyKey(task("", "")));
        assertEquals("101-7- -3", CheckoutFlowFormUtil.getKey(task("_id", null)));
        assertEquals("101-7-T-3", CheckoutFlowFormUtil.getKey(task("_id", "T")));
    }

    private static DynamicObjectCollection entries(DynamicObject... rows) {
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.addAll(Arrays.asList(rows));
        return entries;
    }

    @Test
    void preTasksOfThatFlowAndTaskRowOnly() {
        DynamicObject second = task("", "T");
        DynamicObject referenced = save("fcc_task", "number", "T2");
        second.set("tasknumber", referenced);
        save("fcc_checkout_pretasks", "flowid", 501L, "taskrowid", 601L, "entryentity", entries(task("", null), second));
        save("fcc_checkout_pretasks", "flowid", 501L, "taskrowid", 602L, "entryentity", entries(task("", "Z")));

        Map<String, List<String>> mapping = new HashMap<>();
        CheckoutFlowFormUtil.getPreTasksMapping(501L, 601L, task("", "X"), mapping);
        assertEquals(Arrays.asList("101-7- -3", id(referenced) + "-7-T-3"), mapping.get("101-7-X-3"));
        CheckoutFlowFormUtil.getPreTasksMapping(501L, 603L, task("", "Y"), mapping);
        assertEquals(Collections.emptyList(), mapping.get("101-7-Y-3"));
    }

    @Test
    void flowExistsOnlyWithThatStatusOnTheFlowDateAmongEnabledLeaves() {
        DynamicObject month = plan(MONTH, null);
        flow(month, EAST, UNCONFIRM, NOV);
        flow(month, CLOSED, CONFIRM, NOV);
        flow(month, SOUTH, CONFIRM, DEC);
        assertTrue(CheckoutFlowFormUtil.existsFlow(month, UNCONFIRM));
        assertFalse(CheckoutFlowFormUtil.existsFlow(month, CONFIRM));

        DynamicObject day = plan(DAY, null);
        flow(day, EAST, CONFIRM, NOV);
        flow(day, SOUTH, UNCONFIRM, DEC);
        assertTrue(CheckoutFlowFormUtil.existsFlow(day, UNCONFIRM));
        assertFalse(CheckoutFlowFormUtil.existsFlow(day, CONFIRM));
    }

    @Test
    void releaseAndUnreleaseSwitchTheFlowDatesRows() {
        RequestContext.get().setCurrUserId(91L);
        DynamicObject month = plan(MONTH, null);
        DynamicObject east = flow(month, EAST, CONFIRM, NOV);
        DynamicObject south = flow(month, SOUTH, CONFIRM, NOV);
        DynamicObject otherDate = flow(month, SOUTH, CONFIRM, DEC);
        assertEquals(2, CheckoutFlowFormUtil.setReleaseFlowStatus(month));
        DynamicObject stored = HostData.stored("fcc_checkout_flow_detail", east);
        assertEquals(RELEASE, stored.getString("flowstatus"));
        assertEquals(91L, stored.getLong("releaseuser"));
        assertNotNull(stored.getDate("releasetime"));
        assertEquals(CONFIRM, status(otherDate));
        assertEquals(0, CheckoutFlowFormUtil.setReleaseFlowStatus(month));

        assertEquals(2, CheckoutFlowFormUtil.setUnReleaseFlowStatus(month));
        assertEquals(CONFIRM, status(south));
        assertEquals(91L, HostData.stored("fcc_checkout_flow_detail", south).getLong("unreleaseuser"));

        DynamicObject day = plan(DAY, null);
        DynamicObject older = flow(day, EAST, CONFIRM, NOV);
        DynamicObject latest = flow(day, EAST, UNCONFIRM, DEC);
        // Unreleasing by id moves the unconfirmed DEC flow into a state that release then picks
        // up, and only DEC rows count for the day plan, so the older NOV row stays confirmed.
        CheckoutFlowFormUtil.setUnReleaseFlowStatus(Collections.singletonList(id(latest)));
        assertEquals(1, CheckoutFlowFormUtil.setReleaseFlowStatus(day));
        assertEquals(RELEASE, status(latest));
        assertEquals(CONFIRM, status(older));
    }

    @Test
    void monthEndReleaseKeepsToTheGrantedOrgsOfTheMonthEndPermission() {
        DynamicObject item = save("perm_permitem", "number", "QXX0689");
        try {
            PermissionServiceHelper.grant(92L, String.valueOf(id(item)), Collections.singletonList(id(EAST)));
            RequestContext.get().setCurrUserId(92L);
            DynamicObject month = plan(MONTH, null);
            DynamicObject east = flow(month, EAST, CONFIRM, NOV);
            DynamicObject south = flow(month, SOUTH, CONFIRM, NOV);
            assertEquals(1, CheckoutFlowFormUtil.setReleaseFlowStatus(month));
            assertEquals(RELEASE, status(east));
            assertEquals(CONFIRM, status(south));

            RequestContext.get().setCurrUserId(93L);
            assertEquals(0, CheckoutFlowFormUtil.setReleaseFlowStatus(month));
        } finally {
            OperationServiceHelper.executeOperate("delete", "perm_permitem", new Object[] { id(item) },
                    OperateOption.create());
        }
    }
}
