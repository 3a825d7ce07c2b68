package com.example.usuario.finaltest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Test helper: the clock device at the other end of a screen's link, played by Robolectric's Bluetooth shadows. */
class Device {

    final BluetoothDevice device;
    BluetoothConnectionService link;
    ActivityController<?> screen;
    private int received = 0;

    Device() throws ReflectiveOperationException {
        // LocalBroadcastManager is a static singleton: drop the receivers of earlier tests' screens.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        received++;
                    }
                }, new IntentFilter("incomingMessage"));
    }

    /** Pairs two stand-in clocks with the adapter. */
    static void pairTwo() {
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        for (String name : new String[] {"Clock A", "Clock B"}) {
            BluetoothDevice clock = BluetoothAdapter.getDefaultAdapter()
                    .getRemoteDevice("00:11:22:33:44:0" + paired.size());
            shadowOf(clock).setName(name);
            paired.add(clock);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
    }

    static Intent extras(Class<? extends Activity> screen, int demo, BluetoothDevice device) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("demo", demo).putExtra("mBTDevice", device);
    }

    /** Opens a screen live, waits for its link to come up, then lets its 2 s timer run out. */
    <T extends Activity> T open(Class<T> screen) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(screen, extras(screen, 0, device)).setup();
        this.screen = controller;
        T activity = controller.get();
        link = (BluetoothConnectionService) screen.getDeclaredField("mBluetoothConnection").get(activity);
        for (int i = 0; i < 500 && link.mmOutStream == null; i++) {
            Thread.sleep(10);
        }
        assertTrue("link up", link.mmOutStream != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    BluetoothSocket socket() {
        return link.mmSocket;
    }

    /** What the app wrote since the last call, as unsigned bytes. */
    List<Integer> written() throws IOException {
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        List<Integer> bytes = new ArrayList<>();
        while (sink.available() > 0) {
            bytes.add(sink.read());
        }
        return bytes;
    }

    /** Sends bytes from the device and waits until each has been handed to the screens. */
    void reply(int... bytes) throws Exception {
        int expected = received + bytes.length;
        for (int b : bytes) {
            shadowOf(socket()).getInputStreamFeeder().write(b);
        }
        shadowOf(socket()).getInputStreamFeeder().flush();
        for (int i = 0; i < 500 && received < expected; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("replies delivered", received == expected);
    }
}
