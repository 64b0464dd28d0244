/*
 * Drives one GATT connection through the Nordic BleManager and forwards every outcome to a
 * BleCallback. connect enqueues a connect request. The GATT callback looks up the service and its
 * two characteristics, subscribes to notifications on one of them, and only then reports
 * onConnected. sendData writes to the other characteristic. The connectRequest field marks a
 * connect still in progress: disconnectPeripheral uses it to choose between cancelling and a
 * normal disconnect, and onConnectFailed uses it to tell a real failure from one seen after a
 * cancel.
 */
package app.devicecache;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import io.solrotro.solrotro_dart_sdk.PluginUuids;
import peripheral.callbacks.BleCallback;

import no.nordicsemi.android.ble.callback.profile.ProfileDataCallback;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.data.Data;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.ConnectRequest;

/**
 * Manages one GATT connection for a SolroTroPeripheral and reports through BleCallback.
 */
class PeripheralBleManager extends BleManager
{
    private final String logTag = "BRPeripheralBleManager";
    private BluetoothGattService txService;
    private BluetoothGattCharacteristic rxCharacteristic;
    private BluetoothGattCharacteristic txCharacteristic;
    private final BleCallback callback;
    /**
     * Non-null from connect until the connect succeeds, fails or is cancelled.
     */
    private ConnectRequest connectRequest;

    public PeripheralBleManager(@NonNull Context context, BleCallback callback) {
        super(context);
        this.callback = callback;
    }

    public void connect(SolroTroPeripheral peripheral) {
        // The library retries up to twice, 500 ms apart, before the fail callback runs.
        connectRequest = connect(peripheral.getBluetoothDevice())
                .retry(2, 500)
                .done(this::onDeviceConnected)
                .fail(this::onConnectFailed);
        connectRequest.enqueue();
    }

    public void disconnectPeripheral() {
        // While a connect is still pending there is no link to disconnect, so the request is
        // cancelled and the manager closed instead.
        if (connectRequest != null) {
            Log.i(logTag,"Cancel pending connection");
            connectRequest.cancelPendingConnection();
            connectRequest = null;
            close();
        } else {
            disconnect()
                .done(this::onDeviceDisconnected)
                .fail(this::onDisconnectFailed)
            .enqueue();
        }
    }

    private void onDeviceConnected(BluetoothDevice device) {
        Log.i(logTag, "Connection success");
        // Clearing this makes a later disconnectPeripheral take the normal disconnect branch.
        connectRequest = null;
    }

    private void onConnectFailed(BluetoothDevice device, int status) {
        // If disconnectPeripheral already cleared the request, the failure came from the cancel
        // and is reported as a plain disconnect.
        if (connectRequest != null) {
            Log.i(logTag, String.format("Connection Failed: %d", status));
            // The cached GATT table is refreshed before the failure is reported, so the next
            // attempt rediscovers services.
            refreshDeviceCache().enqueue();
            callback.onConnectFailed(status);
        } else {
            callback.onDisconnected();
        }
        connectRequest = null;
    }

    private void onDeviceDisconnected(BluetoothDevice device) {
        Log.i(logTag, "Disconnected device " + device.getAddress());
        close();
    }

    private void onDisconnectFailed(BluetoothDevice device, int status) {
        Log.i(logTag, "Disconnection failed device " + device.getAddress());
    }

    public void sendData(byte[] data) {
        // txCharacteristic is set only once the service check finds both characteristics, and it is
        // reset to null when services are invalidated.
        writeCharacteristic(txCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                .fail(this::onWriteFailed)
                .enqueue();
    }

    private void onWriteFailed(BluetoothDevice device, int status) {
        Log.i(logTag, "Couldn't send Message");
    }

    @NonNull
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return new BleManagerGattCallback() {
            @Override
            protected void onDeviceReady() {
                Log.i(logTag,"onDeviceReady()");
                // onConnected is raised here rather than in the connect request's done callback,
                // so the owner only hears of the link once the notification setup has been queued.
                super.onDeviceReady();
                callback.onConnected();
            }

            @Override
            protected void initialize() {
                class DataCallback implements DataReceivedCallback, ProfileDataCallback {
                    @Override
                    public void onInvalidDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
                    }

                    @Override
                    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
                        // A null value is dropped, so the owner never receives a null array.
                        byte[] dataBytes = data.getValue();
                        if (data.getValue() != null) {
                            callback.onDataReceived(dataBytes);
                        }
                    }
                }
                // Incoming data is taken from rxCharacteristic, while sendData writes to
                // txCharacteristic.
                PeripheralBleManager.this.setNotificationCallback(rxCharacteristic).with(new DataCallback());
                // Without enabling notifications, the callback set above would receive nothing.
                PeripheralBleManager.this.enableNotifications(rxCharacteristic).enqueue();
            }

            @Override
            public boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
                // The peripheral's TX_UUID characteristic is the one read from here, and its
                // RX_UUID characteristic is the one written to.
                txService = gatt.getService(PluginUuids.SERVICE_UUID);
                if (txService != null) {
                    rxCharacteristic = txService.getCharacteristic(PluginUuids.TX_UUID);
                    txCharacteristic = txService.getCharacteristic(PluginUuids.RX_UUID);
                }

                // Returns true only when both characteristics were found.
                return rxCharacteristic != null && txCharacteristic != null;
            }

            @Override
            protected void onServicesInvalidated() {
                Log.i(logTag,"onServicesInvalidated()");
                // Clears the characteristics so that no later write or subscription uses handles
                // from the old service table.
                rxCharacteristic = null;
                txCharacteristic = null;
                txService = null;
                callback.onConnectionLost();
            }

            @Override
            protected void onDeviceDisconnected() {

            }
        };
    }

    @Override
    protected boolean shouldClearCacheWhenDisconnected() {
        // The GATT cache is dropped on every disconnect, so each new connection discovers services
        // again.
        return true;
    }
}
