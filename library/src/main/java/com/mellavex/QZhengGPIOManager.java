/*
 * Wraps the vendor GPIO manager behind a lazily created singleton that keeps the application
 * context and forwards reads and writes by numeric line id. The id constants are grouped in
 * ranges: outputs below GPIO_OUT_ID_MAX, inputs and door detectors below GPIO_IN_ID_MAX, general
 * lines below GPIO_ID_MAX, and named function lines from 161. For change notifications,
 * startListening registers one shared vendor listener for a QZGpio's id and records the QZGpio in
 * mListenGpios. That listener then passes each (id, value) to every recorded QZGpio whose getId()
 * matches, until stopListening removes it. The list is locked on itself for every add, remove and
 * dispatch.
 */
package com.mellavex;

import android.content.Context;
import android.util.Log;

import com.qzheng.QZGPIOManager;

import java.util.ArrayList;
import java.util.List;

/**
 * QZhengGPIOManager, general class to control GPIO method
 */
public class QZhengGPIOManager {
    /**
     * Tag used for the error logs in startListening and stopListening.
     */
    private static final String  TAG = QZhengGPIOManager.class.getSimpleName();

    /** GPIO define */
    public static final int GPIO_OUT_ID_1 = 1;
    public static final int GPIO_OUT_ID_2 = 2;
    public static final int GPIO_OUT_ID_3 = 3;
    public static final int GPIO_OUT_ID_4 = 4;
    public static final int GPIO_OUT_ID_5 = 5;
    public static final int GPIO_OUT_ID_6 = 6;
    public static final int GPIO_OUT_ID_7 = 7;
    public static final int GPIO_OUT_ID_8 = 8;
    /**
     * GPIO_OUT_ID_MAX closes the output range, so input ids start above it at 51.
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
    /**
     * The door detector ids 80 and 81 sit inside the input range, below GPIO_IN_ID_MAX.
     */
    public static final int GPIO_DOOR_DET1 = 80;
    public static final int GPIO_DOOR_DET2 = 81;

    public static final int GPIO_IN_ID_MAX = 100;

    /**
     * General-purpose ids 101 to 108 lie above the input range and below GPIO_ID_MAX.
     */
    public static final int GPIO_ID_1 = 101;
    public static final int GPIO_ID_2 = 102;
    public static final int GPIO_ID_3 = 103;
    public static final int GPIO_ID_4 = 104;
    public static final int GPIO_ID_5 = 105;
    public static final int GPIO_ID_6 = 106;
    public static final int GPIO_ID_7 = 107;
    public static final int GPIO_ID_8 = 108;
    public static final int GPIO_ID_MAX = 150;

    /**
     * Named lines start at 161, above GPIO_ID_MAX; QZhengIFManager drives 161 and 162 as
     * backlights.
     */
    public static final int GPIO_ID_BACKLIGHT = 161;
    public static final int GPIO_ID_BACKLIGHT1 = 162;
    public static final int GPIO_ID_DOOR = 163;
    public static final int GPIO_ID_BELL = 165;
    public static final int GPIO_ID_LED_R = 166;
    public static final int GPIO_ID_LED_B = 167;
    public static final int GPIO_ID_LED_G = 168;
    public static final int GPIO_ID_LED_IR = 169;
    public static final int GPIO_ID_USB_POWER = 170;

    /**
     * The F12C names are aliases of existing ids rather than new numbers, e.g. GPIO_ID_F12C_MSG is
     * 80 and GPIO_ID_F12C_BELL is output 1.
     */
    public static final int GPIO_ID_F12C_MSG = GPIO_DOOR_DET1;
    public static final int GPIO_ID_F12C_ALARM = GPIO_DOOR_DET2;
    public static final int GPIO_ID_F12C_SMOKEN = GPIO_IN_ID_1;
    public static final int GPIO_ID_F12C_GAS = GPIO_IN_ID_2;
    public static final int GPIO_ID_F12C_BELL = GPIO_OUT_ID_1;

    /** GPIO value define */
    public static final int GPIO_VALUE_LOW = 0;
    public static final int GPIO_VALUE_HIGH = 1;

    private Context mContext;
    /**
     * Created by the first getInstance call and then reused for the life of the process.
     */
    private static QZhengGPIOManager mInstance = null;

    /**
     * May hold several QZGpio objects with the same id; each one receives every change for that
     * id.
     */
    private List<QZGpio> mListenGpios = new ArrayList<QZGpio>();//监听的GPIO

    /**
     * One listener instance is handed to the vendor manager for every listened id, so dispatch has
     * to match on id.
     */
    private QZGPIOManager.GPIOChangedListener mListener = new QZGPIOManager.GPIOChangedListener() {
        @Override
        public void onChanged(int id, int value) {
            // Holding the same lock as add and remove keeps the list from changing during the
            // loop, which would otherwise throw ConcurrentModificationException.
            synchronized (mListenGpios) {
                for(QZGpio gpio : mListenGpios) {
                    if (id == gpio.getId()) {
                        gpio.newValueCallBack(value);
                    }
                }
            }
        }
    };

    private QZhengGPIOManager(Context ctx) {
        // Keeping the application context stops the singleton from holding on to an Activity that
        // was passed in.
        mContext = ctx.getApplicationContext();
    }

    /**
     * get the QZhengGPIOManager instance
     * @param ctx Context of GPIOManager
     * @return QZhengGPIOManager object
     */
    public static QZhengGPIOManager getInstance(Context ctx) {
        // Only the first caller's context is used; contexts passed to later calls are ignored.
        if (mInstance == null) {
            mInstance = new QZhengGPIOManager(ctx);
        }
        return mInstance;
    }

    /**
     * @brief Get GPIO object by gpio Id
     * @param id GPIO Id, see on GPIO_XXX definition
     * @return QZGpio object
     */
    public QZGpio getGPIO(int id) {
        // Builds a new QZGpio on each call with no caching, so two calls with the same id give two
        // distinct objects.
        return new QZGpio(mInstance, id);
    }

    /**
     * @brief set new value of GPIO
     * @param id GPIO Id
     * @param value GPIO value
     * @return true: succeed; false: failed
     */
    public boolean setValue(int id, int value) {
        // Looks up the vendor manager on every call and returns its result unchanged.
        return QZGPIOManager.getInstance(mContext).setValue(id, value);
    }

    /**
     * @brief get GPIO value
     * @param id GPIO Id
     * @return GPIO value
     */
    public int getValue(int id) {
        return QZGPIOManager.getInstance(mContext).getValue(id);
    }

    /**
     * Needs a non-null gpio with a non-null listener, and records it only after the vendor
     * startListener succeeds, so a failed start leaves the list unchanged and returns false.
     */
    protected boolean startListening(QZGpio gpio) {
        if (gpio != null && gpio.getListener() != null) {
            boolean ret = QZGPIOManager.getInstance(mContext).startListener(gpio.getId(), mListener);
            if (ret) {
                synchronized (mListenGpios) {
                    mListenGpios.add(gpio);
                }
            } else
                return false;
        } else {
            Log.e(TAG, "startListening: Invalid QZGpio or QZGpio.GPIOListener");
            return false;
        }
        return true;
    }

    /**
     * Stops the vendor listener for the gpio's id and removes one matching entry from the list; a
     * null gpio is only logged.
     */
    protected void stopListening(QZGpio gpio) {
        if (gpio != null) {
            QZGPIOManager.getInstance(mContext).stopListener(gpio.getId());
            synchronized (mListenGpios) {
                mListenGpios.remove(gpio);
            }
        } else {
            Log.e(TAG, "stopListening: Invalid QZGpio");
        }
    }
}
