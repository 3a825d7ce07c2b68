/*
 * Screen for setting two alarms on a Bluetooth device: each alarm has an hour, a minute, a byte
 * packing effect and volume, and a byte packing an on flag and seven day flags. When demo is 0,
 * onCreate starts a client connection to the device passed in the intent, and a two-second timer
 * then sends 40 twice to ask for the stored settings. Incoming numbers arrive as local broadcasts
 * named incomingMessage, and dataProcessing uses turn to give them to the controls in a fixed
 * order of eight steps, answering steps 0 to 6 with 41 to 47. The fields aux to aux4 keep the
 * packed bytes so that each control changes only its own bits before the whole byte is written as
 * an address followed by a value. The navigation methods close the connection before opening
 * another screen and pass demo and the device along.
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
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import java.math.BigInteger;
import java.util.UUID;

public class Alarm extends AppCompatActivity {

    /**
     * Step of the receive sequence in dataProcessing, 0 to 7; it moves on by one for each received
     * number and returns to 0 after the second alarm's day byte.
     */
    int turn = 0;
    /**
     * 0 means a device is in use; any other value from the demo extra skips connecting, the start
     * timer and every send from the controls. It stays 0 when the intent carries no extras.
     */
    int demo = 0;

    private static final String TAG = "Alarm";

    TextView tvVolumeValue;
    TextView tvVolumeValue2;

    SeekBar sbVolume;
    SeekBar sbVolume2;

    CheckBox cbMondays;
    CheckBox cbTuesday;
    CheckBox cbWednesday;
    CheckBox cbThursday;
    CheckBox cbFriday;
    CheckBox cbSaturday;
    CheckBox cbSunday;
    CheckBox btnOnOff;

    CheckBox cbMondays2;
    CheckBox cbTuesday2;
    CheckBox cbWednesday2;
    CheckBox cbThursday2;
    CheckBox cbFriday2;
    CheckBox cbSaturday2;
    CheckBox cbSunday2;
    CheckBox btnOnOff2;

    NumberPicker npHours;
    NumberPicker npHours2;
    NumberPicker npMinutes;
    NumberPicker npMinutes2;
    NumberPicker npEffects;
    NumberPicker npEffects2;

    /**
     * Packed day byte of alarm one, sent to address 11: bit 7 is the on switch, bits 6 to 0 are
     * Monday to Sunday. For example on plus Monday and Sunday gives 0x80 | 0x40 | 0x01 = 0xC1 =
     * 193.
     */
    int aux = 0;

    /**
     * Packed byte of alarm one for address 10: effect in the high four bits, volume 0 to 15 in the
     * low four. Effect 3 with volume 5 gives 3 * 16 + 5 = 53 (0x35).
     */
    int aux2 = 0;
    /**
     * Same layout as aux2, for alarm two, sent to address 14.
     */
    int aux3 = 0;

    /**
     * Same layout as aux, for alarm two, sent to address 15.
     */
    int aux4 = 0;

    BluetoothDevice mBTDevice;
    /**
     * Assigned only in startBTConnection, so it is set only when demo was 0 at start-up.
     */
    BluetoothConnectionService mBluetoothConnection;
    /**
     * Service UUID handed to startClient together with the device.
     */
    private static final UUID MY_UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Last number received; onReceive falls back to it when a broadcast carries no number extra.
     */
    int messages;

    @Override
    public void onBackPressed() {
        // Sends the task to the background instead of finishing, so the activity, its connection
        // and its receiver stay alive.
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        // Balances the registration in onCreate; the receiver is a field, so the same instance
        // that was registered is removed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Reads the demo flag and device, starts the connection and the request timer in live mode,
     * registers the receiver, then finds each control, sets its range and attaches its listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm);

        Intent activityCalled = getIntent();
        Bundle extras = activityCalled.getExtras();

        // Only a launch with extras can supply the device; demo is read first because it decides
        // whether the device is used at all.
        if (extras != null) {
            Log.d(TAG, "onCreate: extras is not null");
            demo = extras.getInt("demo");

            // The connection is started here, ahead of the timer and the listener wiring below,
            // because both end in sendValue on mBluetoothConnection.
            if (demo == 0){
                mBTDevice = extras.getParcelable("mBTDevice");
                startConnection();
            }
        }

        // One shot: the settings request goes out 2000 ms after the connection attempt starts; see
        // MyCount.
        if (demo == 0) {
            MyCount counter = new MyCount(2000, 2000);
            counter.start();
        }

        // Registering the receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("incomingMessage"));


        tvVolumeValue = findViewById(R.id.tvVolumeValue);
        sbVolume = findViewById(R.id.sbVolume);
        // Volume fills the low four bits of aux2, so the bar is limited to 0 to 15.
        sbVolume.setMax(15);

        cbMondays = findViewById(R.id.cbMonday);
        cbTuesday = findViewById(R.id.cbTuesday);
        cbWednesday = findViewById(R.id.cbWednesday);
        cbThursday = findViewById(R.id.cbThursday);
        cbFriday = findViewById(R.id.cbFriday);
        cbSaturday = findViewById(R.id.cbSaturday);
        cbSunday = findViewById(R.id.cbSunday);
        btnOnOff = findViewById(R.id.btnOnOff);

        npHours = findViewById(R.id.npHours);
        // Hours 0 to 23 and minutes 0 to 59 are sent as they are, to addresses 8 and 9.
        npHours.setMinValue(0);
        npHours.setMaxValue(23);
        npMinutes = findViewById(R.id.npMinutes);
        npMinutes.setMinValue(0);
        npMinutes.setMaxValue(59);
        npEffects = findViewById(R.id.npEffects);
        npEffects.setMinValue(1);
        // The effect is multiplied by 16 into the high nibble of aux2, so 15 is the highest.
        npEffects.setMaxValue(15);

        tvVolumeValue2 = findViewById(R.id.tvVolumeValue2);
        sbVolume2 = findViewById(R.id.sbVolume2);
        sbVolume2.setMax(15);

        cbMondays2 = findViewById(R.id.cbMonday2);
        cbTuesday2 = findViewById(R.id.cbTuesday2);
        cbWednesday2 = findViewById(R.id.cbWednesday2);
        cbThursday2 = findViewById(R.id.cbThursday2);
        cbFriday2 = findViewById(R.id.cbFriday2);
        cbSaturday2 = findViewById(R.id.cbSaturday2);
        cbSunday2 = findViewById(R.id.cbSunday2);
        btnOnOff2 = findViewById(R.id.btnOnOff2);

        npHours2 = findViewById(R.id.npHours2);
        npHours2.setMinValue(0);
        npHours2.setMaxValue(23);
        npMinutes2 = findViewById(R.id.npMinutes2);
        npMinutes2.setMinValue(0);
        npMinutes2.setMaxValue(59);
        npEffects2 = findViewById(R.id.npEffects2);
        npEffects2.setMinValue(1);
        npEffects2.setMaxValue(15);

        // Each picker change gives a short haptic tick and, in live mode, sends the new hour to
        // address 8.
        npHours.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // VibrationEffect exists from API 26 on; older releases take a plain duration in
                // milliseconds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(10, 255));
                } else {
                    v.vibrate(25);
                }
                // Demo mode still vibrates and updates the picker; only the Bluetooth write is
                // skipped.
                if (demo == 0) {
                    sendValue(newVal, 8);
                }
            }
        });

        npMinutes.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(10, 255));
                } else {
                    v.vibrate(25);
                }
                if (demo == 0) {
                    sendValue(newVal, 9);
                }
            }
        });

        // An effect change rebuilds aux2 and sends the whole byte to address 10.
        npEffects.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(10, 255));
                } else {
                    v.vibrate(25);
                }

                // Keeps the volume nibble and drops the old effect; e.g. aux2 0x35 with new effect
                // 7 becomes 0x05, then 0x05 + 112 = 0x75 (117).
                aux2 = aux2 & 0x0F;
                aux2 = aux2 + (16 * newVal);
                if (demo == 0) {
                    sendValue(aux2, 10);
                }
            }
        });

        // Also called when dataProcessing sets a different progress, because SeekBar reports
        // programmatic changes with fromUser false; the byte is resent to address 10 in both
        // cases.
        sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps the effect nibble and replaces the volume; e.g. 0x75 with progress 9
                // becomes 0x70 + 9 = 0x79 (121).
                aux2 = aux2 & 0xF0;
                aux2 = aux2 + progress;

                // The label is updated in demo mode too; only the send is skipped.
                tvVolumeValue.setText("" + progress);
                if (demo == 0) {
                    sendValue(aux2, 10);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The on switch owns bit 7 of aux and keeps the other seven bits, so e.g. 0x41 switched on
        // becomes 0xC1 and switched off again 0x41.
        btnOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (demo == 0) {
                    if (btnOnOff.isChecked()){
                        aux |= 0x80;
                        sendValue(aux, 11);
                    }
                    else {
                        // 0x7F clears only bit 7 and also keeps aux within one byte.
                        aux &= 0x7F;
                        sendValue(aux, 11);
                    }
                }
            }
        });

        // Each day box sets or clears one bit of aux, Monday 0x40 down to Sunday 0x01, clearing
        // with the complement mask, and sends the whole byte to address 11.
        cbMondays.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if (demo == 0) {
                    if (cbMondays.isChecked()){
                        aux |= 0x40;
                        sendValue(aux, 11);
                    }
                    else{
                        // 0xBF is the one-byte complement of 0x40, so 0xC1 becomes 0x81 when
                        // Monday is unchecked.
                        aux &= 0xBF;
                        sendValue(aux, 11);
                    }
                }
            }
        });

        cbTuesday.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if (demo == 0) {
                    if (cbTuesday.isChecked()){
                        aux |= 0x20;
                        sendValue(aux, 11);
                    }
                    else{
                        aux &= 0xDF;
                        sendValue(aux, 11);
                    }
                }
            }
        });

        cbWednesday.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if (demo == 0) {
                    if (cbWednesday.isChecked()){
                        aux |= 0x10;
                        sendValue(aux, 11);
                    }
                    else{
                        aux &= 0xEF;
                        sendValue(aux, 11);
                    }
                }
            }
        });

        cbThursday.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if (demo == 0) {
                    if (cbThursday.isChecked()){
                        aux |= 0x08;
                        // Setting Thursday (0x08) writes 11 and then aux directly, the same order
                        // sendValue uses, but without its log line.
                        mBluetoothConnection.writeHex(11);
                        mBluetoothConnection.writeHex(aux);
                    }
                    else{
                        aux &= 0xF7;
                        sendValue(aux, 11);
                    }
                }
            }
        });

        cbFriday.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if (demo == 0) {
                    if (cbFriday.isChecked()) {
                        aux |= 0x04;
                        sendValue(aux, 11);
                    } else {
                        aux &= 0xFB;
                        sendValue(aux, 11);
                    }
                }
            }
        });

        cbSaturday.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if (demo == 0) {
                    if (cbSaturday.isChecked()) {
                        aux |= 0x02;
                        sendValue(aux, 11);
                    } else {
                        aux &= 0xFD;
                        sendValue(aux, 11);
                    }
                }
            }
        });

        cbSunday.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if (demo == 0) {
                    if (cbSunday.isChecked()) {
                        aux |= 0x01;
                        sendValue(aux, 11);
                    } else {
                        aux &= 0xFE;
                        sendValue(aux, 11);
                    }
                }
            }
        });

        // Alarm two mirrors alarm one on addresses 12 to 15: hours 12, minutes 13, effect and
        // volume 14, day byte 15.
        npHours2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(10, 255));
                } else {
                    v.vibrate(25);
                }
                if (demo == 0) {
                    sendValue(newVal, 12);
                }
            }
        });

        npMinutes2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(10, 255));
                } else {
                    v.vibrate(25);
                }
                if (demo == 0) {
                    sendValue(newVal, 13);
                }
            }
        });

        npEffects2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(10, 255));
                } else {
                    v.vibrate(25);
                }
                // Same nibble rebuild as for aux2, here on aux3.
                aux3 = aux3 & 0x0F;
                aux3 = aux3 + (16 * newVal);
                if (demo == 0) {
                    sendValue(aux3, 14);
                }
            }
        });

        sbVolume2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                aux3 = aux3 & 0xF0;
                aux3 = aux3 + progress;

                tvVolumeValue2.setText("" + progress);
                if (demo == 0) {
                    sendValue(aux3, 14);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Bits of aux4 follow aux: on switch 0x80, Monday 0x40 through Sunday 0x01.
        btnOnOff2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (demo == 0) {
                    if (btnOnOff2.isChecked()){
                        aux4 |= 0x80;
                        sendValue(aux4, 15);
                    }
                    else {
                        aux4 &= 0x7F;
                        sendValue(aux4, 15);
                    }
                }
            }
        });

        cbMondays2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if (demo == 0) {
                    if (cbMondays2.isChecked()){
                        aux4 |= 0x40;
                        sendValue(aux4, 15);
                    }
                    else{
                        aux4 &= 0xBF;
                        sendValue(aux4, 15);
                    }
                }
            }
        });

        cbTuesday2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if (demo == 0) {
                    if (cbTuesday2.isChecked()){
                        aux4 |= 0x20;
                        sendValue(aux4, 15);
                    }
                    else{
                        aux4 &= 0xDF;
                        sendValue(aux4, 15);
                    }
                }
            }
        });

        cbWednesday2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if (demo == 0) {
                    if (cbWednesday2.isChecked()){
                        aux4 |= 0x10;
                        sendValue(aux4, 15);
                    }
                    else{
                        aux4 &= 0xEF;
                        sendValue(aux4, 15);
                    }
                }
            }
        });

        cbThursday2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if (demo == 0) {
                    if (cbThursday2.isChecked()){
                        aux4 |= 0x08;
                        sendValue(aux4, 15);
                    }
                    else{
                        aux4 &= 0xF7;
                        sendValue(aux4, 15);
                    }
                }
            }
        });

        cbFriday2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if (demo == 0) {
                    if (cbFriday2.isChecked()) {
                        aux4 |= 0x04;
                        sendValue(aux4, 15);
                    } else {
                        aux4 &= 0xFB;
                        sendValue(aux4, 15);
                    }
                }
            }
        });

        cbSaturday2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if (demo == 0) {
                    if (cbSaturday2.isChecked()) {
                        aux4 |= 0x02;
                        sendValue(aux4, 15);
                    } else {
                        aux4 &= 0xFD;
                        sendValue(aux4, 15);
                    }
                }
            }
        });

        cbSunday2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if (demo == 0) {
                    if (cbSunday2.isChecked()) {
                        aux4 |= 0x01;
                        sendValue(aux4, 15);
                    } else {
                        aux4 &= 0xFE;
                        sendValue(aux4, 15);
                    }
                }
            }
        });

    }


    /**
     * Timer whose only action is in onFinish; with the interval equal to the total time, onTick
     * has nothing to do.
     */
    public class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            Log.d(TAG, "onFinish: called");
            // Address and value are both 40, the request that starts the numbered exchange handled
            // by dataProcessing; it is written twice.
            sendValue(40, 40);
            sendValue(40, 40);
        }
    }


    /**
     * Uses the device taken from the intent extras together with the fixed UUID.
     */
    public void startConnection(){
        startBTConnection(mBTDevice, MY_UUID_INSECURE);
    }

    /**
     * Called only from startConnection, during onCreate when demo is 0.
     */
    public void startBTConnection(BluetoothDevice device, UUID uuid){
        Log.d(TAG, "startBTConnection: Initializing RFCOM Bluetooth Connection.");

        // A new service is made on each call, with this activity as its context.
        mBluetoothConnection = new BluetoothConnectionService(Alarm.this);
        mBluetoothConnection.startClient(device, uuid);
    }




    /**
     * Navigation handlers taking the clicked View; each vibrates for 50 ms on older releases,
     * closes the connection in live mode and starts the target screen with demo and mBTDevice.
     */
    public void goToClock(View view) {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(10, 255));
        } else {
            v.vibrate(50);
        }
        // In demo mode no connection object exists, so finish is skipped.
        if (demo == 0) {
            mBluetoothConnection.finish();
        }
        Log.d(TAG, "goToClock: demo = " + demo);
        Intent goToClock = new Intent(this, Clock.class);
        // Passing both extras lets the next screen run in the same mode with the same device;
        // mBTDevice is null in demo mode.
        goToClock.putExtra("demo", demo);
        goToClock.putExtra("mBTDevice", mBTDevice);
        startActivity(goToClock);
    }

    /**
     * Same steps as goToClock, with Lights as the target.
     */
    public void goToLights(View view) {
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
        goToLights.putExtra("demo", demo);
        goToLights.putExtra("mBTDevice", mBTDevice);
        startActivity(goToLights);
    }

    /**
     * Same steps as goToClock, with Setup as the target.
     */
    public void goToSetup(View view) {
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
        goToSetup.putExtra("demo", demo);
        goToSetup.putExtra("mBTDevice", mBTDevice);
        startActivity(goToSetup);
    }

    /**
     * Same steps as goToClock, with Lamps as the target.
     */
    public void goToLamp(View view) {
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
        goToLamp.putExtra("demo", demo);
        goToLamp.putExtra("mBTDevice", mBTDevice);
        startActivity(goToLamp);
    }

    /**
     * Every pair is written address first, then value; for example changing the hour to 7 writes 8
     * and then 7.
     */
    public void sendValue(int value, int address){
        mBluetoothConnection.writeHex(address);
        mBluetoothConnection.writeHex(value);
        Log.d(TAG, "sendValue: address: " + address + "  value: " + value);
    }


    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Reads the int extra incomingNumeber; if it is missing the last value in messages is used
        // again, so the same number moves turn forward once more.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            messages = intent.getIntExtra("incomingNumeber", messages);
            Log.d(TAG, "onReceive: the number received was " + messages);
            dataProcessing(messages);
        }
    };

    /**
     * Gives each received number to a control by turn: 0 hours, 1 minutes, 2 effect and volume, 3
     * day byte, then 4 to 7 the same for alarm two. Steps 0 to 6 answer with 41 plus the step
     * number as both address and value, sent twice; step 7 answers nothing and resets turn. The
     * order has to match the order the numbers arrive in: one lost or extra message shifts every
     * later value to the wrong control.
     */
    private void dataProcessing(int value){
        if (turn == 0){
            // NumberPicker.setValue does not call the change listener, so setting the picker sends
            // nothing back.
            npHours.setValue(value);
            sendValue(41, 41);
            sendValue(41, 41);
            turn ++;
        }
        else if (turn == 1){
            npMinutes.setValue(value);
            sendValue(42, 42);
            sendValue(42, 42);
            turn ++;
        }
        else if (turn == 2){
            // aux2 takes the received byte before the bar is set, so the volume listener keeps the
            // received effect nibble when it rebuilds aux2.
            aux2 = value;

            //effect
            int eff = value & 0xF0;
            // Received 0x35 (53): 0x30 / 16 gives effect 3, and 0x35 & 0x0F below gives volume 5.
            eff = eff / 16;
            npEffects.setValue(eff);

            //volume
            int vol = value & 0x0F;
            // If this changes the progress, the volume listener runs and resends aux2 to address
            // 10.
            sbVolume.setProgress(vol);
            tvVolumeValue.setText("" + vol);

            // Step 2 is answered with 43, the next number in the series from 41 to 47.
            sendValue(43, 43);
            sendValue(43, 43);

            turn++;
        }
        else if (turn == 3){
            // Bits are only ever set, never cleared, so a box that is already checked stays
            // checked when its bit is 0. setChecked does not fire the click listeners, so aux
            // takes the whole byte here and later box changes keep the device's other bits.
            aux = value;
            // Bit 7 is the on switch and bits 6 down to 0 are Monday to Sunday, the same bits the
            // click listeners use.
            if (BigInteger.valueOf(value).testBit(7)){
                btnOnOff.setChecked(true);
            }

            if (BigInteger.valueOf(value).testBit(6)){
                cbMondays.setChecked(true);
            }

            if (BigInteger.valueOf(value).testBit(5)){
                cbTuesday.setChecked(true);
            }

            if (BigInteger.valueOf(value).testBit(4)){
                cbWednesday.setChecked(true);
            }

            if (BigInteger.valueOf(value).testBit(3)){
                cbThursday.setChecked(true);
            }

            if (BigInteger.valueOf(value).testBit(2)){
                cbFriday.setChecked(true);
            }

            if (BigInteger.valueOf(value).testBit(1)){
                cbSaturday.setChecked(true);
            }

            if (BigInteger.valueOf(value).testBit(0)){
                cbSunday.setChecked(true);
            }
            sendValue(44, 44);
            sendValue(44, 44);
            turn++;
        }
        else if (turn == 4){
            // Steps 4 to 7 repeat steps 0 to 3 for the second alarm's controls and bytes.
            npHours2.setValue(value);
            sendValue(45, 45);
            sendValue(45, 45);
            turn ++;
        }
        else if (turn == 5){
            npMinutes2.setValue(value);
            sendValue(46, 46);
            sendValue(46, 46);
            turn ++;
        }
        else if (turn == 6){
            // Set first for the same reason as aux2 in step 2, so the listener keeps the received
            // effect.
            aux3 = value;
            //effect
            int eff = value & 0xF0;
            eff = eff / 16;
            npEffects2.setValue(eff);

            //Volume
            int vol = value & 0x0F;
            // As in step 2, this can trigger the second volume listener, which resends aux3 to
            // address 14.
            sbVolume2.setProgress(vol);
            tvVolumeValue2.setText("" + vol);

            sendValue(47, 47);
            sendValue(47, 47);
            turn ++;
        }
        else if (turn == 7){
            // Same whole-byte copy as aux in step 3, for alarm two.
            aux4 = value;
            if (BigInteger.valueOf(value).testBit(7)){
                btnOnOff2.setChecked(true);
            }

            if (BigInteger.valueOf(value).testBit(6)){
                cbMondays2.setChecked(true);
            }

            if (BigInteger.valueOf(value).testBit(5)){
                cbTuesday2.setChecked(true);
            }

            if (BigInteger.valueOf(value).testBit(4)){
                cbWednesday2.setChecked(true);
            }


            if (BigInteger.valueOf(value).testBit(3)){
                cbThursday2.setChecked(true);
            }

            if (BigInteger.valueOf(value).testBit(2)){
                cbFriday2.setChecked(true);
            }

            if (BigInteger.valueOf(value).testBit(1)){
                cbSaturday2.setChecked(true);
            }

            if (BigInteger.valueOf(value).testBit(0)){
                cbSunday2.setChecked(true);
            }
            // After the second day byte the cycle starts again with the hours of alarm one, and
            // this step sends no reply.
            turn = 0;
        }
        Log.d(TAG, "dataProcessing: turn = " + turn);
    }

}
