/*
 * Polls the first thermal zone every 2 seconds on the Looper of the thread that calls
 * startMonitor, and passes each reading to the callback. On the two listed device types it also
 * switches a fan through an output GPIO when the reading crosses a threshold, with minimum on and
 * off times so it does not flicker. The single instance and the started flags are static, and
 * startMonitor must be paired with stopMonitor before it can be started again.
 */
package com.mellavex;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

final class QZCpuTempMonitor {

    /**
     * Holds -100 until the first read and after any failed read, and that value is passed to the
     * callback as it is.
     */
    private int mTemperature = -100;
    private Context mContext = null;
    private QZhengIFManager.QZhengIFCallBack mCallBack;

    private static QZCpuTempMonitor mInstance = null;
    private static final String TAG = QZCpuTempMonitor.class.getSimpleName();
    private static final int MSG_GET_NEW_TEMP = 0x01;
    private static boolean mHasStartMonitor = false;
    private static Handler mUIHandler = null;

    private int mPowerOnTemp;
    private QZGpio mFanGpio;
    private long mPowerOnFanTime = 0L;
    private long mPowerOffFanTime = 0L;

    private QZCpuTempMonitor(Context context) {
        // The application context is kept so the singleton does not hold an Activity; a context
        // given to later getInstance calls is ignored.
        mContext = context.getApplicationContext();
        mFanGpio = null;
    }

    public static QZCpuTempMonitor getInstance(Context context) {
        if (null == mInstance) {
            mInstance = new QZCpuTempMonitor(context);
            mHasStartMonitor = false;
            mUIHandler = null;
        }
        return mInstance;
    }

    /**
     * Start the thread to monitor the CPU temperature
     *
     * @param callBack The new temperature callback
     * @return true:success, false:failed
     */
    public boolean startMonitor(int tempOfPowerOnFan, QZhengIFManager.QZhengIFCallBack callBack) {

        // A second start is refused until stopMonitor has cleared both the flag and the handler.
        if (true == mHasStartMonitor || null != mUIHandler) {
            Log.e(TAG, "The CPU temperature monitor has been started.");
            return false;
        }

        // Scaled by 1000 to match the raw sysfs reading, so 60 becomes 60000.
        mPowerOnTemp = tempOfPowerOnFan * 1000;
        String deviceType = SystemProperties.get("ro.qz.DeviceType", "");
        // On other device types there is no fan control, but readings are still reported.
        if("KQ208".equals(deviceType) || "XF108".equals(deviceType)) {
            mFanGpio = QZhengGPIOManager.getInstance(mContext).getGPIO(QZhengGPIOManager.GPIO_OUT_ID_1);
        } else {
            mFanGpio = null;
        }

        // Setting both times to now makes the first fan switch wait out its delay: on no sooner
        // than 10 s after start, off no sooner than 20 s.
        if(null != mFanGpio) {
            long currentTime = System.currentTimeMillis();
            mPowerOnFanTime = currentTime;
            mPowerOffFanTime = currentTime;
        }
        mCallBack = callBack;

        // Created without a Looper, so it binds to the calling thread's Looper, which must exist.
        mUIHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case MSG_GET_NEW_TEMP: {
                        try (FileInputStream fin = new FileInputStream("/sys/class/thermal/thermal_zone0/temp")) {
                            mTemperature = 0;
                            // Parses the decimal digits up to the newline, so "45123" gives 45123
                            // and "101000" gives 101000.
                            for (int c = fin.read(); c >= '0' && c <= '9'; c = fin.read()) {
                                mTemperature *= 10;
                                mTemperature += c - '0';
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "Failed to read temperature of CPU");
                            mTemperature = -100;
                        } // End of try

                        if(null != mFanGpio) {
                            long current = System.currentTimeMillis();
                            // With a threshold of 60000, a reading of 61000 turns the fan on once
                            // it has been off for over 10 s, and 59000 turns it off once it has
                            // been on for over 20 s. A reading of exactly 60000 changes nothing.
                            if(mTemperature > mPowerOnTemp && (current - mPowerOffFanTime) > 10000L) {
                                mFanGpio.setValue(QZhengGPIOManager.GPIO_VALUE_HIGH);
                                mPowerOnFanTime = current;
                            } else if(mTemperature < mPowerOnTemp && (current - mPowerOnFanTime) > 20000L) {
                                mFanGpio.setValue(QZhengGPIOManager.GPIO_VALUE_LOW);
                                mPowerOffFanTime = current;
                            }
                        }

                        if (null != mCallBack) {
                            mCallBack.onNewTemperature(mTemperature);
                        }

                        // Each tick schedules the next one. stopMonitor ends the chain by removing
                        // the pending message, or, when the callback called it, by clearing
                        // mUIHandler.
                        if (this == mUIHandler) {
                            mUIHandler.sendEmptyMessageDelayed(MSG_GET_NEW_TEMP, 2000);
                        }
                    }
                    break;
                }
            }
        };

        mHasStartMonitor = true;

        // The first reading comes 2 s after start, not at once.
        mUIHandler.sendEmptyMessageDelayed(MSG_GET_NEW_TEMP, 2000);

        return true;
    }

    /**
     *  Stop the current thread to monitor the CPU temperature
     */
    public void stopMonitor() {

        if (false == mHasStartMonitor) {
            return;
        }
        mHasStartMonitor = false;

        if (  mUIHandler.hasMessages(MSG_GET_NEW_TEMP)) {
            mUIHandler.removeMessages(MSG_GET_NEW_TEMP);
        }
        // Clearing the handler allows a later startMonitor call and stops a tick that is already
        // running from posting another.
        mUIHandler = null;
        mCallBack = null;
        mFanGpio = null;

        mPowerOnTemp = 0xFFFF;
    }
}
