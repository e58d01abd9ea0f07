/* Stand-in for the host platform (kd.bos): not the real class, only the members this module calls. */
package kd.bos.algo;

/** 查询结果集 */
public interface DataSet extends Iterable<Row> {
    default void close() {
    }
}
