/*
 * Lets the user set a time of day on three pickers and a start–end range on a circular slider, and
 * sends each change as an address/value pair over a Bluetooth connection opened in onCreate. When
 * the launching intent carries demo 0, the activity connects to the device it was handed. Two
 * seconds later it sends the current hours, minutes and seconds, and after that it sends every
 * picker or slider change as it happens. Numbers broadcast locally under "incomingMessage" arrive
 * through mReceiver and are drawn on the slider, going to the end thumb and the start thumb in
 * turn. Each navigation method closes the connection before opening another screen, passing on the
 * same device and demo flag.
 */
package com.example.usuario.finaltest;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bozapro.circularsliderrange.CircularSliderRange;
import com.bozapro.circularsliderrange.ThumbEvent;

import java.util.Calendar;
import java.util.UUID;

public class Clock extends AppCompatActivity {

    private static final String TAG = "Clock";

    CircularSliderRange circular;
    TextView tvEnd;
    TextView tvStart;
    /**
     * Last number received from the broadcast; it is also the fallback when a broadcast lacks the
     * extra, so a bare broadcast replays the previous value.
     */
    int messages;

    NumberPicker npHours;
    NumberPicker npMinutes;
    NumberPicker npSeconds;

    /**
     * Flips between 0 and 1 in setCircleValue, so received numbers land on the end thumb, then the
     * start thumb, then the end thumb again, and so on.
     */
    int turn = 0;

    /**
     * Scratch values shared by both slider callbacks; each callback overwrites them before
     * reading, so no state carries over between calls.
     */
    double aux;
    int auxInt;

    BluetoothDevice mBTDevice = null;
    BluetoothConnectionService mBluetoothConnection;
    /**
     * Service UUID handed to startClient when the connection is opened.
     */
    private static final UUID MY_UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * A nonzero value skips opening the connection and the sends made by the pickers, slider,
     * timer and zeroSeconds.
     */
    int demo = 0;

    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the previous value as the default, so a missing "incomingNumeber" extra leaves
            // messages unchanged.
            messages = intent.getIntExtra("incomingNumeber", messages);
            Log.d(TAG, "onReceive: the number received was " + messages);
            setCircleValue(messages);
        }
    };

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing, so this activity, its
        // connection and its registered receiver stay alive.
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; the receiver must be dropped here or it keeps
        // this destroyed activity reachable.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.clock);

        Intent activityCalled = getIntent();
        Bundle extras = activityCalled.getExtras();
        // Without extras, demo keeps its default 0 but no device is read and no connection is
        // started.
        if (extras != null){
            Log.d(TAG, "onCreate: extras is not null");
            demo = extras.getInt("demo");
            if (demo == 0) {
                mBTDevice = extras.getParcelable("mBTDevice");
                startConnection();
            }
        }

        // Registered for every mode, so received numbers update the slider in demo mode too.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("incomingMessage"));

        if (demo == 0) {
            // A single 2000 ms interval equal to the total makes the timer behave as a one-shot
            // delay, after which onFinish pushes the full time to the device.
            MyCount myCount = new MyCount(2000, 2000);
            myCount.start();
        }

        // The pickers start at the phone's current time. The listeners are attached only after
        // this, so the preset sends nothing; the timer sends it later.
        Calendar c = Calendar.getInstance();
        int currentHour = c.get(Calendar.HOUR_OF_DAY);
        int currentMin = c.get(Calendar.MINUTE);
        int currentSec = c.get(Calendar.SECOND);

        npHours = findViewById(R.id.npHours);
        npHours.setMinValue(0);
        npHours.setMaxValue(23);

        npMinutes = findViewById(R.id.npMinutes);
        npMinutes.setMinValue(0);
        npMinutes.setMaxValue(59);

        npSeconds = findViewById(R.id.npSeconds);
        npSeconds.setMinValue(0);
        npSeconds.setMaxValue(59);

        npHours.setValue(currentHour);
        npMinutes.setValue(currentMin);
        npSeconds.setValue(currentSec);

        tvStart = findViewById(R.id.tvStart);
        tvEnd = findViewById(R.id.tvEnd);

        circular = findViewById(R.id.circular);

        npHours.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // Short haptic tick: a 10 ms one-shot at full amplitude on API 26+, otherwise the
                // legacy 25 ms vibrate call.
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(10, 255));
                } else {
                    v.vibrate(25);
                }
                if (demo == 0) {
                    // Address 0 carries hours; minutes use 1 and seconds use 2.
                    sendValue(newVal, 0);
                }
            }
        });

        npMinutes.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(10, 255));
                } else {
                    v.vibrate(25);
                }
                if (demo == 0) {
                    sendValue(newVal, 1);
                }
            }
        });

        npSeconds.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(10, 255));
                } else {
                    v.vibrate(25);
                }
                if (demo == 0) {
                    sendValue(newVal,2);
                }
            }
        });

        circular.setOnSliderRangeMovedListener(new CircularSliderRange.OnSliderRangeMovedListener() {
            @Override
            public void onStartSliderMoved(double value) {

                // Maps slider degrees to minutes of the day (360° = 1440 min). For example, 100.5°
                // gives 402 min, minute 42 is floored to 40, the hour is 6 and the text shows
                // "06:40".
                aux = 1440*value/360;
                auxInt = (int) aux;
                int minute = auxInt % 60;
                // Floors the minutes to a multiple of ten so that only the tens digit has to be
                // encoded.
                if (minute%10 != 0) {
                    minute = minute-minute%10;
                }
                if (minute < 0){
                    minute = minute+60;
                }
                auxInt = auxInt/60;
                if (auxInt < 10){
                    if (minute < 10) {
                        tvStart.setText("0"+auxInt+":0"+minute);
                    } else {
                        tvStart.setText("0"+auxInt+":"+minute);
                    }
                } else {
                    if (minute < 10) {
                        tvStart.setText(auxInt + ":0" + minute);
                    } else {
                        tvStart.setText(auxInt + ":" + minute);
                    }
                }
                // Packs the time as hour*10 + tens of minutes, so 06:40 becomes 64 and 23:50
                // becomes 235; setCircleValue reverses this.
                auxInt = auxInt * 10;
                minute = minute/10;
                int val =  auxInt + minute;
                if (demo == 0) {
                    // Address 6 carries the start of the range, and onEndSliderMoved uses 7 for
                    // the end.
                    sendValue(val, 6);
                }
            }

            @Override
            public void onEndSliderMoved(double value) {

                aux = 1440*(value)/360;
                auxInt = (int) aux;
                int minute = auxInt % 60;
                if (minute%10 != 0) {
                    minute = minute-minute%10;
                }
                if (minute < 0){
                    minute = minute+60;
                }
                auxInt = auxInt/60;
                if (auxInt < 10){
                    if (minute < 10) {
                        tvEnd.setText("0"+auxInt+":0"+minute);
                    } else {
                        tvEnd.setText("0"+auxInt+":"+minute);
                    }
                } else {
                    if (minute < 10) {
                        tvEnd.setText(auxInt + ":0" + minute);
                    } else {
                        tvEnd.setText(auxInt + ":" + minute);
                    }
                }
                auxInt = auxInt * 10;
                minute = minute/10;
                int val =  auxInt + minute;
                if (demo == 0) {
                    sendValue(val, 7);
                }
            }

            @Override
            public void onStartSliderEvent(ThumbEvent event) {

            }

            @Override
            public void onEndSliderEvent(ThumbEvent event) {

            }
        });

    }

    /**
     * Sends the three pickers in the order hours, minutes, seconds at their own addresses; it is
     * called once by MyCount after the connection has had two seconds to open.
     */
    private void sendAll(){
        sendValue(npHours.getValue(),0);
        sendValue(npMinutes.getValue(),1);
        sendValue(npSeconds.getValue(),2);
    }

    public void startConnection(){
        startBTConnection(mBTDevice,MY_UUID_INSECURE);
    }

    /**
     * Creates a fresh connection service bound to this activity each time, so the field always
     * points at the latest client.
     */
    public void startBTConnection(BluetoothDevice device, UUID uuid){
        Log.d(TAG, "startBTConnection: Initializing RFCOM Bluetooth Connection.");
        mBluetoothConnection = new BluetoothConnectionService(Clock.this);
        mBluetoothConnection.startClient(device, uuid);
    }

    /**
     * Its signature fits a layout onClick handler. The connection is finished before the next
     * activity starts, because that activity opens its own connection from the passed device.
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
        Log.d(TAG, "goToAlarm: demo = " + demo);
        Intent goToAlarm = new Intent(this, Alarm.class);
        goToAlarm.putExtra("demo",demo);
        goToAlarm.putExtra("mBTDevice",mBTDevice);
        startActivity(goToAlarm);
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
        Log.d(TAG, "goToLights: demo = " + demo);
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
        Log.d(TAG, "goToSetup: demo = " + demo);
        Intent goToSetup = new Intent(this, Setup.class);
        goToSetup.putExtra("demo",demo);
        goToSetup.putExtra("mBTDevice",mBTDevice);
        startActivity(goToSetup);
    }

    public void goToLamp(View view){
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(10, 255));
        } else {
            v.vibrate(50);
        }
        if (demo == 0) {
            mBluetoothConnection.finish();
        }
        Log.d(TAG, "goToLamp: demo = " + demo);
        Intent goToLamp = new Intent(this, Lamps.class);
        goToLamp.putExtra("demo",demo);
        goToLamp.putExtra("mBTDevice",mBTDevice);
        startActivity(goToLamp);
    }

    /**
     * setValue on a NumberPicker does not fire its change listener, so the zero is sent explicitly
     * at address 2.
     */
    public void zeroSeconds(View view){
        npSeconds.setValue(00);
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(10, 255));
        } else {
            v.vibrate(50);
        }
        if (demo == 0) {
            sendValue(0,2);
        }
    }

    /**
     * Writes the address before the value, and the receiver relies on that order to pair them.
     * Callers guard it with demo, except setCircleValue.
     */
    public void sendValue(int val, int addr) {
        mBluetoothConnection.writeHex(addr);
        mBluetoothConnection.writeHex(val);
        Log.d(TAG, "sendValue: address: " + addr + "  value: " + val);
    }

    /**
     * Decodes the packed hour*10 + tens-of-minutes format into a slider angle. For example, 64
     * gives hours 6 and minutes 40, and (360+40)*360/1440 = 100°. With 235, 1430*360/1440 = 357.5
     * truncates to 357°.
     */
    public void setCircleValue(int hex) {

        int minutes = hex%10;

        // Java's % keeps the sign of the dividend, so this lifts a negative remainder back into
        // 0..9.
        if (minutes < 0){
            minutes = minutes + 10;
        }

        int hours = hex/10;
        minutes = minutes * 10;

        hex = hours * 60;
        int angle = hex + minutes;
        angle = angle * 360;
        angle = angle/1440;

        // The first number of each pair sets the end thumb, then sends 38 twice to the device; the
        // second sets the start thumb.
        if (turn == 0) {
            circular.setEndAngle(angle);
            if (hours < 10){
                if (minutes < 10) {
                    tvEnd.setText("0"+hours+":0"+minutes);
                } else {
                    tvEnd.setText("0"+hours+":"+minutes);
                }
            } else {
                if (minutes < 10) {
                    tvEnd.setText(hours + ":0" + minutes);
                } else {
                    tvEnd.setText(hours + ":" + minutes);
                }
            }
            Log.d(TAG, "setCircleValue: Sending the new address");
            // Sent twice and without the demo check, so this runs whenever a number arrives.
            sendValue(38, 38);
            sendValue(38, 38);
            turn++;
        } else if (turn == 1){
            circular.setStartAngle(angle);
            if (hours < 10){
                if (minutes < 10) {
                    tvStart.setText("0"+hours+":0"+minutes);
                } else {
                    tvStart.setText("0"+hours+":"+minutes);
                }
            } else {
                if (minutes < 10) {
                    tvStart.setText(hours + ":0" + minutes);
                } else {
                    tvStart.setText(hours + ":" + minutes);
                }
            }
            // Toggling visibility forces the slider to be laid out and redrawn with the two new
            // angles.
            circular.setVisibility(View.GONE);
            circular.setVisibility(View.VISIBLE);
            turn--;
        }
        Log.d(TAG, "setCircleValue: turn = " + turn);
    }

    /**
     * Timer used only for its delayed onFinish; onTick is intentionally empty.
     */
    public class MyCount extends CountDownTimer{
        public MyCount(long millisInFuture, long countDownInterval){
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            sendAll();
            Log.d(TAG, "onFinish: called");
            // After the three time fields, 39 is sent twice as its own address/value pair.
            sendValue(39, 39);
            sendValue(39, 39);
        }
    }

}
