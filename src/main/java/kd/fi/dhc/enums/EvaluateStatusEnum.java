/*
 * Maps the two evaluate states to the text codes "0" and "1" that list rows store.
 */
package kd.fi.dhc.enums;

/**
 * 评估状态
 */
public enum EvaluateStatusEnum {
    /** 初始 */
    INIT_STATE("0"),
    /** 评估中 */
    EVALUATING_STATE("1");

    private final String status;

    EvaluateStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
