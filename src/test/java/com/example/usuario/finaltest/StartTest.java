/*
 * Pairs two clocks, opens Start, and checks its rows and the intents sent by a row tap and by the
 * demo button.
 */
package com.example.usuario.finaltest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void pickingAPairedDeviceOrDemoOpensClock() {
        Device.pairTwo();
        Start start = Robolectric.buildActivity(Start.class).setup().visible().get();
        assertEquals(2, start.lvDevices.getCount());
        // pairTwo names the clocks A and B at addresses ending 00 and 01, and each row reads name,
        // line break, address.
        assertEquals("Clock B\n00:11:22:33:44:01", start.lvDevices.getItemAtPosition(1));

        // Row 1 must open Clock in live mode 0 for the device at the same index.
        shadowOf(start.lvDevices).performItemClick(1);
        Intent live = shadowOf(start).getNextStartedActivity();
        assertEquals(Clock.class.getName(), live.getComponent().getClassName());
        assertEquals(0, live.getIntExtra("demo", -1));
        assertEquals("00:11:22:33:44:01", live.<BluetoothDevice>getParcelableExtra("mBTDevice").getAddress());

        start.findViewById(R.id.btnDemo).performClick();
        Intent demo = shadowOf(start).getNextStartedActivity();
        assertEquals(Clock.class.getName(), demo.getComponent().getClassName());
        // Only a nonzero demo value is required.
        assertNotEquals(0, demo.getIntExtra("demo", 0));
    }
}
