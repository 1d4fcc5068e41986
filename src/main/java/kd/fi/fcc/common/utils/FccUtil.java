/*
 * Small lookups on checkout flow records shared by the checkout utilities.
 */
package kd.fi.fcc.common.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads checkout flow rows straight from the host data service. It keeps no state.
 */
public class FccUtil {

    /**
     * 获取方案最新的流水日期; 方案没有流水时返回 null
     */
    public static Date getLatestFlowDate(long planId) {
        // The result stays null when the plan has no flows or when every flow has a null flowdate.
        Date latest = null;
        for (DynamicObject flow : BusinessDataServiceHelper.load("fcc_checkout_flow_detail", "flowdate",
                new QFilter[] { new QFilter("plan", "=", planId) })) {
            Date flowDate = flow.getDate("flowdate");
            // The comparison is strictly after, so flows with equal dates keep the first one seen,
            // and rows with no date are skipped.
            if (flowDate != null && (latest == null || flowDate.after(latest))) {
                latest = flowDate;
            }
        }
        return latest;
    }
}
