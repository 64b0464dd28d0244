/*
 * Tests the BLE plugin's connection calls against a simulated robot whose serial index is 7,
 * reached through FlutterHost. Each test starts with permissions granted, a scan running and one
 * advertisement received, then checks the status events, the call replies, what the robot receives
 * and what is logged. Index 8 is used throughout as an index that was never advertised, and
 * Robot.settle waits between steps so the plugin's work can finish.
 */
package io.solrotro.solrotro_dart_sdk;

import static io.solrotro.example.FlutterHost.BLE_CHANNEL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothProfile;

import io.solrotro.example.FlutterHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
  /**
   * Created per test with Bluetooth LE present and no launch intent.
   */
  private final FlutterHost host = new FlutterHost(true, null);
  private final Robot robot = new Robot("00:11:22:33:44:55");

  @Before
  public void robotInTheCache() {
    // Permissions must be granted before startScan; otherwise the scan call would be held waiting
    // for them.
    SolrotroDartSdkPluginTest.grant(host);
    host.call(BLE_CHANNEL, "startScan", null);
    // This advertisement is the first BRAdvertisementReceived that Dart sees, and it makes index 7
    // known to the plugin.
    robot.advertise(Robot.ROBOT_DATA, Robot.packet(7, true), -60);
  }

  private Object call(String method, Object arguments) {
    // Takes the reply's value only, which is null when the call was not answered by the time it
    // returned.
    return host.call(BLE_CHANNEL, method, arguments).value;
  }

  private List<Object> connectionStatuses() {
    List<Object> statuses = new ArrayList<>();
    for (FlutterHost.Message message : host.sent("BRPeripheralConnectionStatusChanged"))
      statuses.add(((Map<?, ?>) message.arguments).get("connectionStatus"));
    return statuses;
  }

  /**
   * Substring match over the log lines that ShadowLog kept for tag.
   */
  private boolean logged(String tag, String text) {
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
      if (item.msg.contains(text))
        return true;
    return false;
  }

  private void connect() {
    // true means the connection attempt started; Connected follows only after the robot accepts.
    assertEquals(true, call("BRConnectPeripheral", 7));
    Robot.settle(100);
    robot.acceptConnection();
  }

  private static Map<String, Object> tx(Integer serialIndex, byte[] data) {
    Map<String, Object> arguments = new HashMap<>();
    // Leaving the key out covers a call that gives data with no serial index.
    if (serialIndex != null)
      arguments.put("serialIndex", serialIndex);
    arguments.put("data", data);
    return arguments;
  }

  @Test
  public void connectGivesConnectingThenConnectedAndFalseForUnknownOrBusyIndexes() {
    connect();
    assertEquals(Arrays.asList("Connecting", "Connected"), connectionStatuses());
    // Index 7 is already connected, so a second attempt on it is refused.
    assertEquals(false, call("BRConnectPeripheral", 7));
    // Index 8 was never advertised, so there is no peripheral to connect.
    assertEquals(false, call("BRConnectPeripheral", 8));
  }

  @Test
  public void bytesFromTheRobotReachDart() {
    connect();
    robot.send(new byte[] {1, 2, 3});
    Map<?, ?> rx = (Map<?, ?>) host.sent("BRPeripheralRx").get(0).arguments;
    assertEquals(7, rx.get("serialIndex"));
    assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) rx.get("data"));
  }

  @Test
  public void txWritesToTheRobotAndWithoutAConnectionDropsTheData() {
    // A known index gives true even without a connection; the data is only logged as unsent and no
    // GATT connection is opened.
    assertEquals(true, call("BRPeripheralTx", tx(7, new byte[] {4})));
    assertTrue(logged("BRPeripheral", "Could not send data"));
    assertNull(robot.gatt());
    // An unknown index, or a missing serialIndex just below, gives false.
    assertEquals(false, call("BRPeripheralTx", tx(8, new byte[] {4})));
    assertEquals(false, call("BRPeripheralTx", tx(null, new byte[] {4})));
    connect();
    assertEquals(true, call("BRPeripheralTx", tx(7, new byte[] {9, 8, 7})));
    // Lets the queued write reach the robot's GATT before its last written bytes are read.
    Robot.settle(200);
    assertArrayEquals(new byte[] {9, 8, 7}, shadowOf(robot.gatt()).getLatestWrittenBytes());
  }

  @Test
  public void disconnectGivesDisconnectedAndEmptiesTheCache() {
    connect();
    assertEquals(true, call("BRDisconnectPeripheral", 7));
    Robot.settle(500);
    assertEquals(Arrays.asList("Connecting", "Connected", "Disconnected"), connectionStatuses());
    // Disconnecting also removes the robot from the cache, which Dart learns through
    // BRPeripheralNotAvailable.
    assertEquals(7, ((Map<?, ?>) host.sent("BRPeripheralNotAvailable").get(0).arguments).get("serialIndex"));
    // With the robot gone from the cache, a second disconnect finds nothing and gives false.
    assertEquals(false, call("BRDisconnectPeripheral", 7));
  }

  @Test
  public void disconnectWhileTheConnectionIsPendingCancelsIt() {
    call("BRConnectPeripheral", 7);
    Robot.settle(100);
    assertEquals(true, call("BRDisconnectPeripheral", 7));
    Robot.settle(500);
    // A disconnect before the robot accepts cancels the attempt, and this log line shows the
    // cancel path was taken.
    assertTrue(logged("BRPeripheralBleManager", "Cancel pending connection"));
    assertEquals(Arrays.asList("Connecting", "Disconnected"), connectionStatuses());
    assertEquals(1, host.sent("BRPeripheralNotAvailable").size());
  }

  @Test
  public void aDroppedLinkGivesDisconnectedAndHidesTheRobotForOneSecond() throws Exception {
    connect();
    shadowOf(robot.gatt()).notifyDisconnection(robot.address);
    Robot.settle(300);
    // Index 2 is the third status after Connecting and Connected; connectable false marks the
    // robot as hidden.
    Map<?, ?> status = (Map<?, ?>) host.sent("BRPeripheralConnectionStatusChanged").get(2).arguments;
    assertEquals("Disconnected", status.get("connectionStatus"));
    assertEquals(false, status.get("connectable"));
    robot.advertise(Robot.ROBOT_DATA, Robot.packet(7, true), -60);
    // The second advertisement overall, just after the drop, is still reported as not connectable.
    assertEquals(false, ((Map<?, ?>) host.sent("BRAdvertisementReceived").get(1).arguments).get("connectable"));
    // Real sleep, 50 ms past the one-second window given in the test name.
    Thread.sleep(1050);
    robot.advertise(Robot.ROBOT_DATA, Robot.packet(7, true), -60);
    assertEquals(true, ((Map<?, ?>) host.sent("BRAdvertisementReceived").get(2).arguments).get("connectable"));
  }

  @Test
  public void aFailedConnectGivesConnectionFailedCountsAFailureAndEmptiesTheCache() {
    call("BRConnectPeripheral", 7);
    // Three times, a GATT connection that exists is failed with status 133 once the plugin has had
    // 700 ms to open it.
    for (int attempt = 0; attempt < 3; attempt++) {
      Robot.settle(700);
      // An attempt may not have opened a GATT connection yet, so there is nothing to fail in that
      // round.
      if (robot.gatt() != null)
        shadowOf(robot.gatt()).getGattCallback().onConnectionStateChange(robot.gatt(), 133, BluetoothProfile.STATE_DISCONNECTED);
    }
    Robot.settle(700);
    assertEquals(Arrays.asList("Connecting", "ConnectionFailed"), connectionStatuses());
    // The whole failed connect counts as one failure, not one per failed attempt.
    assertEquals(1, (int) ReflectionHelpers.getField(host.blePlugin, "failureCount"));
    assertEquals(1, host.sent("BRPeripheralNotAvailable").size());
  }
}
