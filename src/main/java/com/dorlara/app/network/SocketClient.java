package com.dorlara.app.network;

/**
 * Singleton socket client whose topic subscription methods are no-op stubs.
 */
public class SocketClient {

    /**
     * Created eagerly at class load; every caller shares this one instance.
     */
    private static final SocketClient INSTANCE = new SocketClient();

    public static SocketClient getInstance() {
        return INSTANCE;
    }

    /**
     * Does nothing with the topic; callers get no subscription.
     */
    public void subscribeToTopic(String topic) {
        // no-op
    }

    public void unsubscribeFromTopic(String topic) {
        // no-op
    }
}
