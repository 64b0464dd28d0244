/*
 * Defines three fixed UUIDs that differ only in their first group, and the BleStatus names that
 * the plugin sends to Dart as text.
 */
package io.solrotro.solrotro_dart_sdk;

import java.util.UUID;

public class PluginUuids {

    public static final UUID SERVICE_UUID = UUID.fromString("00000001-acce-423c-93fd-0c07a0051858");
    public static final UUID RX_UUID = UUID.fromString("00000002-acce-423c-93fd-0c07a0051858");
    public static final UUID TX_UUID = UUID.fromString("00000003-acce-423c-93fd-0c07a0051858");

    /**
     * SolrotroDartSdkPlugin maps its internal integer state to these constants with toBleStatus
     * and sends name() to Dart.
     */
    enum BleStatus
    {
        Unknown,
        Initializing,
        BluetoothUnsupported,
        PermissionDenied,
        BluetoothOff,
        Scanning,
        ReadyForScanning,
        PermissionGranted,
        PermissionRequested,
        BluetoothError
    }

}
