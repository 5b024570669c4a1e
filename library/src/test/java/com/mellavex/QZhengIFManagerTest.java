/*
 * Covers the manager's functions with Robolectric shadows. Many settings are written through
 * mManager and read back through mOtherManager, so they must outlive the object that set them. The
 * tests cover backlight pins, power-on and power-off schedules and their validation, and the
 * monitored app, boot service and boot animation. They also cover device number and type, shutdown
 * and reboot through sys.powerctl, Ethernet, mobile data, watchdog and HDMI properties, SIM state
 * mapping, signal level callbacks, install and uninstall broadcasts, and the PWM duty range.
 */
package com.mellavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.ArrayMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class QZhengIFManagerTest {

    private final Application mContext = RuntimeEnvironment.getApplication();
    private final QZhengIFManager mManager = new QZhengIFManager(mContext);
    /** Another part of the app, with its own manager: it reads back what mManager set. */
    private final QZhengIFManager mOtherManager = new QZhengIFManager(mContext);
    private final QZhengGPIOManager mGpio = QZhengGPIOManager.getInstance(mContext);

    @Test
    public void backlightDrivesItsPin() {
        // BACKLIGHT_ID_LVDS drives GPIO_ID_BACKLIGHT and BACKLIGHT_ID_OTHER drives
        // GPIO_ID_BACKLIGHT1. Any other id, such as 3, returns false.
        assertTrue(mManager.powerBackLight(QZhengIFManager.BACKLIGHT_ID_LVDS, true));
        assertEquals(1, mGpio.getValue(QZhengGPIOManager.GPIO_ID_BACKLIGHT));
        assertTrue(mManager.powerBackLight(QZhengIFManager.BACKLIGHT_ID_OTHER, true));
        assertEquals(1, mGpio.getValue(QZhengGPIOManager.GPIO_ID_BACKLIGHT1));
        mManager.powerBackLight(QZhengIFManager.BACKLIGHT_ID_OTHER, false);
        assertEquals(0, mGpio.getValue(QZhengGPIOManager.GPIO_ID_BACKLIGHT1));
        assertFalse(mManager.powerBackLight(3, true));

        // poweronBacklight acts on GPIO_ID_BACKLIGHT, the pin set high at the start.
        mManager.poweronBacklight(false);
        assertEquals(0, mGpio.getValue(QZhengGPIOManager.GPIO_ID_BACKLIGHT));
    }

    @Test
    public void powerSchedulesAreSetReadBackAndCleared() {
        // The same checks run for power-on and power-off. Setting goes through mManager and
        // reading through mOtherManager.
        checkSchedules(mManager::setPowerOnSchedule, mOtherManager::getPowerOnSchedule, mManager::clearPowerOnSchedule);
        checkSchedules(mManager::setPowerOffSchedule, mOtherManager::getPowerOffSchedule, mManager::clearPowerOffSchedule);
    }

    /**
     * Sets a one-off, then a daily, then a weekly schedule, each replacing the last, and reads
     * each back. A successful clear must leave get returning null.
     */
    private void checkSchedules(Function<PowerSchedule, Boolean> set, Supplier<PowerSchedule> get,
                                Supplier<Boolean> clear) {
        // One hour ahead (3,600,000 ms), so the one-off date is in the future; a past date is
        // refused further down.
        PowerSchedule once = schedule(1, 0, 0, new Date(System.currentTimeMillis() + 3600_000L));
        assertTrue(set.apply(once));
        assertEquals(1, get.get().getType());
        assertEquals(once.getDate(), get.get().getDate());

        assertTrue(set.apply(schedule(2, 7, 30, null)));
        assertEquals(2, get.get().getType());
        assertEquals(7, get.get().getHour());
        assertEquals(30, get.get().getMinute());

        PowerSchedule weekly = schedule(3, 23, 59, null);
        // Selects weekdays 0, 2 and 6; the array read back must match flag for flag.
        weekly.setWeeks(new boolean[]{true, false, true, false, false, false, true});
        assertTrue(set.apply(weekly));
        assertEquals(3, get.get().getType());
        assertEquals(23, get.get().getHour());
        assertEquals(59, get.get().getMinute());
        assertArrayEquals(weekly.getWeeks(), get.get().getWeeks());

        assertTrue(clear.get());
        assertNull(get.get());
    }

    @Test
    public void badPowerSchedulesAreRefused() {
        // Clears both schedules first, so the null checks at the end show that none of the refused
        // sets stored anything.
        mManager.clearPowerOnSchedule();
        mManager.clearPowerOffSchedule();
        // Hour 24 is outside 0 to 23, and minute 60 on the next line is outside 0 to 59.
        assertFalse(mManager.setPowerOnSchedule(schedule(2, 24, 0, null)));
        assertFalse(mManager.setPowerOnSchedule(schedule(3, 8, 60, null)));
        // A one-off date one second in the past is refused.
        assertFalse(mManager.setPowerOffSchedule(schedule(1, 0, 0, new Date(System.currentTimeMillis() - 1000))));
        // The weekly schedule keeps its default seven false weekday flags, and the test expects it
        // refused.
        assertFalse(mManager.setPowerOffSchedule(schedule(3, 8, 0, null)));
        // Type 4 is none of the three known types.
        assertFalse(mManager.setPowerOffSchedule(schedule(4, 8, 0, null)));
        assertNull(mManager.getPowerOnSchedule());
        assertNull(mManager.getPowerOffSchedule());
    }

    /**
     * Leaves the weekday flags at their default of all false.
     */
    private static PowerSchedule schedule(int type, int hour, int minute, Date date) {
        PowerSchedule schedule = new PowerSchedule();
        schedule.setType(type);
        schedule.setHour(hour);
        schedule.setMinute(minute);
        schedule.setDate(date);
        return schedule;
    }

    @Test
    public void monitorAppIsSetAndReadBack() {
        // The map read back holds the values under package_name, self_starting and period.
        assertTrue(mManager.setMonitorApp("com.example.kiosk", true, 30));
        ArrayMap<String, Object> app = mOtherManager.getMonitorApp();
        assertEquals("com.example.kiosk", app.get("package_name"));
        assertEquals(true, app.get("self_starting"));
        assertEquals(30, app.get("period"));

        // An empty package name is refused, while null with self-start off is accepted.
        assertFalse(mManager.setMonitorApp("", true, 30));
        assertTrue(mManager.setMonitorApp(null, false, 0));
    }

    @Test
    public void bootServiceAnimationAndStatusBar() throws Exception {
        assertTrue(mManager.setBootService("com.example.kiosk", "com.example.kiosk.StartService"));
        ArrayMap<String, String> service = mOtherManager.getBootService();
        // Only the values are checked, not the keys they sit under.
        assertTrue(service.containsValue("com.example.kiosk"));
        assertTrue(service.containsValue("com.example.kiosk.StartService"));

        File animation = File.createTempFile("bootanimation", ".zip");
        Files.write(animation.toPath(), new byte[]{'P', 'K'});
        assertTrue(mManager.replaceBootAnimation(animation.getPath()));
        assertFalse(mManager.replaceBootAnimation(animation.getPath() + ".missing"));
        animation.delete();

        assertTrue(mManager.disableStatusBar(true));
    }

    @Test
    public void deviceNumberAndType() {
        SystemProperties.set("ro.serialno", "QZ0042");
        SystemProperties.set("ro.qz.DeviceType", "KQ208");
        // This manager is built only after the properties are set.
        QZhengIFManager manager = new QZhengIFManager(mContext);
        assertEquals("QZ0042", manager.getDeviceNumber());
        assertEquals("KQ208", manager.getDeviceType());
    }

    @Test
    public void shutdownAndRebootReachTheService() {
        mManager.shutdown(false, "userrequested", true);
        // The expected text is reason, then confirm, then wait: shutdown(false, userrequested,
        // true) gives confirm=false and wait=true.
        assertEquals("shutdown,userrequested,confirm=false,wait=true", mManager.getSystemProperties("sys.powerctl"));
        mManager.reboot(true, "update", false);
        // reboot follows the same order, so (true, update, false) gives confirm=true and
        // wait=false.
        assertEquals("reboot,update,confirm=true,wait=false", mManager.getSystemProperties("sys.powerctl"));
    }

    @Test
    public void ethernetStaticThenDhcp() {
        assertTrue(mManager.setEthEnabled(true));
        assertTrue(mManager.setStaticEthernetIp("192.168.1.20", "255.255.255.0", "192.168.1.1", "192.168.1.2", "192.168.1.3"));
        QZEthernetIPConfig config = mOtherManager.getEthernetConfig();
        assertEquals("STATIC", config.mIpAssignment);
        assertEquals("192.168.1.20", config.mEthIpAddress);
        assertEquals("255.255.255.0", config.mEthNetmask);
        assertEquals("192.168.1.1", config.mEthGateway);
        assertEquals("192.168.1.2", config.mEthdns1);
        assertEquals("192.168.1.3", config.mEthdns2);

        assertTrue(mManager.setEthernetDhcp());
        config = mOtherManager.getEthernetConfig();
        // Switching to DHCP clears the static address as well as the assignment.
        assertEquals("DHCP", config.mIpAssignment);
        assertNull(config.mEthIpAddress);
    }

    @Test
    public void mobileDataWatchdogAndHdmi() {
        assertTrue(mManager.setMobileDataEnabled(true));
        assertEquals("1", mManager.getSystemProperties("persist.qz.mobiledata.enabled"));

        assertTrue(mManager.enableWatchdog());
        mManager.feedWatchdog();
        assertTrue(mManager.enableWatchdogNowayOut());
        assertEquals("nowayout", mManager.getSystemProperties("persist.qz.watchdog"));
        mManager.disableWatchdog();
        assertEquals("disabled", mManager.getSystemProperties("persist.qz.watchdog"));

        mManager.enableHDMI(true);
        assertEquals("1", mManager.getSystemProperties("persist.qz.hdmi.enabled"));
    }

    @Test
    public void simStateMapsPlatformStates() {
        TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Each row is a platform SIM state and the manager state it must map to. The PIN, PUK and
        // network locks all map to LOCKED, and PERM_DISABLED maps to ABSENT.
        int[][] cases = {
                {TelephonyManager.SIM_STATE_PIN_REQUIRED, QZhengIFManager.SIM_STATE_LOCKED},
                {TelephonyManager.SIM_STATE_PUK_REQUIRED, QZhengIFManager.SIM_STATE_LOCKED},
                {TelephonyManager.SIM_STATE_NETWORK_LOCKED, QZhengIFManager.SIM_STATE_LOCKED},
                {TelephonyManager.SIM_STATE_READY, QZhengIFManager.SIM_STATE_READY},
                {TelephonyManager.SIM_STATE_NOT_READY, QZhengIFManager.SIM_STATE_NOT_READY},
                {TelephonyManager.SIM_STATE_ABSENT, QZhengIFManager.SIM_STATE_ABSENT},
                {TelephonyManager.SIM_STATE_PERM_DISABLED, QZhengIFManager.SIM_STATE_ABSENT},
        };
        for (int[] simCase : cases) {
            shadowOf(telephony).setSimState(simCase[0]);
            assertEquals(simCase[1], mManager.getSimState());
        }

        shadowOf(telephony).setSimSerialNumber("89860012345678901234");
        // The serial number is passed through unchanged.
        assertEquals("89860012345678901234", mManager.getSimSerialNumber());
    }

    @Test
    public void signalLevelReachesTheCallback() {
        List<Integer> levels = new ArrayList<>();
        assertTrue(mManager.listenMobileSignalStrength(new QZhengIFManager.QZhengIFCallBack() {
            @Override
            public void onNewTemperature(int nMaxTemp) {
            }

            @Override
            public void onMobileSignalStrengthChanged(int level) {
                levels.add(level);
            }
        }));
        // Only the GSM part carries a value, -60 dBm. The expected level is whatever
        // SignalStrength.getLevel reports for that.
        SignalStrength strength = new SignalStrength(new CellSignalStrengthCdma(),
                new CellSignalStrengthGsm(-60, 0, 0), new CellSignalStrengthWcdma(),
                new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr());
        TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSignalStrength(strength);
        // No looper run comes in between, so the callback must have fired during setSignalStrength
        // itself.
        assertEquals(List.of(strength.getLevel()), levels);
        // The level must be above 0, so a callback that just sent a default 0 could not pass.
        assertTrue(strength.getLevel() > 0);
    }

    @Test
    public void silentInstallAndUninstallSendTheirBroadcast() {
        mManager.installApkSilently("/sdcard/app.apk");
        mManager.uninstallApkSilently("com.example.old");
        // Two broadcasts, install first. The APK path travels in the path extra and the package
        // name in the package extra, and both intents name the same receiver component.
        List<Intent> sent = shadowOf(mContext).getBroadcastIntents();
        assertEquals(2, sent.size());
        assertEquals("android.qzheng.INSTALL_PACKAGES", sent.get(0).getAction());
        assertEquals("/sdcard/app.apk", sent.get(0).getStringExtra("path"));
        assertEquals("android.qzheng.UNINSTALL_PACKAGES", sent.get(1).getAction());
        assertEquals("com.example.old", sent.get(1).getStringExtra("package"));
        for (Intent intent : sent) {
            assertEquals("com.qzheng.qzserviceapp", intent.getComponent().getPackageName());
            assertEquals("com.qzheng.qzserviceapp.QZAppServiceReceiver", intent.getComponent().getClassName());
        }
    }

    @Test
    public void systemPropertiesAreSetAndReadBack() {
        mManager.setSystemProperties("persist.qz.test", "on");
        assertEquals("on", mManager.getSystemProperties("persist.qz.test"));
    }

    @Test
    public void pwmDutyOutsideItsRangeIsRefused() {
        // -1 and 101 lie just outside the accepted 0 to 100 range.
        assertFalse(mManager.setPwmDuty(-1));
        assertFalse(mManager.setPwmDuty(101));
    }
}
