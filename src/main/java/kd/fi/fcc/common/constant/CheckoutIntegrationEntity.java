/*
 * Holds the property keys of the checkout integration entity: the data fields describing the
 * downstream business cloud, app and source system, the service parameters naming the provider,
 * interface type and method, and the process flags for initialization and asynchronous calls. It
 * also holds the service and method names used to sync task status, and the keys of permission
 * points and toolbar items.
 */
package kd.fi.fcc.common.constant;

/**
 * 体制对接实体
 */
public class CheckoutIntegrationEntity {//数据域（下游业务云）

    /**
     * Values are the stored property names; the trailing comments give their display captions.
     */
    public static final String NUMBER = "number";//编码
    public static final String NAME = "name";//名称
    public static final String ENABLE = "enable";//状态
    public static final String SRC_SYS = "srcsys";//来源系统
    public static final String BIZ_CLOUD = "bizcloud";//业务云
    public static final String BIZ_APP = "bizapp";//业务应用
    public static final String ISV_ID = "isvid";//serverDomain

    //服务参数域（服务）
    public static final String SERVICE_TYPE = "servicetype";//服务类型
    public static final String SERVICE_INTERFACE = "serviceinterface";//服务提供者
    public static final String SERVICE_API_TYPE = "serviceapitype";//接口类型
    public static final String SERVICE_METHOD = "servicemethod";//方法名称

    //流程参数域
    public static final String SYS_INITIALIZE = "sysinitialize";//初始化
    public static final String IS_ASYNCHRONOUS = "isasynchronous";//是否异步

    // 服务名称静态变量
    public static final String FCC_TASK_STATUS_SYNC_SERVICE = "FccTaskStatusSyncService";
    // 方法名称静态变量
    public static final String FCC_TASK_STATUS_SYNC_SERVICE_METHOD = "syncTaskStatus";

    //用户权限控制点
    public static final String FS_BASE_INFO = "fs_baseinfo";//基础资料
    public static final String ADVONAP = "advconap";//高级
    public static final String BAR_SAVE = "bar_save";//保存
    public static final String BAR_MODIFY = "bar_modify";//修改
    public static final String BAR_REFRESH = "bar_refresh";//刷新
    public static final String BILL_LIST_TAP = "billlistap";//单据标签
    public static final String TBL_MODIFY = "tblmodify";//修改
    public static final String TBL_COPY = "copy";//复制

}
