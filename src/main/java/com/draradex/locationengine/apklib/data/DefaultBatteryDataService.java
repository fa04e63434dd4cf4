/*
 * Reports charging state to the engine in two ways. isCharging reads the sticky
 * ACTION_BATTERY_CHANGED intent on every call. Between onStart and onStop, a receiver for power
 * connect and disconnect calls setCharging with true or false. Both lifecycle methods are
 * synchronized and check the receiver field, so repeated calls register or unregister only once.
 */
package com.draradex.locationengine.apklib.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.data.BatteryDataService;

import java.util.Map;

/**
 * Charging state from the sticky battery broadcast; power connect and disconnect broadcasts
 * report changes while the service runs.
 */
public final class DefaultBatteryDataService extends BatteryDataService<EngineContext> {

	final Context context;
	BroadcastReceiver receiver;

	public DefaultBatteryDataService(Context context) {

		this.context = context;
	}

	@Override
	public final boolean isCharging() {

		// Registering a null receiver registers nothing and only returns the last sticky intent,
		// or null if none has been sent.
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null) {
			return false;
		}
		int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// Counts as charging if the status is charging or full, or if any power source is plugged
		// in. A USB connection with status discharging still returns true.
		return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
			|| battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
	}

	@Override
	protected final synchronized void onStart(Map<String, Object> params) {

		if (receiver == null) {
			receiver = new BroadcastReceiver() {

				@Override
				public final void onReceive(Context context, Intent intent) {

					// The filter holds only two actions, so any action other than connect is taken
					// as a disconnect.
					setCharging(Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()));
				}
			};
			IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
			filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			// Registered on the constructor's context, which must still be alive when onStop
			// unregisters it.
			context.registerReceiver(receiver, filter);
		}
	}

	@Override
	protected final synchronized void onStop(Map<String, Object> params) {

		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}
}
