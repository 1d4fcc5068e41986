/*
 * Builds string keys that identify checkout tasks, records each task's predecessor task keys,
 * checks whether a plan has flow detail rows of a given status on its current flow date, and
 * switches flow detail rows between confirmed and released. Every key has the form
 * task-org-type-booktype, and a blank type becomes a single space, so keys from a task and keys
 * from pre-task rows can be compared. Each status change first queries the matching row ids. It
 * then runs one batch SQL update that writes the new status, the current user and the current time
 * for each id.
 */
package kd.fi.fcc.common.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;

/**
 * 对账流水表单处理工具类
 */
public class CheckoutFlowFormUtil {

    /**
     * 获取流水对应对账任务号的 复制键
     * @param task 任务
     * @return 任务号-组织-类型-账簿类型 组成的键
     */
    public static String getCopyKey(DynamicObject task) {
        // Reads the reference fields by their plain names, while getKey reads the "_id" columns.
        // Both produce the same format, for example task 101, org 7, empty type and book type 3
        // give "101-7- -3".
        long taskId = task.getLong("tasknumber");
        long ebizorgId = task.getLong("ebizorg");
        String type = task.getString("type");
        // A blank type becomes a single space so the key keeps four segments and matches the
        // pre-task keys built in getPreTasksMapping.
        if (StringUtils.isEmpty(type)) {
            type = " ";
        }
        long bizbooktypeid = task.getLong("bizbooktype");
        String key = taskId + "-" + ebizorgId + "-" + type + "-" + bizbooktypeid;
        return key;
    }

    /**
     * 根据任务的关联字段id生成任务键
     * @param task 任务
     * @return 任务号-组织-类型-账簿类型 组成的键
     */
    public static String getKey(DynamicObject task) {
        // Same key format as getCopyKey, taken from the raw foreign-key id fields, so a key built
        // here can be looked up among keys built from reference fields.
        long taskId = task.getLong("tasknumber_id");
        long ebizorgId = task.getLong("ebizorg_id");
        String type = task.getString("type");
        if (StringUtils.isEmpty(type)) {
            type = " ";
        }
        long bizbooktypeid = task.getLong("bizbooktype_id");
        String key = taskId + "-" + ebizorgId + "-" + type + "-" + bizbooktypeid;
        return key;
    }

    /**
     * 获取任务对应的前置任务列表，放入 preTaskMapping
     * @param flowId 流水id
     * @param taskId 任务行id
     * @param task 任务
     * @param preTaskMapping 任务键到前置任务键列表的映射
     */
    public static void getPreTasksMapping(Long flowId, Long taskId, DynamicObject task, Map<String, List<String>> preTaskMapping) {
        // Only pre-task rows that belong to this flow and this task row are read.
        QFilter preTaskFilter = new QFilter("flowid", "=", flowId);
        preTaskFilter.and("taskrowid", "=", taskId);
        try (DataSet ds = QueryServiceHelper.queryDataSet(CheckoutFlowFormUtil.class.getName(), "fcc_checkout_pretasks",
                "flowid,taskrowid,entryentity.tasknumber.id,entryentity.ebizorg.id,entryentity.type,entryentity.bizbooktype.id",
                new QFilter[] { preTaskFilter }, null);) {
            // The map key comes from the task itself, and each list entry is built from one
            // pre-task row in the same format, so predecessors can be matched against task keys.
            String key = getCopyKey(task);
            List<String> pretaskList = new ArrayList<>(8);
            while (ds.hasNext()) {
                Row row = ds.next();
                long preTaskId = row.getLong("entryentity.tasknumber.id");
                long ebizorgId = row.getLong("entryentity.ebizorg.id");
                String type = row.getString("entryentity.type");
                if (StringUtils.isEmpty(type)) {
                    type = " ";
                }
                long bizbooktypeid = row.getLong("entryentity.bizbooktype.id");
                pretaskList.add(preTaskId + "-" + ebizorgId + "-" + type + "-" + bizbooktypeid);
            }
            // put replaces any earlier list for the same key. When no pre-task rows match, an
            // empty list is still stored, which marks the task as having no predecessors.
            preTaskMapping.put(key, pretaskList);
        }
    }

    /**
     * 判断方案在当前流水日期下是否存在指定状态的流水
     *
     * @param plan 方案
     * @param flowStatus 流水状态
     * @return 是否存在
     */
    public static boolean existsFlow(DynamicObject plan, String flowStatus) {
        QFilter qFilter = new QFilter("plan", "=", plan.getPkValue());
        qFilter.and("flowstatus", "=", flowStatus);
        // Month-end plans use the plan's month date. Other methods use the latest flow date, and
        // when there is none no date condition is added, so rows of any date count.
        if (CheckoutCycleEnum.MONTH_END.getValue().equals(plan.getString("method"))) {
            qFilter.and("flowdate", "=", plan.getDate("month"));
        } else {
            Date latestFlowDate = FccUtil.getLatestFlowDate(plan.getLong("id"));
            if (latestFlowDate != null) {
                qFilter.and("flowdate", "=", latestFlowDate);
            }
        }
        // The check is limited to the enabled leaf orgs of the plan's view. If the view yields no
        // orgs, the org condition is left out and every org counts.
        long viewId = CheckOutViewUtil.getView(plan.getLong("id"));
        Map<Object, DynamicObject> orgByView = CheckOutViewUtil.getEnableLeafOrgByView(viewId);
        if ((orgByView != null) && (orgByView.size()>0)){
            List<Long> viewOrgIds = orgByView.values().stream().map(dy -> dy.getLong("org.id")).collect(Collectors.toList());
            qFilter.and("org", "in", viewOrgIds);
        }
        return QueryServiceHelper.exists("fcc_checkout_flow_detail", new QFilter[] { qFilter });
    }

    /**
     * 将已确认状态的流水更新为已发布状态
     *
     * @return 更新的流水条数
     */
    public static int setReleaseFlowStatus(DynamicObject plan) {
        // Selects the plan's confirmed rows for its current flow date and sets each one to
        // released, stamping the release user and time. It returns the number of ids collected.
        QFilter qFilter = new QFilter("plan", "=", plan.getPkValue());
        String method = plan.getString("method");
        if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
            qFilter.and("flowdate", "=", plan.getDate("month"));
            // 月结功能点权限
            String permItemId = CheckOutViewUtil.getPermItemId("QXX0689");
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(permItemId)) {
                //获取有该功能点权限的组织
                HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),"10", "fcc", "fcc_checkout_plan", permItemId);
                if (!result.hasAllOrgPerm()) {
                    List<Long> hasPermOrgs = result.getHasPermOrgs();
                    if (hasPermOrgs.size()>0){
                        //没有全部组织权限，只取有权限的组织
                        qFilter.and("org", "in", hasPermOrgs);
                    }else {
                        //一条数据不查
                        qFilter.and("org", "=", 0L);
                    }
                }
            }
        } else if (CheckoutCycleEnum.DAY_END.getValue().equals(method)) {
            Date latestFlowDate = FccUtil.getLatestFlowDate(plan.getLong("id"));
            qFilter.and("flowdate", "=", latestFlowDate);
        }
        // Only confirmed rows are picked, so running this again after a success updates nothing
        // and returns 0.
        qFilter.and("flowstatus", "=", CheckoutFlowStatusEnum.confirm.getType());
        List<Object[]> params = new ArrayList<>(10);
        long currentUserId = UserServiceHelper.getCurrentUserId();
        Date currentDate = new Date();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("CheckoutFlowFormUtil.setFlowStatus", "fcc_checkout_flow_detail",
                "id,plan,org,flowstatus", new QFilter[] { qFilter }, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long flowId = row.getLong("id");
                params.add(new Object[] { CheckoutFlowStatusEnum.release.getType(), currentUserId, currentDate, flowId });
            }
        }
        // The batch is skipped when nothing matched. The return value counts the queried ids, not
        // the rows the database reports as updated.
        if (params.size() > 0) {
            DB.executeBatch(DBRoute.of("fi"), update_flow_release_sql, params);
        }
        return params.size();
    }

    /**
     * 将已发布状态的流水更新为已确认状态(取消发布)
     *
     * @return 更新的流水条数
     */
    public static int setUnReleaseFlowStatus(DynamicObject plan) {
        // Reverses setReleaseFlowStatus without the permission filter. Released rows go back to
        // confirmed and the unrelease user and time columns are stamped.
        QFilter qFilter = new QFilter("plan", "=", plan.getPkValue());
        String method = plan.getString("method");
        if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
            qFilter.and("flowdate", "=", plan.getDate("month"));
        } else if (CheckoutCycleEnum.DAY_END.getValue().equals(method)) {
            Date latestFlowDate = FccUtil.getLatestFlowDate(plan.getLong("id"));
            qFilter.and("flowdate", "=", latestFlowDate);
        }
        qFilter.and("flowstatus", "=", CheckoutFlowStatusEnum.release.getType());
        List<Object[]> params = new ArrayList<>(10);
        long currentUserId = UserServiceHelper.getCurrentUserId();
        Date currentDate = new Date();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("CheckoutFlowFormUtil.setFlowStatus", "fcc_checkout_flow_detail",
                "id,plan,org,flowstatus", new QFilter[] { qFilter }, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long flowId = row.getLong("id");
                params.add(new Object[] { CheckoutFlowStatusEnum.confirm.getType(), currentUserId, currentDate, flowId });
            }
        }
        if (params.size() > 0) {
            DB.executeBatch(DBRoute.of("fi"), update_flow_un_release_sql, params);
        }
        return params.size();
    }

    //将指定流水更新为已确认状态(取消发布)
    public static void setUnReleaseFlowStatus(List<Long> flowIds) {
        // Every listed id is set to confirmed whatever its current status, because no query
        // filters the ids first.
        List<Object[]> params = new ArrayList<>(10);
        long currentUserId = UserServiceHelper.getCurrentUserId();
        Date currentDate = new Date();
        for (Long flowId :flowIds) {
            params.add(new Object[] { CheckoutFlowStatusEnum.confirm.getType(), currentUserId, currentDate, flowId });
        }
        DB.executeBatch(DBRoute.of("fi"), update_flow_un_release_sql, params);
    }

    /**
     * Parameter order for both statements is status, user, time, id, which matches the Object[]
     * rows built above.
     */
    private static final String update_flow_release_sql = "update t_fcc_checkflow_detail set fflowstatus = ?, freleaseuser = ?, freleasetime = ? where fid = ?;";
    private static final String update_flow_un_release_sql = "update t_fcc_checkflow_detail set fflowstatus = ?, funreleaseuser = ?, funreleasetime = ? where fid = ?;";
}
