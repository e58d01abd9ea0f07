/* Stand-in for the host platform (kd.bos): not the real class, only the members this module calls. */
package kd.bos.mq;

public interface MessageAcker {
    void ack(String msgId);

    void discard(String msgId);
}
