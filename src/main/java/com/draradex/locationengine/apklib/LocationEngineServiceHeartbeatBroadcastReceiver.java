package com.draradex.locationengine.apklib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Woken by the service's repeating alarm while the engine is in use (the service enables it, the
 * API's shutdown disables it): it starts the service again if its process was killed. A running
 * service ignores the start.
 */
public class LocationEngineServiceHeartbeatBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		LocationEngineService.start(context);
		return;
	}
}
