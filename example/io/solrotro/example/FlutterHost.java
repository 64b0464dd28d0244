package io.solrotro.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.lifecycle.LifecycleDispatcher;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.fileopen.OpenFilePlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.solrotro.solrotro_dart_sdk.SolrotroDartSdkPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Does the Flutter app's part for the two plugins under Robolectric: it starts the process
 * lifecycle as androidx.startup does, creates both plugins, attaches them to the engine binding
 * and to the activity, answers permission requests through the binding's listeners as
 * FlutterActivity does, and plays Dart on the channels.
 */
public class FlutterHost implements BinaryMessenger.DartListener {
  public static final String BLE_CHANNEL = "plugins.solrotro.io/solrotro_dart_sdk/methods";
  public static final String OPEN_FILE_CHANNEL = "plugins.solrotro.io/br_openfile";

  /** One message that reached Dart: an event that a plugin sent, or the answer to a Dart call. */
  public static final class Message {
    public final String kind;
    public final String channel;
    public final String method;
    public final Object arguments;

    Message(String kind, String channel, String method, Object arguments) {
      this.kind = kind;
      this.channel = channel;
      this.method = method;
      this.arguments = arguments;
    }

    @Override
    public String toString() {
      return kind + " " + channel + " " + method + " " + describe(arguments);
    }
  }

  /** The answer to one Dart call; it may come later, as for a call kept until permissions are granted. */
  public final class Reply implements MethodChannel.Result {
    private final String channel;
    private final String method;
    public boolean answered;
    public Object value;
    public String errorCode;
    public boolean notImplemented;

    Reply(String channel, String method) {
      this.channel = channel;
      this.method = method;
    }

    @Override
    public void success(Object result) {
      answered = true;
      value = result;
      toDart.add(new Message("result", channel, method, result));
    }

    @Override
    public void error(String code, String message, Object details) {
      answered = true;
      errorCode = code;
      toDart.add(new Message("error", channel, method, code + ": " + message));
    }

    @Override
    public void notImplemented() {
      answered = true;
      notImplemented = true;
      toDart.add(new Message("notImplemented", channel, method, null));
    }
  }

  public final List<Message> toDart = new ArrayList<>();
  public final Application application = RuntimeEnvironment.getApplication();
  public final BinaryMessenger messenger = new BinaryMessenger(this);
  public final SolrotroDartSdkPlugin blePlugin = new SolrotroDartSdkPlugin();
  public final OpenFilePlugin openFilePlugin = new OpenFilePlugin();
  public final ActivityController<Activity> activityController;
  public final Activity activity;
  public final ActivityPluginBinding activityBinding;

  /**
   * Starts the app on a device with Bluetooth LE or without it; launchIntent may be null.
   */
  public FlutterHost(boolean bluetoothLe, Intent launchIntent) {
    shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, bluetoothLe);
    shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe);
    // What androidx.startup's ProcessLifecycleInitializer does in an app.
    LifecycleDispatcher.init(application);
    ProcessLifecycleOwner.init$lifecycle_process_release(application);
    activityController = Robolectric.buildActivity(Activity.class, launchIntent).setup();
    activity = activityController.get();
    FlutterPlugin.FlutterPluginBinding engineBinding = new FlutterPlugin.FlutterPluginBinding(application, messenger);
    activityBinding = new ActivityPluginBinding(activity);
    for (FlutterPlugin plugin : new FlutterPlugin[] {blePlugin, openFilePlugin})
      plugin.onAttachedToEngine(engineBinding);
    blePlugin.onAttachedToActivity(activityBinding);
    openFilePlugin.onAttachedToActivity(activityBinding);
  }

  @Override
  public void onMethodCall(String channel, String method, Object arguments) {
    toDart.add(new Message("event", channel, method, arguments));
  }

  /** A call from Dart. */
  public Reply call(String channel, String method, Object arguments) {
    Reply reply = new Reply(channel, method);
    messenger.callFromDart(channel, method, arguments, reply);
    return reply;
  }

  /** The user answers the last permission request; the host hands the result to the plugins. */
  public void answerPermissionRequest(boolean grant) {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    int[] results = new int[request.requestedPermissions.length];
    if (grant)
      shadowOf(application).grantPermissions(request.requestedPermissions);
    else
      Arrays.fill(results, PackageManager.PERMISSION_DENIED);
    activityBinding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
  }

  /** The messages that reached Dart with this method name, in order. */
  public List<Message> sent(String method) {
    List<Message> found = new ArrayList<>();
    for (Message message : toDart)
      if (message.method.equals(method))
        found.add(message);
    return found;
  }

  static String describe(Object value) {
    if (value instanceof byte[])
      return Arrays.toString((byte[]) value);
    if (value instanceof java.util.Map) {
      StringBuilder text = new StringBuilder("{");
      for (java.util.Map.Entry<?, ?> entry : new java.util.TreeMap<>((java.util.Map<?, ?>) value).entrySet())
        text.append(text.length() > 1 ? ", " : "").append(entry.getKey()).append('=').append(describe(entry.getValue()));
      return text.append('}').toString();
    }
    return String.valueOf(value);
  }
}
