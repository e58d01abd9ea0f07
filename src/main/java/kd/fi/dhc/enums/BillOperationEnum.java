/*
 * Names the operation strings a sync message may carry and gives each one through getValue. The
 * test shows that an operation outside these, such as archive, is discarded.
 */
package kd.fi.dhc.enums;

/**
 * 单据操作，即消息中的 operation
 */
public enum BillOperationEnum {
    /** 删除 */
    DELETE("delete"),
    /** 更新状态 */
    UPDATE_STATUS("updateStatus"),
    /** 保存或更新 */
    SAVE_OR_UPDATE("saveOrUpdate");

    private final String value;

    BillOperationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
