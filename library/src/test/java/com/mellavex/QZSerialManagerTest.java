/*
 * Checks QZSerialManager against BoardSerialService, which is registered afresh before each test.
 * A port opened on SERIAL_PORT1 must read back exactly the bytes written to it and close with
 * true. Opening a path with no device behind it must give null rather than throw.
 */
package com.mellavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.ISerialManager;

import com.mellavex.board.BoardSerialService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Needs the board's device files: run under stubs/board. */
@RunWith(RobolectricTestRunner.class)
public class QZSerialManagerTest {

    /**
     * Runs before each test, so every QZSerialManager built in a test finds a serial service under
     * SERIAL_SERVICE.
     */
    @Before
    public void registerSerialService() {
        ShadowServiceManager.addBinderService(Context.SERIAL_SERVICE, ISerialManager.class, new BoardSerialService());
    }

    @Test
    public void portReadsBackWhatWasWritten() throws Exception {
        QZSerialManager manager = new QZSerialManager(RuntimeEnvironment.getApplication());
        QZSerialPort port = manager.openSerialPort(QZSerialManager.SERIAL_PORT1, 115200);
        assertNotNull(port);
        // The count 4 is the byte length of ping in US-ASCII.
        port.write(ByteBuffer.wrap("ping".getBytes(StandardCharsets.US_ASCII)), 4);
        ByteBuffer received = ByteBuffer.allocate(16);
        // Only the returned count of bytes from the 16-byte buffer is decoded, so unused zero
        // bytes do not end up in the compared string.
        int count = port.read(received);
        assertEquals("ping", new String(received.array(), 0, count, StandardCharsets.US_ASCII));
        assertTrue(manager.closeSerialPort(port));
    }

    @Test
    public void portWithoutDeviceGivesNull() {
        // /dev/ttyS9 has no device behind it, so the test expects null.
        assertNull(new QZSerialManager(RuntimeEnvironment.getApplication()).openSerialPort("/dev/ttyS9", 9600));
    }
}
