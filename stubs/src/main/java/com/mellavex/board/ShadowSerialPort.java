/*
 * Stand-in for the native half of android.hardware.SerialPort, which Robolectric leaves empty:
 * open, read, write and close do real I/O on the descriptor that the serial service opened. Reads
 * and writes start at the buffer's index 0, as the platform's do. Registered in
 * robolectric.properties.
 */
package com.mellavex.board;

import android.hardware.SerialPort;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

@Implements(value = SerialPort.class, isInAndroidSdk = false)
public class ShadowSerialPort {

    private FileInputStream mInput;
    private FileOutputStream mOutput;

    @Implementation
    protected void native_open(FileDescriptor fd, int speed) throws IOException {
        if (fd == null || !fd.valid()) {
            throw new IOException("Could not open serial port");
        }
        mInput = new FileInputStream(fd);
        mOutput = new FileOutputStream(fd);
    }

    @Implementation
    protected void native_close() {
        mInput = null;
        mOutput = null;
    }

    @Implementation
    protected int native_read_array(byte[] buffer, int length) throws IOException {
        return Math.max(mInput.read(buffer, 0, length), 0);
    }

    @Implementation
    protected int native_read_direct(ByteBuffer buffer, int length) throws IOException {
        byte[] bytes = new byte[length];
        int count = native_read_array(bytes, length);
        buffer.put(0, bytes, 0, count);
        return count;
    }

    @Implementation
    protected void native_write_array(byte[] buffer, int length) throws IOException {
        mOutput.write(buffer, 0, length);
    }

    @Implementation
    protected void native_write_direct(ByteBuffer buffer, int length) throws IOException {
        byte[] bytes = new byte[length];
        buffer.get(0, bytes);
        native_write_array(bytes, length);
    }
}
