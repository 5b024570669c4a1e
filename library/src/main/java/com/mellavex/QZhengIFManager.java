/*
 * Exposes device control functions, most of them single calls forwarded to a QZhengServiceManager
 * created in the constructor. Backlight control goes through the GPIO managers, and SIM and signal
 * queries use a TelephonyManager that is fetched lazily and cached. CPU temperature goes through
 * QZCpuTempMonitor, and PWM through a native method in a library loaded when the class is
 * initialised. Silent install and uninstall are explicit broadcasts to one receiver component.
 * Power schedules are converted between the public PowerSchedule and the service's Schedule by the
 * private getSchedule and getPowerSchedule pair, which share one weekday bit layout.
 */
package com.mellavex;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemProperties;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.ArrayMap;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.qzheng.EthIPConfig;
import com.qzheng.QZGPIOManager;
import com.qzheng.QZManager;
import com.qzheng.QZhengServiceManager;
import com.qzheng.Schedule;

/**
 * QZhengIFManager class to control device functions
 */
public class QZhengIFManager {
    private static final String TAG = "QZhengIFManager";

    private Context mContext;
    /**
     * Service proxy used by all the forwarding methods below.
     */
    private QZhengServiceManager mService;
    /**
     * Read once in the constructor and returned unchanged by getDeviceType.
     */
    private String mDeviceType = "";
    /**
     * Fetched on the first SIM or signal call and shared by all of them afterwards.
     */
    private TelephonyManager mTelephonyManager = null;
    /**
     * Holds the latest non-null callback given to listenMobileSignalStrength.
     */
    private QZhengIFCallBack mQZhengIFCallBack;
    /**
     * Stays null until the first listenMobileSignalStrength call; once set, it is never registered
     * again.
     */
    private PhoneStateListener mSignalListener = null;

    static {
        // Runs at class initialisation; set_pwm_duty depends on this library, and a failed load
        // makes the class unusable.
        System.loadLibrary("qzheng-if");
    }

    /**
     * BACKLIGHT ID lvds type: BACKLIGHT_ID_LVDS
     */
    public static final int BACKLIGHT_ID_LVDS = 1;

    /**
     * BACKLIGHT ID other type: BACKLIGHT_ID_OTHER
     */
    public static final int BACKLIGHT_ID_OTHER = 2;

    /**
     * SIM card state, card is ready.
     */
    public static final int SIM_STATE_READY = 5;
    /**
     * SIM card state, card is not ready.
     */
    public static final int SIM_STATE_NOT_READY = 6;

    /**
     * SIM card state, Locked: requires a PIN to unlock
     * Locked: requires a PUK to unlock
     * Locked: requires a Network PIN to unlock
     */
    public static final int SIM_STATE_LOCKED = 2;

    /**
     * Also the value getSimState returns for any platform state it does not map.
     */
    public static final int SIM_STATE_ABSENT = 1;

    public QZhengIFManager(Context ctx) {
        // Stored as given, unlike the GPIO manager, which keeps the application context.
        mContext = ctx;
        mService = new QZhengServiceManager(mContext);

        mDeviceType = SystemProperties.get("ro.qz.DeviceType", "");
    }

    /**
     * @param pkgName package name of the monitored application
     * @param launcher 'True' the application is started automatically
     * @param seconds monitor period in seconds
     * @return true: succeed; false: failed
     */
    public boolean setMonitorApp(String pkgName, boolean launcher, int seconds) {
        // Monitoring may be switched off without a package, otherwise a package name is required
        if ((!launcher && seconds <= 0) || (pkgName != null && pkgName.length() != 0)) {
            // For example, (null, false, 0) reaches this point and sends a null package, while
            // ("", true, 30) fails the check and returns false.
            QZManager manager = new QZManager();
            manager.setMonitorPackage(pkgName);
            manager.setLauncherFlag(launcher);
            manager.setMonitorSeconds(seconds);
            return mService.setMonitorApp(manager);
        }
        Log.e(TAG, "Invalid parameters for setMonitorApp");
        return false;
    }

    /**
     * @return map with keys "package_name", "self_starting" and "period"
     */
    public ArrayMap<String, Object> getMonitorApp() {
        ArrayMap<String, Object> result = new ArrayMap<String, Object>();
        QZManager srvRlt = mService.getMonitorApp();
        // The keys mirror the three setMonitorApp parameters.
        result.put("package_name", srvRlt.getMonitorPackage());
        result.put("self_starting", srvRlt.getLauncherFlag());
        result.put("period", srvRlt.getMonitorSeconds());
        return result;
    }

    public boolean setBootService(String pkgName, String className) {
        return mService.setBootService(pkgName, className);
    }

    public ArrayMap<String, String> getBootService() {
        return mService.getBootService();
    }

    public boolean replaceBootAnimation(String path) {
        return mService.replaceBootAnimation(path);
    }

    public boolean disableStatusBar(boolean disable) {
        return mService.disableStatusBar(disable);
    }

    public String getDeviceNumber() {
        return mService.getDeviceNumber();
    }

    public String getDeviceType() {
        return mDeviceType;
    }

    /**
     * @param isPowerOn: 'True' power on backlight, 'False' power off backlight
     */
    public void poweronBacklight(boolean isPowerOn) {
        QZGpio backlight = QZhengGPIOManager.getInstance(mContext).getGPIO(QZhengGPIOManager.GPIO_ID_BACKLIGHT);
        if (isPowerOn) {
            backlight.setValue(QZhengGPIOManager.GPIO_VALUE_HIGH);
        } else {
            backlight.setValue(QZhengGPIOManager.GPIO_VALUE_LOW);
        }
    }

    public boolean setPowerOnSchedule(PowerSchedule schedule) {
        boolean ret = false;
        // getSchedule returns null for a bad date, hour, minute or weekday mask, or for an unknown
        // type, so the service is not called and false is returned.
        Schedule sch = getSchedule(schedule);
        if (sch != null) {
            ret = mService.setPowerOnSchedule(sch);
        }
        return ret;
    }

    public boolean clearPowerOnSchedule() {
        return mService.clearPowerOnSchedule();
    }

    public PowerSchedule getPowerOnSchedule() {
        Schedule schedule = mService.getPowerOnSchdule();
        // A null from the service means that no schedule is set, and callers get null rather than
        // an empty PowerSchedule.
        if (schedule == null) {
            return null;
        }
        return getPowerSchedule(schedule);
    }

    public boolean setPowerOffSchedule(PowerSchedule schedule) {
        boolean ret = false;
        // Uses the same conversion and validation as setPowerOnSchedule.
        Schedule sch = getSchedule(schedule);
        if (sch != null) {
            ret = mService.setPowerOffSchdule(sch);
        }
        return ret;
    }

    public boolean clearPowerOffSchedule() {
        return mService.clearPowerOffSchedule();
    }

    public PowerSchedule getPowerOffSchedule() {
        Schedule schedule = mService.getPowerOffSchdule();
        if (schedule == null) {
            return null;
        }
        return getPowerSchedule(schedule);
    }

    public void shutdown(boolean confirm, String reason, boolean wait) {
        mService.shutdown(confirm, reason, wait);
    }

    public void reboot(boolean confirm, String reason, boolean wait) {
        mService.reboot(confirm, reason, wait);
    }

    public boolean setEthEnabled(boolean enabled) {
        // Only above Android P (API 28); on older versions it returns false without calling the
        // service.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return mService.setEthEnabled(enabled);
        }
        return false;
    }

    public boolean setMobileDataEnabled(boolean enabled) {
        // Uses the same API-level gate as setEthEnabled.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return mService.setMobileDataEnabled(enabled);
        }
        return false;
    }

    public boolean setStaticEthernetIp(String ip, String mask, String gateway, String dns1, String dns2) {
        return mService.setStaticEthernetIp(ip, mask, gateway, dns1, dns2);
    }

    public boolean setEthernetDhcp() {
        return mService.setEthernetDhcp();
    }

    public QZEthernetIPConfig getEthernetConfig() {
        EthIPConfig config = mService.getEthernetConfig();
        // Always returns an object; when the service has no config, its fields keep their
        // defaults.
        QZEthernetIPConfig ethCfg = new QZEthernetIPConfig();
        if (config != null) {
            ethCfg.mEthIpAddress = config.mEthIpAddress;
            ethCfg.mEthNetmask = config.mEthNetmask;
            ethCfg.mEthGateway = config.mEthGateway;
            ethCfg.mEthdns1 = config.mEthdns1;
            ethCfg.mEthdns2 = config.mEthdns2;
            ethCfg.mEthMac = config.mEthMac;
            ethCfg.mIpAssignment = config.ipAssignment.toString();
        }
        return ethCfg;
    }

    /**
     * @return SIM_STATE_ABSENT, SIM_STATE_LOCKED, SIM_STATE_READY or SIM_STATE_NOT_READY
     */
    public int getSimState() {
        // The default also covers the platform's absent, unknown and any unlisted states.
        int ret = SIM_STATE_ABSENT;
        if (mTelephonyManager == null) {
            mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
        int status = mTelephonyManager.getSimState();
        switch (status) {
            // The PIN, PUK and network-lock states all collapse to SIM_STATE_LOCKED.
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                ret = SIM_STATE_LOCKED;
                break;
            case TelephonyManager.SIM_STATE_READY:
                ret = SIM_STATE_READY;
                break;
            case TelephonyManager.SIM_STATE_NOT_READY:
                ret = SIM_STATE_NOT_READY;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Lint's permission check is suppressed here, so the phone-state permission that the platform
     * demands for this call is not checked at build time.
     */
    @SuppressLint("MissingPermission")
    public String getSimSerialNumber() {
        if (mTelephonyManager == null) {
            mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return mTelephonyManager.getSimSerialNumber();
    }

    /**
     * @param callBack receives the new signal level in onMobileSignalStrengthChanged
     * @return true
     */
    public boolean listenMobileSignalStrength(QZhengIFCallBack callBack) {
        if (mTelephonyManager == null) {
            mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
        // A null callback keeps the earlier one.
        if (callBack != null) {
            // Replacing the field is enough to redirect reports, because the listener reads it on
            // every change.
            mQZhengIFCallBack = callBack;
        }
        // The first call registers one PhoneStateListener. It forwards to the single stored
        // callback, so later calls only replace the callback and each change is reported once.
        if (mSignalListener == null) {
            mSignalListener = new PhoneStateListener() {
                // SignalStrength.getLevel was added in API 23, so the handler is annotated for
                // that level.
                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                    // getLevel reports a coarse bar level from 0 to 4.
                    int level = signalStrength.getLevel();
                    if (mQZhengIFCallBack != null) {
                        mQZhengIFCallBack.onMobileSignalStrengthChanged(level);
                    }
                }
            };
            // Registered once with the cached TelephonyManager; later calls return true without
            // registering again.
            mTelephonyManager.listen(mSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
        return true;
    }

    public boolean enableWatchdog() {
        return mService.enableWatchdog();
    }

    public boolean enableWatchdogNowayOut() {
        return mService.enableWatchdogNowayOut();
    }

    public void feedWatchdog() {
        mService.feedWatchdog();
    }

    public void disableWatchdog() {
        mService.disableWatchdog();
    }

    /**
     * @param isEnable: enable external HDMI output (for dual display)
     */
    public void enableHDMI(boolean isEnable) {
        // Only on Android N (API 24) and above; older versions do nothing and report nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mService.eanbleHdmi(isEnable);
        }
    }

    /**
     * @param id: backlight id, supported BACKLIGHT_ID_LVDS or BACKLIGHT_ID_OTHER
     * @param isOn: 'True' power on backlight, 'False' power off backlight
     * @return true: Ok false: failed if invalid id.
     */
    public boolean powerBackLight(int id, boolean isOn) {
        int backlightId;

        if (id == BACKLIGHT_ID_LVDS) {
            backlightId = QZhengGPIOManager.GPIO_ID_BACKLIGHT;
        } else if (id == BACKLIGHT_ID_OTHER) {
            backlightId = QZhengGPIOManager.GPIO_ID_BACKLIGHT1;
        } else {
            Log.e(TAG, "Invalid backlight id " + id);
            return false;
        }
        // Writes straight through the vendor manager and returns its success flag, unlike
        // poweronBacklight.
        return QZGPIOManager.getInstance(mContext).setValue(backlightId,
                isOn ? QZhengGPIOManager.GPIO_VALUE_HIGH : QZhengGPIOManager.GPIO_VALUE_LOW);
    }

    /**
     * @brief set CPU temperature threshold value of power on/off fan
     * @param temp threshold CPU temperature value of power on fan.
     * @param callBack callback when Temperature of CPU changed
     * @return true: succeed; false: failed
     */
    public boolean startMonitorTemp(int temp, QZhengIFCallBack callBack) {
        // Start and stop both act on the object that QZCpuTempMonitor.getInstance returns for this
        // context.
        return QZCpuTempMonitor.getInstance(mContext).startMonitor(temp, callBack);
    }

    /**
     * @brief stop CPU temperature monitoring
     */
    public void stopMonitorTemp() {
        QZCpuTempMonitor.getInstance(mContext).stopMonitor();
    }

    /**
     *  set PWM duty
     * @param duty: PWM duty, range 0~100
     * @return true: succeed; false: failed
     */
    public boolean setPwmDuty(int duty) {
        // The bounds are inclusive: 0 and 100 go to the native call, while -1 or 101 return false
        // without calling it.
        if (duty < 0 || duty > 100) {
            return false;
        }
        return set_pwm_duty(duty);
    }

    public void installApkSilently(String apkFilePath) {
        // Only above Android P; the explicit component makes the broadcast reach that one
        // receiver, and the outcome is not reported back.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.qzheng.INSTALL_PACKAGES");
            intent.putExtra("path", apkFilePath);
            ComponentName componentName = new ComponentName("com.qzheng.qzserviceapp",
                    "com.qzheng.qzserviceapp.QZAppServiceReceiver");
            intent.setComponent(componentName);
            mContext.sendBroadcast(intent);
        } else {
            Log.e(TAG, "Don't support installApkSilently() by android version " +
                    Build.VERSION.SDK_INT);
        }
    }

    /**
     *
     * @param packageName application package name
     */
    public void uninstallApkSilently(String packageName) {
        // Uses the same gate as installApkSilently, but on older versions it returns silently with
        // no log.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.qzheng.UNINSTALL_PACKAGES");
            intent.putExtra("package", packageName);
            ComponentName componentName = new ComponentName("com.qzheng.qzserviceapp",
                    "com.qzheng.qzserviceapp.QZAppServiceReceiver");
            intent.setComponent(componentName);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Type 1 copies a date, type 2 copies hour and minute, and type 3 also unpacks the weekday
     * mask; other types give a PowerSchedule with default fields.
     */
    private PowerSchedule getPowerSchedule(Schedule schedule) {
        PowerSchedule ps = new PowerSchedule();
        switch (schedule.getType()) {
            case 1:
                ps.setType(1);
                ps.setDate(schedule.getPowerOnTime());
                break;
            case 2:
                ps.setType(2);
                ps.setHour(schedule.getHour());
                ps.setMinute(schedule.getMinute());
                break;
            case 3: {
                ps.setType(3);
                ps.setHour(schedule.getHour());
                ps.setMinute(schedule.getMinute());
                byte weeks = schedule.getWeekdays();
                boolean[] list = new boolean[7];
                Log.d(TAG, "weeks is " + weeks);
                // list index 0 maps to bit 1, index 6 maps to bit 0
                for (int i = 0; i <= 6; i++) {
                    // Example: weeks = 3 has bits 0 and 1 set, so i = 0 reads bit 1 and i = 6
                    // reads bit 0, and only list[0] and list[6] become true; bit 7 is never read.
                    int tmp = (i + 1) % 7;
                    if ((weeks & (1 << tmp)) != 0) {
                        list[i] = true;
                    } else {
                        list[i] = false;
                    }
                }
                ps.setWeeks(list);
                break;
            }
            default:
                break;
        }
        return ps;
    }

    /**
     * Inverse of getPowerSchedule, and pwrSch must be non-null. Type 3 needs a weeks array of at
     * least seven entries, and an unknown type falls through to return null.
     */
    private Schedule getSchedule(PowerSchedule pwrSch) {
        Schedule sch = null;
        switch (pwrSch.getType()) {
            case 1:
                sch = new Schedule((byte) 1);
                // A date that Schedule refuses makes the whole conversion return null.
                if (!sch.setPowerOnTime(pwrSch.getDate())) {
                    Log.e(TAG, "Wrong date for power on/off Time." + pwrSch.getDate());
                    return null;
                }
                break;
            case 2:
                sch = new Schedule((byte) 2);
                // Because && short-circuits, the minute is not set when the hour is rejected.
                if (sch.setHour(pwrSch.getHour()) && sch.setMinute(pwrSch.getMinute())) {
                    break;
                }
                Log.e(TAG, "Wrong parameters for power on Daily hour " + pwrSch.getHour() +
                        " minute " + pwrSch.getMinute());
                return null;
            case 3:
                sch = new Schedule((byte) 3);
                if (sch.setHour(pwrSch.getHour()) && sch.setMinute(pwrSch.getMinute())) {
                    boolean[] weeks = pwrSch.getWeeks();
                    byte weekMask = 0;
                    for (int i = 0; i <= 6; i++) {
                        if (weeks[i]) {
                            // Example: weeks true only at indexes 0 and 6 sets bits 1 and 0,
                            // giving a mask of 3, which getPowerSchedule turns back into the same
                            // array.
                            weekMask |= 1 << ((i + 1) % 7);
                        }
                    }
                    if (!sch.setWeekdays(weekMask)) {
                        Log.e(TAG, "Wrong parameters of weeks." + weekMask);
                        return null;
                    }
                    break;
                }
                Log.e(TAG, "Wrong parameters for power on Daily hour " + pwrSch.getHour() +
                        " minute " + pwrSch.getMinute());
                return null;
            default:
                break;
        }
        return sch;
    }

    public String getSystemProperties(String key) {
        // Reads any property key directly; the device type above is read the same way under a
        // fixed key.
        return SystemProperties.get(key);
    }

    public void setSystemProperties(String key, String value) {
        SystemProperties.set(key, value);
    }

    /**
     * onMobileSignalStrengthChanged is called by the listener in listenMobileSignalStrength, and
     * the same interface is handed to the temperature monitor by startMonitorTemp.
     */
    public interface QZhengIFCallBack {
        void onNewTemperature(int nMaxTemp);
        void onMobileSignalStrengthChanged(int level);
    }

    /**
     * Implemented in the qzheng-if library loaded above, and reached only through setPwmDuty after
     * its 0 to 100 check.
     */
    private native boolean set_pwm_duty(int duty);
}
