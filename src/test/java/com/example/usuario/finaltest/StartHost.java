package com.example.usuario.finaltest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of starting the app (README, Start): two paired clocks, the launcher activity
 * that the manifest names, and what its screen shows. Run alone with -Dtest=StartHost.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHost {

    @Test
    public void start() throws Exception {
        Device.pairTwo();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().visible().get();
        System.out.println("Started " + launch.getComponent().getClassName());
        ListView devices = screen.findViewById(R.id.lvDevices);
        for (int i = 0; i < devices.getCount(); i++) {
            System.out.println("  device: " + devices.getItemAtPosition(i).toString().replace('\n', ' '));
        }
        System.out.println("  button: " + ((Button) screen.findViewById(R.id.btnDemo)).getText());
    }
}
