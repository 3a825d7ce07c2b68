/*
 * Lets the user set a date on day, month and year pickers and sends each change as an
 * address/value pair over a Bluetooth connection opened in onCreate. Day goes to address 3, month
 * to 4 and year to 5. When the intent carries demo 0, the activity connects to the device it was
 * handed. Two seconds later MyCount sends the whole date through sendDate, and after that each
 * picker change is sent as it happens. The year is sent modulo 1000. The navigation methods close
 * the connection before starting the next screen with the same device and demo flag.
 */
package com.example.usuario.finaltest;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.UUID;

public class Lamps extends AppCompatActivity {

    private static final String TAG = "Lamps";

    NumberPicker npDays;
    NumberPicker npMonths;
    NumberPicker npYears;

    BluetoothDevice mBTDevice;
    BluetoothConnectionService mBluetoothConnection;
    private static final UUID MY_UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * A nonzero value skips the connection, the timer and every send.
     */
    int demo = 0;

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lamps);

        Intent activityCalled = getIntent();
        Bundle extras = activityCalled.getExtras();
        // Without extras, demo stays 0 but no device is read and no connection opened.
        if (extras != null){
            Log.d(TAG, "onCreate: extras is not null");
            demo = extras.getInt("demo");
            if (demo == 0) {
                mBTDevice = extras.getParcelable("mBTDevice");
                startConnection();
            }
        }

        Calendar c = Calendar.getInstance();
        int currentDay = c.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, the picker runs 1..12
        int currentMon = c.get(Calendar.MONTH) + 1;
        int currentYear = c.get(Calendar.YEAR);

        npDays = findViewById(R.id.npDays);
        // The day range is fixed at 1..31 whatever the month, so an impossible date such as 31
        // February can be picked and sent.
        npDays.setMinValue(1);
        npDays.setMaxValue(31);

        npMonths = findViewById(R.id.npMonths);
        npMonths.setMinValue(1);
        npMonths.setMaxValue(12);

        npYears = findViewById(R.id.npYears);
        // Years start at the current year, so earlier years cannot be chosen.
        npYears.setMinValue(currentYear);
        npYears.setMaxValue(2255);

        // These presets come before the listeners are attached and send nothing; the timer sends
        // the date later.
        npDays.setValue(currentDay);
        npMonths.setValue(currentMon);
        npYears.setValue(currentYear);

        if (demo == 0) {
            // One-shot delay of 2000 ms, after which onFinish sends the full date.
            MyCount myCount = new MyCount(2000, 2000);
            myCount.start();
        }

        npDays.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(10, 255));
                } else {
                    v.vibrate(25);
                }
                if (demo == 0) {
                    // Address 3 carries the day; months use 4 and years use 5.
                    sendValue(newVal, 3);
                }
            }
        });

        npMonths.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(10, 255));
                } else {
                    v.vibrate(25);
                }
                if (demo == 0) {
                    sendValue(newVal, 4);
                }
            }
        });

        npYears.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(10, 255));
                } else {
                    v.vibrate(25);
                }
                // Sends the year modulo 1000 so that it fits a small value; for example, 2025 goes
                // out as 25 and 2255 as 255.
                newVal = newVal%1000;
                if (newVal < 0){
                    newVal = newVal+1000;
                }
                if (demo == 0) {
                    sendValue(newVal, 5);
                }
            }
        });
    }

    public void startConnection(){
        startBTConnection(mBTDevice,MY_UUID_INSECURE);
    }

    /**
     * Builds a new connection service tied to this activity each time it is called.
     */
    public void startBTConnection(BluetoothDevice device, UUID uuid){
        Log.d(TAG, "startBTConnection: Initializing RFCOM Bluetooth Connection.");
        mBluetoothConnection = new BluetoothConnectionService(Lamps.this);
        mBluetoothConnection.startClient(device, uuid);
    }

    /**
     * Finishes the connection before launching, because the next screen opens its own from the
     * device passed in the extras.
     */
    public void goToAlarm (View view) {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(10, 255));
        } else {
            v.vibrate(50);
        }
        if (demo == 0) {
            mBluetoothConnection.finish();
        }
        Intent goToAlarm = new Intent(this, Alarm.class);
        goToAlarm.putExtra("demo",demo);
        goToAlarm.putExtra("mBTDevice",mBTDevice);
        startActivity(goToAlarm);
    }

    public void goToClock (View view) {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(10, 255));
        } else {
            v.vibrate(50);
        }
        if (demo == 0) {
            mBluetoothConnection.finish();
        }
        Intent goToClock = new Intent(this, Clock.class);
        goToClock.putExtra("demo",demo);
        goToClock.putExtra("mBTDevice",mBTDevice);
        startActivity(goToClock);
    }

    public void goToLights (View view) {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(10, 255));
        } else {
            v.vibrate(50);
        }
        if (demo == 0) {
            mBluetoothConnection.finish();
        }
        Intent goToLights = new Intent(this, Lights.class);
        goToLights.putExtra("demo",demo);
        goToLights.putExtra("mBTDevice",mBTDevice);
        startActivity(goToLights);
    }

    public void goToSetup (View view) {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(10, 255));
        } else {
            v.vibrate(50);
        }
        if (demo == 0) {
            mBluetoothConnection.finish();
        }
        Intent goToSetup = new Intent(this, Setup.class);
        goToSetup.putExtra("demo",demo);
        goToSetup.putExtra("mBTDevice",mBTDevice);
        startActivity(goToSetup);
    }

    /**
     * The address is written before the value; the device pairs them in that order.
     */
    public void sendValue(int val, int addr){
        mBluetoothConnection.writeHex(addr);
        mBluetoothConnection.writeHex(val);
        Log.d(TAG, "sendValue: address: " + addr + "  value: " + val);
    }

    /**
     * Sends day, month and year as three pairs in that order, reducing the year modulo 1000 as the
     * year listener does.
     */
    private void sendDate(){
        sendValue(npDays.getValue(),3);
        sendValue(npMonths.getValue(),4);
        int aux = npYears.getValue()%1000;
        if(aux<0){
            aux=aux+100;
        }
        sendValue(aux,5);
    }

    /**
     * Only onFinish matters; the 2000 ms timer acts as a single delayed send.
     */
    public class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval){
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            sendDate();
        }
    }

}
