/*
 * Builds and reads the organization trees that checkout plans run against, and creates
 * per-organization checkout flow detail records. A plan either owns a copy of the default view's
 * bos_org_structure rows in fcc_org_structure, made by copyOrgStrcutureToFcc after deleting the
 * old copy, or falls back to the enabled default view. getAllOrgByViewId reads the plan's copy
 * into an id-keyed tree map, caches it and uses the bos view when the copy yields nothing. The
 * createFlows overloads add flow details only for plans without a copy, and only for orgs lacking
 * a record on the plan's flow date.
 */
package kd.fi.fcc.common.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.util.ContextUtil;
import kd.fi.fcc.common.cache.CacheKeyPrefix;
import kd.fi.fcc.common.cache.FccLocalCacheKey;
import kd.fi.fcc.common.cache.FccMemCache60Sec;
import kd.fi.fcc.common.constant.FCCField;
import kd.fi.fcc.common.constant.TaskTransfer;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;

public class CheckOutViewUtil {

    /**
     * Holds one checkout flow record per plan, organization and flow date; createFlows writes it
     * and the permission and executor lookups read it.
     */
    private final static String FCC_CHECKOUT_FLOW_DETAIL = "fcc_checkout_flow_detail";//日结记录明细表
    private final static String FCC_ORG_STRUCTURE = "fcc_org_structure";
    private final static String FCC_CHECKOUT_PLAN = "fcc_checkout_plan";            //日结计划

    private static Log logger = LogFactory.getLog(CheckOutViewUtil.class);

    /**
     * Resolves the view a plan uses: the view on the plan's copied org structure if one exists,
     * otherwise the enabled default view; a null or zero planId skips the lookup.
     */
    public static long getView(Long planId) {
        if(Objects.isNull(planId) || planId == 0L) {
            return getDefaultView();
        }
        //计划ID
        DynamicObject fccOrgStr = BusinessDataServiceHelper.loadSingleFromCache(FCC_ORG_STRUCTURE, new QFilter[]{new QFilter("plan", "=", planId)});
        if (null != fccOrgStr) {
            DynamicObject view = fccOrgStr.getDynamicObject("view");
            if (null != view) {
                return view.getLong("id");
            }
        }

        return getDefaultView();
    }

    /**
     * Returns the id of an enabled fcc_checkout_view, or 0 when none is enabled; callers pass that
     * 0 on as their view filter.
     */
    public static long getDefaultView() {
        //获取启用状态的视图
        long viewId = 0L;
        DynamicObject fccView = BusinessDataServiceHelper.loadSingleFromCache("fcc_checkout_view","id", new QFilter[]{new QFilter("enable", "=", true)});
        if(fccView != null) {
            viewId = fccView.getLong("id");
        }
        return viewId;
    }

    /**
     * Replaces the plan's copied org structure with a fresh copy of the default view's
     * bos_org_structure rows and returns the save result; rows from an earlier copy are deleted
     * before the new ones are built.
     */
    public static OperationResult copyOrgStrcutureToFcc(DynamicObject plan) {
        //删除原有的组织机构
        deleteFccOrgStrcuture(plan);
        //获取视图对应的bos组织
        long viewId = getDefaultView();
        //获取需要复制的字段
        List<String> fields = getFields();
        // The selected properties are exactly the fields copied below, so every field read from
        // orgStructure is loaded.
        Map<Object, DynamicObject> bosOrgStructures = BusinessDataServiceHelper.loadFromCache("bos_org_structure",
                String.join(",", fields),
                new QFilter[]{new QFilter("view.id", "=", viewId)});
        //将bos的组织机构都复制到fcc_checkout的组织机构中
        List<DynamicObject> fccOrgStructures = new ArrayList<>(bosOrgStructures.size());
        for (Entry<Object, DynamicObject> bosOrgStructure : bosOrgStructures.entrySet()) {
            DynamicObject orgStructure = bosOrgStructure.getValue();
            //处理number
            String longnumber = orgStructure.getString("longnumber");
            orgStructure.set("number", longnumber.contains("!") ? longnumber.substring(longnumber.lastIndexOf('!') + 1) : longnumber);
            //处理name
            String longname = orgStructure.getString("fullname");
            LocaleString name = new LocaleString();
            name.setLocaleValue_zh_CN(longname.contains("!") ? longname.substring(longname.lastIndexOf('!') + 1) : longname);
            // number and name are overwritten before the field loop, so the copy carries the short
            // forms while fullname and longnumber are copied unchanged.
            orgStructure.set("name", name);
            DynamicObject fccOrgStructure = BusinessDataServiceHelper.newDynamicObject("fcc_org_structure");
            // The plan reference is what getView, getAllOrgByViewId and createFlows filter on to
            // find this copy.
            fccOrgStructure.set("plan", plan);
            for (String field:
                 fields) {
                fccOrgStructure.set(field, orgStructure.get(field));
            }
            fccOrgStructures.add(fccOrgStructure);

        }
        //保存组织机构到fcc_checkout 的组织机构中
        OperationResult saveResult = SaveServiceHelper.saveOperate("fcc_org_structure", fccOrgStructures.toArray(new DynamicObject[0]), OperateOption.create());
        return saveResult;
    }

    /**
     * Deletes every fcc_org_structure row of the plan through the delete operation, with
     * ignorewarn set so warnings raised by that operation do not stop it.
     */
    public static OperationResult deleteFccOrgStrcuture(DynamicObject plan) {
        Map<Object, DynamicObject> fccOrgStructures = BusinessDataServiceHelper.loadFromCache("fcc_org_structure",
                "id",
                new QFilter[]{new QFilter("plan.id", "=", plan.getPkValue())});
        List<Long> delPkIds = fccOrgStructures.values().stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignorewarn",String.valueOf(true));
        //清除方案关联的组织机构
        OperationResult delResult = OperationServiceHelper.executeOperate("delete", "fcc_org_structure",
                delPkIds.toArray(), option);
        return  delResult;
    }

    /**
     * Returns the plan's organizations as a map from org id string to a row map with id, name,
     * number, parentid, isleaf ("1" or "0") and longnumber; qFilter is and-ed in when not null,
     * and disabled orgs are dropped unless isIncludeDisable is true.
     */
    public static Map<String, Map<String, String>> getAllOrgByViewId(Long planId,QFilter qFilter, boolean isIncludeDisable) {
        // The key covers the plan, the extra filter and the disable flag, so each combination is
        // cached separately.
        FccLocalCacheKey cacheKey = FccLocalCacheKey.getCacheKey(CacheKeyPrefix.CHECKOUT_PLAN, planId, qFilter, isIncludeDisable,"WorkBenchFormUtils.getAllOrgByViewId");
        Map<String, Map<String, String>> orgTreeMap = (Map<String, Map<String, String>>) FccMemCache60Sec.get(cacheKey);
        if(orgTreeMap != null) {
            logger.info("getAllOrgByViewId()--LoadOrgTreeMapFromCache");
            return orgTreeMap;
        }
        QFilter orgViewIdFilter = new QFilter("plan", "=", planId);
        if (Objects.nonNull(qFilter)){
            orgViewIdFilter.and(qFilter);
        }

        if (!isIncludeDisable) {
            orgViewIdFilter.and(new QFilter("org.enable", "=", "1"));
        }

        //获取所有组织的父子关系
        orgTreeMap = new HashMap<>();
        try(DataSet data = QueryServiceHelper.queryDataSet("CheckOutViewUtil.getAllOrgByViewId",
                FCC_ORG_STRUCTURE,
                "id,org.id,org.name,org.number,parent.id,isleaf,longnumber",
                orgViewIdFilter.toArray(),
                "longnumber")) {
            while (data.hasNext()) {
                Map<String, String> mtree = new HashMap<>();
                Row row = data.next();
                // Keyed by org id, so if two structure rows share an org the row later in
                // longnumber order replaces the earlier one.
                String id = String.valueOf(row.getLong("org.id"));
                mtree.put("id", id);
                mtree.put("name", row.getString("org.name"));
                mtree.put("number", row.getString("org.number"));
                mtree.put("parentid", String.valueOf(row.getLong("parent.id")));
                mtree.put("isleaf", row.getBoolean("isleaf") ? "1" : "0");
                mtree.put("longnumber", row.getString("longnumber"));
                orgTreeMap.put(id, mtree);
            }
        }

        // An empty result, whether the plan has no copy or the filters match nothing, falls back
        // to the default bos view with the same filters.
        if(orgTreeMap.isEmpty()){
            logger.info("getAllOrgByViewId()--FccOrgTreeMap.isEmpty()");
            getBosOrgTreeMap(orgTreeMap,qFilter,isIncludeDisable);
        }
        // The fallback tree is cached under the plan's key too, so while that entry is present the
        // plan keeps getting the bos tree.
        FccMemCache60Sec.put(cacheKey, orgTreeMap);
        return orgTreeMap;
    }

    /**
     * Fills orgTreeMap in place with the same row shape as getAllOrgByViewId, reading
     * bos_org_structure of the default view instead of the plan's copy.
     */
    private static void getBosOrgTreeMap(Map<String, Map<String, String>> orgTreeMap,QFilter qFilter, boolean isIncludeDisable) {

        QFilter orgViewIdFilter = new QFilter("view", "=", getDefaultView());
        if (Objects.nonNull(qFilter)){
            orgViewIdFilter.and(qFilter);
        }

        if (!isIncludeDisable) {
            orgViewIdFilter.and(new QFilter("org.enable", "=", "1"));
        }

        //获取所有组织的父子关系
        try(DataSet data = QueryServiceHelper.queryDataSet("CheckOutViewUtil.getBosOrgTreeMap",
                "bos_org_structure",
                "id,org.id,org.name,org.number,parent.id,isleaf,longnumber",
                orgViewIdFilter.toArray(),
                "longnumber")) {
            while (data.hasNext()) {
                Map<String, String> mtree = new HashMap<>();
                Row row = data.next();
                String id = String.valueOf(row.getLong("org.id"));
                mtree.put("id", id);
                mtree.put("name", row.getString("org.name"));
                mtree.put("number", row.getString("org.number"));
                mtree.put("parentid", String.valueOf(row.getLong("parent.id")));
                mtree.put("isleaf", row.getBoolean("isleaf") ? "1" : "0");
                mtree.put("longnumber", row.getString("longnumber"));
                orgTreeMap.put(id, mtree);
            }
        }
    }


    /**
     * Loads the enabled leaf structure rows of the given bos view, with no permission check.
     */
    public static Map<Object, DynamicObject> getEnableLeafOrgByView(long view) {
        //根据视图获取其下属的所有组织 --增加启用/禁用的过滤
        QFilter qFilter = new QFilter("view", "=", view);
        qFilter.and("isleaf","=","1");
        qFilter.and("org.enable","=","1");
        String selectProperties = "id,org.id,org.name,org.number,parent.id,isleaf,longnumber";
        Map<Object, DynamicObject> orgStructures = BusinessDataServiceHelper.loadFromCache("bos_org_structure",
                selectProperties,
                new QFilter[]{qFilter});
        return orgStructures;
    }

    /**
     * Fields copied from bos_org_structure to fcc_org_structure; they are also the properties
     * loaded, so a name added here is both read and written. The list holds 29 names, so it grows
     * past its initial capacity of 17.
     */
    private static List<String> getFields() {
            //需要复制的字段
        List<String> fields = new ArrayList<>(17);
        fields.add("modifier");
        fields.add("createtime");
        fields.add("modifytime");
        fields.add("number");
        fields.add("name");
        fields.add("status");
        fields.add("creator");
        fields.add("enable");
        fields.add("masterid");
        fields.add("level");
        fields.add("view");
        fields.add("longnumber");
        fields.add("fullname");
        fields.add("isleaf");
        fields.add("org");
        fields.add("yzjorgid");
        fields.add("parent");
        fields.add("yzjparentorgid");
        fields.add("isstatsum");
        fields.add("isbizunit");
        fields.add("isctrlunit");
        fields.add("startdate");
        fields.add("enddate");
        fields.add("isfreeze");
        fields.add("sealuptime");
        fields.add("sortcode");
        fields.add("ishr");
        fields.add("orgpattern");
        fields.add("comment");
        return fields;
    }
    /**
     * Like getEnableLeafOrgByView, but limited to organizations the current user holds the given
     * permission item for on the flow detail entity; a user with all-org permission gets no org
     * restriction.
     */
    public static Map<Object, DynamicObject> getHasPermOrgByView(long view) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(),"fcc", FCC_CHECKOUT_FLOW_DETAIL, "47150e89000000ac");
        //根据视图获取其下属的所有组织 --增加启用/禁用的过滤
        QFilter qFilter = new QFilter("view", "=", view);
        qFilter.and("isleaf","=","1");
        qFilter.and("org.enable","=","1");
        if (!result.hasAllOrgPerm()){
            qFilter.and("org","in",result.getHasPermOrgs());
        }
        String selectProperties = "id,org.id,org.name,org.number,parent.id,isleaf,longnumber";
        Map<Object, DynamicObject> orgStructures = BusinessDataServiceHelper.loadFromCache("bos_org_structure",
                selectProperties,
                new QFilter[]{qFilter});
        return orgStructures;
    }

    /**
     * Returns the org ids of the view's enabled leaf organizations, one per structure row.
     */
    public static List<Long> getAllLeaveOrgs(Long viewId) {
        //根据视图获取其下属的所有组织 --增加启用/禁用的过滤
        QFilter qFilter = new QFilter("view", "=", viewId);
        qFilter.and("isleaf","=",Boolean.TRUE);
        qFilter.and("org.enable","=",Boolean.TRUE);
        String selectProperties = "org.id";
        Map<Object, DynamicObject> orgStructures = BusinessDataServiceHelper.loadFromCache("bos_org_structure",
                selectProperties,
                new QFilter[]{qFilter});

        List<Long> orgIds = new ArrayList<>(orgStructures.size());
        for(Entry<Object, DynamicObject> entry : orgStructures.entrySet()){
            orgIds.add(entry.getValue().getLong("org.id"));
        }

        return orgIds;
    }

    /**
     * For every plan whose planstatus is "A", adds flow details for the newLeafOrgIds the plan has
     * no record for on its current flow date; plans owning a copied org structure are skipped.
     */
    public static void createFlows(List<Long> newLeafOrgIds) {
        QFilter qFilter = new QFilter("planstatus", "=", "A");
        Map<Object, DynamicObject> plans = BusinessDataServiceHelper.loadFromCache(FCC_CHECKOUT_PLAN, "id,method,month", new QFilter[]{qFilter});
        if (plans.size() == 0) {
            return;
        }

        for (Entry<Object, DynamicObject> entry : plans.entrySet()) {
            DynamicObject plan = entry.getValue();
            long planId = plan.getLong("id");
            //获取该方案对应的组织机构
            DynamicObject fccOrgStr = BusinessDataServiceHelper.loadSingleFromCache(FCC_ORG_STRUCTURE, new QFilter[]{new QFilter("plan", "=", planId)});
            //已有组织机构,说明已经复制过组织机构，跳过
            if (fccOrgStr != null) {
                continue;
            }

            // The flow date defaults to now; month-end plans use their month field and day-end
            // plans the latest flow date from FccUtil.
            Date flowDate = new Date();
            QFilter flowFilter = new QFilter("plan", "=", planId);
            if (CheckoutCycleEnum.MONTH_END.getValue().equals(plan.getString("method"))) {
                flowDate = plan.getDate("month");
            }else if(CheckoutCycleEnum.DAY_END.getValue().equals(plan.getString("method"))){
                flowDate = FccUtil.getLatestFlowDate(plan.getLong("id"));
            }

            // A plan without a flow date is skipped; plans later in the loop are still processed.
            if(flowDate == null) {
                continue;
            }

            // Existing records are matched on this exact flowdate value.
            flowFilter.and("flowdate","=",flowDate);
            //查询已有的组织
            List<Long> orgIds = new ArrayList<>(2);
            try(DataSet ds = QueryServiceHelper.queryDataSet(CheckOutViewUtil.class.getName(),
                    FCC_CHECKOUT_FLOW_DETAIL,
                    FCCField.id("org"),
                    new QFilter[]{flowFilter},
                    null)) {
                for (Row row : ds) {
                    orgIds.add(row.getLong(FCCField.id("org")));
                }
            }

            //将已有的组织结构排除，添加未有的组织日结记录
            createFlows(plan, newLeafOrgIds, orgIds, flowDate);
        }
    }

    /**
     * Single-plan form of the loop above, with the same skip rule, flow-date choice and
     * existing-record check; a null date ends the call.
     */
    public static void createFlows(DynamicObject plan, List<Long> newLeafOrgIds) {
        long planId = plan.getLong("id");
        //获取该方案对应的组织机构
        DynamicObject fccOrgStr = BusinessDataServiceHelper.loadSingleFromCache(FCC_ORG_STRUCTURE, new QFilter[]{new QFilter("plan", "=", planId)});
        //已有组织机构,说明已经复制过组织机构，跳过
        if (fccOrgStr != null) {
            return;
        }

        Date flowDate = new Date();
        QFilter flowFilter = new QFilter("plan", "=", planId);
        if (CheckoutCycleEnum.MONTH_END.getValue().equals(plan.getString("method"))) {
            flowDate = plan.getDate("month");
        }else if(CheckoutCycleEnum.DAY_END.getValue().equals(plan.getString("method"))){
            flowDate = FccUtil.getLatestFlowDate(plan.getLong("id"));
        }

        if(flowDate == null) {
            return;
        }

        flowFilter.and("flowdate","=",flowDate);
        //查询已有的组织
        List<Long> orgIds = new ArrayList<>(2);
        try(DataSet ds = QueryServiceHelper.queryDataSet(CheckOutViewUtil.class.getName(),
                FCC_CHECKOUT_FLOW_DETAIL,
                FCCField.id("org"),
                new QFilter[]{flowFilter},
                null)) {
            for (Row row : ds) {
                orgIds.add(row.getLong(FCCField.id("org")));
            }
        }

        //将已有的组织结构排除，添加未有的组织日结记录
        createFlows(plan, newLeafOrgIds, orgIds, flowDate);
    }

    /**
     * Creates one unconfirmed flow detail per id in newLeafOrgIds that is not in orgIds, e.g.
     * newLeafOrgIds [1,2,3] with orgIds [2] saves records for 1 and 3. orgIds is not updated as
     * records are built, so an id repeated in newLeafOrgIds gets one record per occurrence.
     */
    private static void createFlows(DynamicObject plan, List<Long> newLeafOrgIds, List<Long> orgIds, Date flowDate) {
        //将已有的组织结构排除，添加未有的组织日结记录
        List<DynamicObject> list = new ArrayList<>(newLeafOrgIds.size());
        for (Long newLeafOrgId : newLeafOrgIds) {
            if(!orgIds.contains(newLeafOrgId)) {
                DynamicObject flow = BusinessDataServiceHelper.newDynamicObject(FCC_CHECKOUT_FLOW_DETAIL);
                flow.set("plan", plan.getPkValue());
                flow.set("org", newLeafOrgId);
                flow.set("flowstatus", CheckoutFlowStatusEnum.unconfirm.getType());
                flow.set("flowdate", flowDate);
                // The creator is the current request user and createtime the moment the record is
                // built.
                flow.set("creator", RequestContext.get().getCurrUserId());
                flow.set("createtime", new Date());
                flow.set("billstatus","A");
                list.add(flow);
            }
        }

        // Nothing is saved when every org already has a record.
        if(list.size() > 0) {
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Looks up a permission item by number and returns its id as a string, or an empty string when
     * no item matches.
     */
    public static String getPermItemId(String permItemNum) {
        String permItemId = "";
        DynamicObject permPermItem = QueryServiceHelper.queryOne("perm_permitem", "id,number",
                new QFilter("number", QCP.equals, permItemNum).toArray());
        if (permPermItem != null) {
            permItemId = permPermItem.getString("id");
        }
        return permItemId;
    }

    /**
     * Collects the distinct planned executor ids across all released flow details of the plan,
     * walking each detail's taskentry rows and their multi-value executor field; returns an empty
     * set when there are none.
     */
    public static Set<Long> getPlanExecutorsByPlan(DynamicObject plan) {
        Set<Long> planExecutors = new HashSet<>();
        QFilter qFilter = new QFilter("plan","=",plan.getLong("id"));
        qFilter.and("flowstatus","=", CheckoutFlowStatusEnum.release.getType());
        DynamicObject[] flowDetails = BusinessDataServiceHelper.load(FCC_CHECKOUT_FLOW_DETAIL,
                String.join(",", "taskentry", TaskTransfer.Plan_Execution_Tor),
                new QFilter[]{qFilter});

        //获取执行人
        for (DynamicObject flowDetail : flowDetails) {
            DynamicObjectCollection tasks = flowDetail.getDynamicObjectCollection("taskentry");
            for (DynamicObject task : tasks) {
                DynamicObjectCollection executors = task.getDynamicObjectCollection(TaskTransfer.Plan_Execution_Tor);
                for (DynamicObject executor : executors) {
                    // Each value of the multi-value field holds its referenced record in
                    // fbasedataid; the set removes ids repeated across tasks and details.
                    planExecutors.add(executor.getDynamicObject("fbasedataid").getLong("id"));
                }
            }
        }

        return planExecutors;
    }
}
