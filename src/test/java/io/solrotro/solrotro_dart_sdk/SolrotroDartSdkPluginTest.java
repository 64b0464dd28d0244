/*
 * Checks the plugin's channel answers and the BLE status events it sends to Dart, through a
 * FlutterHost whose Reply records a value, error code or notImplemented. Permissions are granted
 * or denied on the shadow application, adapter states arrive as ACTION_STATE_CHANGED broadcasts,
 * and Robot supplies advertisements, scan failures and a connection.
 */
package io.solrotro.solrotro_dart_sdk;

import static io.solrotro.example.FlutterHost.BLE_CHANNEL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import io.solrotro.example.FlutterHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SolrotroDartSdkPluginTest {
  static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
  private final FlutterHost host = new FlutterHost(true, null);

  static void grant(FlutterHost host) {
    shadowOf(host.application).grantPermissions(PERMISSIONS);
  }

  /**
   * Arguments of every BLEStatusChanged message in send order, so tests assert the exact status
   * sequence.
   */
  static List<Object> statuses(FlutterHost host) {
    List<Object> statuses = new ArrayList<>();
    for (FlutterHost.Message message : host.sent("BLEStatusChanged"))
      statuses.add(message.arguments);
    return statuses;
  }

  private Object call(String method, Object arguments) {
    return host.call(BLE_CHANNEL, method, arguments).value;
  }

  @Test
  public void settingsCallsAnswerFromTheManagerAndTheGrantState() {
    assertEquals(true, call("isBleAvailable", null));
    assertEquals(true, call("isBleOn", null));
    // Before any grant the status is "Unknown" and permission is refused, while availability and
    // on-state answer true.
    assertEquals("Unknown", call("getBleStatus", null));
    assertEquals(false, call("isPermissionGranted", null));
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    grant(host);
    assertEquals(false, call("isBleOn", null));
    assertEquals(true, call("isPermissionGranted", null));
  }

  @Test
  public void timeoutsAreStoredAndThePeripheralTimeoutReachesTheDeviceCache() {
    FlutterHost.Reply peripheral = host.call(BLE_CHANNEL, "setPeripheralTimeout", 3);
    FlutterHost.Reply connection = host.call(BLE_CHANNEL, "setConnectionTimeout", 20);
    assertTrue(peripheral.answered && connection.answered);
    // Both values are stored on the plugin; only the peripheral timeout is checked on the device
    // cache.
    assertEquals(3, (int) ReflectionHelpers.getField(host.blePlugin, "peripheralTimeout"));
    assertEquals(20, (int) ReflectionHelpers.getField(host.blePlugin, "connectionTimeout"));
    Object cache = ReflectionHelpers.getField(host.blePlugin, "peripherals");
    assertEquals(3, (int) ReflectionHelpers.getField(cache, "timeoutSeconds"));
  }

  @Test
  public void setBleOnTurnsTheAdapterOn() {
    grant(host);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    assertTrue(host.call(BLE_CHANNEL, "setBleOn", null).answered);
    assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
  }

  @Test
  public void aCallThatNeedsPermissionsIsKeptUntilTheHostReportsTheGrant() {
    // Without the grant both calls are held; after it both are answered, the connect call with
    // false.
    FlutterHost.Reply reply = host.call(BLE_CHANNEL, "startScan", null);
    FlutterHost.Reply second = host.call(BLE_CHANNEL, "BRConnectPeripheral", 7);
    assertFalse(reply.answered);
    assertEquals(Arrays.asList("PermissionRequested"), statuses(host));
    host.answerPermissionRequest(true);
    assertTrue(reply.answered);
    assertEquals(false, second.value);
    assertEquals(Arrays.asList("PermissionRequested", "PermissionGranted", "Scanning"), statuses(host));
    assertEquals(1, Robot.scanCallbacks().size());
  }

  @Test
  public void aRefusedPermissionGivesPermissionDeniedAndStopsScanning() {
    grant(host);
    call("startScan", null);
    // Denying after scanning started: startScan gets errorPermissionDenied, the status passes
    // PermissionDenied to ReadyForScanning, and the scan stops.
    shadowOf(host.application).denyPermissions(PERMISSIONS);
    FlutterHost.Reply refused = host.call(BLE_CHANNEL, "startScan", null);
    host.answerPermissionRequest(false);
    assertEquals("errorPermissionDenied", refused.errorCode);
    assertEquals(Arrays.asList("Scanning", "PermissionRequested", "PermissionDenied", "ReadyForScanning"), statuses(host));
    assertTrue(Robot.scanCallbacks().isEmpty());
  }

  /**
   * A null state sends the broadcast without EXTRA_STATE, which the test expects to map to
   * "Unknown".
   */
  private void adapterState(Integer state) {
    Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
    if (state != null)
      intent.putExtra(BluetoothAdapter.EXTRA_STATE, state);
    host.application.sendBroadcast(intent);
    Robot.settle(0);
  }

  @Test
  public void adapterBroadcastsGiveTheMappedStatusOncePerChangeAndOffEmptiesTheCache() {
    grant(host);
    call("startScan", null);
    new Robot("00:11:22:33:44:55").advertise(Robot.ROBOT_DATA, Robot.packet(7, true), -60);
    // Five broadcasts give four statuses: TURNING_OFF and OFF both map to BluetoothOff, reported
    // once, and TURNING_OFF already empties the cache.
    adapterState(BluetoothAdapter.STATE_TURNING_ON);
    adapterState(BluetoothAdapter.STATE_ON);
    adapterState(BluetoothAdapter.STATE_TURNING_OFF);
    assertEquals(1, host.sent("BRPeripheralNotAvailable").size());
    adapterState(BluetoothAdapter.STATE_OFF);
    adapterState(null);
    assertEquals(Arrays.asList("Scanning", "Initializing", "ReadyForScanning", "BluetoothOff", "Unknown"), statuses(host));
  }

  @Test
  public void withoutBluetoothLeOrAnAdapterEveryCallIsAnsweredWithErrorBleNotAvailable() {
    // Built before the adapter is marked unsupported, so only its false argument makes this host
    // unsupported; the second host is unsupported through the shadow adapter.
    FlutterHost noBle = new FlutterHost(false, null);
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    for (FlutterHost unsupported : new FlutterHost[] {noBle, new FlutterHost(true, null)}) {
      assertEquals(Arrays.asList("BluetoothUnsupported"), statuses(unsupported));
      for (String method : new String[] {"isBleAvailable", "getBleStatus", "setPeripheralTimeout", "startScan"})
        assertEquals("errorBleNotAvailable", unsupported.call(BLE_CHANNEL, method, 5).errorCode);
    }
  }

  @Test
  public void whileTheActivityIsDetachedCallsAreStillAnswered() {
    // Detached from the activity, a call needing permission is refused at once rather than held.
    host.blePlugin.onDetachedFromActivityForConfigChanges();
    assertEquals(false, call("isPermissionGranted", null));
    assertEquals("errorPermissionDenied", host.call(BLE_CHANNEL, "startScan", null).errorCode);
  }

  @Test
  public void tenFailuresGiveBluetoothErrorAndALaterConnectionGivesScanning() {
    grant(host);
    call("startScan", null);
    Robot robot = new Robot("00:11:22:33:44:55");
    robot.advertise(Robot.ROBOT_DATA, Robot.packet(7, true), -60);
    // Each round fails every scan callback; the status stays Scanning for nine failures and turns
    // BluetoothError on the tenth.
    for (int i = 1; i <= 10; i++) {
      for (android.bluetooth.le.ScanCallback callback : Robot.scanCallbacks())
        callback.onScanFailed(android.bluetooth.le.ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
      Robot.settle(0);
      assertEquals(i == 10 ? "BluetoothError" : "Scanning", call("getBleStatus", null));
    }
    // A successful connection to the advertised robot brings the status back to Scanning.
    call("BRConnectPeripheral", 7);
    robot.acceptConnection();
    assertEquals(Arrays.asList("Scanning", "BluetoothError", "Scanning"), statuses(host));
  }

  @Test
  public void anUnknownMethodIsNotImplementedOncePermissionsAreGranted() {
    grant(host);
    // Granted first so the call is not held for permissions and reaches the method dispatch.
    assertTrue(host.call(BLE_CHANNEL, "fly", null).notImplemented);
  }
}
