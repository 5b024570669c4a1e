/*
 * Runs the temperature monitor and the PWM output against the board's thermal zone file and PWM
 * sysfs directory. The zone file holds millidegrees, and each two seconds of main-looper time
 * yield one reading to the callback. The fan pin, GPIO_OUT_ID_1, changes only after enough
 * wall-clock time has passed, so the first test mixes real sleeps with looper time. Another test
 * moves the zone file aside and always puts it back in a finally block.
 */
package com.mellavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The jobs on the board's thermal zone and PWM channel: run under stubs/board. */
@RunWith(RobolectricTestRunner.class)
public class QZhengIFManagerBoardTest {

    private static final Path ZONE = Path.of("/sys/class/thermal/thermal_zone0/temp");
    private static final Path PWM = Path.of("/sys/class/pwm/pwmchip0/pwm0");

    private final Application mContext = RuntimeEnvironment.getApplication();
    /**
     * Drives the simulated clock that paces the readings; real sleeps do not advance it.
     */
    private final ShadowLooper mMainLooper = shadowOf(Looper.getMainLooper());
    private final List<Integer> mTemperatures = new ArrayList<>();
    private final QZhengIFManager.QZhengIFCallBack mCallBack = new QZhengIFManager.QZhengIFCallBack() {
        @Override
        public void onNewTemperature(int nMaxTemp) {
            mTemperatures.add(nMaxTemp);
        }

        @Override
        public void onMobileSignalStrengthChanged(int level) {
        }
    };

    private int fan() {
        return QZhengGPIOManager.getInstance(mContext).getValue(QZhengGPIOManager.GPIO_OUT_ID_1);
    }

    @Test
    public void temperatureIsReportedAndSwitchesTheFan() throws Exception {
        // The device type is set before the manager is built, which is the order this test relies
        // on for the fan behaviour.
        SystemProperties.set("ro.qz.DeviceType", "KQ208");
        // Written before starting, so the first reading sees 61000.
        Files.writeString(ZONE, "61000\n");
        QZhengIFManager manager = new QZhengIFManager(mContext);
        assertTrue(manager.startMonitorTemp(60, mCallBack));
        // A second start while monitoring runs returns false.
        assertFalse(manager.startMonitorTemp(60, mCallBack));

        // The fan switches on wall-clock time, readings come on the looper's clock.
        mMainLooper.idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(61000), mTemperatures);
        // One reading in and the fan is still off.
        assertEquals(0, fan());
        // Sleeps just over 10 s of real time. The next two looper seconds then bring a reading
        // that turns the fan on.
        Thread.sleep(10_100);
        mMainLooper.idleFor(Duration.ofSeconds(2));
        assertEquals(1, fan());

        Files.writeString(ZONE, "59000\n");
        mMainLooper.idleFor(Duration.ofSeconds(2));
        // Dropping to 59000 does not turn the fan off at once.
        assertEquals(1, fan());
        // Just over 20 s of real time must pass at 59000 before the next reading turns the fan
        // off.
        Thread.sleep(20_100);
        mMainLooper.idleFor(Duration.ofSeconds(2));
        assertEquals(0, fan());

        manager.stopMonitorTemp();
        mTemperatures.clear();
        // After stop, four looper seconds, enough for two readings, bring none.
        mMainLooper.idleFor(Duration.ofSeconds(4));
        assertTrue(mTemperatures.isEmpty());
    }

    @Test
    public void temperaturesOfThreeDigitsAndOfOneAreReadWhole() throws Exception {
        QZhengIFManager manager = new QZhengIFManager(mContext);
        Files.writeString(ZONE, "101000\n");
        assertTrue(manager.startMonitorTemp(60, mCallBack));
        mMainLooper.idleFor(Duration.ofSeconds(2));
        Files.writeString(ZONE, "9500\n");
        mMainLooper.idleFor(Duration.ofSeconds(2));
        manager.stopMonitorTemp();
        // A six-digit and a four-digit value both arrive whole, one reading per two-second step.
        assertEquals(List.of(101000, 9500), mTemperatures);
    }

    @Test
    public void monitorStoppedFromItsOwnCallbackEnds() {
        QZhengIFManager manager = new QZhengIFManager(mContext);
        assertTrue(manager.startMonitorTemp(60, new QZhengIFManager.QZhengIFCallBack() {
            @Override
            public void onNewTemperature(int nMaxTemp) {
                mTemperatures.add(nMaxTemp);
                manager.stopMonitorTemp();
            }

            @Override
            public void onMobileSignalStrengthChanged(int level) {
            }
        }));
        // Six looper seconds would allow three readings. Only one arrives because the callback
        // stopped the monitor.
        mMainLooper.idleFor(Duration.ofSeconds(6));
        assertEquals(1, mTemperatures.size());
    }

    @Test
    public void unreadableZoneReportsMinus100() throws Exception {
        Path saved = ZONE.resolveSibling("temp.saved");
        // Moves the zone file away so it cannot be read. The finally block puts it back even if an
        // assertion fails, so later tests still find it.
        Files.move(ZONE, saved);
        QZhengIFManager manager = new QZhengIFManager(mContext);
        try {
            assertTrue(manager.startMonitorTemp(60, mCallBack));
            mMainLooper.idleFor(Duration.ofSeconds(2));
            // An unreadable zone is reported as -100 rather than stopping the monitor.
            assertEquals(List.of(-100), mTemperatures);
        } finally {
            manager.stopMonitorTemp();
            Files.move(saved, ZONE);
        }
    }

    @Test
    public void pwmDutyIsWrittenThroughSysfs() throws Exception {
        assertTrue(new QZhengIFManager(mContext).setPwmDuty(50));
        // Duty 50 must leave 500000 in duty_cycle and 1 in enable.
        assertEquals("500000", Files.readString(PWM.resolve("duty_cycle")).trim());
        assertEquals("1", Files.readString(PWM.resolve("enable")).trim());
    }
}
