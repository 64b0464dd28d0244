/*
 * Static entry points that forward each call unchanged to ContextBridgeSupport or
 * ContextBridgeBase and return their result, with no state of their own.
 */
package app.compat;

import app.callback.ResultCallback;
import app.operation.Operation;

public final class ContextBridge extends ContextBridgeBase {
    public static ResultCallback adapt(Operation owner, Object activitySource, ResultCallback result) {
        return ContextBridgeSupport.create(owner, activitySource, result);
    }

    public static ResultCallback adaptResult(ResultCallback result) {
        return ContextBridgeSupport.wrap(result);
    }

    public static Object createDefault() {
        return ContextBridgeBase.defaultValue();
    }
}
