/* Stand-in for the host platform (kd.bos): not the real class, only the members this module calls. */
package kd.bos.entity.property;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/** 单据状态属性，状态项写作 A:暂存,B:已提交 */
public class BillStatusProp {
    private final Map<String, StatusItem> statusItems = new HashMap<>();

    public BillStatusProp(String items) {
        for (String item : items.split(",")) {
            String[] valueName = item.split(":", 2);
            statusItems.put(valueName[0].trim(), new StatusItem(ResManager.getLocaleString(valueName[1].trim(), null, null)));
        }
    }

    public StatusItem getStatusItem(String value) {
        return statusItems.get(value);
    }

    public static class StatusItem {
        private final LocaleString statusName;

        StatusItem(LocaleString statusName) {
            this.statusName = statusName;
        }

        public LocaleString getStatusName() {
            return statusName;
        }
    }
}
