/*
 * Reads the dhc_fieldmap row of a form number through the platform cache and derives the bill
 * subject id and the status map from it. Both public methods load the row again through
 * loadFieldMap on every call.
 */
package kd.fi.dhc.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.dhc.service.FieldMapService;

/**
 * 报账单据配置服务，按表单标识读取配置
 */
public class FieldMapServiceImpl implements FieldMapService {
    @Override
    public String getBillSubjectPkId(String formNumber) {
        DynamicObject fieldMap = loadFieldMap(formNumber);
        // A missing row and an unset subject both give 0, which becomes the empty string, so
        // callers can't tell the two apart; a subject id of 5 gives "5".
        long billSubjectId = fieldMap == null ? 0L : fieldMap.getLong("billsubject");
        return billSubjectId == 0L ? "" : String.valueOf(billSubjectId);
    }

    @Override
    public Map<String, String> getStatusMap(String formNumber) {
        DynamicObject fieldMap = loadFieldMap(formNumber);
        DynamicObjectCollection statusEntry = fieldMap == null ? null : fieldMap.getDynamicObjectCollection("statusentry");
        // A missing row and an empty status entry both give null rather than an empty map.
        if (statusEntry == null || statusEntry.isEmpty()) {
            return null;
        }
        Map<String, String> statusMap = new HashMap<>(statusEntry.size());
        for (DynamicObject status : statusEntry) {
            // If a source status appears twice, the later entry's reimbursement status wins.
            statusMap.put(status.getString("srcstatus"), status.getString("reimbursestatus"));
        }
        return statusMap;
    }

    private DynamicObject loadFieldMap(String formNumber) {
        QFilter filter = new QFilter("formnumber", QCP.equals, formNumber);
        // If several rows share the form number, the first value that the returned map yields is
        // used.
        return BusinessDataServiceHelper.loadFromCache("dhc_fieldmap", "billsubject,statusentry", filter.toArray())
                .values().stream().findFirst().orElse(null);
    }
}
