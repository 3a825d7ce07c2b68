/*
 * Lists the adapter's bonded devices in a view whose rows are built in the same loop as
 * mBTDevices, so a tapped row's position picks its device; the tap and the demo button both end in
 * goToClock, which fills the "demo" and "mBTDevice" extras before starting Clock.
 */
package com.example.usuario.finaltest;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Launcher screen: lists the paired devices. Tapping one opens Clock with a live link to it
 * (demo 0); the Demo button opens Clock with demo 1 and no Bluetooth.
 */
public class Start extends AppCompatActivity {

    private static final String TAG = "Start";

    /**
     * Filled in step with the row labels, so index i here is row i of lvDevices; both stay empty
     * when there is no adapter.
     */
    ArrayList<BluetoothDevice> mBTDevices = new ArrayList<>();
    ListView lvDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);

        ArrayList<String> names = new ArrayList<>();
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter gives null on hardware without Bluetooth, and the list then shows no
        // rows.
        if (mBluetoothAdapter != null) {
            for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
                mBTDevices.add(device);
                // Each row reads name, a line break, then address, for example "Clock
                // B\n00:11:22:33:44:01".
                names.add(device.getName() + "\n" + device.getAddress());
            }
        }

        lvDevices = findViewById(R.id.lvDevices);
        lvDevices.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick: " + mBTDevices.get(position).getAddress());
                goToClock(0, mBTDevices.get(position));
            }
        });
    }

    public void goToDemo(View view) {
        goToClock(1, null);
    }

    private void goToClock(int demo, BluetoothDevice device) {
        Intent goToClock = new Intent(this, Clock.class);
        goToClock.putExtra("demo", demo);
        // In demo mode device is null, so the extra carries no device.
        goToClock.putExtra("mBTDevice", device);
        startActivity(goToClock);
    }
}
