/*
 * Wraps one scan result. It keeps the SSID, a security class worked out once from the capabilities
 * text, and the saved configuration handed in, which is null when none matched.
 */
package com.mellavex.wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

/**
 * A network seen in the last scan, with its saved configuration when there is one.
 */
public class AccessPoint {

    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_EAP = 3;

    private final String mSsid;
    private final int mSecurity;
    private final WifiConfiguration mConfig;

    /**
     * WifiTracker.updateAccessPoints builds these, passing the saved configuration found under the
     * quoted SSID, or null.
     */
    AccessPoint(ScanResult result, WifiConfiguration config) {
        mSsid = result.SSID;
        mSecurity = getSecurity(result.capabilities);
        mConfig = config;
    }

    public String getSsidStr() {
        return mSsid;
    }

    public WifiConfiguration getConfig() {
        return mConfig;
    }

    public int getSecurity() {
        return mSecurity;
    }

    /**
     * Surrounds the text with double quotes, so Office becomes "Office". This is the form
     * WifiTracker uses as the key when it looks up saved configurations by SSID. A null argument
     * yields the quoted word null.
     */
    public static String convertToQuotedString(String string) {
        return "\"" + string + "\"";
    }

    /**
     * The first match wins, in the order WEP, PSK, EAP. For example, [WPA2-PSK-CCMP][ESS] gives
     * SECURITY_PSK and [WPA2-EAP-CCMP][ESS] gives SECURITY_EAP. Text holding both PSK and EAP
     * counts as PSK, and null or text with none of the three gives SECURITY_NONE.
     */
    private static int getSecurity(String capabilities) {
        if (capabilities == null) {
            return SECURITY_NONE;
        } else if (capabilities.contains("WEP")) {
            return SECURITY_WEP;
        } else if (capabilities.contains("PSK")) {
            return SECURITY_PSK;
        } else if (capabilities.contains("EAP")) {
            return SECURITY_EAP;
        }
        return SECURITY_NONE;
    }
}
