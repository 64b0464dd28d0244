// Stand-in for Flutter's PluginRegistry (Flutter is not served here): the two listener types.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
  interface RequestPermissionsResultListener {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
  }

  interface NewIntentListener {
    boolean onNewIntent(Intent intent);
  }
}
