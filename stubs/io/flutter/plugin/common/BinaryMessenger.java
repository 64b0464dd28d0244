// Stand-in for Flutter's BinaryMessenger (Flutter is not served here). It plays the engine's part
// between the Dart side and the plugins: callFromDart hands a call to the channel's handler, and
// every invokeMethod of a plugin reaches the Dart-side listener with channel, method and arguments.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  /** The Dart side of the channels. */
  public interface DartListener {
    void onMethodCall(String channel, String method, Object arguments);
  }

  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  private final DartListener dartListener;

  public BinaryMessenger(DartListener dartListener) {
    this.dartListener = dartListener;
  }

  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null)
      handlers.remove(channel);
    else
      handlers.put(channel, handler);
  }

  void sendToDart(String channel, String method, Object arguments) {
    dartListener.onMethodCall(channel, method, arguments);
  }

  /** A call from Dart; with no handler on the channel it is answered notImplemented, as in Flutter. */
  public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null)
      result.notImplemented();
    else
      handler.onMethodCall(new MethodCall(method, arguments), result);
  }
}
