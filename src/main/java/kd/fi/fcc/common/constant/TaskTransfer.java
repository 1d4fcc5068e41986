/*
 * Property keys of the task transfer entity: the plan, transferor, recipient and explanation, plus
 * a transfer entry whose fields name each transferred task and its orgs, task type, source system,
 * bill and book type, status, executors and flow ids.
 */
package kd.fi.fcc.common.constant;

/**
 * Extends FCCField, so static helpers such as FCCField.id are reachable through it;
 * CheckOutViewUtil reads Plan_Execution_Tor as a multi-value field on flow detail task entries,
 * each value holding its record in fbasedataid.
 */
public class TaskTransfer extends FCCField{
    /**
     * 移交方案
     */
    public static final String PLAN = "plan";
    /**
     * 移交人
     */
    public static final String TRANSFEROR = "transferor";
    /**
     * 接收人
     */
    public static final String RECIPIENT = "recipient";
    /**
     * 移交说明
     */
    public static final String EXPLAIN = "explain";
    /**
     * 移交实体
     */
    public static final String TRANSFER_ENTITY = "transferentity";
    /**
     * 任务实体
     */
    public static final String TASK = "task";
    /**
     * 法人实体
     */
    public static final String E_ORG = "eorg";
    /**
     * 核算组织
     */
    public static final String E_BIZORG = "ebizorg";
    /**
     * 任務類型
     */
    public static final String TASK_TYPE = "tasktype";
    /**
     * 來源系統
     */
    public static final String SOURCE_SYS = "sourcesys";
    /**
     * 單據類型
     */
    public static final String TYPE = "type";
    /**
     * 簿記類型
     */
    public static final String BIZ_BOOKTYPE = "bizbooktype";
    /**
     * 更新任務狀態
     */
    public static final String TASK_STATUS = "taskstatus";
    /**
     * 執行人
     */
    public static final String EXECUTOR = "executor";

    /**
     * 计划执行人
     */
    public static final String Plan_Execution_Tor = "planexecutiontor";
    /**
     * 流程ID
     */
    public static final String FLOW_ENTRY_ID = "flowentryid";
    /**
     * 流程ID
     */
    public static final String FLOW_ID = "flowid";
    /**
     * 翻译核算组织
     */
    public static final String FLOW_ACCOUNTORG = "accountorg";
}
