package io.solrotro.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: a Flutter app's part for both plugins, with a few calls from the Dart side. Every
 * result and event that reaches Dart is printed, one line each. Run with
 * mvn -q test -Dtest=FlutterHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample {
  @Test
  public void run() throws Exception {
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "robot-program.txt");
    Files.write(file.toPath(), "forward 10\nturn 90\n".getBytes(StandardCharsets.UTF_8));

    FlutterHost host = new FlutterHost(true, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
    host.call(FlutterHost.BLE_CHANNEL, "isBleAvailable", null);
    host.call(FlutterHost.BLE_CHANNEL, "getBleStatus", null);
    host.call(FlutterHost.BLE_CHANNEL, "startScan", null);
    host.answerPermissionRequest(true);
    host.call(FlutterHost.OPEN_FILE_CHANNEL, "init", null);
    shadowOf(Looper.getMainLooper()).idle();

    for (FlutterHost.Message message : host.toDart)
      System.out.println(message);
  }
}
