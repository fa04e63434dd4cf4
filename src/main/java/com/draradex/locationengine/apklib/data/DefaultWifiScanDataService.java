/*
 * Serves two requests, scan and wake up, through one broadcast receiver. Each start sets its flag,
 * registers the receiver if there is none, and asks for a scan. Each stop clears its flag and
 * unregisters only when both flags are false. On each results broadcast, the receiver builds
 * WifiScanResult entries (BSSID, SSID) and passes them to notifyWifiScan.
 */
package com.draradex.locationengine.apklib.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.data.WifiScanDataService;
import com.draradex.locationengine.lib.model.WifiScanResult;
import com.draradex.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi scans from WifiManager. While a scan or a wake up scan is on, the results of every scan
 * (this service's or the system's) go to the listeners.
 */
public final class DefaultWifiScanDataService extends WifiScanDataService<EngineContext> {

	final Context context;
	final WifiManager wifiManager;
	/**
	 * Independent flags; the receiver stays registered while either one is true.
	 */
	boolean scanning, wakeUp;
	BroadcastReceiver receiver;

	public DefaultWifiScanDataService(Context context) {

		this.context = context;
		this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	public final boolean hasWifiScanner() {

		// Counts as a scanner when Wi-Fi is on, or when scanning stays available with Wi-Fi off.
		return wifiManager != null && (wifiManager.isWifiEnabled() || wifiManager.isScanAlwaysAvailable());
	}

	@Override
	public final synchronized void startWifiScan() {

		scanning = true;
		listen();
	}

	@Override
	public final synchronized void startWifiWakeUp() {

		wakeUp = true;
		listen();
	}

	@Override
	public final synchronized void stopWifiScan() {

		scanning = false;
		unlisten();
	}

	@Override
	public final synchronized void stopWifiWakeUp() {

		wakeUp = false;
		unlisten();
	}

	/**
	 * Called from the synchronized start methods, which set their flag first.
	 */
	final void listen() {

		if (receiver == null) {
			receiver = new BroadcastReceiver() {

				@Override
				public final void onReceive(Context context, Intent intent) {

					// If reading the results throws SecurityException, the list built so far
					// (possibly empty) is still sent.
					List<WifiScanResult> results = new ArrayList<WifiScanResult>();
					try {
						for (ScanResult scanResult : wifiManager.getScanResults()) {
							results.add(new WifiScanResult(scanResult.BSSID, scanResult.SSID));
						}
					}
					catch (SecurityException e) {
						Logger.error("WifiScanDataService", e);
					}
					notifyWifiScan(results);
				}
			};
			context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}
		// A scan is requested on every start call, even when the receiver already existed.
		wifiManager.startScan();
	}

	final void unlisten() {

		// Example: with both on, stopWifiScan clears scanning, but wakeUp keeps the receiver; a
		// later stopWifiWakeUp then unregisters it.
		if (!scanning && !wakeUp && receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}
}
