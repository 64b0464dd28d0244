/*
 * Drives OpenFilePlugin through FlutterHost as Dart would: a launch or new intent holding a file
 * URI makes the plugin send the file's path and bytes, permission calls go through the activity's
 * request and the host's answer, and an unknown method is checked for its not-implemented reply.
 */
package app.fileopen;

import static io.solrotro.example.FlutterHost.OPEN_FILE_CHANNEL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import app.bytes.ByteStreamsTest;
import io.solrotro.example.FlutterHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class OpenFilePluginTest {
  /**
   * Writes content into the app's files directory and wraps its file URI in an ACTION_VIEW intent,
   * the form that launches or resumes the activity.
   */
  private static Intent fileIntent(String name, byte[] content) throws Exception {
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    Files.write(file.toPath(), content);
    return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
  }

  @Test
  public void initSendsTheLaunchingFileAndNothingWithoutOne() throws Exception {
    Intent intent = fileIntent("program.bin", ByteStreamsTest.bytes(3000));
    FlutterHost host = new FlutterHost(true, intent);
    host.call(OPEN_FILE_CHANNEL, "init", null);
    // openFileWithName carries a map whose uriPath is the file's path and whose content is the
    // file's bytes.
    Map<?, ?> opened = (Map<?, ?>) host.sent("openFileWithName").get(0).arguments;
    assertEquals(intent.getData().getPath(), opened.get("uriPath"));
    assertArrayEquals(ByteStreamsTest.bytes(3000), (byte[]) opened.get("content"));

    FlutterHost withoutFile = new FlutterHost(true, null);
    withoutFile.call(OPEN_FILE_CHANNEL, "init", null);
    // toDart also collects replies, so an empty list means init neither answered nor sent an event
    // when there was no launching file.
    assertTrue(withoutFile.toDart.isEmpty());
  }

  @Test
  public void aNewIntentWhileRunningSendsItsFile() throws Exception {
    FlutterHost host = new FlutterHost(true, null);
    // The intent goes through the binding's new-intent listeners while the activity is already
    // running, with no further init call.
    host.activityBinding.onNewIntent(fileIntent("next.txt", new byte[] {'h', 'i'}));
    assertArrayEquals(new byte[] {'h', 'i'}, (byte[]) ((Map<?, ?>) host.sent("openFileWithName").get(0).arguments).get("content"));
  }

  @Test
  public void permissionStatusIsReportedOnRequestAndAfterTheHostsResult() {
    FlutterHost host = new FlutterHost(true, null);
    host.call(OPEN_FILE_CHANNEL, "isPermissionGranted", null);
    host.call(OPEN_FILE_CHANNEL, "requestPermission", null);
    ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
    // The request is made with code 1001 for READ_EXTERNAL_STORAGE only; answerPermissionRequest
    // hands back that same code.
    assertEquals(1001, request.requestCode);
    assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
    host.answerPermissionRequest(true);
    // sent matches on method name for replies and events alike, so the first entry is the reply to
    // the isPermissionGranted call (false) and the second arrives after the grant (true).
    List<FlutterHost.Message> granted = host.sent("isPermissionGranted");
    assertEquals(Arrays.asList(false, true), Arrays.asList(granted.get(0).arguments, granted.get(1).arguments));
  }

  @Test
  public void anUnknownMethodIsNotImplemented() {
    // print is a method this channel does not handle, so the reply must take the notImplemented
    // path.
    assertTrue(new FlutterHost(true, null).call(OPEN_FILE_CHANNEL, "print", null).notImplemented);
  }
}
