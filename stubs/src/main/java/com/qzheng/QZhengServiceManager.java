/*
 * Stand-in for the board's firmware service, which this machine does not have. It keeps what it
 * is given and hands it back to every caller; its settings last for the process, as the board's
 * one service keeps them. Settings that the service has no getter for (status bar, Ethernet,
 * mobile data, watchdog, HDMI) and the last shutdown or reboot request go into system properties,
 * as the board's system keeps them.
 */
package com.qzheng;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.util.ArrayMap;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;

public class QZhengServiceManager {

    private final Context mContext;
    private static QZManager mMonitorApp = new QZManager();
    private static final ArrayMap<String, String> mBootService = new ArrayMap<>();
    private static Schedule mPowerOnSchedule;
    private static Schedule mPowerOffSchedule;
    private static final EthIPConfig mEthConfig = new EthIPConfig();

    public QZhengServiceManager(Context context) {
        mContext = context;
    }

    public boolean setMonitorApp(QZManager manager) {
        mMonitorApp = manager;
        return true;
    }

    public QZManager getMonitorApp() {
        return mMonitorApp;
    }

    public boolean setBootService(String pkgName, String className) {
        mBootService.put("package_name", pkgName);
        mBootService.put("class_name", className);
        return true;
    }

    public ArrayMap<String, String> getBootService() {
        return new ArrayMap<>(mBootService);
    }

    public boolean replaceBootAnimation(String path) {
        File file = new File(path);
        return file.isFile() && file.canRead();
    }

    public boolean disableStatusBar(boolean disable) {
        return setFlag("persist.qz.statusbar.disabled", disable);
    }

    public String getDeviceNumber() {
        return SystemProperties.get("ro.serialno", "");
    }

    public boolean setPowerOnSchedule(Schedule schedule) {
        mPowerOnSchedule = schedule;
        return true;
    }

    public boolean clearPowerOnSchedule() {
        mPowerOnSchedule = null;
        return true;
    }

    public Schedule getPowerOnSchdule() {
        return mPowerOnSchedule;
    }

    public boolean setPowerOffSchdule(Schedule schedule) {
        mPowerOffSchedule = schedule;
        return true;
    }

    public boolean clearPowerOffSchedule() {
        mPowerOffSchedule = null;
        return true;
    }

    public Schedule getPowerOffSchdule() {
        return mPowerOffSchedule;
    }

    public void shutdown(boolean confirm, String reason, boolean wait) {
        powerRequest("shutdown", confirm, reason, wait);
    }

    public void reboot(boolean confirm, String reason, boolean wait) {
        powerRequest("reboot", confirm, reason, wait);
    }

    public boolean setEthEnabled(boolean enabled) {
        return setFlag("persist.qz.eth.enabled", enabled);
    }

    public boolean setMobileDataEnabled(boolean enabled) {
        return setFlag("persist.qz.mobiledata.enabled", enabled);
    }

    public boolean setStaticEthernetIp(String ip, String mask, String gateway, String dns1, String dns2) {
        mEthConfig.ipAssignment = EthIPConfig.IpAssignment.STATIC;
        mEthConfig.mEthIpAddress = ip;
        mEthConfig.mEthNetmask = mask;
        mEthConfig.mEthGateway = gateway;
        mEthConfig.mEthdns1 = dns1;
        mEthConfig.mEthdns2 = dns2;
        return true;
    }

    public boolean setEthernetDhcp() {
        setStaticEthernetIp(null, null, null, null, null);
        mEthConfig.ipAssignment = EthIPConfig.IpAssignment.DHCP;
        return true;
    }

    public EthIPConfig getEthernetConfig() {
        mEthConfig.mEthMac = macOf("eth0");
        return mEthConfig;
    }

    public boolean enableWatchdog() {
        SystemProperties.set("persist.qz.watchdog", "enabled");
        return true;
    }

    public boolean enableWatchdogNowayOut() {
        SystemProperties.set("persist.qz.watchdog", "nowayout");
        return true;
    }

    public void feedWatchdog() {
        SystemProperties.set("sys.qz.watchdog.fed", String.valueOf(System.currentTimeMillis()));
    }

    public void disableWatchdog() {
        SystemProperties.set("persist.qz.watchdog", "disabled");
    }

    public void eanbleHdmi(boolean enable) {
        setFlag("persist.qz.hdmi.enabled", enable);
    }

    /** Adds the network, or updates it when it is saved already, then enables it. */
    public boolean setWifiConfiguration(WifiConfiguration config, String ip, String mask,
                                        String gateway, String dns1, String dns2) {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        int networkId = config.networkId == -1
                ? wifiManager.addNetwork(config) : wifiManager.updateNetwork(config);
        return networkId != -1 && wifiManager.enableNetwork(networkId, true);
    }

    private static boolean setFlag(String key, boolean value) {
        SystemProperties.set(key, value ? "1" : "0");
        return true;
    }

    /** Recorded as the platform records a power request, in sys.powerctl. */
    private static void powerRequest(String action, boolean confirm, String reason, boolean wait) {
        SystemProperties.set("sys.powerctl", action + "," + reason + ",confirm=" + confirm + ",wait=" + wait);
    }

    private static String macOf(String name) {
        try {
            NetworkInterface nif = NetworkInterface.getByName(name);
            byte[] mac = nif == null ? null : nif.getHardwareAddress();
            if (mac == null) {
                return null;
            }
            StringBuilder text = new StringBuilder();
            for (byte b : mac) {
                text.append(text.length() == 0 ? "" : ":").append(String.format("%02x", b));
            }
            return text.toString();
        } catch (SocketException e) {
            return null;
        }
    }
}
