package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draradex.locationengine.apklib.LocationEngineService;

/**
 * Enabled while the API is in use: after a reboot it starts the location engine again, which
 * reloads its stored clients and geofences.
 */
public class DraradexLocationProviderApiBootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            LocationEngineService.start(context);
        }
    }
}
