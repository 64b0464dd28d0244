/*
 * Keeps the cached state for one device identifier: the latest advertisement, a window of up to
 * five RSSI samples with a trimmed mean, the last-seen time, and a connection state. updateFrom
 * merges a newer sighting into this cached object. connect creates a PeripheralBleManager whose
 * BleCallback turns link events into state changes and removes the device from SolroTroBleManager
 * again. It also relays received data and connect failures to the PeripheralListener. Each path
 * that ends a connection closes the manager and sets it to null.
 */
package app.devicecache;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import io.solrotro.solrotro_dart_sdk.SolroTroBleManager;
import io.solrotro.solrotro_dart_sdk.SolrotroDartSdkPlugin;
import io.solrotro.solrotro_dart_sdk.SerialIdFormatter;
import peripheral.callbacks.BleCallback;
import peripheral.callbacks.PeripheralListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cached state for one advertised device, plus its optional live connection. Each real state
 * change is pushed to SolrotroDartSdkPlugin.
 */
public class SolroTroPeripheral
{
    public enum ConnectionState { Disconnected, Connecting, Connected, ConnectionFailed }

    private final String identifier;
    private AdvertisementPacket advertisement;
    /**
     * Never empty, because the constructor adds the first sample; getRssi depends on this.
     */
    private final List<Integer> rssiHistory;
    /**
     * Holds the newest sample until three samples exist, then the trimmed mean computed in
     * addRssi.
     */
    private int smoothedRssi;
    private long lastSeen;
    private ConnectionState state;
    private boolean connectable;
    private PeripheralBleManager connection;
    private int sequentialNumber;

    public SolroTroPeripheral(String identifier, AdvertisementPacket adv, int rssi, boolean connectable, int sequentialNumber)
    {
        this.identifier = identifier;
        this.advertisement = adv;
        this.connectable = connectable;
        this.rssiHistory = new ArrayList<>();
        this.rssiHistory.add(rssi);
        this.smoothedRssi = rssi;
        this.lastSeen = System.currentTimeMillis();
        this.sequentialNumber = sequentialNumber;
        this.state = ConnectionState.Disconnected;
    }

    private int getSmoothedRssi()
    {
        return smoothedRssi;
    }

    private void setState(ConnectionState state) {
        if (this.state != state) {
            this.state = state;
            // Setting the same state again sends no notification to the plugin.
            SolrotroDartSdkPlugin.getInstance().onConnectionStatusChanged(this);
        }
    }

    /**
     * For example, the samples -60, -70, -65, -90, -62 sort to -90, -70, -65, -62, -60. The
     * extremes are dropped, giving -197 / 3, which integer division truncates to -65.
     */
    private void addRssi(int rssi)
    {
        this.rssiHistory.add(rssi);
        // Only the five newest samples are kept; the oldest is at index 0.
        while (this.rssiHistory.size() > 5)
            this.rssiHistory.remove(0);
        if (this.rssiHistory.size() >= 3) {
            List<Integer> rssisSorted = new ArrayList<>(this.rssiHistory);
            Collections.sort(rssisSorted);
            int sumWithoutMinMax = 0;
            for (int i = 1; i < rssisSorted.size() - 1; i++)
                sumWithoutMinMax += rssisSorted.get(i);
            this.smoothedRssi = sumWithoutMinMax / (rssisSorted.size() - 2);
        }
        else {
            // With only one or two samples, nothing can be trimmed, so the raw value is used.
            this.smoothedRssi = rssi;
        }
    }

    public boolean hasNoConnection() {
        return connection == null;
    }

    public void connect(Context context, PeripheralListener listener, SolroTroBleManager manager) {
        // The device is registered before connecting, and each terminal callback below removes it
        // again.
        manager.addDevice(this);
        setState(ConnectionState.Connecting);
        connection = new PeripheralBleManager(context, new BleCallback() {
            @Override
            public void onConnected() {
                setState(ConnectionState.Connected);
                manager.removeDevice(getPeripheral());
            }

            @Override
            public void onDisconnected() {
                // disconnect() may already have cleared connection, so the close here is guarded.
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                setState(ConnectionState.Disconnected);
                manager.removeDevice(getPeripheral());
            }

            @Override
            public void onDataReceived(byte[] data) {
                listener.onDataReceived(getPeripheral(), data);
            }

            @Override
            public void onConnectionLost() {
                // A loss before reaching Connected is ignored here. After a loss, connectable
                // stays false until updateFrom copies it from a newer advertisement.
                if (getState() == ConnectionState.Connected) {
                        if (connection != null) {
                            connection.close();
                            connection = null;
                        }
                        connectable = false;
                        manager.recordSeen(getPeripheral());
                        setState(ConnectionState.Disconnected);
                        manager.removeDevice(getPeripheral());
                }
            }

            @Override
            public void onConnectFailed(int status) {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                // The sighting is recorded before the device is removed from the manager.
                manager.recordSeen(getPeripheral());
                setState(ConnectionState.ConnectionFailed);
                manager.removeDevice(getPeripheral());
                listener.onConnectFailed(getPeripheral(), status);
            }
        });
        // connection is assigned before connecting, so the callbacks can always close and clear
        // it.
        connection.connect(this);
    }

    public void disconnect() {
        if (connection != null) {
            PeripheralBleManager tempConnection = connection;
            // Clearing the field first means the callbacks triggered by this disconnect find no
            // connection to close a second time.
            connection = null;
            tempConnection.disconnectPeripheral();
        }
    }

    public BluetoothDevice getBluetoothDevice() {
        // The identifier is used as the adapter's remote device address.
        return SolroTroBleManager.getBluetoothAdapter().getRemoteDevice(this.getIdentifier());
    }

    public ConnectionState getState() { return state; }
    public String getStateName() { return state.name(); }
    public int getRssi() {
        // Returns the newest raw sample, not the smoothed value.
        return this.rssiHistory.get(this.rssiHistory.size() - 1);
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public SolroTroPeripheral getPeripheral() {
        return this;
    }

    public int getSerialIndex() {
        return advertisement.getSequence();
    }

    public String getShortId() {
        return SerialIdFormatter.toShortId(advertisement.getSequence());
    }

    public long getLastSeen() {
        return this.lastSeen;
    }

    public boolean isConnectable()
    {
        return this.connectable;
    }

    public void sendData(byte[] data) {
        // Data is only sent while a connection object exists; otherwise the attempt is just
        // logged.
        if (this.connection != null) {
            this.connection.sendData(data);
        } else {
            Log.e("BRPeripheral", "Could not send data - " + getShortId());
        }
    }

    /**
     * Builds the snapshot passed to the plugin. advertisementData is the packet's byte array as
     * stored in it.
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("connectionStatus", getStateName());
        map.put("smoothedRssi", getSmoothedRssi());
        map.put("serialIndex", getSerialIndex());
        map.put("rssi", getRssi());
        map.put("advertisementData", advertisement.getData());
        map.put("identifier", getIdentifier());
        map.put("connectable", isConnectable());
        map.put("sequentialNumber", sequentialNumber);
        return map;
    }

    /**
     * Merges only the sighting data; state and connection are left unchanged. The newer object's
     * latest RSSI becomes one sample in this object's window.
     */
    public void updateFrom(SolroTroPeripheral newer)
    {
        this.advertisement = newer.advertisement;
        this.connectable = newer.isConnectable();
        this.addRssi(newer.getRssi());
        this.lastSeen = newer.lastSeen;
        this.sequentialNumber = newer.sequentialNumber;
    }
}
