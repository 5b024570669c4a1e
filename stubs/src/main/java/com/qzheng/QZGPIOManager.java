/*
 * Stand-in for the board's firmware GPIO service, which this machine does not have. It keeps one
 * value per pin id and tells the listener registered on an id when that value changes.
 */
package com.qzheng;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class QZGPIOManager {

    public interface GPIOChangedListener {
        void onChanged(int id, int value);
    }

    private static QZGPIOManager sInstance;

    private final Map<Integer, Integer> mValues = new HashMap<>();
    private final Map<Integer, GPIOChangedListener> mListeners = new HashMap<>();

    public static synchronized QZGPIOManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new QZGPIOManager();
        }
        return sInstance;
    }

    public boolean setValue(int id, int value) {
        GPIOChangedListener listener;
        synchronized (this) {
            int old = mValues.getOrDefault(id, 0);
            mValues.put(id, value);
            if (old == value) {
                return true;
            }
            listener = mListeners.get(id);
        }
        if (listener != null) {
            listener.onChanged(id, value);
        }
        return true;
    }

    public synchronized int getValue(int id) {
        return mValues.getOrDefault(id, 0);
    }

    public synchronized boolean startListener(int id, GPIOChangedListener listener) {
        mListeners.put(id, listener);
        return true;
    }

    public synchronized void stopListener(int id) {
        mListeners.remove(id);
    }
}
