package kd.fi.dhc.service;

import java.util.Map;

/**
 * 报账单据配置（dhc_fieldmap）服务
 */
public interface FieldMapService {
    /**
     * @param formNumber 表单标识
     * @return 单据摘要ID，没有时为空字符串
     */
    String getBillSubjectPkId(String formNumber);

    /**
     * @param formNumber 表单标识
     * @return 报账状态映射 <源单据状态，报账状态>，没有配置时为null
     */
    Map<String, String> getStatusMap(String formNumber);
}
