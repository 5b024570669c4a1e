/*
 * Opens and closes serial ports through the Android system serial service and wraps each
 * SerialPort in a QZSerialPort. openSerialPort returns null when the port cannot be opened, and
 * closeSerialPort returns false when closing throws.
 */
package com.mellavex;

import android.annotation.StringDef;
import android.content.Context;
import android.hardware.SerialManager;
import android.hardware.SerialPort;

import java.io.IOException;
import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 串口通信
 */
public class QZSerialManager {

    private Context mContext;
    private SerialManager mSerialManager;

    public static final String SERIAL_PORT1 = "/dev/ttyS1";
    public static final String SERIAL_PORT2 = "/dev/ttyS2";
    public static final String SERIAL_PORT3 = "/dev/ttyS3";
    public static final String SERIAL_PORT4 = "/dev/ttyS4";

    /**
     * A source-only annotation that lets lint limit port names to the four device paths above.
     */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({SERIAL_PORT1, SERIAL_PORT2, SERIAL_PORT3, SERIAL_PORT4})
    public @interface SerialPortDef {}

    public QZSerialManager(Context context) {
        mContext = context;
        // Gets the service once here, so every open goes through the same SerialManager.
        mSerialManager = (SerialManager) mContext.getSystemService(Context.SERIAL_SERVICE);
    }

    /**
     * 打开串口
     *
     * @param name 串口名
     * @param baudRate 波特率
     * @return
     */
    public QZSerialPort openSerialPort(@SerialPortDef String name, int baudRate) {
        // Stays null when opening throws IOException, which makes the method return null.
        SerialPort serialPort = null;
        try {
            serialPort = mSerialManager.openSerialPort(name, baudRate);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (serialPort != null) {
            return new QZSerialPort(serialPort);
        }
        return null;
    }

    /**
     * 关闭串口
     *
     * @param serialPort
     * @return
     */
    public boolean closeSerialPort(QZSerialPort serialPort) {
        // Becomes true only if close returns without an IOException. A null port throws
        // NullPointerException instead.
        boolean ifClosed = false;
        try {
            serialPort.close();
            ifClosed = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ifClosed;
    }
}
