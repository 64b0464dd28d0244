/*
 * Link events a PeripheralBleManager reports to its owning peripheral.
 */
package peripheral.callbacks;

public interface BleCallback {
    void onConnected();

    void onDisconnected();
    void onDataReceived(byte[] data);

    void onConnectionLost();

    void onConnectFailed(int status);
}
