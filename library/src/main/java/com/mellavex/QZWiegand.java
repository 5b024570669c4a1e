package com.mellavex;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/*
 * Support writing or reading the wiegand device
 */
public class QZWiegand {

    /**
     * Frame formats as bit counts. Payload byte counts below are derived from them, for example 26
     * / 8 = 3.
     */
    public static final byte WIEGAND_26 = 26;
    public static final byte WIEGAND_34 = 34;
    public static final byte WIEGAND_37 = 37;
    public static final byte WIEGAND_32 = 32;

    /**
     * mVersion selects the read buffer size and the callback used. Both read and write calls set
     * it, so a write also switches the reading format.
     */
    private static final int VERSION_1 = 1;
    private static final int VERSION_2 = 2;

    private Context mContext = null;

    private QZWiegandCallBack mCallBack;
    private QZWiegandCallBackV2 mCallBackV2;
    private static QZWiegand mInstance = null;
    private HandlerThread mHandlerThread;
    private MyHandler mHandler;
    private FileOutputStream mWiegandWriteStream = null;
    private FileInputStream mWiegandReadStream = null;

    private static final String TAG = QZWiegand.class.getSimpleName();
    private static final int MSG_NEW_DATA = 0x01;
    private static boolean mHasStartReading = false;
    private static Handler mUIHandler = null;
    private int mVersion;

    private QZWiegand(Context context) {

        mContext = context.getApplicationContext();

        // Bound to the Looper of the thread that first calls getInstance. Read callbacks are
        // delivered there.
        mUIHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case MSG_NEW_DATA: {

                        byte[] data = (byte[]) msg.obj;
                        int wiegandLen = msg.arg1;
                        // The V1 callback is used only in version 1. Otherwise the V2 callback
                        // gets the data. Null data reaches neither.
                        if(mVersion == VERSION_1 && null != mCallBack && null != data) {
                            mCallBack.onNewData(data);
                        } else if(null != mCallBackV2 && null != data) {
                            mCallBackV2.onNewDataV2(data, wiegandLen);
                        }
                    }
                    break;
                }
            }
        };

        // All blocking device reads and writes run on this thread, off the caller's thread.
        mHandlerThread = new HandlerThread("WiegandReading");
        mHandlerThread.start();
        mHandler = new MyHandler(mHandlerThread.getLooper());

        mHasStartReading = false;

        mVersion = VERSION_1;
    }

    public static QZWiegand getInstance(Context context) {
        if (null == mInstance) {
            mInstance = new QZWiegand(context);
        }
        return mInstance;
    }

    /**
     * Writing wiegand data
     * @param wiegand The data need to be written
     */
    public boolean write(byte[] wiegand) {
        // Copied so that later changes to the caller's array don't affect the queued write.
        byte[] buf = new byte[wiegand.length];
        mVersion = VERSION_1;
        System.arraycopy(wiegand, 0, buf, 0, buf.length);
        mHandler.sendMessage(mHandler.obtainMessage(MyHandler.MSG_WRITE_DATA, buf));
        return true;
    }

    /**
     * Writing wiegand data
     * @param wiegand The data need to be written
     * @param wiegandLen The length of data
     */
    public boolean writeV2(byte[] wiegand, int wiegandLen) {
        // Only 26, 32, 34 and 37 are accepted. Any other length returns false without queuing.
        if(wiegandLen != WIEGAND_26 && wiegandLen != WIEGAND_32 && wiegandLen != WIEGAND_34 && wiegandLen != WIEGAND_37) {
            return false;
        }

        mVersion = VERSION_2;
        // V2 frame is 6 bytes: up to 5 data bytes, then the bit count. For example, 3 data bytes
        // with 26 give {d0,d1,d2,0,0,26}. Bytes past the fifth are dropped.
        byte[] buf = new byte[6];
        System.arraycopy(wiegand, 0, buf, 0,
                wiegand.length < (buf.length -1) ? wiegand.length : (buf.length - 1));
        buf[buf.length - 1] = (byte)(wiegandLen & 0xFF);
        mHandler.sendMessage(mHandler.obtainMessage(MyHandler.MSG_WRITE_DATA, buf));
        return true;
    }

    public interface QZWiegandCallBack {

        /**
         * When read a new wiegand data, the interface will be called.
         *
         * @param wiegand wiegand data
         */
        void onNewData(byte[] wiegand);
    }

    public interface QZWiegandCallBackV2 {

        /**
         * When read a new wiegand data, the interface will be called.
         *
         * @param wiegand wiegand data
         * @param wiegandLen wiegand data length
         */
        void onNewDataV2(byte[] wiegand, int wiegandLen);
    }

    /**
     * Currently IC read, only read the access card data, wiegand26,wiegand34 both more than 4 bytes minimum,
     * wiegand37 both more than 5 bytes, data format unknow, caused the application layer processing is difficult
     *
     * @param callBack
     * @return true, successful started; false, reading has started
     */
    public boolean startReading(QZWiegandCallBack callBack) {
        if (mHasStartReading) {
            Log.e(TAG, "The wiegand reading has been started.");
            return false;
        }
        mVersion = VERSION_1;

        mCallBack = callBack;
        mHasStartReading = true;

        mHandler.sendEmptyMessage(MyHandler.MSG_START_READING);

        return true;
    }

    /**
     * Currently IC read, read all the card number and wiegand26 data, wiegand34 (remove parity data, format:E+16W+OD)
     *
     * @param callBack
     * @return true, successful started; false, reading has started
     */
    public boolean startReadingV2(QZWiegandCallBackV2 callBack) {
        if (mHasStartReading) {
            Log.e(TAG, "The wiegand reading has been started.");
            return false;
        }
        mVersion = VERSION_2;

        mCallBackV2 = callBack;
        mHasStartReading = true;

        mHandler.sendEmptyMessage(MyHandler.MSG_START_READING);

        return true;
    }

    /**
     * Stop reading wiegand data
     */
    public void stopReading() {

        if (false == mHasStartReading) {
            return;
        }
        mHasStartReading = false;

        // Results already queued for the UI thread are discarded. Callbacks are cleared below.
        if (mUIHandler.hasMessages(MSG_NEW_DATA)) {
            mUIHandler.removeMessages(MSG_NEW_DATA);
        }

        // Handled after the current read returns. It removes the read request that the loop
        // re-posted; a start's own request stays.
        mHandler.sendEmptyMessage(MyHandler.MSG_STOP_READING);

        mCallBack = null;
        mCallBackV2 = null;
    }

    /**
     * Release the reading/writing thread. This instance must not be used after this; the next
     * getInstance makes a new one.
     */
    public void realese() {
        mInstance = null;
        mHandler = null;
        mUIHandler = null;

        mHandlerThread.quit();
        mHandlerThread = null;

        try {
            if(null != mWiegandWriteStream) {
                mWiegandWriteStream.close();
                mWiegandWriteStream = null;
            }

            if(null != mWiegandReadStream) {
                mWiegandReadStream.close();
                mWiegandReadStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Owns the device file state. Every message runs in order on the reading thread.
     */
    protected class MyHandler extends Handler {

        public static final int MSG_START_READING = 1;
        public static final int MSG_STOP_READING = 2;
        public static final int MSG_WRITE_DATA = 3;

        private File mWiegand = null;
        private byte[] mWriteBuffer = null;
        private boolean mReading = false;

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WRITE_DATA: {
                    mWriteBuffer = (byte[]) msg.obj;
                    // While the read loop is active, a write waits and is sent by
                    // checkAndWriteData between reads.
                    if (false == mReading) {
                        checkAndWriteData();
                    }
                }
                break;
                case MSG_START_READING: {

                    if (null == mWiegand) {
                        mWiegand = new File("/dev/wiegand");
                    }

                    if (!mWiegand.exists()) {
                        mWiegand = null;
                        Log.e(TAG, "The wiegand file isn't exist.");
                        break;
                    }

                    if (null == mWiegandReadStream) {
                        try {
                            mWiegandReadStream = new FileInputStream(mWiegand);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            break;
                        }
                    }

                    // Version 1 reads up to 4 bytes. Version 2 expects a 6-byte frame whose last
                    // byte is the bit count. The version is taken once, so that a call that
                    // switches it during the read doesn't change how this buffer is parsed.
                    int version = mVersion;
                    byte[] temp;
                    if(version == VERSION_1) {
                        temp = new byte[4];
                    } else {
                        temp = new byte[6];
                    }
                    int count = 0;
                    mReading = true;
                    try {
                        count = mWiegandReadStream.read(temp);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The loop keeps going only while mUIHandler is non-null, so nulling it in
                    // realese ends the loop.
                    if (null != mUIHandler) {

                        // The version 1 format is inferred from the byte count: 3 bytes means 26
                        // bits, anything else 34.
                        if(version == VERSION_1 && count > 0) {
                            byte[] result = new byte[count];
                            System.arraycopy(temp, 0, result, 0, count);
                            mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_NEW_DATA,
                                    count == 3 ? WIEGAND_26 : WIEGAND_34 , 0,
                                    result));
                        } else if(count > 0) {
                            byte[] result = null;
                            // Payload bytes copied: 26 gives 3, 32 and 34 give 4, 37 gives 5. An
                            // unknown length leaves result null, which the UI handler ignores.
                            int wiegandLen = temp[5] & 0xFF;
                            switch (wiegandLen) {
                                case WIEGAND_26:
                                    result = new byte[WIEGAND_26 / 8];
                                    System.arraycopy(temp, 0, result, 0, WIEGAND_26 / 8);
                                    break;
                                case WIEGAND_34:
                                case WIEGAND_32:
                                    result = new byte[WIEGAND_34 / 8];
                                    System.arraycopy(temp, 0, result, 0, WIEGAND_34 / 8);
                                    break;
                                case WIEGAND_37:
                                    result = new byte[WIEGAND_37 / 8 + 1];
                                    System.arraycopy(temp, 0, result, 0, WIEGAND_37 / 8 + 1);
                                    break;
                                default:
                                    Log.e(TAG, "Error wiegand length.");
                                    break;
                            }
                            mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_NEW_DATA, wiegandLen, 0, result));
                        }

                        checkAndWriteData();

                        // Re-posting instead of looping lets queued write and stop messages run
                        // between reads. Marked as the loop's own, so that a stop removes only this one.
                        SystemClock.sleep(10);
                        sendMessage(obtainMessage(MSG_START_READING, this));
                    }
                }
                break;
                case MSG_STOP_READING: {

                    // Clearing mWiegand makes the next start check again that the device exists.
                    // The read stream stays open for reuse.
                    if (hasMessages(MSG_START_READING, this)) {
                        removeMessages(MSG_START_READING, this);
                    }

                    mWiegand = null;
                    mReading = false;
                }
                break;
            }
        }

        /**
         * Sends at most one buffer. A newer write that arrives before this replaces the older one.
         * The buffer is cleared even when the write fails, so nothing is retried.
         */
        private void checkAndWriteData() {
            if (null != mWriteBuffer) {
                try {
                    // Opened on first use and kept open until realese.
                    if(null == mWiegandWriteStream) {
                        mWiegandWriteStream = new FileOutputStream("/dev/wiegand");
                    }
                    mWiegandWriteStream.write(mWriteBuffer);
                    mWiegandWriteStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mWriteBuffer = null;
            }
        }
    }

}
