/*
 * Reads and writes the /dev/wiegand device on a private HandlerThread. Each read is delivered to
 * the callback on the thread whose Looper backs mUIHandler. MyHandler runs reading, writing and
 * stopping one at a time on that thread: a read pass re-posts itself, and any queued write is sent
 * after each read. Calls go getInstance, startReading, then write as needed, stopReading, and
 * realese. The static mHasStartReading and mUIHandler are shared between the public methods and
 * the reading thread.
 */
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

/**
 * 韦根通信
 * Info:  韦根读取和写入
 */

public class QZWiegand {

    private static final String TAG = QZWiegand.class.getSimpleName();
    /**
     * Used only on mUIHandler; MyHandler's own codes are a separate set.
     */
    private static final int MSG_NEW_DATA = 1;


    private QZWiegandCallBack mCallBack;
    private HandlerThread mHandlerThread;
    private MyHandler mHandler;
    private Context mContext;

    private static boolean mHasStartReading;                    //表明读取过程已经开始
    private static QZWiegand mInstance = null;
    private static Handler mUIHandler;


    private QZWiegand(Context context) {
        mContext = context.getApplicationContext();
        // The no-argument Handler binds to the thread that first calls getInstance, which must
        // have a Looper. Callbacks run on that thread.
        mUIHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_NEW_DATA:
                        byte[] data = (byte[]) message.obj;
                        if (mCallBack != null && data != null) {
                            mCallBack.onNewData(data);
                        }
                        break;
                }
            }
        };

        // Blocking device reads run here so they do not hold up the callback thread.
        mHandlerThread = new HandlerThread("WiegandReading");
        mHandlerThread.start();
        mHandler = new MyHandler(mHandlerThread.getLooper());

        mHasStartReading = false;
    }

    public static QZWiegand getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new QZWiegand(context);
        }
        return mInstance;
    }

    /**
     * Copies the data so the caller can reuse its array. A null array throws NullPointerException.
     * Always returns true, because device errors are only printed on the reading thread.
     */
    public boolean write(byte[] data) {
        //复制一份数据交给读写线程
        byte[] newData = new byte[data.length];
        System.arraycopy(data, 0, newData, 0, newData.length);
        mHandler.sendMessage(mHandler.obtainMessage(MyHandler.MSG_WRITE_DATA, newData));
        return true;
    }

    /**
     * 开始韦根读取，可多次开启，最终只生效一次
     *
     * @param callBack  数据返回通知
     * @return  当前开启是否生效，false表示当前开启不生效
     */
    public boolean startReading(QZWiegandCallBack callBack) {
        // A repeat call returns false and keeps the first callback.
        if (mHasStartReading) {
            Log.e(TAG, "The wiegand reading has been started.");
            return false;
        }

        mCallBack = callBack;
        mHasStartReading = true;
        mHandler.sendEmptyMessage(MyHandler.MSG_START_READING);

        return true;
    }

    public void stopReading() {
        if (!mHasStartReading) {
            return;
        }
        mHasStartReading = false;
        // Drops reads that were posted but not yet delivered, so none reach the callback after
        // this.
        if (mUIHandler.hasMessages(MSG_NEW_DATA)) {
            mUIHandler.removeMessages(MSG_NEW_DATA);
        }
        // The stop runs on the reading thread only after any blocking read in progress returns.
        mHandler.sendEmptyMessage(MyHandler.MSG_STOP_READING);
        mCallBack = null;
    }

    /**
     * quit() discards pending messages on the reading thread, a stop among them, so the reader is
     * closed here. This instance must not be used after this; the next getInstance makes a new one.
     */
    public void realese() {
        // Closes the reader from the calling thread, which can end a read that is blocked on the
        // reading thread.
        if (mHandler.mReader != null) {
            try {
                mHandler.mReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mInstance = null;
        mHandler = null;
        mUIHandler = null;
        mHandlerThread.quit();
        mHandlerThread = null;
    }

    /* 回调*/
    public interface QZWiegandCallBack {
        void onNewData(byte[] data);
    }

    /**
     * All of its fields are owned by the reading thread and touched only in handleMessage, apart
     * from the close in realese.
     */
    protected class MyHandler extends Handler {
        public static final int MSG_START_READING = 1;
        public static final int MSG_STOP_READING = 2;
        public static final int MSG_WRITE_DATA = 3;

        private File mWiegand = null;
        private FileInputStream mReader = null;
        private byte[] mWriteBuffer = null;
        /**
         * True from the first read pass until stop. While it is true, a write waits for the next
         * read to return.
         */
        private boolean mReading = false;

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_START_READING:
                    if (mWiegand == null) {
                        mWiegand = new File("/dev/wiegand");
                    }

                    // If the device is missing, the loop ends but mHasStartReading stays true.
                    // startReading then returns false until stopReading is called.
                    if (!mWiegand.exists()) {
                        mWiegand = null;
                        Log.e(TAG, "The wiegand file isn't exist.");
                        break;
                    }
                    if (mReader == null) {
                        try {
                            mReader = new FileInputStream(mWiegand);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            break;
                        }
                    }

                    // Takes at most 4 bytes per read. For example, a 3-byte read is posted as a
                    // 3-byte array.
                    byte[] data = new byte[4];
                    int length = 0;
                    mReading = true;
                    try {
                        // length stays 0 on IOException and is -1 at end of stream; neither is
                        // posted, but the loop goes on.
                        length = mReader.read(data);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // mUIHandler is null only after realese, and in that case the loop is not
                    // re-posted.
                    if (mUIHandler != null) {
                        if (length > 0) {
                            byte[] realData = new byte[length];
                            System.arraycopy(data, 0, realData, 0, length);
                            mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_NEW_DATA, realData));
                        }
                        checkAndWriteData();

                        SystemClock.sleep(10);
                        // Going to the back of the queue lets a stop or write sent meanwhile run
                        // before the next read.
                        sendEmptyMessage(MSG_START_READING);
                    }
                    break;
                case MSG_STOP_READING:
                    // Removes the queued read pass so the loop ends.
                    if (hasMessages(MSG_START_READING)) {
                        removeMessages(MSG_START_READING);
                    }

                    if (mReader != null) {
                        try {
                            mReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        mReader = null;
                    }

                    mWiegand = null;

                    mReading = false;
                    break;
                case MSG_WRITE_DATA:
                    mWriteBuffer = (byte[]) message.obj;
                    // While reading, the buffer is kept and written after the next read returns. A
                    // second write arriving before then replaces the first.
                    if (!mReading) {
                        checkAndWriteData();
                    }
                    break;
            }
        }

        /**
         * Opens the device afresh for each write. The buffer is cleared even when the write fails,
         * so a failed write is not retried.
         */
        private void checkAndWriteData() {
            if (mWriteBuffer != null) {
                try (FileOutputStream outputStream = new FileOutputStream("/dev/wiegand")) {
                    outputStream.write(mWriteBuffer);
                    outputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mWriteBuffer = null;
            }
        }
    }
}
