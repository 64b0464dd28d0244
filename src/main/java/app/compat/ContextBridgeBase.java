package app.compat;

import app.callback.ResultCallback;

public abstract class ContextBridgeBase {
    /**
     * A callback that drops every result, as Consumers.emptyConsumer does for Consumer.
     */
    static ResultCallback defaultValue() {
        return result -> {
        };
    }
}
