/* Stand-in for the host platform (kd.bos): not the real class, only the members this module calls. */
package kd.bos.dataentity.entity;

import java.util.Map;

/** 多语言文本：语种 -> 文本 */
public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();
}
