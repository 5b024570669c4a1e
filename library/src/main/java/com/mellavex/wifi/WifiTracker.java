/*
 * Listens for three Wi-Fi broadcasts and forwards them to a WifiListener. The receiver is
 * registered with a Handler on the caller's Looper, so onReceive and every listener call run on
 * that Looper's thread. A state change passes the new state on, and a network change just signals.
 * A scan result first rebuilds the access-point list and only then notifies, so the listener reads
 * the new list. startTracking must come before stopTracking.
 */
package com.mellavex.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.qzheng.QZhengServiceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Follows the Wi-Fi state, the network state and the scan results on the given Looper and tells
 * the listener. The access points are rebuilt from each scan, one per SSID.
 */
public class WifiTracker {

    public interface WifiListener {
        void onWifiStateChanged(int state);
        void onConnectedChanged();
        void onAccessPointsChanged();
    }

    private final Context mContext;
    private final WifiListener mListener;
    private final WifiManager mWifiManager;
    private final Handler mHandler;
    /**
     * Volatile because it may be read from another thread than the Looper's. Each scan swaps in a
     * whole new list rather than editing the old one, so a reader always sees one complete list.
     */
    private volatile Collection<AccessPoint> mAccessPoints = new ArrayList<>();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // WIFI_STATE_UNKNOWN is passed on when the intent carries no state extra.
                mListener.onWifiStateChanged(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN));
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                mListener.onConnectedChanged();
            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                // The rebuild must come before the notification, or the listener would read the
                // previous scan's list.
                updateAccessPoints();
                mListener.onAccessPointsChanged();
            }
        }
    };

    public WifiTracker(Context context, WifiListener listener, QZhengServiceManager manager, Looper looper) {
        mContext = context;
        mListener = listener;
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Passed to registerReceiver below, which is how broadcasts end up on this Looper rather
        // than on the main thread.
        mHandler = new Handler(looper);
    }

    public WifiManager getManager() {
        return mWifiManager;
    }

    public void startTracking() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // No broadcast permission is required of senders, and delivery goes through mHandler.
        mContext.registerReceiver(mReceiver, filter, null, mHandler);
        // The scan starts only after the receiver is registered, so its results broadcast cannot
        // arrive unheard.
        mWifiManager.startScan();
    }

    public void stopTracking() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so this must follow startTracking.
        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * Returns the list built from the last scan, which stays empty until the first scan result
     * arrives.
     */
    public Collection<AccessPoint> getAccessPoints() {
        return mAccessPoints;
    }

    private void updateAccessPoints() {
        // Saved configurations are keyed by their SSID field, which holds the quoted form. If two
        // share an SSID, the later one wins.
        Map<String, WifiConfiguration> saved = new LinkedHashMap<>();
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        // The platform may return null here, for instance when Wi-Fi is off, so a null list simply
        // means nothing is saved.
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                saved.put(config.SSID, config);
            }
        }
        Map<String, AccessPoint> points = new LinkedHashMap<>();
        for (ScanResult result : mWifiManager.getScanResults()) {
            // Results with no SSID or an empty one are skipped. Only the first result per SSID is
            // kept: two BSSIDs both named Office give one AccessPoint, built from whichever came
            // first in the scan order.
            if (result.SSID != null && !result.SSID.isEmpty() && !points.containsKey(result.SSID)) {
                points.put(result.SSID, new AccessPoint(result,
                        saved.get(AccessPoint.convertToQuotedString(result.SSID))));
            }
        }
        // The LinkedHashMap keeps scan order, so the published list follows the order of first
        // sighting.
        mAccessPoints = new ArrayList<>(points.values());
    }
}
