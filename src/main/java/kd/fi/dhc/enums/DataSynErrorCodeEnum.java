/*
 * Error codes for faults in the sync configuration. getCode gives the string that the tests
 * compare with the thrown KDException's error code, and each code matches one kind of broken
 * dhc_fieldmap setup.
 */
package kd.fi.dhc.enums;

/**
 * 数据同步错误码
 */
public enum DataSynErrorCodeEnum {
    /** 缺少报账单据配置 */
    LACK_BILL_MAPPING_CONFIG("dhc.syn.001"),
    /** 缺少必须映射的字段 */
    LACK_MUST_CONFIG_FIELD("dhc.syn.002"),
    /** 缺少报账状态配置 */
    LACK_STATUS_MAPPING_CONFIG("dhc.syn.003"),
    /** 报账单据配置包含未知属性 */
    ERROR_BILL_MAPPING_CONFIG("dhc.syn.004");

    private final String code;

    DataSynErrorCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
