package peripheral.callbacks;

/**
 * Receives the state codes that SolroTroBleManager reports: BluetoothAdapter STATE_* values and
 * the plugin codes 31 to 36.
 */
public interface BleStateListener {
    void onStateChanged(int state);
}
