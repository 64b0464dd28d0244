/*
 * Drives the plugin's scanning through a FlutterHost and a simulated robot: tests grant
 * permissions, start a scan over the BLE channel, feed advertisements through the shadow LE
 * scanner, then check the messages sent to Dart and which scan callback is registered. Time moves
 * either on the main looper's virtual clock with idleFor or in real time with Thread.sleep and
 * Robot.settle. A new callback instance shows that the scan was restarted.
 */
package io.solrotro.solrotro_dart_sdk;

import static io.solrotro.example.FlutterHost.BLE_CHANNEL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.devicecache.AdvertisementPacket;
import app.devicecache.SolroTroPeripheral;
import io.solrotro.example.FlutterHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanningTest {
  /**
   * Not final because the background test replaces it after resetting the process lifecycle.
   */
  private FlutterHost host = new FlutterHost(true, null);
  private final Robot robot = new Robot("00:11:22:33:44:55");

  /**
   * Grant first; without it the startScan call is held until a permission answer, as
   * SolrotroDartSdkPluginTest shows.
   */
  private void startScan() {
    SolrotroDartSdkPluginTest.grant(host);
    host.call(BLE_CHANNEL, "startScan", null);
  }

  /**
   * Arguments of the newest message sent to Dart under this name; with none sent, get(-1) throws,
   * so it also asserts that one was sent.
   */
  private Map<?, ?> last(String method) {
    List<FlutterHost.Message> sent = host.sent(method);
    return (Map<?, ?>) sent.get(sent.size() - 1).arguments;
  }

  /**
   * Null means no scan is running; tests compare instances to tell a restart (new instance) from
   * the same scan.
   */
  private static ScanCallback scanning() {
    List<ScanCallback> callbacks = Robot.scanCallbacks();
    return callbacks.isEmpty() ? null : callbacks.get(0);
  }

  /**
   * Advances the looper's clock without real waiting, so posted delays such as the ten-second
   * retry run at once.
   */
  private static void idleFor(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  @Test
  public void robotAdvertisementsReachDartAndTheCacheWithSmoothedRssi() {
    startScan();
    // First advertisement: sequential number 0, raw RSSI -60 passed on, and serial index 7 from
    // the packet becomes a cache entry.
    robot.advertise(Robot.ROBOT_DATA, Robot.packet(7, true), -60);
    Map<?, ?> advertisement = last("BRAdvertisementReceived");
    assertEquals(-60, advertisement.get("rssi"));
    assertEquals(robot.address, advertisement.get("identifier"));
    assertEquals(true, advertisement.get("connectable"));
    assertEquals(0, advertisement.get("sequentialNumber"));
    assertTrue(Arrays.equals(Robot.packet(7, true), (byte[]) advertisement.get("advertisementData")));
    assertEquals(7, last("BRPeripheralGetAvailable").get("serialIndex"));

    // The test expects smoothedRssi to equal each new raw value, -80 then -65, and the third
    // advertisement to carry sequential number 2.
    robot.advertise(Robot.ROBOT_DATA, Robot.packet(7, true), -80);
    assertEquals(-80, last("BRPeripheralChanged").get("smoothedRssi"));
    robot.advertise(Robot.ROBOT_DATA, Robot.packet(7, true), -65);
    assertEquals(-65, last("BRPeripheralChanged").get("smoothedRssi"));
    assertEquals(2, last("BRPeripheralChanged").get("sequentialNumber"));

    // A first byte of 2 instead of 3 is rejected: Dart still gets the advertisement, numbered 3
    // and not connectable despite its flag byte, but no second cache entry appears.
    byte[] rejected = Robot.packet(8, true);
    rejected[0] = 2;
    robot.advertise(Robot.ROBOT_DATA, rejected, -50);
    assertEquals(3, last("BRAdvertisementReceived").get("sequentialNumber"));
    assertEquals(false, last("BRAdvertisementReceived").get("connectable"));
    assertEquals(1, host.sent("BRPeripheralGetAvailable").size());
  }

  @Test
  public void eddystoneServiceDataAloneGivesItsOwnEventAndNoCacheEntry() {
    startScan();
    robot.advertise(Robot.EDDYSTONE, new byte[] {0x10, 0, 3}, -70);
    assertEquals(-70, last("BREddystoneAdvertisementReceived").get("rssi"));
    assertTrue(host.sent("BRAdvertisementReceived").isEmpty());
    assertTrue(host.sent("BRPeripheralGetAvailable").isEmpty());
  }

  @Test
  public void anUnconnectedPeripheralLeavesTheCacheAfterThePeripheralTimeout() throws Exception {
    host.call(BLE_CHANNEL, "setPeripheralTimeout", 2);
    startScan();
    robot.advertise(Robot.ROBOT_DATA, Robot.packet(7, true), -60);
    // At about 1.1 s the 2-second timeout has not run out; at about 2.1 s the entry is gone.
    Thread.sleep(1100);
    idleFor(1);
    assertTrue(host.sent("BRPeripheralNotAvailable").isEmpty());
    Thread.sleep(1000);
    idleFor(1);
    assertEquals(7, last("BRPeripheralNotAvailable").get("serialIndex"));
  }

  @Test
  public void aScanWithoutResultsIsRestartedAfterTenSecondsAndResultsCancelTheRetry() {
    startScan();
    ScanCallback first = scanning();
    idleFor(10);
    ScanCallback restarted = scanning();
    assertNotSame(first, restarted);
    robot.advertise(Robot.ROBOT_DATA, Robot.packet(7, true), -60);
    idleFor(10);
    assertSame(restarted, scanning());
  }

  private void adapterState(int state) {
    host.application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    Robot.settle(0);
  }

  @Test
  public void adapterOnRestartsOnceAfterTheBlockAndOffStopsTheScan() {
    startScan();
    ScanCallback first = scanning();
    // Two ON broadcasts in a row give one restart, not two, arriving between seven and eight
    // seconds later.
    adapterState(BluetoothAdapter.STATE_ON);
    adapterState(BluetoothAdapter.STATE_ON);
    idleFor(7);
    assertSame(first, scanning());
    idleFor(1);
    ScanCallback restarted = scanning();
    assertNotSame(first, restarted);
    idleFor(8);
    assertSame(restarted, scanning());
    // Once that block has passed, ON restarts at once; TURNING_OFF and OFF each leave no callback.
    adapterState(BluetoothAdapter.STATE_ON);
    assertNotSame(restarted, scanning());
    adapterState(BluetoothAdapter.STATE_TURNING_OFF);
    assertEquals(null, scanning());
    adapterState(BluetoothAdapter.STATE_ON);
    idleFor(8);
    adapterState(BluetoothAdapter.STATE_OFF);
    assertEquals(null, scanning());
  }

  @Test
  public void stopSendsOneStateChangeAndRecordSeenHidesADeviceForOneSecond() throws Exception {
    List<Integer> states = new ArrayList<>();
    SolroTroBleManager manager = new SolroTroBleManager(states::add);
    manager.initialize(host.application);
    // Stopping twice adds only one state value after the start's; the numbers are compared as they
    // stand.
    manager.startScanning(null, null, new scan.callbacks.ScanCallback() {});
    manager.stop();
    manager.stop();
    assertEquals(Arrays.asList(34, 12), states);

    // The sighting suppresses reports for serial 7 only, for about a second; the 1050 ms sleep
    // gets past it.
    manager.recordSeen(new SolroTroPeripheral(robot.address, AdvertisementPacket.parse(Robot.packet(7, true)), -60, true, 0));
    assertFalse(manager.shouldReportDevice(7));
    assertTrue(manager.shouldReportDevice(8));
    Thread.sleep(1050);
    assertTrue(manager.shouldReportDevice(7));
  }

  @Test
  public void batchedResultsReachTheCallersCallback() {
    List<Object> batch = new ArrayList<>();
    SolroTroBleManager manager = new SolroTroBleManager(state -> {});
    manager.initialize(host.application);
    // With a 100 ms report delay results arrive through onBatchScanResults once the looper idles.
    manager.startScanning(null, new ScanSettings.Builder().setReportDelay(100).build(), new scan.callbacks.ScanCallback() {
      @Override
      public void onBatchScanResults(List<ScanResult> results) {
        batch.addAll(results);
      }
    });
    robot.advertise(Robot.ROBOT_DATA, Robot.packet(7, true), -60);
    idleFor(1);
    assertEquals(1, batch.size());
  }

  @Test
  public void goingToTheBackgroundEmptiesTheCacheAndStopsScanningAndComingBackRestartsIt() {
    // Robolectric keeps the process lifecycle singleton between tests: give it a new process's state.
    ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
    ReflectionHelpers.setField(owner, "registry", new LifecycleRegistry(owner));
    ReflectionHelpers.setField(owner, "startedCounter", 0);
    ReflectionHelpers.setField(owner, "resumedCounter", 0);
    ReflectionHelpers.setField(owner, "pauseSent", true);
    ReflectionHelpers.setField(owner, "stopSent", true);
    // Built again after the reset so its activity starts from the fresh lifecycle state.
    host = new FlutterHost(true, null);
    startScan();
    robot.advertise(Robot.ROBOT_DATA, Robot.packet(7, true), -60);
    host.activityController.pause();
    // One second covers ProcessLifecycleOwner's delay before it dispatches the pause.
    idleFor(1);
    assertEquals(7, last("BRPeripheralNotAvailable").get("serialIndex"));
    assertEquals(null, scanning());
    host.activityController.resume();
    Robot.settle(0);
    assertTrue(scanning() != null);
  }
}
