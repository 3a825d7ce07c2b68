/*
 * Covers moving between screens: a go-to button closes the link and passes the mode and device on,
 * destroyed screens ignore later replies, demo mode runs without a link, and back keeps the screen
 * alive.
 */
package com.example.usuario.finaltest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void goToButtonClosesTheLinkAndOpensTheNamedScreen() throws Exception {
        Device device = new Device();
        Clock clock = device.open(Clock.class);

        clock.findViewById(R.id.btnLights).performClick();
        // The click closes the socket, and the next screen is started with demo 0 and the same
        // device object.
        assertFalse(device.socket().isConnected());
        Intent next = shadowOf(clock).getNextStartedActivity();
        assertEquals(Lights.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("demo", -1));
        assertSame(device.device, next.getParcelableExtra("mBTDevice"));
    }

    @Test
    public void aDestroyedScreenTakesNoMoreReplies() throws Exception {
        // A fresh Device for each screen resets the broadcast manager, so a reply reaches only
        // this screen and the helper's counter.
        for (Class<? extends Activity> screen : new Class[] {Clock.class, Alarm.class, Lights.class, Setup.class}) {
            Device device = new Device();
            Activity activity = device.open(screen);
            // reply still returns because it counts the helper's own receiver, not the screen's.
            // turn staying 0 is the check that the destroyed screen did not act on 63.
            device.screen.pause().stop().destroy();
            device.reply(63);
            assertEquals(screen.getSimpleName(), 0, screen.getDeclaredField("turn").getInt(activity));
        }
    }

    @Test
    public void demoScreensOpenWithoutALinkAndStillTakeTheControls() {
        for (Class<? extends Activity> screen : new Class[] {Clock.class, Lamps.class, Lights.class, Setup.class}) {
            // Only checks that each screen sets up with demo 1 and no device without throwing.
            Robolectric.buildActivity(screen, Device.extras(screen, 1, null)).setup();
        }
        Alarm alarm = Robolectric.buildActivity(Alarm.class, Device.extras(Alarm.class, 1, null)).setup().get();
        // Runs the 2 s timer, as Device.open does for live screens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(alarm.mBluetoothConnection);
        alarm.sbVolume.setProgress(6);
        alarm.cbMondays.performClick();
        // The volume label follows the bar even though nothing is sent.
        assertEquals("6", alarm.tvVolumeValue.getText().toString());

        alarm.findViewById(R.id.btnSetup).performClick();
        // The demo mode is passed on to the next screen.
        assertEquals(1, shadowOf(alarm).getNextStartedActivity().getIntExtra("demo", 0));
    }

    @Test
    public void backMovesTheTaskBackAndKeepsTheScreen() {
        Lamps lamps = Robolectric.buildActivity(Lamps.class, Device.extras(Lamps.class, 1, null)).setup().get();
        lamps.onBackPressed();
        // onBackPressed moves the task back instead of finishing the activity.
        assertTrue(shadowOf(lamps).isTaskMovedToBack());
        assertFalse(lamps.isFinishing());
    }
}
