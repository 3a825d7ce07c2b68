/*
 * Checks the byte framing: Lamps sends the date as address/value pairs, bytes from the device
 * reach Setup as 0..255, and a write after finish does not throw.
 */
package com.example.usuario.finaltest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    @Test
    public void dateGoesOutAsAddressValuePairs() throws Exception {
        Device device = new Device();
        Lamps lamps = device.open(Lamps.class);
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the +1, and the year is sent modulo 1000.
        assertEquals(Arrays.asList(3, c.get(Calendar.DAY_OF_MONTH), 4, c.get(Calendar.MONTH) + 1,
                5, c.get(Calendar.YEAR) % 1000), device.written());

        lamps.npDays.setValue(9);
        shadowOf(lamps.npDays).getOnValueChangeListener().onValueChange(lamps.npDays, 1, 9);
        assertEquals(Arrays.asList(3, 9), device.written());
    }

    @Test
    public void bytesFromTheDeviceArriveUnsignedAndWritesAfterFinishAreDropped() throws Exception {
        Device device = new Device();
        Setup setup = device.open(Setup.class);
        device.written();
        device.reply(200);
        // 200 arrives as 200 rather than the signed byte -56, because InputStream.read returns
        // 0..255.
        assertEquals(200, setup.messages);

        device.link.finish();
        // finish has cleared mmOutStream, so writeHex only logs and returns.
        device.link.writeHex(1);
    }
}
