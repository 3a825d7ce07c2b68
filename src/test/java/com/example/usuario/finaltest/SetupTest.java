/*
 * Opens Setup against a Device and feeds three read-back bytes. It then checks that the talking
 * clock box enables its options and sends its bit at address 16, and that a reply after the last
 * one starts again at the clock adjustment.
 */
package com.example.usuario.finaltest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    @Test
    public void readBackSetsTheControlsAndTheTalkingClockGatesItsOptions() throws Exception {
        Device device = new Device();
        Setup setup = device.open(Setup.class);
        assertEquals(Arrays.asList(61, 61, 61, 61), device.written());

        device.reply(255, 0b011, 0b100001);
        // The first reply is echoed to 29 and the second twice to 30; each of the first two is
        // followed by the next number written four times.
        assertEquals(Arrays.asList(29, 255, 62, 62, 62, 62, 30, 3, 30, 3, 48, 48, 48, 48),
                device.written());
        // 255 shows as 10, and 0 shows as -10 further down.
        assertEquals("10", setup.tvClockAdjust.getText().toString());
        assertTrue(setup.rb24.isChecked() && setup.cbDST.isChecked() && setup.rbFahrenheit.isChecked());
        assertTrue(setup.cbTalkingClock.isChecked() && setup.cbAlarmTC.isChecked());
        assertTrue(setup.cbEachHourD.isEnabled() && setup.cb30MinutesN.isEnabled());
        assertFalse(setup.cbEachHourD.isChecked());

        setup.cbTalkingClock.performClick();
        assertFalse(setup.cbEachHourD.isEnabled() || setup.cbAlarmTC.isEnabled());
        // Unchecking the talking clock clears bit 0 of 0b100001 and disables its sub-options.
        assertEquals(Arrays.asList(16, 0b100000), device.written());
        setup.cbTalkingClock.performClick();
        assertTrue(setup.cbEachHourN.isEnabled() && setup.cb30MinutesD.isEnabled());
        assertEquals(Arrays.asList(16, 0b100001), device.written());

        // A reply after the last turn is read as the clock adjustment again.
        device.reply(0);
        assertEquals("-10", setup.tvClockAdjust.getText().toString());
        assertEquals(Arrays.asList(29, 0, 62, 62, 62, 62), device.written());
    }
}
