/*
 * Drives a BLE scan from caller requests, app foreground state and adapter state broadcasts.
 * startScanning stores filters, settings and a wrapped callback, sets running, and starts a scan.
 * Each start first stops the previous scan and posts a watchdog that restarts the scan after 10 s
 * unless a result arrives first. A scannerBlocked flag, cleared 8 s after a start, throttles
 * restarts: a request made during that window sets restartPending and is replayed when the window
 * ends. Adding a device flushes and stops the scan, and removing the last device starts a new scan
 * when running.
 */
package io.solrotro.solrotro_dart_sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import scan.callbacks.ScanCallback;

import peripheral.callbacks.BleStateListener;

import app.devicecache.SolroTroPeripheral;

public class SolroTroBleManager implements LifecycleObserver {
    private static BluetoothAdapter bluetoothAdapter;
    /**
     * True during the 8 s window opened by startScanning or restartScanning; stopScan also clears
     * it.
     */
    private boolean scannerBlocked;
    /**
     * Set when a start is requested while blocked; onBlockTimeout consumes it and runs
     * restartScanning once.
     */
    private boolean restartPending;
    /**
     * Keyed by serial index. Only emptiness matters here: it decides whether removeDevice resumes
     * scanning.
     */
    private HashMap<Number, SolroTroPeripheral> devices;
    private BroadcastReceiver stateReceiver;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;
    private ScanCallback scanCallback;
    /**
     * True between startScanning and stop; it gates startScan and the foreground and adapter
     * restarts.
     */
    private boolean running;
    private BluetoothLeScannerCompat scanner;
    private final BleStateListener stateListener;
    private boolean bleSupported;
    /**
     * Bound to the looper of the thread that builds the manager; it carries the 10 s watchdog,
     * which stopScan and every delivered result cancel.
     */
    private final Handler handler = new Handler();
    /**
     * A single instance, so removeCallbacks can find and cancel the pending watchdog.
     */
    private final Runnable restartRunnable = this::retryScan;
    /**
     * Maps serial index to the last sighting time in epoch milliseconds; recordSeen writes it and
     * shouldReportDevice reads it.
     */
    private HashMap<Number, Number> lastSeen;

    public SolroTroBleManager(BleStateListener stateListener) {
        this.stateListener = stateListener;
        devices = new HashMap<>();
        lastSeen = new HashMap<>();
    }

    private void stopScan() {
        // Cancels the watchdog first, so a pending restart cannot revive a scan that was just
        // stopped.
        handler.removeCallbacks(restartRunnable);
        if (scanCallback != null && scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (Exception ignored) {
            }
        }
        // Clearing the block here lets the next start request run at once.
        scannerBlocked = false;
    }

    private void retryScan() {
        startScan();
    }

    private void restartScanning() {
        Log.i("BRBleManager", "Restart Scanning initiated. isScannerBlocked: " + scannerBlocked);
        // Starts now and opens an 8 s window, or defers to onBlockTimeout. Example: a restart at
        // t=0 runs; a second one at t=3 s is held and runs at t=8 s.
        if (!scannerBlocked) {
            startScan();
            blockScanner();
        } else {
            restartPending = true;
        }
    }

    private void blockScanner() {
        Handler handler = new Handler();
        scannerBlocked = true;
        handler.postDelayed(this::onBlockTimeout, 8_000L);
    }

    private void scanIfNoDevices() {
        // Scanning resumes only once no devices remain. The flag set here is cleared again by the
        // stopScan call inside startScan.
        if (devices.isEmpty()) {
            scannerBlocked = true;
            startScan();
        }
    }

    private void flushScan() {
        // Delivers batched results held by the scanner to the callback before stopScan ends the
        // scan.
        if (scanner != null && scanCallback != null) {
            try {
                scanner.flushPendingScanResults(scanCallback);
            } catch (Exception ignored) {
            }
        }
        stopScan();
    }

    private List<ScanFilter> createDefaultFilters() {
        List<ScanFilter> returnList = new ArrayList<>();
        // With two filters, an advertisement matching either service UUID is reported.
        returnList.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000fe12-0000-1000-8000-00805f9b34fb")).build());
        returnList.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb")).build());
        return returnList;
    }

    private ScanSettings createDefaultSettings() {
        // Low-latency mode, with hardware batching and filtering used where the chip supports
        // them.
        return new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setUseHardwareBatchingIfSupported(true)
                .setUseHardwareFilteringIfSupported(true).build();
    }

    private ScanCallback wrapCallback(ScanCallback callback) {
        // Each single or batch result cancels the watchdog, so a scan that is delivering data is
        // not restarted. Failures pass through without cancelling it, so the watchdog still fires
        // 10 s later.
        return new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                handler.removeCallbacks(restartRunnable);
                callback.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                callback.onScanFailed(errorCode);
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                handler.removeCallbacks(restartRunnable);
                callback.onScanResult(callbackType, result);
            }
        };
    }

    private void startScan() {
        // Stopping first means a restart never leaves two scans on one callback, and it also
        // cancels any older watchdog.
        stopScan();
        // The listener is sent code 34 on every start attempt, even when not running and no scan
        // begins.
        if(stateListener != null) stateListener.onStateChanged(34);
        if (running && scanCallback != null) {
            ensureScanner();
            try {
                scanner.startScan(scanFilters, scanSettings, scanCallback);
            } catch (IllegalStateException e) {
                scanner = null;
                Log.e("BRBleManager", "BT le scanner not available");
            }
            // Posted even when the start threw. If no result arrives within 10 s, retryScan runs
            // startScan again, which repeats every 10 s while nothing arrives.
            handler.postDelayed(restartRunnable, 10_000L);
        }
    }
    private void ensureScanner() {
        if (scanner == null) {
            scanner = BluetoothLeScannerCompat.getScanner();
        }
    }

    private void onBlockTimeout() {
        // A pending restart is replayed at most once per window, and restartScanning then opens a
        // new window.
        scannerBlocked = false;
        if (restartPending) {
            restartPending = false;
            restartScanning();
        }
    }

    public void addDevice(SolroTroPeripheral peripheral){
        devices.put(peripheral.getSerialIndex(),peripheral);
        // Any addition flushes pending results and stops the scan, including its watchdog, until a
        // later start.
        flushScan();
    }

    public void removeDevice(SolroTroPeripheral peripheral) {
        devices.remove(peripheral.getSerialIndex());
        scanIfNoDevices();
    }

    public void startScanning(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback){
        running = true;
        // Null filters or settings fall back to the defaults.
        scanFilters = filters == null ? createDefaultFilters() : filters;
        scanSettings = settings == null ? createDefaultSettings() : settings;
        scanCallback = wrapCallback(callback);
        if(!scannerBlocked){
            startScan();
            blockScanner();
        }else{
            restartPending = true;
        }
    }

    public void stop(){
        // A second stop is a no-op. Clearing the scanner forces a fresh fetch on the next start,
        // and the listener receives STATE_ON.
        if(running){
            running = false;
            stopScan();
            scanCallback = null;
            scanFilters = null;
            scanSettings = null;
            scanner = null;
            stateListener.onStateChanged(BluetoothAdapter.STATE_ON);
        }
    }

    public boolean shouldReportDevice(int deviceId){
        // Returns true for an id with no entry, or for one whose entry is older than 1000 ms,
        // removing that entry. Example: recorded at 5000, a call at 5600 gives false; a call at
        // 6100 gives true and removes the entry, so later calls stay true until recordSeen stores
        // a new time.
        if(lastSeen.containsKey(deviceId)){
            if(lastSeen.get(deviceId).longValue() + (10L * 100) < System.currentTimeMillis()){
                lastSeen.remove(deviceId);
                return true;
            }else{
                return false;
            }
        }else{
            return true;
        }
    }

    public boolean enableBluetooth(){
        // The short-circuit keeps the adapter unused when BLE support was not found.
        return bleSupported && bluetoothAdapter.enable();
    }

    public void initialize(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // BLE counts as supported only when both features are present and the system service
        // returns an adapter.
        bleSupported = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) && packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter() != null;
        if(!bleSupported) {
            // Nothing else is set up, and the adapter stays unset.
            stateListener.onStateChanged(35);
            return;
        }
        // Registered on the process-wide lifecycle: when the app pauses, the scan stops; when it
        // resumes, scanning restarts if running. The other callbacks only call super. Each
        // initialize call adds another observer.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onCreate(LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onCreate(owner);
            }

            @Override
            public void onDestroy(LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onDestroy(owner);
            }

            @Override
            public void onPause(LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onPause(owner);
                stopScan();
            }

            @Override
            public void onResume(LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onResume(owner);
                if(running){
                    restartScanning();
                }
            }

            @Override
            public void onStart(LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStart(owner);
            }

            @Override
            public void onStop(LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStop(owner);
            }
        });
        // Static, so it is shared by all instances and returned by getBluetoothAdapter.
        bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The receiver is made and registered once, on the first initialize call.
        if(stateReceiver == null) {
            stateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        // A missing extra yields ERROR, which reaches the listener but matches no
                        // case below.
                        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                        if (stateListener != null)
                            stateListener.onStateChanged(state);
                        // If running, the adapter coming on restarts the scan through the
                        // throttle. Turning off, or being off, stops the scan and its watchdog.
                        switch (state) {
                            case BluetoothAdapter.STATE_ON:
                                Log.i("BRBleManager", "BluetoothAdapter State restarted scanning");
                                if (running) {
                                    restartScanning();
                                }
                                break;
                            case BluetoothAdapter.STATE_OFF:
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                stopScan();
                                break;
                        }
                    }
                }
            };
            final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(stateReceiver, filter);
        }
    }

    public boolean isBluetoothEnabled(){
        return bleSupported && bluetoothAdapter.isEnabled();
    }

    public static BluetoothAdapter getBluetoothAdapter(){
        return bluetoothAdapter;
    }

    public void recordSeen(SolroTroPeripheral peripheral){
        // The current time stored here makes shouldReportDevice suppress this serial for the next
        // 1000 ms.
        lastSeen.put(peripheral.getSerialIndex(), System.currentTimeMillis());
    }

    public boolean isBleSupported(){
        return bleSupported;
    }
}
