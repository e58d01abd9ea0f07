/* Stand-in for the host platform (kd.bos): not the real class, only the members this module calls. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString localeString = new LocaleString();
        localeString.putAll(map);
        return localeString;
    }

    /** 当前语种的文本 */
    @Override
    public String getLocaleValue() {
        return get(ResManager.LANGUAGES.get(0));
    }
}
