/*
 * Checkout flow statuses: the codes a flow detail's flowstatus field holds.
 */
package kd.fi.fcc.common.enums;

public enum CheckoutFlowStatusEnum {
    /**
     * 未确认
     */
    unconfirm("A"),
    /**
     * 已确认
     */
    confirm("B"),
    /**
     * 已发布
     */
    release("C");

    private String type;

    CheckoutFlowStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
