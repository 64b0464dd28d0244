/*
 * Overrides the scanner library's three scan callbacks with empty bodies, so subclasses override
 * only the ones they need.
 */
package scan.callbacks;

import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Callback for scan results.
 */
public abstract class ScanCallback extends no.nordicsemi.android.support.v18.scanner.ScanCallback {

    public void onScanFailed(final int errorCode) {
    }
    public void onScanResult(final int callbackType,
    final ScanResult result) {
    }

    public void onBatchScanResults(final List<ScanResult> results) {
    }
}
