/* Stand-in for the host platform (kd.bos): not the real class, only the members this module calls. */
package kd.bos.dataentity.resource;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    /** 启用的语种，第一个为当前语种 */
    public static final List<String> LANGUAGES = List.of("zh_CN");

    public static String loadKDString(String text, String resourceKey, String project, Object... args) {
        return text;
    }

    public static LocaleString getLocaleString(String text, String resourceKey, String project) {
        LocaleString localeString = new LocaleString();
        LANGUAGES.forEach(language -> localeString.put(language, text));
        return localeString;
    }
}
