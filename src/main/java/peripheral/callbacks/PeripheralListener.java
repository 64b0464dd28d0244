package peripheral.callbacks;

import app.devicecache.SolroTroPeripheral;

/**
 * Device-level events. SolroTroPeripheral forwards received data and connect failures here, with
 * itself attached.
 */
public interface PeripheralListener {
    void onDataReceived(SolroTroPeripheral device, byte[] data);
    void onConnectFailed(SolroTroPeripheral device, int status);
}
