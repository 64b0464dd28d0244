/*
 * Bridges the Flutter channel plugins.solrotro.io/br_openfile to the Android activity, so Dart can
 * receive files opened with the app and ask about storage read permission. Once attached to an
 * activity, the plugin listens for new intents and permission results. Each intent with data is
 * read whole from the content resolver and sent as openFileWithName with the URI path and bytes.
 * The init call replays the launch intent, and permission results are reported back through an
 * isPermissionGranted call. Calls that need the activity do nothing while it is detached.
 */
package app.fileopen;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import io.util.IoUtils;

public class OpenFilePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.RequestPermissionsResultListener, PluginRegistry.NewIntentListener {
  private MethodChannel channel;
  private Activity activity;
  private ActivityPluginBinding binding;

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
    channel = new MethodChannel(binding.getBinaryMessenger(), "plugins.solrotro.io/br_openfile");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
    binding = activityPluginBinding;
    activity = binding.getActivity();
    binding.addRequestPermissionsResultListener(this);
    binding.addOnNewIntentListener(this);
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding activityPluginBinding) {
    // A reattach repeats the first attach: listeners are registered on the new binding and the new
    // activity is stored.
    onAttachedToActivity(activityPluginBinding);
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity();
  }

  @Override
  public void onDetachedFromActivity() {
    activity = null;
    binding = null;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    switch (call.method) {
      case "requestPermission":
        // Runtime permission requests exist only from Android M onward; the outcome arrives later
        // in onRequestPermissionsResult.
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          activity.requestPermissions(
              new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1001);
        }
        break;

      case "isPermissionGranted":
        reportPermissionStatus();
        break;

      case "init":
        // Only a launch intent that carries data is forwarded.
        if (channel != null && activity != null && activity.getIntent() != null &&
            activity.getIntent().getData() != null) {
          handleIntent(activity.getIntent());
        }
        break;

      default:
        result.notImplemented();
    }
  }

  @Override
  public boolean onNewIntent(Intent intent) {
    handleIntent(intent);
    // Returning true marks the intent as handled.
    return true;
  }

  @Override
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Every permission result is answered with the current status, whatever its request code.
    reportPermissionStatus();
    return true;
  }

  private void handleIntent(Intent intent) {
    if (intent == null || intent.getData() == null) {
      return;
    }
    Uri uri = intent.getData();
    try (InputStream inputStream = activity.getContentResolver().openInputStream(uri)) {
      // openInputStream can return null, in which case nothing is sent.
      if (inputStream == null) {
        return;
      }
      String uriPath = uri.getPath();
      // The whole file is read into memory before sending.
      byte[] fileBytes = IoUtils.toByteArray(inputStream);
      Map<String, Object> arguments = new HashMap<>();
      arguments.put("uriPath", uriPath);
      arguments.put("content", fileBytes);
      channel.invokeMethod("openFileWithName", arguments);
    } catch (IOException e) {
      // A read failure is only logged; Dart receives no call.
      e.printStackTrace();
    }
  }

  private void reportPermissionStatus() {
    if (activity == null || channel == null) {
      return;
    }
    // Below Android M, permissions are granted at install, so the check counts as passed.
    boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
        activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED;
    channel.invokeMethod("isPermissionGranted", granted);
  }
}
