/*
 * Holds one reimbursement state with its numeric code 2, read through getValue.
 */
package kd.fi.dhc.enums;

/**
 * 报账状态
 */
public enum ReimburseStatusEnum {
    /** 已报销 */
    HAVE_BEEN_REIMBURSED(2);

    private final int value;

    ReimburseStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
