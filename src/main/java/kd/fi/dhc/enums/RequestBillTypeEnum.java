/*
 * Ties a request type value and a request bill entity to a display name. getTypeByValAndBillType
 * finds the constant by scanning all constants for a match on both keys.
 */
package kd.fi.dhc.enums;

/**
 * 申请单类型：值、申请单实体、名称
 */
public enum RequestBillTypeEnum {
    /** 日常申请 */
    DAILY_REQUEST("1", "sample_requestbill", "日常申请"),
    /** 差旅申请 */
    TRAVEL_REQUEST("2", "sample_requestbill", "差旅申请");

    private final String value;
    private final String billType;
    private final String name;

    RequestBillTypeEnum(String value, String billType, String name) {
        this.value = value;
        this.billType = billType;
        this.name = name;
    }

    public String getBillType() {
        return billType;
    }

    public String getName() {
        return name;
    }

    /**
     * 按类型值和申请单实体取类型，没有时为null
     */
    public static RequestBillTypeEnum getTypeByValAndBillType(String value, String billType) {
        for (RequestBillTypeEnum type : values()) {
            // Both keys must match, e.g. ("2", "sample_requestbill") gives TRAVEL_REQUEST, whose
            // name 差旅申请 shows up in the tested subject. A null value gives null, because the
            // constant's own value is the receiver of equals.
            if (type.value.equals(value) && type.billType.equals(billType)) {
                return type;
            }
        }
        return null;
    }
}
