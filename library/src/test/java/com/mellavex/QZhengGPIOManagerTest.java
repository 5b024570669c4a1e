/*
 * Checks that a pin value written through QZGpio is read back, both from the same object and from
 * a newly fetched one. It also checks that a listening input pin gets only its own changes,
 * delivered when the main looper runs, and none after stopListening.
 */
package com.mellavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QZhengGPIOManagerTest {

    private final QZhengGPIOManager mManager = QZhengGPIOManager.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void setValueIsReadBack() {
        QZGpio gpio = mManager.getGPIO(QZhengGPIOManager.GPIO_OUT_ID_2);
        assertTrue(gpio.setValue(QZhengGPIOManager.GPIO_VALUE_HIGH));
        assertEquals(QZhengGPIOManager.GPIO_VALUE_HIGH, gpio.getValue());
        gpio.setValue(QZhengGPIOManager.GPIO_VALUE_LOW);
        // The pin is fetched again, so the value must come from the manager's state and not only
        // from the first QZGpio object.
        assertEquals(QZhengGPIOManager.GPIO_VALUE_LOW, mManager.getGPIO(QZhengGPIOManager.GPIO_OUT_ID_2).getValue());
    }

    @Test
    public void listeningPinGetsChangesUntilItStops() {
        List<Integer> values = new ArrayList<>();
        QZGpio input = mManager.getGPIO(QZhengGPIOManager.GPIO_IN_ID_3);
        // A null listener is refused with false.
        assertFalse(input.startListening(null));
        assertTrue(input.startListening(values::add));

        mManager.setValue(QZhengGPIOManager.GPIO_IN_ID_3, QZhengGPIOManager.GPIO_VALUE_HIGH);
        // The change on pin 4 must not reach pin 3's listener.
        mManager.setValue(QZhengGPIOManager.GPIO_IN_ID_4, QZhengGPIOManager.GPIO_VALUE_HIGH);
        // Listener calls are queued on the main looper, so nothing arrives until idle runs them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(QZhengGPIOManager.GPIO_VALUE_HIGH), values);

        input.stopListening();
        // After stopListening, this change must leave the list unchanged.
        mManager.setValue(QZhengGPIOManager.GPIO_IN_ID_3, QZhengGPIOManager.GPIO_VALUE_LOW);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(QZhengGPIOManager.GPIO_VALUE_HIGH), values);
    }
}
