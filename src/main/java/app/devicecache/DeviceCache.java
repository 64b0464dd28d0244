/*
 * Keeps peripherals keyed by serial index and reports each arrival, change and removal to the
 * plugin instance. addOrUpdate merges into a stored entry or inserts a new one, and starts a
 * once-a-second Handler loop when none runs. Each tick drops stale devices; once the map is empty
 * the loop ends and clears handler, so the next add starts it again. The public methods
 * synchronize map access on the map itself.
 */
package app.devicecache;

import android.os.Handler;

import io.solrotro.solrotro_dart_sdk.SolrotroDartSdkPlugin;

import java.util.HashMap;

public class DeviceCache extends HashMap<Number, SolroTroPeripheral> {
    private int timeoutSeconds = 12;
    private Handler handler;
    private Runnable expiryTask;

    private void scheduleExpiry() {
		if (handler == null) {
    		handler = new Handler();
		}
		// A timeout of zero or less cancels the pending tick instead of posting one.
		if (timeoutSeconds > 0) {
    		expiryTask = () -> expireTick();
    		handler.postDelayed(expiryTask, 1000);
		} else {
    		handler.removeCallbacks(expiryTask);
		}
    }

    private void expireTick() {
		removeExpired();
		if (size() > 0) {
    		handler.postDelayed(expiryTask, 1000);
		} else {
    		handler.removeCallbacks(expiryTask);
    		handler = null;
		}
    }

    public void addOrUpdate(SolroTroPeripheral dev) {
		synchronized (this) {
			if (dev == null) {
	    		return;
			}

			if (handler == null) {
	    		scheduleExpiry();
			}

			SolroTroPeripheral stored = get(dev.getSerialIndex());
			if (stored != null) {
	    		stored.updateFrom(dev);
	    		SolrotroDartSdkPlugin.getInstance().onPeripheralChanged(stored);
			} else {
	    		put(dev.getSerialIndex(), dev);
	    		SolrotroDartSdkPlugin.getInstance().onPeripheralAvailable(dev);
			}
		}
    }

    public void removeExpired() {
		long now = System.currentTimeMillis();
		synchronized (this) {
			HashMap<Number, SolroTroPeripheral> updated = new HashMap<>();
			for (SolroTroPeripheral dev : values()) {
	    		// A device is dropped only if it has no connection and was last seen more than
	    		// timeoutSeconds ago. With 12 seconds, a device seen 13000 ms ago goes.
	    		if (dev.hasNoConnection() && (now - dev.getLastSeen()) > timeoutSeconds * 1000L) {
	        		SolrotroDartSdkPlugin.getInstance().onPeripheralNotAvailable(dev);
	    		} else {
	        		updated.put(dev.getSerialIndex(), dev);
	    		}
			}
			clear();
			putAll(updated);
		}
    }

    public synchronized void refreshAll() {
		for (SolroTroPeripheral dev : values()) {
    		dev.disconnect();
		}
    }

    public void removeById(int id) {
		synchronized (this) {
			SolroTroPeripheral device = get(id);
			if (device != null) {
	    		remove(id);
	    		SolrotroDartSdkPlugin.getInstance().onPeripheralNotAvailable(device);
			}
		}
    }

    public synchronized void removeAllDevices() {
		for (SolroTroPeripheral device : values()) {
    		SolrotroDartSdkPlugin.getInstance().onPeripheralNotAvailable(device);
		}
		clear();
    }

    public void setTimeoutSeconds(int seconds) {
		timeoutSeconds = seconds;
		scheduleExpiry();
    }
}
