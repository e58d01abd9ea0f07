/* Stand-in for the host platform (kd.bos): not the real class, only the members this module calls. */
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object msg, String msgId, boolean isResend, MessageAcker messageAcker);
}
