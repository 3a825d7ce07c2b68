/*
 * Shows clock settings and mirrors them to a Bluetooth device as address/value pairs. When demo is
 * 0, onCreate opens a client connection, and a 2-second timer then sends 61 twice. Numbers
 * broadcast locally under "incomingMessage" go to dataProcessing, which walks a three-step turn
 * cycle: the adjust value, then the settings byte, then the talking-clock byte, sending 62 and
 * then 48 between steps. User changes set or clear a bit in aux (address 30) or aux5 (address 16)
 * and resend the whole byte. The navigation methods finish the connection and pass the mode and
 * device to the next screen.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.math.BigInteger;
import java.util.UUID;

public class Setup extends AppCompatActivity {

    private static final String TAG = "Setup";
    /**
     * Passed to startClient for every connection this screen opens.
     */
    private static final UUID MY_UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Read from the launching intent and forwarded unchanged by every goTo method.
     */
    BluetoothDevice mBTDevice;
    /**
     * Created only in startBTConnection, which runs only when demo is 0; every use below is
     * guarded by demo == 0.
     */
    BluetoothConnectionService mBluetoothConnection;

    RadioGroup rgHour, rgTemp;
    RadioButton rb12, rb24;
    RadioButton rbCelsius, rbFahrenheit;
    CheckBox cbDST, cbTalkingClock, cbEachHourD, cb30MinutesD, cbEachHourN, cb30MinutesN, cbAlarmTC;
    TextView tvClockAdjust;
    SeekBar sbAdjust;
    /**
     * demo 0 means a live device, and any other value skips all writes. aux holds the byte for
     * address 30 (bit 0 rb24, bit 1 cbDST, bit 2 rbCelsius). aux5 holds the byte for address 16
     * (bit 0 cbTalkingClock, bits 1 to 5 its sub-options). turn is the step in dataProcessing.
     */
    int demo = 0, messages, turn = 0, aux = 0, aux2 = 0, aux3 = 0, aux5 = 0;

    /**
     * Back sends the task to the background instead of finishing, so the activity and its
     * connection stay alive.
     */
    @Override
    public void onBackPressed() { moveTaskToBack(true);   }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the manager would keep delivering to
        // a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup);

        // initialize variables
        Intent activityCalled = getIntent();
        Bundle extras = activityCalled.getExtras();
        // With no extras, demo stays 0 and no connection is started.
        if(extras != null){
            Log.d(TAG, "onCreate: extras is not null");
            demo = extras.getInt("demo");
            if(demo == 0) {
                mBTDevice = extras.getParcelable("mBTDevice");
                startConnection();
            }
        }

        rgHour = findViewById(R.id.rgHour);
        rgTemp = findViewById(R.id.rgTemp);
        rb12 = findViewById(R.id.rb12);
        rb24 = findViewById(R.id.rb24);
        rbCelsius = findViewById(R.id.rbCelsius);
        rbFahrenheit = findViewById(R.id.rbFahrenhait);
        cbDST = findViewById(R.id.cbDST);
        tvClockAdjust = findViewById(R.id.tvClockAjust);
        tvClockAdjust.setText("0");
        sbAdjust = findViewById(R.id.sbAjust);
        // Progress spans 0..255, so the raw value fits the single value sent to address 29. It is
        // set before the listener is attached, so this initial value is not sent.
        sbAdjust.setMax(255);
        sbAdjust.setProgress(127);
        cbTalkingClock = findViewById(R.id.cbTalkingClock);
        cbEachHourD = findViewById(R.id.cbEachHourD);
        cb30MinutesD = findViewById(R.id.cb30MinutesD);
        cbEachHourN = findViewById(R.id.cbEachHourN);
        cb30MinutesN = findViewById(R.id.cb30MinutesN);
        cbAlarmTC = findViewById(R.id.cbAlarmTC);

        // Sub-options stay disabled until cbTalkingClock is checked, either by a click or by the
        // byte read in dataProcessing.
        cbEachHourD.setEnabled(false);
        cb30MinutesD.setEnabled(false);
        cbEachHourN.setEnabled(false);
        cb30MinutesN.setEnabled(false);
        cbAlarmTC.setEnabled(false);

        // Starts the read cycle only for a live device: onFinish fires once after 2000 ms.
        if(demo == 0) new MyCount(2000,2000).start();
        // set broadcast listener
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter("incomingMessage"));


        // set the listeners
        rgHour.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Bit 0 is set for rb24 and cleared with mask 254 (0b11111110) for rb12, and the
                // whole byte is resent. For example, aux 4 becomes 5 on choosing rb24. A
                // programmatic setChecked in dataProcessing also fires this listener, so received
                // bits are echoed back to address 30.
                if(checkedId == R.id.rb24) {
                    aux |= (1 << 0);
                    sendValue(aux,30);
                }else if(checkedId == R.id.rb12) {
                    aux &= 254;
                    sendValue(aux,30);
                }
            }
        });

        rgTemp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Bit 2 is set for rbCelsius and cleared with mask 251 (0b11111011), leaving bits
                // 0 and 1 intact.
                if(checkedId == R.id.rbCelsius) {
                    aux = aux | (1 << 2);
                    sendValue(aux,30);
                }else if(checkedId == R.id.rbFahrenhait) {
                    aux = aux & 251;
                    sendValue(aux,30);
                }
            }
        });

        cbDST.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click listener fires only on user clicks, so setChecked in dataProcessing does
                // not resend here. Mask 253 clears only bit 1.
                if(cbDST.isChecked()){
                    aux= aux | (1<<1);
                    sendValue(aux,30);
                }else{
                    aux= aux & 253;
                    sendValue(aux,30);
                }
            }
        });

        cbTalkingClock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecking clears only bit 0 and disables the sub-options; their bits in aux5
                // and their checked states are kept.
                if(cbTalkingClock.isChecked()){
                    cbEachHourD.setEnabled(true);
                    cb30MinutesD.setEnabled(true);
                    cbEachHourN.setEnabled(true);
                    cb30MinutesN.setEnabled(true);
                    cbAlarmTC.setEnabled(true);
                    aux5 |= (1<<0);
                    sendValue(aux5,16);
                }else{
                    cbEachHourD.setEnabled(false);
                    cb30MinutesD.setEnabled(false);
                    cbEachHourN.setEnabled(false);
                    cb30MinutesN.setEnabled(false);
                    cbAlarmTC.setEnabled(false);
                    aux5  = (aux5 & 0b11111110);
                    sendValue(aux5,16);
                }
            }
        });

        cbEachHourD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Masks 253, 251, 247, 239 and 223 in this and the next listeners each clear one
                // bit, 1 to 5. For example, aux5 3 with cbEachHourD unchecked gives 3 & 253 = 1,
                // sent to 16.
                if(cbEachHourD.isChecked()){
                    aux5 |= (1<<1);
                    sendValue(aux5,16);
                }else{
                    aux5= aux5 & 253;
                    sendValue(aux5,16);
                }
            }
        });

        cb30MinutesD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb30MinutesD.isChecked()){
                    aux5 |= (1<<2);
                    sendValue(aux5,16);
                }else{
                    aux5= aux5 & 251;
                    sendValue(aux5,16);
                }
            }
        });

        cbEachHourN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cbEachHourN.isChecked()){
                    aux5 |= (1<<3);
                    sendValue(aux5,16);
                }else{
                    aux5= aux5 & 247;
                    sendValue(aux5,16);
                }
            }
        });

        cb30MinutesN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb30MinutesN.isChecked()){
                    aux5 |= (1<<4);
                    sendValue(aux5,16);
                }else{
                    aux5= aux5 & 239;
                    sendValue(aux5,16);
                }
            }
        });

        cbAlarmTC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cbAlarmTC.isChecked()){
                    aux5 |= (1<<5);
                    sendValue(aux5,16);
                }else{
                    aux5= aux5 & 223;
                    sendValue(aux5,16);
                }
            }
        });

        // setProgress in dataProcessing also triggers onProgressChanged, so a received value is
        // sent straight back to address 29.
        sbAdjust.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps 0..255 onto -10..10 with integer division: 255 gives 5100/255 = 20, minus
                // 10 = 10; 0 gives -10; 127 gives 2540/255 = 9, minus 10 = -1. Only the label uses
                // this result; the raw progress is what gets sent.
                aux3 = (progress*20)/255;
                aux3 -=10;
                tvClockAdjust.setText(""+aux3);
                sendValue(progress,29);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * A one-shot timer: onTick is empty and only onFinish acts.
     */
    public class MyCount extends CountDownTimer {

        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            Log.d(TAG, "onFinish: called");
            // Writes 61 as both address and value, twice.
            sendValue(61,61);
            sendValue(61,61);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    // START CONNECTION
    public void startConnection(){  startBTConnection(mBTDevice, MY_UUID_INSECURE);  }
        /**
         * Each call builds a new service and replaces the previous reference.
         */
        public void startBTConnection(BluetoothDevice device, UUID uuid){
            Log.d(TAG, "startBTConnection: Initializing RFCOM Bluetooth Connection.");
            mBluetoothConnection = new BluetoothConnectionService(Setup.this);
            mBluetoothConnection.startClient(device,uuid);
        }

    // CHANGE SCREEN
    public void goToAlarm(View view){
        // Gives short feedback: 10 ms at amplitude 255 on API 26 and later, otherwise 50 ms.
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            v.vibrate(VibrationEffect.createOneShot(10,255));
        else
            //deprecated in API 26
            v.vibrate(50);
        // The connection is finished before the next activity starts. The mode and device go along
        // so the next screen gets the same setup.
        if(demo == 0) mBluetoothConnection.finish();
        Intent goToAlarm = new Intent(this, Alarm.class);
        goToAlarm.putExtra("demo",demo);
        goToAlarm.putExtra("mBTDevice",mBTDevice);
        startActivity(goToAlarm);
    }
    public void goToClock(View view){
        // Follows the same steps as goToAlarm, with Clock as the target.
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            v.vibrate(VibrationEffect.createOneShot(10,255));
        else
            //deprecated in API 26
            v.vibrate(50);
        if(demo == 0) mBluetoothConnection.finish();
        Intent goToClock = new Intent(this, Clock.class);
        goToClock.putExtra("demo",demo);
        goToClock.putExtra("mBTDevice",mBTDevice);
        startActivity(goToClock);
    }
    public void goToLights(View view){
        // Follows the same steps as goToAlarm, with Lights as the target.
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            v.vibrate(VibrationEffect.createOneShot(10,255));
        else
            //deprecated in API 26
            v.vibrate(50);
        if(demo == 0) mBluetoothConnection.finish();
        Intent goToLights = new Intent(this,Lights.class);
        goToLights.putExtra("demo",demo);
        goToLights.putExtra("mBTDevice",mBTDevice);
        startActivity(goToLights);
    }
    public void goToLamp(View view){
        // Follows the same steps as goToAlarm, with Lamps as the target.
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            v.vibrate(VibrationEffect.createOneShot(10,255));
        else
            //deprecated in API 26
            v.vibrate(50);
        if(demo == 0) mBluetoothConnection.finish();
        Intent goToLamp = new Intent(this,Lamps.class);
        goToLamp.putExtra("demo",demo);
        goToLamp.putExtra("mBTDevice",mBTDevice);
        startActivity(goToLamp);
    }

    // SEND DATA
    public void sendValue(int value, int address){
        // In demo mode nothing is written. The address is written before the value, so each
        // setting goes out as an ordered pair of writes.
        if(demo == 0) {
            mBluetoothConnection.writeHex(address);
            mBluetoothConnection.writeHex(value);
            Log.d(TAG, "sendValue: address: " + address + "  value: " + value);
        }
    }

    private void dataProcessing(int temp) {
        // Step 0 takes the adjust value and computes the label as the seek bar listener does. For
        // example, 200 gives 4000/255 = 15, minus 10 = 5. Sending 62 twice then moves the cycle
        // on.
        if (turn == 0) {
            sbAdjust.setProgress(temp);
            aux3 = (temp*20)/255;
            aux3 -=10;
            tvClockAdjust.setText (""+aux3);
            sendValue(62,62);
            sendValue(62,62);
            turn++;
        }else if (turn == 1) {
            // Step 1 takes the settings byte and shows its bits. For example, 5 (0b101) selects
            // rb24, unchecks cbDST and selects rbCelsius. It then sends 48 twice.
            aux = temp;

            // BigInteger is used only for its testBit checks.
            BigInteger result = BigInteger.valueOf(aux);
            if (result.testBit(0))
                rb24.setChecked(true);
            else
                rb12.setChecked(true);
            if (result.testBit(1))
                cbDST.setChecked(true);
            else
                cbDST.setChecked(false);
            if (result.testBit(2))
                rbCelsius.setChecked(true);
            else
                rbFahrenheit.setChecked(true);
            sendValue(48,48);
            sendValue(48,48);
            turn++;
        }else if (turn == 2){
            // Step 2 takes the talking-clock byte. If bit 0 is clear, the boxes keep their current
            // checked and enabled states.
            aux5 = temp;

            BigInteger res = BigInteger.valueOf(aux5);
            if(res.testBit(0)== true){
                cbTalkingClock.setChecked (true);
                cbEachHourD.setEnabled(true);
                cb30MinutesD.setEnabled(true);
                cbEachHourN.setEnabled(true);
                cb30MinutesN.setEnabled(true);
                cbAlarmTC.setEnabled(true);
                // Boxes are only ever checked here, never unchecked, so a cleared bit leaves an
                // earlier check in place.
                if(res.testBit(1)==true) cbEachHourD.setChecked (true);
                if(res.testBit(2)==true) cb30MinutesD.setChecked (true);
                if(res.testBit(3)==true) cbEachHourN.setChecked (true);
                if(res.testBit(4)==true) cb30MinutesN.setChecked (true);
                if(res.testBit(5)==true) cbAlarmTC.setChecked (true);
            }
            // Resetting to 0 makes the next message count as an adjust value again.
            turn = 0;
        }
        Log.d(TAG, "dataProcessing: turn = " + turn);
    }

    // BROADCAST MESSAGE
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the extra is missing, the previous value of messages is reused. Each message
            // advances turn by one step, so one lost or extra message shifts how every later value
            // is read.
            messages = intent.getIntExtra("incomingNumeber", messages);
            Log.d(TAG, "onReceive: the number received was " + messages);
            dataProcessing(messages);
        }
    };  // end broadcast message

}// end of class
