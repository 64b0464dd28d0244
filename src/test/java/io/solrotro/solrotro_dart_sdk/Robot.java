package io.solrotro.solrotro_dart_sdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The robot in the tests: it advertises through Robolectric's Bluetooth LE scanner shadow and
 * answers over its GATT shadow.
 */
final class Robot {
  static final int ROBOT_DATA = 0xfe12;
  static final int EDDYSTONE = 0xfeaa;
  final String address;
  BluetoothGattCharacteristic notifying;

  Robot(String address) {
    this.address = address;
  }

  /** Service data that AdvertisementPacket accepts. */
  static byte[] packet(int serialIndex, boolean connectable) {
    return new byte[] {3, 0, 0, 0, (byte) (connectable ? 0x08 : 0), (byte) serialIndex, (byte) (serialIndex >> 8),
        (byte) (serialIndex >> 16), (byte) (serialIndex >> 24), 0, 0, 0};
  }

  static List<ScanCallback> scanCallbacks() {
    return new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
  }

  /** One advertisement with this service data, its UUID in the service UUID list as well. */
  void advertise(int uuid, byte[] serviceData, int rssi) {
    ByteArrayOutputStream record = new ByteArrayOutputStream();
    record.write(3);
    record.write(0x03);
    record.write(uuid);
    record.write(uuid >> 8);
    record.write(3 + serviceData.length);
    record.write(0x16);
    record.write(uuid);
    record.write(uuid >> 8);
    record.write(serviceData, 0, serviceData.length);
    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    ScanResult result = new ScanResult(device, 0, 1, 0, 255, 127, rssi, 0,
        ScanRecord.parseFromBytes(record.toByteArray()), 0);
    for (ScanCallback callback : scanCallbacks())
      callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    settle(0);
  }

  BluetoothGatt gatt() {
    List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts();
    return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
  }

  /** The robot takes the connection that BleManager opened, offering its service. */
  void acceptConnection() {
    BluetoothGattService service = new BluetoothGattService(PluginUuids.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    notifying = new BluetoothGattCharacteristic(PluginUuids.TX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    notifying.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
        BluetoothGattDescriptor.PERMISSION_WRITE));
    service.addCharacteristic(notifying);
    service.addCharacteristic(new BluetoothGattCharacteristic(PluginUuids.RX_UUID,
        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    shadowOf(gatt()).addDiscoverableService(service);
    shadowOf(gatt()).allowCharacteristicNotification(notifying);
    shadowOf(gatt()).notifyConnection(address);
    settle(1000);
  }

  /** The robot sends bytes on its notifying characteristic. */
  void send(byte[] data) {
    shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), notifying, data);
    settle(100);
  }

  /**
   * Nordic's BleManager waits on a Timer in real time before it posts to the main looper, so the
   * test sleeps past its delays while idling the looper.
   */
  static void settle(long millis) {
    long end = System.nanoTime() + millis * 1_000_000;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(millis == 0 ? 0 : 20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    } while (System.nanoTime() < end);
    shadowOf(Looper.getMainLooper()).idle();
  }
}
