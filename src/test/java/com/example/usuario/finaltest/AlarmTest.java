/*
 * Opens Alarm against a Device, feeds eight read-back bytes and checks both alarms' controls, then
 * checks that each later control change writes one address/value pair that keeps the bits it did
 * not touch.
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
public class AlarmTest {

    @Test
    public void readBackFillsBothAlarmsAndLaterChangesKeepTheDevicesBits() throws Exception {
        Device device = new Device();
        Alarm alarm = device.open(Alarm.class);
        assertEquals(Arrays.asList(40, 40, 40, 40), device.written());

        // The third and seventh bytes pack effect in the high nibble and volume in the low one:
        // 0x37 gives effect 3 and volume 7, 0x25 gives effect 2 and volume 5. 0xC0 and 0x81 are
        // the day bytes, with bit 7 for on, bit 6 for Monday and bit 0 for Sunday.
        device.reply(7, 30, 0x37, 0xC0, 8, 15, 0x25, 0x81);
        // Each reply but the last is followed by the next number written four times, and the
        // packed bytes are also sent back to 10 and 14.
        assertEquals(Arrays.asList(41, 41, 41, 41, 42, 42, 42, 42, 10, 0x37, 43, 43, 43, 43,
                44, 44, 44, 44, 45, 45, 45, 45, 46, 46, 46, 46, 14, 0x25, 47, 47, 47, 47),
                device.written());
        assertEquals(7, alarm.npHours.getValue());
        assertEquals(30, alarm.npMinutes.getValue());
        assertEquals(3, alarm.npEffects.getValue());
        assertEquals("7", alarm.tvVolumeValue.getText().toString());
        assertTrue(alarm.btnOnOff.isChecked() && alarm.cbMondays.isChecked());
        assertFalse(alarm.cbTuesday.isChecked() || alarm.cbSunday.isChecked());
        assertEquals(8, alarm.npHours2.getValue());
        assertEquals(15, alarm.npMinutes2.getValue());
        assertEquals(2, alarm.npEffects2.getValue());
        assertEquals("5", alarm.tvVolumeValue2.getText().toString());
        assertTrue(alarm.btnOnOff2.isChecked() && alarm.cbSunday2.isChecked());
        assertFalse(alarm.cbMondays2.isChecked());

        alarm.sbVolume.setProgress(9);
        // Volume lands in the low nibble under the read-back effect 3: 0x30 + 9 = 0x39.
        assertEquals(Arrays.asList(10, 0x39), device.written());

        int topEffect = alarm.npEffects.getMaxValue();
        shadowOf(alarm.npEffects).getOnValueChangeListener().onValueChange(alarm.npEffects, 3, topEffect);
        // Here the effect changes, and volume 9 stays below it.
        assertEquals(Arrays.asList(10, topEffect * 16 + 9), device.written());

        alarm.cbFriday.performClick();
        // Friday sets bit 2, so 0xC0 | 0x04 = 0xC4. Unchecking Monday then clears bit 6 and gives
        // 0x84.
        assertEquals(Arrays.asList(11, 0xC4), device.written());
        alarm.cbMondays.performClick();
        assertEquals(Arrays.asList(11, 0x84), device.written());

        alarm.cbTuesday2.performClick();
        // The second alarm's days go to address 15, and Tuesday adds 0x20 to 0x81.
        assertEquals(Arrays.asList(15, 0xA1), device.written());
    }
}
