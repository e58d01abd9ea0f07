/* Stand-in for the host platform (kd.bos): not the real class, only the members this module calls. */
package kd.bos.db;

public record DBRoute(String name) {
    public static DBRoute of(String name) {
        return new DBRoute(name);
    }
}
