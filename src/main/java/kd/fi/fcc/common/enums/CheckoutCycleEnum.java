/*
 * Checkout cycles: the codes a plan's method field holds.
 */
package kd.fi.fcc.common.enums;

public enum CheckoutCycleEnum {
    /**
     * 月结
     */
    MONTH_END("M"),
    /**
     * 日结
     */
    DAY_END("D");

    private String value;

    CheckoutCycleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
