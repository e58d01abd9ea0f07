/* Stand-in for the host platform (kd.bos): not the real class, only the members this module calls. */
package kd.bos.orm.query;

/** 比较运算符 */
public final class QCP {
    public static final String equals = "=";
    public static final String in = "in";
}
