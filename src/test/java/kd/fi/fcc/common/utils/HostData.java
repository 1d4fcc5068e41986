/*
 * Test data put into the host stand-in through its own calls: one enabled default view holding a
 * root org, two enabled leaves and a disabled leaf, saved once for the JVM. Each test makes its own
 * plans and flows, so ids never meet across tests.
 */
package kd.fi.fcc.common.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each field runs its save once, when the class is first loaded, so every test in the JVM shares
 * the same ids.
 */
final class HostData {

    /**
     * VIEW must be declared first, because org() saves it into each structure row, and ROOT must
     * come before its children, whose longnumber and fullname read its number and name.
     */
    static final DynamicObject VIEW = save("fcc_checkout_view", "enable", true);
    static final DynamicObject ROOT = org(null, "01", "总部", false, true);
    static final DynamicObject SOUTH = org(ROOT, "03", "华南", true, true);
    static final DynamicObject EAST = org(ROOT, "02", "华东", true, true);
    /**
     * CLOSED is a leaf that is disabled in both its bos_org row and its structure row, which is
     * what lets tests tell enabled-only results apart from results that include disabled orgs.
     */
    static final DynamicObject CLOSED = org(ROOT, "04", "西北", true, false);

    /**
     * java.sql.Date values carry no time of day. NOV is also the month of every plan made here.
     */
    static final Date NOV = java.sql.Date.valueOf("2026-11-01");
    static final Date DEC = java.sql.Date.valueOf("2026-12-01");

    private HostData() {
    }

    /**
     * The properties are key/value pairs, saved as one row. The saved object is returned, so
     * callers can read its id.
     */
    static DynamicObject save(String entity, Object... properties) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < properties.length; i += 2) {
            row.set((String) properties[i], properties[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { row });
        return row;
    }

    static long id(DynamicObject row) {
        return row.getLong("id");
    }

    /**
     * Every plan gets NOV as its month. A null planstatus keeps a plan out of the "A"-only run of
     * createFlows.
     */
    static DynamicObject plan(String method, Object planstatus) {
        return save("fcc_checkout_plan", "method", method, "month", NOV, "planstatus", planstatus);
    }

    /**
     * Plan and org are stored by primary key, not as objects.
     */
    static DynamicObject flow(DynamicObject plan, DynamicObject org, String status, Date flowDate) {
        return save("fcc_checkout_flow_detail", "plan", plan.getPkValue(), "org", org.getPkValue(),
                "flowstatus", status, "flowdate", flowDate);
    }

    /**
     * Reads the row kept in the host table under the row's id, so tests see the state the
     * utilities saved.
     */
    static DynamicObject stored(String entity, DynamicObject row) {
        return BusinessDataServiceHelper.table(entity).get(id(row));
    }

    /**
     * The structure row's number and name hold the full "!"-joined longnumber and fullname, which
     * the copy later cuts back to the last segment. The prefix comes only from the parent's own
     * number, so this is correct for two levels.
     */
    private static DynamicObject org(DynamicObject parent, String number, String name, boolean leaf, boolean enable) {
        DynamicObject org = save("bos_org", "number", number, "name", name, "enable", enable);
        String longnumber = parent == null ? number : parent.getString("number") + "!" + number;
        String fullname = parent == null ? name : parent.getString("name") + "!" + name;
        save("bos_org_structure", "view", VIEW, "org", org, "parent", parent, "isleaf", leaf, "enable", enable,
                "longnumber", longnumber, "fullname", fullname, "number", longnumber, "name", fullname);
        return org;
    }
}
