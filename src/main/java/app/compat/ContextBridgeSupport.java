package app.compat;

import app.callback.ResultCallback;
import app.operation.Operation;

/**
 * Builds the callbacks that ContextBridge hands out; each passes what it receives on to result.
 */
final class ContextBridgeSupport {
    static ResultCallback create(Operation owner, Object activitySource, ResultCallback result) {
        return wrap(result);
    }

    static ResultCallback wrap(ResultCallback result) {
        return value -> result.onResult(value);
    }
}
