/*
 * Opens Lights against a Device, feeds twelve read-back bytes and checks the controls they set,
 * then checks that toggling a flag or changing an effect writes a packed byte that keeps the other
 * bits.
 */
package com.example.usuario.finaltest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LightsTest {

    @Test
    public void readBackFillsTheControlsAndLaterChangesKeepTheOtherNibble() throws Exception {
        Device device = new Device();
        Lights lights = device.open(Lights.class);
        assertEquals(Arrays.asList(49, 49, 49, 49), device.written());

        // 0xA4 splits into day brightness 10 and night brightness 4, and 0x27 into day effect 2
        // and night effect 7. 0x35 holds effects 3 in the high nibble and flag bits in the low
        // one.
        device.reply(5, 6, 7, 0xA4, 128, 129, 130, 0x27, 16, 17, 18, 0x35);
        // Address 20 is written twice, first with the night nibble still 0 (0xA0) and then with 4.
        // The byte 0x27 is not echoed to 24.
        assertEquals(Arrays.asList(50, 50, 50, 50, 51, 51, 51, 51, 52, 52, 52, 52,
                20, 0xA0, 20, 0xA4, 53, 53, 53, 53, 21, 128, 54, 54, 54, 54, 22, 129, 55, 55, 55, 55,
                23, 130, 56, 56, 56, 56, 57, 57, 57, 57, 25, 16, 58, 58, 58, 58,
                26, 17, 59, 59, 59, 59, 27, 18, 60, 60, 60, 60), device.written());
        assertEquals(5, lights.npClock.getValue());
        assertEquals(6, lights.npData.getValue());
        assertEquals(7, lights.npTemp.getValue());
        assertEquals(10, lights.sbBrightD.getProgress());
        assertEquals(4, lights.sbBrightN.getProgress());
        assertEquals(2, lights.npEffectD.getValue());
        assertEquals(7, lights.npEffectN.getValue());
        assertEquals(18, lights.sbBN.getProgress());
        assertTrue(lights.cbAutoSensor.isChecked() && lights.cbCover.isChecked());
        assertFalse(lights.cbZeroLamps.isChecked());
        assertEquals(3, lights.npEffects.getValue());

        lights.cbZeroLamps.performClick();
        // Zero lamps is bit 1, so 0x35 | 0x02 = 0x37. Auto sensor is bit 0, so clearing it gives
        // 0x36.
        assertEquals(Arrays.asList(28, 0x37), device.written());
        lights.cbAutoSensor.performClick();
        assertEquals(Arrays.asList(28, 0x36), device.written());

        shadowOf(lights.npEffectN).getOnValueChangeListener().onValueChange(lights.npEffectN, 7, 9);
        // Night effect 9 goes in the low nibble under day effect 2, giving 0x29.
        assertEquals(Arrays.asList(24, 0x29), device.written());
    }
}
