// Stand-in for Flutter's ActivityPluginBinding (Flutter is not served here). It keeps the listeners
// that plugins register; the host hands permission results and new intents to them, as
// FlutterActivity does.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
  private final Activity activity;
  private final List<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new ArrayList<>();
  private final List<PluginRegistry.NewIntentListener> newIntentListeners = new ArrayList<>();

  public ActivityPluginBinding(Activity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }

  public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
    permissionListeners.add(listener);
  }

  public void addOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
    newIntentListeners.add(listener);
  }

  /** The host's side: a permission result goes to every registered listener. */
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean handled = false;
    for (PluginRegistry.RequestPermissionsResultListener listener : new ArrayList<>(permissionListeners))
      handled |= listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
    return handled;
  }

  /** The host's side: a new intent goes to every registered listener. */
  public boolean onNewIntent(Intent intent) {
    boolean handled = false;
    for (PluginRegistry.NewIntentListener listener : new ArrayList<>(newIntentListeners))
      handled |= listener.onNewIntent(intent);
    return handled;
  }
}
