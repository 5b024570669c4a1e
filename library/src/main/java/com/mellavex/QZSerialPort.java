package com.mellavex;

import android.hardware.SerialPort;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Thin pass-through over SerialPort. The constructor is protected, so users get instances from
 * QZSerialManager.openSerialPort.
 */
public class QZSerialPort {

    private SerialPort mSerialPort;

    protected QZSerialPort(SerialPort port) {
        mSerialPort = port;
    }

    /**
     * 打开，不提供给用户使用
     *
     * @param fd 文件
     * @param baudrate 波特率
     * @throws IOException
     */
    protected void open(ParcelFileDescriptor fd, int baudrate) throws IOException {
        mSerialPort.open(fd, baudrate);
    }

    /**
     * 关闭，不提供给用户使用
     *
     * @throws IOException
     */
    protected void close() throws IOException {
        mSerialPort.close();
    }

    /**
     * 读数据
     *
     * @param dst
     * @return
     * @throws IOException
     */
    public int read(ByteBuffer dst) throws IOException {
        // Returns the byte count reported by SerialPort.read.
        return mSerialPort.read(dst);
    }

    /**
     * 写数据
     *
     * @param src
     * @param length
     * @throws IOException
     */
    public void write(ByteBuffer src, int length) throws IOException {
        // Sends length bytes from src.
        mSerialPort.write(src, length);
    }
}
