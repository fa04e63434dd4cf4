package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.EngineContext;
import com.draradex.locationengine.lib.Task;
import com.draradex.locationengine.lib.model.WifiScanResult;
import com.draradex.locationengine.lib.util.CollectionUtils;
import com.draradex.logging.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base abstract class for Wifi scan tasks.
 *
 * @param <T> engine context type
 */
public abstract class WifiScanDataService <T extends EngineContext> extends Task {

    /**
     * Collection of data listeners.
     */
    Queue<Object> dataListeners;

    /**
     * Collection of wifi scan result listeners to be notified of a completed scan.
     */
    Queue<WifiScanListener> wifiListeners;

    /**
     * Default constructor. Instantiates queues of data and wifi scan listeners.
     */
    public WifiScanDataService() {
        this.dataListeners = new ConcurrentLinkedQueue<Object>();
        this.wifiListeners = new ConcurrentLinkedQueue<WifiScanListener>();
    }

    /**
     * Optional operation for subclasses.
     *
     * @param context context data
     */
    public void onScanData(T context) {}

    /**
     * Nulls references to queues and delegates to the subclass.
     */
    @Override
    protected final void release() {

        // Once nulled, notify, add and remove calls become no-ops through their null checks.
        if (this.dataListeners != null) {
            this.dataListeners.clear();
            this.dataListeners = null;
        }

        if (this.wifiListeners != null) {
            this.wifiListeners.clear();
            this.wifiListeners = null;
        }

        // Called only after both queues are cleared and nulled.
        onCleanup();
    }

    /**
     * Starts a scan or a wake up scan, depending on the request type, if a wifi scanner is
     * available.
     *
     * @param state state information
     */
    @Override
    protected final void onStart(Map<String, Object> state) {

        // With no scanner, start requests do nothing. onStop still calls the matching stop method.
        if (hasWifiScanner()) {
            String type = (String) state.get("type");

            // Any type other than these two is ignored.
            if ("wifiScanData".equals(type)) {
                startWifiScan();
            } else if ("wifiScanDataWakeUp".equals(type)) {
                startWifiWakeUp();
            }
        }
    }

    /**
     * Stops a scan or a wake up scan, depending on the request type.
     *
     * @param state state information
     */
    @Override
    protected final void onStop(Map<String, Object> state) {

        String type = state != null ? (String) state.get("type") : null;
        if ("wifiScanData".equals(type)) {
            stopWifiScan();
        } else if ("wifiScanDataWakeUp".equals(type)) {
            stopWifiWakeUp();
        }
    }

    /**
     * Checks whether a wifi scanner is available on the current device.
     *
     * @return true if a wifi scanner is available
     */
    public abstract boolean hasWifiScanner();

    /**
     * Triggers a wifi scan.
     */
    public abstract void startWifiScan();

    /**
     * Triggers a wake up only wifi scan.
     */
    public abstract void startWifiWakeUp();

    /**
     * Stops the wifi scan.
     */
    public abstract void stopWifiScan();

    /**
     * Stops the wake up only wifi scan.
     */
    public abstract void stopWifiWakeUp();

    /**
     * Walks the queue of data listeners.
     */
    public final void notifyDataListeners() {

        Queue<Object> dataListeners = this.dataListeners;
        if (dataListeners != null) {
            synchronized (dataListeners) {
                Iterator<Object> iterator = dataListeners.iterator();
                while (iterator.hasNext()) {
                    try {
                        iterator.next();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.error("WifiScanDataService", e);
                    }
                }
            }
        }
    }

    /**
     * Broadcasts wifi scan results to the wifi listeners.
     *
     * @param scanResults list of scan results
     */
    public final void notifyWifiScan(List<WifiScanResult> scanResults) {

        Queue<WifiScanListener> wifiListeners = this.wifiListeners;
        if (wifiListeners != null) {
            // Holding the queue lock makes listener add and remove calls wait for the broadcast.
            // Every listener receives the same scanResults list. An exception from one listener is
            // logged, and the remaining listeners are still called.
            synchronized (wifiListeners) {

                Iterator<WifiScanListener> iterator = wifiListeners.iterator();
                while (iterator.hasNext()) {
                    try {
                        WifiScanListener listener = iterator.next();
                        listener.onWifiScan(scanResults);

                    } catch(Exception e) {
                        e.printStackTrace();
                        Logger.error("WifiScanDataService", e);
                    }
                }
            }
        }
    }

    /**
     * Optional hook for subclasses to add cleanup code. Called after the queue references are set
     * to null.
     */
    public void onCleanup() {}

    /**
     * Removes the supplied wifi listener. Once no listener is left, the wake up scan is stopped.
     *
     * @param listener listener instance
     */
    public final void removeWifiListener(WifiScanListener listener) {

        Queue<WifiScanListener> wifiListeners = this.wifiListeners;
        if (wifiListeners != null) {
            synchronized (wifiListeners) {
                // Stops the wake up scan only when this call removed the listener and left the
                // queue empty. Removing an absent listener has no effect.
                if (CollectionUtils.removeByIdentity(wifiListeners, listener) && wifiListeners.peek() == null) {
                    Map<String, Object> state = new HashMap<String, Object>(1);
                    state.put("type", "wifiScanDataWakeUp");
                    stop(state);
                }
            }
        }
    }

    /**
     * Adds the supplied wifi listener. If it is the first listener, the wake up scan is started.
     *
     * @param listener listener instance
     */
    public final void addWifiListener(WifiScanListener listener) {

        Queue wifiListeners = this.wifiListeners;
        if (wifiListeners != null) {
            synchronized (wifiListeners) {
                // Starts the wake up scan only when the add succeeded and the new listener is at
                // the head. A duplicate add never starts it again.
                if (CollectionUtils.addIfAbsent(wifiListeners, listener) && wifiListeners.peek() == listener) {
                    Map<String, Object> state = new HashMap<String, Object>(1);
                    state.put("type", "wifiScanDataWakeUp");
                    start(state);
                }
            }
        }
    }

    /**
     * Simple interface to listen for wifi scan results.
     */
    public interface WifiScanListener {

        /**
         * Passes the current wifi scan to the client implementation.
         *
         * @param scanResults current wifi scan
         */
        void onWifiScan(List<WifiScanResult> scanResults);
    }
}
