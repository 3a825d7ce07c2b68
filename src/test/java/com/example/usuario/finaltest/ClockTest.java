/*
 * Checks Clock against a Device: the time it sends on opening and on each change, the night range
 * sent as the ring's thumbs are dragged, and the order in which read-back bytes set that range. In
 * these cases the ring turns 15 degrees per hour, and a range byte holds hours times ten plus tens
 * of minutes.
 */
package com.example.usuario.finaltest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.bozapro.circularsliderrange.CircularSliderRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ClockTest {

    @Test
    public void setsTheDevicesTime() throws Exception {
        Device device = new Device();
        Clock clock = device.open(Clock.class);
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), clock.npHours.getValue());
        // Hours, minutes and seconds go out as address/value pairs at 0, 1 and 2, followed by one
        // number written four times.
        assertEquals(Arrays.asList(0, clock.npHours.getValue(), 1, clock.npMinutes.getValue(),
                2, clock.npSeconds.getValue(), 39, 39, 39, 39), device.written());

        // Only the new minute value, 17, is expected at address 1.
        shadowOf(clock.npMinutes).getOnValueChangeListener().onValueChange(clock.npMinutes, 0, 17);
        assertEquals(Arrays.asList(1, 17), device.written());

        clock.npSeconds.setValue(42);
        // The zero-seconds button resets the picker from 42 and sends the pair 2, 0.
        clock.findViewById(R.id.btnZeroSeconds).performClick();
        assertEquals(0, clock.npSeconds.getValue());
        assertEquals(Arrays.asList(2, 0), device.written());
    }

    @Test
    public void draggingTheThumbsSetsTheNightRangeInTensOfMinutes() throws Exception {
        Device device = new Device();
        Clock clock = device.open(Clock.class);
        // Drains the writes made while opening, so the checks below see only those from the drags.
        device.written();

        // The ring starts with its thumbs at 0 and 90 degrees, so a press at 0 takes the start
        // thumb. 101 degrees is 6.73 hours, which shows as 06:40 and goes to address 6 as 6*10+4 =
        // 64.
        drag(clock.circular, 0, 101);
        assertEquals("06:40", clock.tvStart.getText().toString());
        assertEquals(Arrays.asList(6, 64), device.written());

        // A press at 90 now takes the end thumb, which is 0 degrees away against 11 for the start
        // thumb at 101. 352 degrees is 23.47 hours, which goes to address 7 as 232.
        drag(clock.circular, 90, 352);
        assertEquals("23:20", clock.tvEnd.getText().toString());
        assertEquals(Arrays.asList(7, 232), device.written());
    }

    @Test
    public void readBackSetsTheEndThenTheStartOfTheRange() throws Exception {
        Device device = new Device();
        Clock clock = device.open(Clock.class);
        device.written();

        // 63 stands for 6:30, which is 6.5 hours or 97.5 degrees, and the end angle is expected as
        // 97. The second reply, 235, gives 23:50 and a start angle of 357.
        device.reply(63);
        assertEquals(97, clock.circular.getEndAngle(), 0);
        assertEquals("06:30", clock.tvEnd.getText().toString());
        // After the first reply the next number is written four times, and only then is the second
        // reply read.
        assertEquals(Arrays.asList(38, 38, 38, 38), device.written());

        device.reply(235);
        assertEquals(357, clock.circular.getStartAngle(), 0);
        assertEquals("23:50", clock.tvStart.getText().toString());
    }

    /** Presses the ring at one angle and drags to another, as a finger would. */
    private static void drag(CircularSliderRange ring, double from, double to) {
        long now = SystemClock.uptimeMillis();
        ring.dispatchTouchEvent(touch(ring, now, MotionEvent.ACTION_DOWN, from));
        // All three events share one time stamp: the ring picks a thumb on the down event and
        // moves it on the move event.
        ring.dispatchTouchEvent(touch(ring, now, MotionEvent.ACTION_MOVE, to));
        ring.dispatchTouchEvent(touch(ring, now, MotionEvent.ACTION_UP, to));
    }

    private static MotionEvent touch(CircularSliderRange ring, long time, int action, double degrees) {
        // Places the touch 100 pixels from the centre at the given angle, clockwise from the top,
        // with y growing downward.
        double radians = Math.toRadians(degrees);
        return MotionEvent.obtain(time, time, action,
                (float) (ring.getWidth() / 2.0 + 100 * Math.sin(radians)),
                (float) (ring.getHeight() / 2.0 - 100 * Math.cos(radians)), 0);
    }
}
