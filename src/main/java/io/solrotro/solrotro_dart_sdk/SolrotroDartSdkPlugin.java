/*
 * Bridges a Flutter method channel to BLE scanning and peripheral connections. onAttachedToEngine
 * must store the binding before onAttachedToActivity creates the channel and runs setupBle,
 * because both use it. Incoming calls pass through onMethodCall. Settings queries are answered at
 * once. BLE calls run only once permissions are held, and otherwise wait in a queue that
 * onRequestPermissionsResult drains. Scan results feed a shared DeviceCache and become channel
 * events, as do peripheral and adapter callbacks. bleState holds either adapter state codes or the
 * plugin's own codes 31 to 36, and each change of the mapped BleStatus is sent as
 * BLEStatusChanged.
 */
package io.solrotro.solrotro_dart_sdk;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.devicecache.AdvertisementPacket;
import app.devicecache.SolroTroPeripheral;
import app.devicecache.DeviceCache;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import peripheral.callbacks.PeripheralListener;
import scan.callbacks.ScanCallback;

public class SolrotroDartSdkPlugin  implements FlutterPlugin, MethodChannel.MethodCallHandler,  ActivityAware,  PeripheralListener, LifecycleObserver, PluginRegistry.RequestPermissionsResultListener {
  /**
   * Counts scan and connect failures. At 10 the state becomes BluetoothError. A Connected
   * peripheral or Bluetooth turning off clears it.
   */
  private int failureCount = 0;
  /**
   * Grows by one for every advertisement carrying FE12 service data. It is sent with the event and
   * stored in the cached peripheral.
   */
  private int sequenceNumber = 0;
  /**
   * Seconds passed to the device cache on setPeripheralTimeout and at every startScan.
   */
  private Integer peripheralTimeout = 10;
  private Integer connectionTimeout = 15;
  private MethodChannel channel;
  private Activity activity;
  private FlutterPlugin.FlutterPluginBinding pluginBinding;
  private ActivityPluginBinding activityBinding;

  /**
   * Holds a BluetoothAdapter STATE_* value or a custom code from 31 to 36. The starting value of
   * -1 maps to Unknown.
   */
  private int bleState = -1;
  /**
   * Stays true from the permission request until the result for code 3232 arrives, so only one
   * request is open at a time.
   */
  private boolean permissionPending;
  private SolroTroBleManager bleManager;
  private DeviceCache peripherals;
  private static SolrotroDartSdkPlugin instance;
  /**
   * Kept parallel with pendingResults: the result at index i answers the call at index i.
   */
  private final List<MethodCall> pendingCalls = new ArrayList<>();
  private final List<MethodChannel.Result> pendingResults = new ArrayList<>();

  public SolrotroDartSdkPlugin() {
    instance = this;
  }

  /**
   * Does nothing without a channel. When an activity exists, the call is posted to its UI thread
   * so invokeMethod runs on the main thread.
   */
  private void sendEvent(final String method, final Object arguments) {
    if (channel == null)
      return;
    if (activity != null) {
      activity.runOnUiThread(() -> {
        dispatchEvent(method, arguments);
      });
    } else {
      channel.invokeMethod(method, arguments);
    }
  }
  private void dispatchEvent(String method, Object arguments) {
    channel.invokeMethod(method, arguments);
  }

  /**
   * Returns early if a request is already open, every permission is held, or no activity can show
   * the dialog.
   */
  protected void requestPermissions() {
    String[] permissions = getPermissions();
    if (permissionPending || hasAllPermissions(permissions) || activity == null)
      return;
    permissionPending = true;
    setState(33); // PermissionRequested
    ActivityCompat.requestPermissions(activity, permissions,3232);
  }

  /**
   * Below API 23 permissions are granted at install, so the check returns true. Otherwise it needs
   * pluginBinding to be set.
   */
  private boolean hasPermission(String permission) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    }
    return pluginBinding.getApplicationContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }
  /**
   * Returns true for every method except six settings queries. Only the true cases go through the
   * permission check in onMethodCall.
   */
  private boolean requiresBleOn(MethodCall call) {
    return !call.method.equals("isBleAvailable")
            && !call.method.equals("isBleOn")
            && !call.method.equals("getBleStatus")
            && !call.method.equals("isPermissionGranted")
            && !call.method.equals("setPeripheralTimeout")
            && !call.method.equals("setConnectionTimeout");
  }

  /**
   * The argument casts expect a map for BRPeripheralTx and an Integer serial index for connect and
   * disconnect. Any other type throws ClassCastException.
   */
  private void handleBleCall(MethodCall call, MethodChannel.Result result) {
    switch (call.method) {
      case "setBleOn":
        // This calls the manager's enableBluetooth, not the private method of the same name below.
        bleManager.enableBluetooth();
        result.success(null);
        break;
      case "startScan":
        startScan();
        result.success(null);
        break;
      case "BRPeripheralTx":
        result.success(writePeripheral((Map<String, Object>) call.arguments));
        break;
      case "BRConnectPeripheral":
        boolean connectSuccess = connectPeripheral((Integer) call.arguments);
        result.success(connectSuccess);
        break;
      case "BRDisconnectPeripheral":
        boolean disconnectSuccess = disconnectPeripheral((Integer) call.arguments);
        result.success(disconnectSuccess);
        break;
      default:
        result.notImplemented();
        break;
    }
  }
  /**
   * Reached only for the six names that requiresBleOn excludes, and each of them has a case here.
   */
  private void handleSettingsCall(MethodCall call, MethodChannel.Result result) {
    switch (call.method) {

      case "isBleAvailable":
        boolean hasBle = bleManager.isBleSupported();
        result.success(hasBle);
        break;
      case "setPeripheralTimeout":
        peripheralTimeout = (Integer)call.arguments;
        peripherals.setTimeoutSeconds(peripheralTimeout);
        result.success(null);
        break;
      case "setConnectionTimeout":
        connectionTimeout = (Integer) call.arguments;
        result.success(null);
        break;

      case "isBleOn":
        boolean isOn = bleManager.isBluetoothEnabled();
        result.success(isOn);
        break;
      case "getBleStatus":
        // For example, bleState 34 gives "Scanning", and the initial -1 gives "Unknown".
        String status = toBleStatus(bleState).name();
        result.success(status);
        break;
      case "isPermissionGranted":
        result.success(hasAllPermissions(getPermissions()));
        break;
    }
  }
  /**
   * Cycles the adapter off and on, dropping cached devices in between. If the adapter still
   * reports disabled afterwards, the system enable dialog is started from the activity.
   */
  private void enableBluetooth() {
    if (SolroTroBleManager.getBluetoothAdapter() == null || activity == null)
      return;

    SolroTroBleManager.getBluetoothAdapter().disable();
    peripherals.refreshAll();
    peripherals.removeAllDevices();

    SolroTroBleManager.getBluetoothAdapter().enable();

    if (!SolroTroBleManager.getBluetoothAdapter().isEnabled())
    {
      final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      activity.startActivity(intent);
    }

  }
  /**
   * Only acts when failures were counted. It then reports the Scanning state.
   */
  private void resetFailureCount() {
    if (failureCount >  0) {
      failureCount = 0;
      setState(34); // Scanning
    }
  }
  /**
   * From the tenth failure on, every call sets code 36, but setState sends nothing once the state
   * is already 36.
   */
  private void incrementFailure() {
    failureCount++;
    if (failureCount >= 10)
      setState(36); // BluetoothError
  }

  /**
   * An event fires only when the mapped status changes. For example, going from STATE_TURNING_OFF
   * to STATE_OFF updates bleState, but both map to BluetoothOff, so no event is sent.
   */
  private void setState(int newState) {
    // Always reset failure count after BT off
    if (newState == BluetoothAdapter.STATE_OFF || newState == BluetoothAdapter.STATE_TURNING_OFF) {
      // Also runs when the state is already off, so any device added since then is cleared again.
      peripherals.removeAllDevices();
      failureCount = 0;
    }
    if (bleState != newState) {
      PluginUuids.BleStatus old = toBleStatus(bleState);
      bleState = newState;
      PluginUuids.BleStatus current = toBleStatus(bleState);
      if (old != current)
        sendEvent("BLEStatusChanged", current.name());
    }

  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    pluginBinding = null;
    channel.setMethodCallHandler(null);
    channel = null;

  }

  /**
   * Only stores the binding. The channel is created later in onAttachedToActivity, which needs
   * this binding.
   */
  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    this.pluginBinding = flutterPluginBinding;

  }

  /**
   * Runs the full attach again, creating a new channel. setupBle keeps the existing manager and
   * cache because they are no longer null.
   */
  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    onAttachedToActivity(binding);
  }


  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    this.activityBinding  = binding;
    this.activity = this.activityBinding.getActivity();
    // Lets this object receive the dialog outcome in onRequestPermissionsResult.
    this.activityBinding.addRequestPermissionsResultListener(this);
    channel = new MethodChannel(pluginBinding.getBinaryMessenger(), "plugins.solrotro.io/solrotro_dart_sdk/methods");
    channel.setMethodCallHandler(this);
    setupBle();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity();
  }

  @Override
  public void onDetachedFromActivity() {
    // The channel stays open, so sendEvent then calls invokeMethod directly on the calling thread.
    activity = null;
    this.activityBinding  = null;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // A missing or unsupported manager fails every call, settings queries included.
    if (bleManager == null || !bleManager.isBleSupported()) {
      result.error("errorBleNotAvailable", "Device does not support Bluetooth", null);
      return;
    }
    if (!requiresBleOn(call)) {
      handleSettingsCall(call, result);
    } else if (hasAllPermissions(getPermissions())) {
      handleBleCall(call, result);
    } else if (activity == null && !permissionPending) {
      // No dialog is open and none can be shown, so nothing would answer the call later.
      result.error("errorPermissionDenied", "No activity to request permissions", null);
    } else {
      // Every call waiting for permission is kept, in order. They are answered from
      // onRequestPermissionsResult.
      pendingCalls.add(call);
      pendingResults.add(result);
      requestPermissions();
    }
  }

  /**
   * Decides by checking each returned permission name with checkSelfPermission rather than reading
   * grantResults.
   */
  @Override
  public boolean onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {

    if (requestCode == 3232) {
      permissionPending = false;
      if (hasAllPermissions(permission)) {
        setState(32); // PermissionGranted
        // Queued calls are replayed in arrival order, each answered through its own stored result.
        for (int i = 0; i < pendingCalls.size(); i++)
          handleBleCall(pendingCalls.get(i), pendingResults.get(i));
      } else {
        setState(31); // PermissionDenied
        stopScanning();
        for (MethodChannel.Result result : pendingResults)
          result.error("errorPermissionDenied", "Permission denied", null);
      }
      // Both branches empty the queues, so the next request starts clean.
      pendingCalls.clear();
      pendingResults.clear();
    }
    return true;
  }
  /**
   * The adapter states run from 10 to 13 (OFF, TURNING_ON, ON, TURNING_OFF), and custom codes 31
   * to 36 lie outside that range. Any other value gives Unknown.
   */
  private PluginUuids.BleStatus toBleStatus(int state) {
    switch (state) {
      case BluetoothAdapter.STATE_TURNING_ON:
        return PluginUuids.BleStatus.Initializing;
      case BluetoothAdapter.STATE_OFF:
      case BluetoothAdapter.STATE_TURNING_OFF:
        return PluginUuids.BleStatus.BluetoothOff;
      case BluetoothAdapter.STATE_ON:
        return PluginUuids.BleStatus.ReadyForScanning;
      case 31:
        return PluginUuids.BleStatus.PermissionDenied;
      case 32:
        return PluginUuids.BleStatus.PermissionGranted;
      case 33:
        return PluginUuids.BleStatus.PermissionRequested;
      case 34:
        return PluginUuids.BleStatus.Scanning;
      case 35:
        return PluginUuids.BleStatus.BluetoothUnsupported;
      case 36:
        return PluginUuids.BleStatus.BluetoothError;
    }
    return PluginUuids.BleStatus.Unknown;
  }
  private void stopScanning() {
    Log.i("BRDartSDK", "Missing Permission stopped BLE Scanning");
    bleManager.stop();
  }
  /**
   * Builds the cache before the manager, because the manager's state callback goes to setState,
   * which clears the cache when Bluetooth turns off. The manager and its lifecycle observer are
   * set up only once.
   */
  private void setupBle() {
    if (peripherals == null)
      peripherals = new DeviceCache();
    if (bleManager == null) {
      bleManager = new SolroTroBleManager(state -> setState(state));
      bleManager.initialize(pluginBinding.getApplicationContext());
      registerLifecycle();
    }
    if (bleManager.isBleSupported() && !SolroTroBleManager.getBluetoothAdapter().isEnabled())
      enableBluetooth();
  }
  /**
   * Returns false when serialIndex is missing or no cached peripheral has it. The data value is
   * cast to byte[].
   */
  private boolean writePeripheral(Map<String, Object> params) {
    if (params == null || !params.containsKey("serialIndex"))
      return false;
    int serialIndex = (int)params.get("serialIndex");
    SolroTroPeripheral p = peripherals.get(serialIndex);
    if (p != null) {
      p.sendData((byte[]) params.get("data"));
      return true;
    }
    // The index is logged in short form, so index 31 appears as BBBCC.
    Log.i("BRDartSDK", "write() -> Peripheral " + SerialIdFormatter.toShortId(serialIndex) + " not found");
    return false;
  }

  private boolean disconnectPeripheral(int serialIndex) {
    SolroTroPeripheral p = peripherals.get(serialIndex);
    if (p != null) {
      p.disconnect();
      return true;
    }
    Log.i("BRDartSDK", "disconnectPeripheral() -> Peripheral " + SerialIdFormatter.toShortId(serialIndex) + " not found");
    return false;

  }

  /**
   * Also returns false for a peripheral that is already Connecting or Connected, and logs the same
   * not-found message in that case.
   */
  private boolean connectPeripheral(int serialIndex) {
    SolroTroPeripheral p = peripherals.get(serialIndex);
    if (p != null && pluginBinding != null) {
      if (p.getState() != SolroTroPeripheral.ConnectionState.Connecting && p.getState() !=SolroTroPeripheral.ConnectionState.Connected) {
        p.connect(pluginBinding.getApplicationContext(), this, bleManager);
        return true;
      }
    }
    Log.i("BRDartSDK", "connectPeripheral() -> Peripheral " + SerialIdFormatter.toShortId(serialIndex) + " not found");
    return false;
  }


  private void startScan() {
    peripherals.setTimeoutSeconds(peripheralTimeout);
    bleManager.startScanning(null, null, new ScanCallback() {
      @Override
      public void onScanResult(int callbackType, ScanResult result) {
        ScanRecord record = result.getScanRecord();
          if (record == null)
            return;

          // Reads service data under the 16-bit UUID FE12, expanded with the Bluetooth base UUID.
          byte [] advertisingData = record.getServiceData(ParcelUuid.fromString("0000fe12-0000-1000-8000-00805f9b34fb"));
          if (advertisingData != null) {
             // Taken before parsing, so a packet that fails to parse still uses up a number. The
             // cache then shows gaps, but the event still carries it.
             int sn = sequenceNumber++;
             AdvertisementPacket packet = AdvertisementPacket.parse(advertisingData);
            boolean connectable = result.isConnectable();
             if (packet != null) {
             // A device counts as connectable if either the scan result or the packet says so. The
             // manager's shouldReportDevice then decides, using the packet sequence.
             if (!connectable) //Connectable if either the scan result or the packet reports it
               connectable = packet.isConnectable();

             if (connectable)  //Only if the device is at least connectable from any interface
               connectable = bleManager.shouldReportDevice(packet.getSequence());

             SolroTroPeripheral p = new SolroTroPeripheral(result.getDevice().getAddress(), packet, result.getRssi(), connectable, sn);
             peripherals.addOrUpdate(p);
            }
          // Sent even when parsing failed. In that case connectable is the raw scan flag and
          // nothing is cached.
          HashMap<String, Object> peripheralData = new HashMap<>();
          peripheralData.put("rssi", result.getRssi());
          peripheralData.put("advertisementData", advertisingData);
          peripheralData.put("identifier", result.getDevice().getAddress());
          peripheralData.put("connectable", connectable);
          peripheralData.put("sequentialNumber", sn);
          sendEvent("BRAdvertisementReceived", peripheralData);
          }
          else {
            // FEAA advertisements are only forwarded. They get no sequence number and are never
            // cached.
            advertisingData = record.getServiceData(ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb"));
            if (advertisingData != null) {
              HashMap<String, Object> peripheralData = new HashMap<>();
              peripheralData.put("rssi", result.getRssi());
              peripheralData.put("advertisementData", advertisingData);
              peripheralData.put("identifier", result.getDevice().getAddress());
              peripheralData.put("connectable", result.isConnectable());
              sendEvent("BREddystoneAdvertisementReceived", peripheralData);
            }
          }
      }
      @Override
      public void onScanFailed(int errorCode) {
        // Counts toward the ten failures that set BluetoothError.
        incrementFailure();
      }
    });
  }
  /**
   * Returns true for an empty array.
   */
  protected boolean hasAllPermissions(String [] permissions) {
    for (String permission : permissions) {
      if (!hasPermission(permission))
        return false;
    }
    return true;
  }
  /**
   * Location permissions are always requested. From Android 12 (API 31), the runtime Bluetooth
   * scan and connect permissions are added as literal strings.
   */
  private String[] getPermissions() {
    List<String> permissions = new ArrayList<>();
    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
    permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      permissions.add("android.permission.BLUETOOTH_SCAN");
      permissions.add("android.permission.BLUETOOTH_CONNECT");
    }
    return permissions.toArray(new String[0]);
  }
  /**
   * Returns the most recently constructed plugin, or null before any construction.
   */
  public static SolrotroDartSdkPlugin getInstance() {
    return instance;
  }

  public void onPeripheralAvailable(SolroTroPeripheral p) {
    sendEvent("BRPeripheralGetAvailable", p.toMap());
  }

  public void onPeripheralNotAvailable(SolroTroPeripheral p) {
    sendEvent("BRPeripheralNotAvailable", p.toMap());
  }

  public void onPeripheralChanged(SolroTroPeripheral p) {
    sendEvent("BRPeripheralChanged", p.toMap());
  }

  /**
   * The event is sent before any removal. A Disconnected or ConnectionFailed peripheral is dropped
   * from the cache, so connect calls with its index return false until a scan adds it again.
   */
  public void onConnectionStatusChanged(SolroTroPeripheral p) {
    Map<String, Object> params = new HashMap<>();
    params.put("serialIndex", p.getSerialIndex());
    params.put("connectionStatus", p.getStateName());
    params.put("connectable", p.isConnectable());
     sendEvent("BRPeripheralConnectionStatusChanged", params);
    if (p.getState() == SolroTroPeripheral.ConnectionState.Disconnected
            || p.getState() == SolroTroPeripheral.ConnectionState.ConnectionFailed)
    {
      p.disconnect();
      peripherals.removeById(p.getSerialIndex());
    }
    if (p.getState() == SolroTroPeripheral.ConnectionState.Connected)
      resetFailureCount();
  }

  @Override
  public void onDataReceived(SolroTroPeripheral p, byte[] data) {
      Map<String, Object> params = new HashMap<>();
      params.put("serialIndex", p.getSerialIndex());
      params.put("data", data);
      sendEvent("BRPeripheralRx", params);
  }

  @Override
  public void onConnectFailed(SolroTroPeripheral p, int status) {
    incrementFailure();
  }

  /**
   * Watches the whole process lifecycle. When the app goes to the background, every cached device
   * is refreshed and then removed.
   */
  private void registerLifecycle() {
    ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
      @Override
      public void onResume(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
      }

      @Override
      public void onPause(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
        peripherals.refreshAll();
        peripherals.removeAllDevices();
      }
    });
  }


  }
