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

import no.nordicsemi.android.ble.ConnectRequest;

/**
 * Manages one GATT connection for a SolroTroPeripheral and reports through BleCallback.
 */
class PeripheralBleManager extends no.nordicsemi.android.ble.BleManager
{
    private final String logTag = "BRPeripheralBleManager";
    private BluetoothGattService txService;
    private BluetoothGattCharacteristic txRx;
    private BluetoothGattCharacteristic txTx;
    private final BleCallback callback;
    private ConnectRequest connectRequest;

    public PeripheralBleManager(@NonNull Context context, BleCallback callback) {
        super(context);
        this.callback = callback;
    }

    public void connect(SolroTroPeripheral peripheral) {
        // connectRequest stays non-null until the attempt succeeds or fails. disconnect and
        // onConnectFailed use it to tell a pending attempt from an established link.
        connectRequest = connect(peripheral.getBluetoothDevice())
                .retry(2, 500)
                .done(this::onDeviceConnected)
                .fail(this::onConnectFailed);
        connectRequest.enqueue();
    }

    public void disconnectPeripheral() {
        // A pending attempt is cancelled rather than disconnected.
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

    private void onDeviceConnected(android.bluetooth.BluetoothDevice device) {
        Log.i(logTag, String.format("Connection success"));
        connectRequest = null;
    }

    private void onConnectFailed(android.bluetooth.BluetoothDevice device, int i) {
        // A non-null connectRequest means the attempt itself failed. Null means it had already
        // succeeded, so the event is reported as a disconnect.
        if (connectRequest != null) {
            Log.i(logTag, String.format("Connection Failed: %d", i));
            refreshDeviceCache().enqueue();
            callback.onConnectFailed(i);
        } else {
            callback.onDisconnected();
        }
        // Cleared in both branches, so any later failure report goes to onDisconnected.
        connectRequest = null;
    }

    private void onDeviceDisconnected(android.bluetooth.BluetoothDevice device) {
        Log.i(logTag, "Disconnected device " + device.getAddress());
        close();
    }

    private void onDisconnectFailed(android.bluetooth.BluetoothDevice device, int i) {
        Log.i(logTag, "Disconnection failed device " + device.getAddress());
    }

    public void sendData(byte[] data) {
        // txTx is set only once the service check finds both characteristics, and it is reset to
        // null when services are invalidated.
        writeCharacteristic(txTx, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                .fail(this::onWriteFailed)
                .enqueue();
    }

    private void onWriteFailed(android.bluetooth.BluetoothDevice device, int i) {
        Log.i(logTag, "Couldn't send Message");
    }

    @NonNull
    @Override
    protected no.nordicsemi.android.ble.BleManager.BleManagerGattCallback getGattCallback() {
        return new no.nordicsemi.android.ble.BleManager.BleManagerGattCallback() {
            @Override
            protected void onDeviceReady() {
                Log.i(logTag,"onDeviceReady()");
                // The base implementation runs before onConnected is reported.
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
                        byte[] dataBytes = data.getValue();
                        // Null payloads are dropped, while empty arrays still reach the callback.
                        if (data.getValue() != null) {
                            callback.onDataReceived(dataBytes);
                        }
                    }
                }
                // Incoming data is taken from txRx, while sendData writes to txTx.
                PeripheralBleManager.this.setNotificationCallback(txRx).with(new DataCallback());
                PeripheralBleManager.this.enableNotifications(txRx).enqueue();
            }

            @Override
            public boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
                txService = gatt.getService(PluginUuids.SERVICE_UUID);
                if (txService != null) {
                    txRx = txService.getCharacteristic(PluginUuids.TX_UUID);
                    txTx = txService.getCharacteristic(PluginUuids.RX_UUID);
                }

                // True only when the service and both characteristics were found.
                return txRx != null && txTx != null;
            }

            @Override
            protected void onServicesInvalidated() {
                Log.i(logTag,"onServicesInvalidated()");
                // References are cleared before the loss is reported.
                txRx = null;
                txTx = null;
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
        return true;
    }
}
