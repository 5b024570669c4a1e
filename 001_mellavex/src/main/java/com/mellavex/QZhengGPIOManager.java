/*
 * Gives logical GPIO ids on top of the com.qzheng QZGPIOManager service, with direct set and get,
 * and hands change events to QZGpio objects. A single listener, mListener, is registered with
 * QZGPIOManager for each id listened to. Its onChanged walks mListenGpios and calls
 * newValueCallBack on every QZGpio whose id matches. startListening adds a QZGpio to that list
 * only after registration succeeds, and stopListening removes it. The id constants form blocks:
 * outputs 1 to 8, inputs 51 to 74 plus door detects 80 and 81, ids 101 to 108, and fixed ids from
 * 161 to 169.
 */
package com.mellavex;

import android.content.Context;
import android.util.Log;

import com.qzheng.QZGPIOManager;

import java.util.ArrayList;
import java.util.List;

/**
 *端口输入输出管理类
 */

public class QZhengGPIOManager {

    private static final String TAG = QZhengGPIOManager.class.getSimpleName();

    /* 定义All Gpio 编号(用逻辑值来编号)*/
    public static final int GPIO_OUT_ID_1 = 1;
    public static final int GPIO_OUT_ID_2 = 2;
    public static final int GPIO_OUT_ID_3 = 3;
    public static final int GPIO_OUT_ID_4 = 4;
    public static final int GPIO_OUT_ID_5 = 5;
    public static final int GPIO_OUT_ID_6 = 6;
    public static final int GPIO_OUT_ID_7 = 7;
    public static final int GPIO_OUT_ID_8 = 8;
    /**
     * Each _MAX value is the top of its block: outputs up to 50, inputs 51 to 100, and ids 101 to
     * 150.
     */
    public static final int GPIO_OUT_ID_MAX = 50;

    public static final int GPIO_IN_ID_1 = 51;
    public static final int GPIO_IN_ID_2 = 52;
    public static final int GPIO_IN_ID_3 = 53;
    public static final int GPIO_IN_ID_4 = 54;
    public static final int GPIO_IN_ID_5 = 55;
    public static final int GPIO_IN_ID_6 = 56;
    public static final int GPIO_IN_ID_7 = 57;
    public static final int GPIO_IN_ID_8 = 58;
    public static final int GPIO_IN_ID_9 = 59;
    public static final int GPIO_IN_ID_10 = 60;
    public static final int GPIO_IN_ID_11 = 61;
    public static final int GPIO_IN_ID_12 = 62;
    public static final int GPIO_IN_ID_13 = 63;
    public static final int GPIO_IN_ID_14 = 64;
    public static final int GPIO_IN_ID_15 = 65;
    public static final int GPIO_IN_ID_16 = 66;
    public static final int GPIO_IN_ID_17 = 67;
    public static final int GPIO_IN_ID_18 = 68;
    public static final int GPIO_IN_ID_19 = 69;
    public static final int GPIO_IN_ID_20 = 70;
    public static final int GPIO_IN_ID_21 = 71;
    public static final int GPIO_IN_ID_22 = 72;
    public static final int GPIO_IN_ID_23 = 73;
    public static final int GPIO_IN_ID_24 = 74;
    public static final int GPIO_DOOR_DET1 = 80;
    public static final int GPIO_DOOR_DET2 = 81;
    public static final int GPIO_IN_ID_MAX = 100;


    public static final int GPIO_ID_1 = 101;
    public static final int GPIO_ID_2 = 102;
    public static final int GPIO_ID_3 = 103;
    public static final int GPIO_ID_4 = 104;
    public static final int GPIO_ID_5 = 105;
    public static final int GPIO_ID_6 = 106;
    public static final int GPIO_ID_7 = 107;
    public static final int GPIO_ID_8 = 108;
    public static final int GPIO_ID_MAX = 150;


    public static final int GPIO_ID_BACKLIGHT = 161;
    public static final int GPIO_ID_BACKLIGHT1 = 162;
    public static final int GPIO_ID_DOOR = 163;
    public static final int GPIO_ID_BELL = 165;
    public static final int GPIO_ID_LED_R = 166;
    public static final int GPIO_ID_LED_B = 167;
    public static final int GPIO_ID_LED_G = 168;
    public static final int GPIO_ID_LED_IR = 169;


    //关于高低电平
    public static final int GPIO_VALUE_LOW  = 0;
    /**
     * The levels passed to setValue and returned by getValue.
     */
    public static final int GPIO_VALUE_HIGH = 1;

    private static QZhengGPIOManager mInstance = null;
    private Context mContext;
    /**
     * Every access is synchronized on the list itself, because the listener walks it while start
     * and stop change it.
     */
    private List<QZGpio> mListenGpios = new ArrayList<QZGpio>();

    //QZGPIOManager回调端口状态变化，分发给对应的QZGpio
    private QZGPIOManager.GPIOChangedListener mListener = new QZGPIOManager.GPIOChangedListener() {

        @Override
        public void onChanged(int id, int value) {
            synchronized (mListenGpios) {
                for (QZGpio gpio : mListenGpios) {
                    if (id == gpio.getId()) {
                        gpio.newValueCallBack(value);
                    }
                }
            }
        }
    };

    private QZhengGPIOManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used, as its application context.
     */
    public static QZhengGPIOManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new QZhengGPIOManager(context);
        }
        return mInstance;
    }

    /**
     * Returns a new QZGpio on each call, so two calls with the same id give two separate objects
     * that share this manager.
     */
    public QZGpio getGPIO(int id) {
        return new QZGpio(mInstance, id);
    }

    //设置具体端口
    public boolean setValue(int id, int value) {
        // Passes the result of QZGPIOManager straight back.
        return QZGPIOManager.getInstance(mContext).setValue(id, value);
    }

    //读取端口
    public int getValue(int id) {
        return QZGPIOManager.getInstance(mContext).getValue(id);
    }

    protected boolean startListening(QZGpio gpio) {
        if (gpio == null || gpio.getListener() == null) {
            Log.e(TAG, "startListening: Invalid QZGpio or QZGpio.GPIOListener");
            return false;
        }

        // The same mListener is registered for every id, and the QZGpio is listed only when
        // registration succeeds.
        if (QZGPIOManager.getInstance(mContext).startListener(gpio.getId(), mListener)) {
            synchronized (mListenGpios) {
                mListenGpios.add(gpio);
            }
            return true;
        }
        return false;
    }

    // 停止监听端口
    protected void stopListening(QZGpio gpio) {
        if (gpio == null) {
            Log.e(TAG, "stopListening: Invalid QZGpio");
            return;
        }

        // Stops the listener for the whole id, so other QZGpio objects still listed for that id
        // also stop getting events.
        QZGPIOManager.getInstance(mContext).stopListener(gpio.getId());
        synchronized (mListenGpios) {
            mListenGpios.remove(gpio);
        }
    }
}
