/* Stand-in for the host platform (kd.bos): not the real class, only the members this module calls. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
