package com.mellavex;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Slog;

import com.mellavex.wifi.AccessPoint;
import com.mellavex.wifi.WifiTracker;
import com.qzheng.QZhengServiceManager;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * The helper class of WIFI Configuration
 */

public class QZWifiConfigHelper implements WifiTracker.WifiListener {

    /**
     * Handles one request per instance. The first access-point update after start completes it and
     * tears down the tracker.
     */
    private static final String TAG = QZWifiConfigHelper.class.getSimpleName();
    private Context mContext;
    private QZhengServiceManager mServiceManager;
    private QZWifiConfigCallBack mWifiConfigCallback;
    private HandlerThread mBgThread;
    private WifiTracker mWifiTracker;
    private WifiManager mWifiManager;
    private String mSsid = null;
    private String mPassWord = null;
    private String mIp = null;
    private String mMask = null;
    private String mGateWay = null;
    private String mDns1 = null;
    private String mDns2 = null;
    private static final boolean DEBUG = false;

    /**
     * WIFI Configuration CallBack
     */
    public interface QZWifiConfigCallBack {
        /**
         * When WIFI Configuration finish, the callback will be called
         *
         * @param isSet true:Set success, otherwise false;
         */
        void onSetConfiguration(boolean isSet);
    }

    public QZWifiConfigHelper(Context context) {
        mContext = context;
        mServiceManager = new QZhengServiceManager(mContext);
    }

    /**
     * @param ssid     The name of WIFI need be set, must be set.
     * @param passwd   The password of WIFI, null if no password, <br>
     *                 WEP: 010A30405F ==> enter a hex string; "Hello" ==> enter an ASCII string <br>
     *                 WPA/WPA2: 0102030405060102030405060102030405060102030405060102030405060102 ==> enter a 64-character hex string;
     *                 abcd12345 ==> enter ASCII passphrase
     * @param ip       The IP value of WIFI, will use DHCP if null
     * @param mask     One of the decimal number (Digit length 1 - 32), 255.255.255.0 = 24
     * @param gateway  The gateway value of WIFI, the ip value must be filled in the first position
     * @param dns1     The first dns value of WIFI, the ip value must be filled in the first position
     * @param dns2     The second dns value of WIFI, fill in according to the actual situation, not necessary
     * @param callback When set finish, the callback will be called
     * @return true:The configuration will be set, false configuration not be set
     */
    public boolean setConfiguration(String ssid, String passwd, String ip,
                                    String mask, String gateway, String dns1, String dns2, QZWifiConfigCallBack callback) {


        // A non-null mSsid left from an earlier call makes this return false. ssid must be
        // non-empty.
        if (null != mSsid || null == ssid || ssid.length() < 1) {
            return false;
        }

        // Needs API 23 or higher. Lower versions always return false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // TODO: support for Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            return false;
        }

        // Static fields are validated only when ip is given. Otherwise they pass through
        // unchecked.
        if (ip != null) {
            if (!checkIPValue(ip, mask, gateway, dns1, dns2)) {
                return false;
            }
        }

        // The tracker works on this background Looper. onAccessPointsChanged quits it.
        mBgThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        mBgThread.start();
        mWifiTracker = new WifiTracker(mContext, this, mServiceManager, mBgThread.getLooper());
        mWifiManager = mWifiTracker.getManager();
        mWifiConfigCallback = callback;

        // Kept for onAccessPointsChanged, which applies them asynchronously.
        mSsid = ssid;
        mPassWord = passwd;
        mIp = ip;
        mMask = mask;
        mGateWay = gateway;
        mDns1 = dns1;
        mDns2 = dns2;

        // Wi-Fi must be on for the scan to find the SSID.
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }

        mWifiTracker.startTracking();

        return true;
    }

    @Override
    public void onWifiStateChanged(int state) {
    }

    @Override
    public void onConnectedChanged() {
    }

    /**
     * Completes on the first update. The result is false if Wi-Fi is not enabled, the SSID is not
     * in this scan, or no config can be built. The callback fires once, then all tracking state is
     * released.
     */
    @Override
    public void onAccessPointsChanged() {
        // Ignores updates that arrive after teardown.
        if (null == mWifiTracker) {
            return;
        }

        boolean result = false;

        int wifiState = mWifiManager.getWifiState();
        switch (wifiState) {
            case WifiManager.WIFI_STATE_ENABLED:
                Collection<AccessPoint> accessPoints = mWifiTracker.getAccessPoints();
                AccessPoint apInfo = null;
                WifiConfiguration config = null;

                for (AccessPoint ap : accessPoints) {
                    String ssid = ap.getSsidStr();
                    // Exact, case-sensitive match. The first matching access point wins.
                    if (mSsid.equals(ssid)) {
                        apInfo = ap;
                        break;
                    }
                }

                if (null != apInfo) {
                    config = getConfig(apInfo);
                }

                if (null != config) {
                    result = mServiceManager.setWifiConfiguration(config, mIp, mMask, mGateWay, mDns1, mDns2);
                }

                break;
        }

        if (null != mWifiConfigCallback) {
            mWifiConfigCallback.onSetConfiguration(result);
        }

        mWifiTracker.stopTracking();
        mBgThread.quit();
        mBgThread = null;

        mWifiManager = null;
        mWifiTracker = null;
    }

    private boolean checkIPValue(String ip, String mask, String gateway, String dns1, String dns2) {
        Pattern maskPattern = Pattern.compile("(^((\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.){3}(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])$)|^(\\d|[1-2]\\d|3[0-2])$");

        // mask, gateway and dns1 are required when ip is set. dns2 may be null or empty.
        if (!isValidIpAddress(ip) || !isValidIpAddress(gateway) || !isValidIpAddress(dns1)
                || null == mask || !maskPattern.matcher(mask).matches()) {
            return false;
        }

        if (dns2 != null && 0 != dns2.length()) {
            if (!isValidIpAddress(dns2)) {
                return false;
            }
        }

        return true;
    }

    private boolean isValidIpAddress(String value) {
        int start = 0;
        int end = 0;
        int block = 0;
        int count = 0;

        if (null == value) {
            return false;
        }

        end = value.indexOf('.');
        while (start < value.length()) {
            // With no dot left, the last block runs to the end of the string.
            if (-1 == end) {
                end = value.length();
            }

            try {
                block = Integer.parseInt(value.substring(start, end));
                if ((block > 255) || (block < 0)) {
                    Slog.e(TAG, "isValidIpAddress() : invalid 'block', block = " + block);
                    return false;
                }
            } catch (NumberFormatException e) {
                Slog.e(TAG, "isValidIpAddress() : e = " + e);
                return false;
            }

            count++;
            start = end + 1;
            end = value.indexOf('.', start);
        }

        return (count == 4);
    }

    private WifiConfiguration getConfig(AccessPoint accessPoint) {

        WifiConfiguration config = null;

        if (null == accessPoint) {
            return null;
        }

        // Reuses the saved config for this network when there is one. Otherwise it builds a new
        // one with a quoted SSID.
        config = accessPoint.getConfig();
        if (null == config) {
            config = new WifiConfiguration();
            config.SSID = AccessPoint.convertToQuotedString(accessPoint.getSsidStr());
        }

        // A null password leaves the existing security settings untouched.
        if (null == mPassWord) {
            return config;
        }

        // Cleared so that flags from a saved config don't mix with the ones set below.
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();

        switch (accessPoint.getSecurity()) {
            case AccessPoint.SECURITY_NONE:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;

            case AccessPoint.SECURITY_WEP:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

                // An empty password sets the auth flags but leaves the key unchanged.
                if (mPassWord.length() != 0) {
                    int length = mPassWord.length();
                    // WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
                    if ((length == 10 || length == 26 || length == 58)
                            && mPassWord.matches("[0-9A-Fa-f]*")) {
                        config.wepKeys[0] = mPassWord;
                    } else {
                        config.wepKeys[0] = '"' + mPassWord + '"';
                    }
                }

                config.wepTxKeyIndex = 0;

                break;

            case AccessPoint.SECURITY_PSK:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

                if (mPassWord.length() != 0) {
                    // Exactly 64 hex characters are a raw key. Anything else is quoted as a
                    // passphrase.
                    if (mPassWord.matches("[0-9A-Fa-f]{64}")) {
                        config.preSharedKey = mPassWord;
                    } else {
                        config.preSharedKey = '"' + mPassWord + '"';
                    }
                }

                break;

            case AccessPoint.SECURITY_EAP:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                config.enterpriseConfig = new WifiEnterpriseConfig();

                // The enterprise config quotes the password itself, so it goes in as given.
                if (mPassWord.length() != 0) {
                    config.enterpriseConfig.setPassword(mPassWord);
                }

                break;

            default:
                // Other security types give null, so nothing is applied and the callback reports
                // false.
                return null;
        }

        return config;
    }
}
