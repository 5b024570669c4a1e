/*
 * Exercises the card reader and writer over the /dev/wiegand file. The tests play the card side by
 * appending raw bytes to the file, and await pumps the main looper until the expected callbacks
 * arrive. Two frame forms appear. Plain reading hands back the bytes as written. V2 frames are
 * five payload bytes followed by one bit-count byte, and V2 reading returns the payload cut to the
 * bit count together with the count itself. NAME_ASCENDING runs the three reading tests before the
 * two writing tests.
 */
package com.mellavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/**
 * Needs the board's device files: run under stubs/board. The reader keeps its place in
 * /dev/wiegand from one start to the next, so the reading tests run before the writing ones.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QZWiegandTest {

    private static final Path DEVICE = Path.of("/dev/wiegand");

    /**
     * Fetched through getInstance for each test object. The last test expects realese to make
     * getInstance hand out a new, working instance.
     */
    private final QZWiegand mWiegand = QZWiegand.getInstance(RuntimeEnvironment.getApplication());

    /**
     * Opens the file in append mode. Each card therefore lands after earlier ones instead of
     * overwriting them, which matters because the reader keeps its read position.
     */
    private static void card(byte... bytes) throws Exception {
        try (FileOutputStream reader = new FileOutputStream(DEVICE.toFile(), true)) {
            reader.write(bytes);
        }
    }

    /**
     * Polls at most 500 times, running queued main-looper work and then sleeping 10 ms, so it
     * waits about five seconds at most. On timeout it returns quietly, and the assertion that
     * follows fails instead.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void readingDeliversCardBytes() throws Exception {
        LinkedBlockingQueue<byte[]> cards = new LinkedBlockingQueue<>();
        // Only one reading session may run at a time. A second startReading, or a startReadingV2,
        // while reading returns false.
        assertTrue(mWiegand.startReading(cards::add));
        assertFalse(mWiegand.startReading(cards::add));
        assertFalse(mWiegand.startReadingV2((data, bits) -> { }));
        card((byte) 0x12, (byte) 0x34, (byte) 0x56);
        await(() -> !cards.isEmpty());
        mWiegand.stopReading();
        // Plain reading delivers the three bytes exactly as appended.
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56}, cards.remove());
    }

    @Test
    public void readingV2DeliversPayloadAndBitCount() throws Exception {
        LinkedBlockingQueue<Object[]> frames = new LinkedBlockingQueue<>();
        assertTrue(mWiegand.startReadingV2((data, bits) -> frames.add(new Object[]{data, bits})));
        card((byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0, (byte) 0, QZWiegand.WIEGAND_26);
        await(() -> !frames.isEmpty());
        card((byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, QZWiegand.WIEGAND_37);
        // The second frame is awaited by size 2, since the first is still in the queue.
        await(() -> frames.size() == 2);
        mWiegand.stopReading();

        Object[] frame26 = frames.remove();
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56}, (byte[]) frame26[0]);
        assertEquals(26, frame26[1]);
        Object[] frame37 = frames.remove();
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, (byte[]) frame37[0]);
        assertEquals(37, frame37[1]);
    }

    @Test
    public void readingV2StartedAgainRightAfterStopGetsEveryCard() throws Exception {
        LinkedBlockingQueue<byte[]> cards = new LinkedBlockingQueue<>();
        assertTrue(mWiegand.startReadingV2((data, bits) -> cards.add(data)));
        // Five rounds of stopping and at once restarting, each followed by a new card. Every card
        // must arrive, so a restart may not skip frames that come right after it.
        for (byte i = 1; i <= 5; i++) {
            mWiegand.stopReading();
            assertTrue(mWiegand.startReadingV2((data, bits) -> cards.add(data)));
            card(i, i, i, (byte) 0, (byte) 0, QZWiegand.WIEGAND_26);
            await(() -> !cards.isEmpty());
            // poll removes the card, so the next round's await waits for the new one.
            assertArrayEquals(new byte[]{i, i, i}, cards.poll());
        }
        mWiegand.stopReading();
    }

    @Test
    public void writeAndWriteV2PutFramesOnTheDevice() throws Exception {
        // Robolectric clears the reading thread's queue between tests, which can drop the last
        // test's stop; a stop of this test's own, queued ahead of the writes, ends reading first.
        mWiegand.startReadingV2((data, bits) -> { });
        mWiegand.stopReading();
        assertTrue(mWiegand.write(new byte[]{9, 8, 7}));
        // The file starts out empty in this test, so after write it holds exactly the three raw
        // bytes.
        await(() -> deviceBytes().length == 3);
        assertArrayEquals(new byte[]{9, 8, 7}, deviceBytes());

        // writeV2 appends six bytes: the payload, two zero pad bytes and the bit count 26, which
        // brings the file to nine bytes.
        assertTrue(mWiegand.writeV2(new byte[]{0x12, 0x34, 0x56}, QZWiegand.WIEGAND_26));
        await(() -> deviceBytes().length == 9);
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0, 0, 26}, Arrays.copyOfRange(deviceBytes(), 3, 9));

        // 30 is not one of the bit counts writeV2 accepts, so it returns false.
        assertFalse(mWiegand.writeV2(new byte[]{1, 2, 3}, 30));
    }

    @Test
    public void writeV2AfterRealeseGoesThroughANewInstance() throws Exception {
        // realese ends this instance. The write below goes through whatever getInstance returns
        // next.
        mWiegand.realese();
        assertTrue(QZWiegand.getInstance(RuntimeEnvironment.getApplication())
                .writeV2(new byte[]{1, 2, 3}, QZWiegand.WIEGAND_26));
        // The new instance opens the device afresh, which empties the stand-in's file.
        await(() -> deviceBytes().length == 6);
        assertArrayEquals(new byte[]{1, 2, 3, 0, 0, 26}, deviceBytes());
    }

    /**
     * Turns the checked IOException into an unchecked exception, so the method can be called
     * inside BooleanSupplier lambdas.
     */
    private static byte[] deviceBytes() {
        try {
            return Files.readAllBytes(DEVICE);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
