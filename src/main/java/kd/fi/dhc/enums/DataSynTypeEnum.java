package kd.fi.dhc.enums;

/**
 * 数据同步类型
 */
public enum DataSynTypeEnum {
    /** 同步数据 */
    SYN_DATA,
    /** 同步状态 */
    SYN_STATUS
}
