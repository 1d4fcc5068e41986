/*
 * Example: puts a small org view and a month-end plan into the host stand-in, then calls the
 * library's jobs in turn and prints what each gives. It shows the calls; it checks nothing.
 */
package kd.fi.fcc.common.example;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;
import kd.fi.fcc.common.utils.CheckoutFlowFormUtil;
import kd.fi.fcc.common.utils.FccOrgViewUtil;

/**
 * Saves a small org view and a month-end plan through the host service helpers, then calls each
 * checkout job in turn and prints what it returns, so the steps must run in the order written.
 */
public class CheckoutExample {

    /**
     * The current user is set before anything is saved, because the flows that createFlows saves
     * take their creator from it.
     */
    public static void main(String[] args) {
        RequestContext.get().setCurrUserId(1001L);
        DynamicObject view = save("fcc_checkout_view", "enable", true);
        // The root is saved with a null parent, so its longnumber is just "01" and its level is 1;
        // each child then gets "01!02", "01!03" and level 2.
        DynamicObject root = org(view, null, "01", "总部", false);
        org(view, root, "02", "华东公司", true);
        org(view, root, "03", "华南公司", true);
        // Calendar.getInstance carries the current time, so the time fields and then the
        // milliseconds are cleared to leave midnight on the first of the month.
        Calendar month = Calendar.getInstance();
        month.set(2026, Calendar.NOVEMBER, 1, 0, 0, 0);
        month.set(Calendar.MILLISECOND, 0);
        DynamicObject plan = save("fcc_checkout_plan", "method", CheckoutCycleEnum.MONTH_END.getValue(),
                "month", month.getTime(), "planstatus", "A");

        // Before copyOrgStrcutureToFcc runs, the plan has no copied structure, and the tests
        // expect this call to fall back to the org rows of the enabled view.
        System.out.println("plan orgs (default view): " + CheckOutViewUtil.getAllOrgByViewId(plan.getLong("id"), null, false));
        List<Long> leafOrgIds = CheckOutViewUtil.getAllLeaveOrgs(view.getLong("id"));
        // Adds an unconfirmed flow row for each leaf org that has none on the plan's flow date;
        // for a month-end plan that date is the plan month.
        CheckOutViewUtil.createFlows(plan, leafOrgIds);
        // The new flows are read back by plan so they can be counted here and confirmed further
        // down.
        DynamicObject[] flows = BusinessDataServiceHelper.load("fcc_checkout_flow_detail", "id,org,flowstatus",
                new QFilter[] { new QFilter("plan", "=", plan.getPkValue()) });
        System.out.println("flows created for orgs " + leafOrgIds + ": " + flows.length);

        // Writes a per-plan copy of the view's structure rows into fcc_org_structure, replacing
        // any copy the plan already has.
        CheckOutViewUtil.copyOrgStrcutureToFcc(plan);
        System.out.println("copied structure rows: " + BusinessDataServiceHelper.load("fcc_org_structure", "id",
                new QFilter[] { new QFilter("plan", "=", plan.getPkValue()) }).length);
        System.out.println("plan view: " + CheckOutViewUtil.getView(plan.getLong("id")));

        // This map is keyed by Long org id, unlike the String keys of CheckOutViewUtil's map; the
        // root's parentid is "0", so grouping by parentid puts the root in the list under 0.
        Map<Long, Map<String, String>> orgs = FccOrgViewUtil.getAllOrgByViewId(view.getLong("id"), null, false);
        Map<Long, List<Map<String, String>>> byParent = orgs.values().stream()
                .collect(Collectors.groupingBy(org -> Long.valueOf(org.get("parentid"))));
        // createRootNode returns null when no entry is a root, so getId would throw here on a view
        // without one.
        TreeNode tree = FccOrgViewUtil.createRootNode(orgs);
        // The empty set means that no child node is marked opened.
        FccOrgViewUtil.createChildNodes(byParent, Long.valueOf(tree.getId()), tree, new HashSet<>());
        System.out.println("org tree: " + tree.getText() + " -> " + tree.getChildren().stream()
                .map(child -> child.getText() + child.getData()).collect(Collectors.toList()));

        System.out.println("unconfirmed flow exists: "
                + CheckoutFlowFormUtil.existsFlow(plan, CheckoutFlowStatusEnum.unconfirm.getType()));
        // setReleaseFlowStatus only releases confirmed flows on the flow date, so every flow is
        // first moved to confirmed and saved.
        for (DynamicObject flow : flows) {
            flow.set("flowstatus", CheckoutFlowStatusEnum.confirm.getType());
        }
        SaveServiceHelper.save(flows);
        System.out.println("flows released: " + CheckoutFlowFormUtil.setReleaseFlowStatus(plan));
    }

    /**
     * Saves one org and its structure row. The longnumber and fullname prefix comes only from the
     * parent's own number and name, so this helper gives correct values for two levels only.
     */
    private static DynamicObject org(DynamicObject view, DynamicObject parent, String number, String name, boolean leaf) {
        DynamicObject org = save("bos_org", "number", number, "name", name, "enable", true);
        String prefix = parent == null ? "" : parent.getString("number") + "!";
        String fullPrefix = parent == null ? "" : parent.getString("name") + "!";
        save("bos_org_structure", "view", view, "org", org, "parent", parent, "isleaf", leaf, "enable", true,
                "longnumber", prefix + number, "fullname", fullPrefix + name, "level", parent == null ? 1 : 2);
        return org;
    }

    /**
     * The properties are read as key/value pairs. An odd count throws
     * ArrayIndexOutOfBoundsException on the missing value, and a non-String key throws
     * ClassCastException.
     */
    private static DynamicObject save(String entity, Object... properties) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < properties.length; i += 2) {
            row.set((String) properties[i], properties[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { row });
        return row;
    }
}
