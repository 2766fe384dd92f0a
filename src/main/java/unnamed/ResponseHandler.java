package unnamed;

/**
 * network message callback handler
 */
public interface ResponseHandler {

    /**
     * Called with each incoming packet.
     */
    void onMessage(Packet msg);

    /**
     * Called with a bus event code and its argument.
     */
    void onEvent(int eventCode, Object arg);
}
