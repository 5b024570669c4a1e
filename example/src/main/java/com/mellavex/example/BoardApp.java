/*
 * Runs a sample session against the library as one Robolectric test. main hands the class to
 * JUnitCore, whose runner builds the Android environment and then calls app(). app() registers
 * BoardSerialService under the serial service name before any serial call is made. It then drives
 * a GPIO output, sets a daily power-on schedule and reads it back, and runs a temperature monitor
 * whose readings depend on advancing the main looper. It ends with a serial round trip on port 1
 * and a PWM duty setting, printing each result.
 */
package com.mellavex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.ISerialManager;
import android.os.Looper;

import com.mellavex.PowerSchedule;
import com.mellavex.QZGpio;
import com.mellavex.QZSerialManager;
import com.mellavex.QZSerialPort;
import com.mellavex.QZhengGPIOManager;
import com.mellavex.QZhengIFManager;
import com.mellavex.board.BoardSerialService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * What an app on the board does with the library. Robolectric is its Android host: main starts the
 * Android runtime and app() runs in it as the app's code.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardApp {

    /**
     * Each failure's stack trace goes to standard error. The process exits with 0 only when the
     * run had no failures, and with 1 otherwise.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(BoardApp.class);
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void app() throws Exception {
        // The board's system: its serial service.
        ShadowServiceManager.addBinderService(Context.SERIAL_SERVICE, ISerialManager.class, new BoardSerialService());
        Context context = RuntimeEnvironment.getApplication();

        // The value printed two lines down is read back through getValue after the write, not
        // taken from the constant that was written.
        QZGpio output = QZhengGPIOManager.getInstance(context).getGPIO(QZhengGPIOManager.GPIO_OUT_ID_1);
        output.setValue(QZhengGPIOManager.GPIO_VALUE_HIGH);
        System.out.println("Output pin 1: " + output.getValue());

        QZhengIFManager manager = new QZhengIFManager(context);
        // Type 2 makes the schedule daily, so only hour and minute matter here. The date and the
        // weeks flags keep their defaults.
        PowerSchedule daily = new PowerSchedule();
        daily.setType(2);
        daily.setHour(7);
        daily.setMinute(30);
        System.out.println("Daily power-on set: " + manager.setPowerOnSchedule(daily));
        PowerSchedule schedule = manager.getPowerOnSchedule();
        // %02d pads to two digits, so hour 7 and minute 30 print as 07:30.
        System.out.printf("Daily power-on: type %d at %02d:%02d%n", schedule.getType(), schedule.getHour(), schedule.getMinute());

        // Readings reach this callback only while the main looper is advanced below. The
        // mobile-signal method is left empty because only temperatures are printed.
        manager.startMonitorTemp(60, new QZhengIFManager.QZhengIFCallBack() {
            @Override
            public void onNewTemperature(int nMaxTemp) {
                System.out.println("CPU temperature: " + nMaxTemp + " millidegrees");
            }

            @Override
            public void onMobileSignalStrengthChanged(int level) {
            }
        });
        // The board's system: its main looper runs for four seconds, two readings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        manager.stopMonitorTemp();

        QZSerialManager serialManager = new QZSerialManager(context);
        // Opens port 1 at 115200 baud. QZSerialManagerTest expects the bytes written to such a
        // port to be read back, which is what the print below shows.
        QZSerialPort port = serialManager.openSerialPort(QZSerialManager.SERIAL_PORT1, 115200);
        byte[] line = "hello board\n".getBytes(StandardCharsets.US_ASCII);
        // The second argument is the number of bytes to send: the 12 bytes of the line, newline
        // included.
        port.write(ByteBuffer.wrap(line), line.length);
        ByteBuffer received = ByteBuffer.allocate(64);
        // read returns how many bytes arrived. Only that many are decoded below, so the unused
        // rest of the 64-byte buffer is never printed.
        int count = port.read(received);
        System.out.print("Serial port 1 answered: " + new String(received.array(), 0, count, StandardCharsets.US_ASCII));
        serialManager.closeSerialPort(port);

        // 50 lies inside the 0 to 100 range the manager accepts. On the board this leaves 500000
        // in the channel's duty_cycle file, as QZhengIFManagerBoardTest checks.
        System.out.println("PWM duty 50: " + manager.setPwmDuty(50));
    }
}
