/*
 * Polls the CPU thermal zone file every 2 s on a Handler bound to the thread that calls
 * startMonitor, and passes each reading to the callback. On a device whose "ro.qz.DeviceType" is
 * "KQ208" it also switches output GPIO 1 on and off with time-based hysteresis. There is one
 * instance, created by getInstance, and calls must go startMonitor, then stopMonitor. The static
 * mHasStartMonitor and mUIHandler reject a second start until stopMonitor clears them.
 */
package com.mellavex;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 监测CPU温度
 */

final class QZCpuTempMonitor {

    private static final String TAG = QZCpuTempMonitor.class.getSimpleName();

    private static final int MSG_GET_NEW_TEMP = 1;

    private Context mContext;
    private QZGpio mFanGpio;
    /**
     * Holds -100 before the first reading and after a failed read, and that value is what the
     * callback then receives.
     */
    private int mTemperature = -100;
    private int mPowerOnTemp;                   //开风扇温度，超过这个温度时打开风扇
    /**
     * These two times give the fan hysteresis: the fan turns on only after more than 10 s since
     * the last off tick, and turns off only after more than 20 s since the last on tick.
     */
    private long mPowerOnFanTime = 0;           //打开风扇时间
    private long mPowerOffFanTime = 0;          //关闭风扇的时间

    private QZhengIFManager.QZhengIFCallBack mCallBack;

    /**
     * These fields are static but are reset only when getInstance creates the instance, so they
     * keep the running state between calls.
     */
    private static boolean mHasStartMonitor;
    private static QZCpuTempMonitor mInstance = null;
    private static Handler mUIHandler;

    private QZCpuTempMonitor(Context context) {
        mContext = context.getApplicationContext();
        mFanGpio = null;
    }

    /**
     * Only the first call uses its context, which becomes the application context. Later calls
     * ignore the argument.
     */
    public static QZCpuTempMonitor getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new QZCpuTempMonitor(context);
            mHasStartMonitor = false;
            mUIHandler = null;
        }
        return mInstance;
    }

    /**
     * Returns false and changes nothing if monitoring is already running. The no-argument Handler
     * below binds to the calling thread's Looper, so that thread must have one.
     */
    public boolean startMonitor(int tempOfPowerOnFan, QZhengIFManager.QZhengIFCallBack callBack) {
        if (mHasStartMonitor || mUIHandler != null) {
            Log.e(TAG, "The CPU temperature monitor has been started.");
            return false;
        }
        // Scales the threshold to the unit of the sysfs value. For example, 60 becomes 60000.
        mPowerOnTemp = tempOfPowerOnFan * 1000;

        if ("KQ208".equals(SystemProperties.get("ro.qz.DeviceType", ""))) {
            mFanGpio = QZhengGPIOManager.getInstance(mContext).getGPIO(QZhengGPIOManager.GPIO_OUT_ID_1);
        } else {
            mFanGpio = null;
        }
        if (mFanGpio != null) {
            // Both times start at now, so the first switch on can come no sooner than 10 s after
            // start, and the first switch off no sooner than 20 s.
            mPowerOnFanTime = mPowerOffFanTime = System.currentTimeMillis();
        }

        mCallBack = callBack;

        mUIHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_GET_NEW_TEMP:
                        try (FileInputStream inputStream = new FileInputStream("/sys/class/thermal/thermal_zone0/temp")) {
                            // Resets to 0 before parsing, so an empty file gives 0. Parsing stops
                            // at the first non-digit.
                            mTemperature = 0;
                            // Reads the decimal digits up to the newline. For example, "45123"
                            // gives 45123, in the same unit as mPowerOnTemp.
                            for (int c = inputStream.read(); c >= '0' && c <= '9'; c = inputStream.read()) {
                                mTemperature *= 10;
                                mTemperature += c - '0';
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "Failed to read temperature of CPU");
                            mTemperature = -100;
                        }

                        // 控制风扇开关
                        if (mFanGpio != null) {
                            long time = System.currentTimeMillis();
                            //超过开风扇温度时打开风扇
                            if (mTemperature > mPowerOnTemp && time - mPowerOffFanTime > 10000) {
                                mFanGpio.setValue(1);
                                mPowerOnFanTime = time;
                            } else if (mTemperature < mPowerOnTemp && time - mPowerOnFanTime > 20000) {
                                mFanGpio.setValue(0);
                                mPowerOffFanTime = time;
                            }
                        }

                        // Passes the raw value as parsed, or -100 on failure, on the Handler's
                        // thread.
                        if (mCallBack != null) {
                            mCallBack.onNewTemperature(mTemperature);
                        }

                        // Re-posts itself every 2 s. stopMonitor ends the loop by removing the
                        // pending message, or, when the callback called it, by clearing mUIHandler.
                        if (this == mUIHandler) {
                            mUIHandler.sendEmptyMessageDelayed(MSG_GET_NEW_TEMP, 2000);
                        }
                        break;
                }
            }
        };
        mHasStartMonitor = true;
        //启动2000毫秒一次发送消息，每毫秒为单位
        mUIHandler.sendEmptyMessageDelayed(MSG_GET_NEW_TEMP, 2000);
        return true;
    }

    /**
     * Does nothing if monitoring is not running. The fan output is not written here, so it keeps
     * its last level.
     */
    public void stopMonitor() {
        if (!mHasStartMonitor) {
            return;
        }

        mHasStartMonitor = false;
        // Drops the pending tick. Once mUIHandler is null, a tick already running fails the this
        // == mUIHandler check and does not re-post.
        if (mUIHandler.hasMessages(MSG_GET_NEW_TEMP)) {
            mUIHandler.removeMessages(MSG_GET_NEW_TEMP);
        }
        //removeMessages后发送为空（null）
        mUIHandler = null;
        //将通知信息置位为空
        mCallBack = null;
        mFanGpio = null;
        mPowerOnTemp = 0xFFFF;
    }
}
