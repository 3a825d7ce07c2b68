/*
 * Controls a device's lighting settings over Bluetooth. Number pickers, check boxes and seek bars
 * each write an address byte and then a value byte through the connection service. When demo is 0,
 * onCreate opens the connection, and a two-second timer then sends the first request. Each reply
 * arrives as a local broadcast, and dataProcessing puts it in the matching control and requests
 * the next, stepping through twelve settings. Several settings share one byte, so aux, aux2 and
 * aux3 hold packed nibbles and flag bits that both the listeners and the readback update. In demo
 * mode the listeners send nothing and the controls change only on screen.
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

import java.math.BigInteger;
import java.util.UUID;

public class Lights extends AppCompatActivity {
    private static final String TAG = "Lights";
    /**
     * The well-known Serial Port Profile UUID, passed to startClient when the RFCOMM client
     * connection is opened.
     */
    private static final UUID MY_UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    BluetoothDevice mBTDevice;
    BluetoothConnectionService mBluetoothConnection;
    /**
     * turn is the readback step (0 to 11) used by dataProcessing. A nonzero demo skips every send.
     * messages holds the last received value. aux is the byte for address 28: the effect in the
     * high nibble and check box flags in bits 0 to 2. aux2 packs day brightness (high nibble) with
     * night brightness (low). aux3 packs the day effect (high) with the night effect (low).
     */
    int turn = 0, demo = 0, messages, aux = 0, aux2 = 0, aux3 = 0;
    NumberPicker npClock, npData, npTemp, npEffects, npEffectD, npEffectN;
    CheckBox cbAutoSensor, cbZeroLamps, cbCover;
    SeekBar sbBrightD, sbBrightN, sbRD, sbGD, sbBD, sbRN, sbGN, sbBN;

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing this activity, so onDestroy
        // is not reached through the back button.
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate so broadcasts stop reaching a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lights);
        final Intent activityCalled = getIntent();
        Bundle extras = activityCalled.getExtras();
        if (extras != null) {
            Log.d(TAG, "onCreate: extras is not null");
            demo = extras.getInt("demo");
            // demo 0 means a real device. The device passed in the extras is used to open the
            // connection at once, before the views are set up.
            if (demo == 0) {
                mBTDevice = extras.getParcelable("mBTDevice");
                startConnection();
            }
        }
        npClock = findViewById(R.id.npClock);
        // Clock starts at 1, while the other two pickers allow 0. All three send their value as a
        // whole byte.
        npClock.setMaxValue(100);
        npClock.setMinValue(1);
        npClock.setValue(1);

        npData = findViewById(R.id.npData);
        npData.setMaxValue(100);
        npData.setMinValue(0);
        npData.setValue(0);

        npTemp = findViewById(R.id.npTemp);
        npTemp.setMaxValue(100);
        npTemp.setMinValue(0);
        npTemp.setValue(0);

        npEffects = findViewById(R.id.npEffects);
        // Effect pickers stop at 15 because each value is stored in one nibble of a shared byte.
        npEffects.setMaxValue(15);
        npEffects.setMinValue(0);
        npEffects.setValue(0);

        npEffectD = findViewById(R.id.npEffectD);
        npEffectD.setMaxValue(15);
        npEffectD.setMinValue(0);
        npEffectD.setValue(0);

        npEffectN = findViewById(R.id.npEffectN);
        npEffectN.setMaxValue(15);
        npEffectN.setMinValue(0);
        npEffectN.setValue(0);

        cbAutoSensor = findViewById(R.id.cbAutoSensor);
        cbZeroLamps = findViewById(R.id.cbZeroLamps);
        cbCover = findViewById(R.id.cbCover);

        sbBrightD = findViewById(R.id.sbBrightD);
        // Brightness also fits a nibble, so it is limited to 0 to 15. The colour bars below use a
        // full byte, 0 to 255.
        sbBrightD.setMax(15);
        sbBrightN = findViewById(R.id.sbBrightN);
        sbBrightN.setMax(15);
        sbRD = findViewById(R.id.sbRD);
        sbRD.setMax(255);
        sbGD = findViewById(R.id.sbGD);
        sbGD.setMax(255);
        sbBD = findViewById(R.id.sbBD);
        sbBD.setMax(255);
        sbRN = findViewById(R.id.sbRN);
        sbRN.setMax(255);
        sbGN = findViewById(R.id.sbGN);
        sbGN.setMax(255);
        sbBN = findViewById(R.id.sbBN);
        sbBN.setMax(255);

        if (demo == 0) {
            // Start and interval are both 2000 ms, so onTick does no work and the readback request
            // goes out once, two seconds after startConnection.
            new MyCount(2000, 2000).start();
        }

        // Device replies arrive as local broadcasts with the action "incomingMessage". They are
        // handled by mReceiver, which drives dataProcessing.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("incomingMessage"));

        npClock.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Short haptic feedback: a 10 ms one-shot at full amplitude on API 26 and later,
                // or a plain 25 ms vibration on older versions.
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(10, 255));
                } else {
                    v.vibrate(25);
                }
                if (demo == 0) {
                    // Address 17. The readback fills this picker at turn 0.
                    sendValue(newVal, 17);
                }
            }
        });
        npData.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(10, 255));
                } else {
                    v.vibrate(25);
                }
                if (demo == 0) {
                    sendValue(newVal, 18);
                }
            }
        });
        npTemp.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(10, 255));
                } else {
                    v.vibrate(25);
                }
                if (demo == 0) {
                    sendValue(newVal, 19);
                }
            }
        });
        npEffects.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(10, 255));
                } else {
                    v.vibrate(25);
                }
                // Keeps the low nibble, which holds the check box flags, and replaces the high
                // nibble with the effect. Example: aux 0x05 and newVal 3 give 0x05 + 48 = 0x35
                // (53), sent to address 28.
                aux &= 0x0F;
                aux += newVal * 16;
                if (demo == 0) {
                    sendValue(aux, 28);
                }
            }
        });
        npEffectD.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(10, 255));
                } else {
                    v.vibrate(25);
                }
                // The day effect goes in the high nibble of aux3, and the night effect set by
                // npEffectN stays in the low nibble. Both share address 24.
                aux3 &= 0x0F;
                aux3 += newVal * 16;
                if (demo == 0) {
                    sendValue(aux3, 24);
                }
            }
        });
        npEffectN.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(10, 255));
                } else {
                    v.vibrate(25);
                }
                // Keeps the day effect in the high nibble and replaces the low nibble. Example:
                // aux3 0x20 and newVal 5 give 0x25 (37).
                aux3 &= 0xF0;
                aux3 += newVal;
                if (demo == 0) {
                    sendValue(aux3, 24);
                }
            }
        });

        cbAutoSensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each box sets or clears one bit of aux and resends the whole byte, so the effect
                // nibble and the other flags go out unchanged. The clearing masks also drop any
                // bits above the low eight.
                if (demo == 0) {
                    if (cbAutoSensor.isChecked()) {
                        aux |= 1;
                        sendValue(aux, 28);
                    } else {
                        // 0xFE clears bit 0 only (within the low byte).
                        aux &= 0xFE;
                        sendValue(aux, 28);
                    }
                }
            }
        });
        cbZeroLamps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (demo == 0) {
                    if (cbZeroLamps.isChecked()) {
                        aux |= 2;
                        sendValue(aux, 28);
                    } else {
                        aux &= 0xFD;
                        sendValue(aux, 28);
                    }
                }
            }
        });
        cbCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (demo == 0) {
                    if (cbCover.isChecked()) {
                        aux |= 4;
                        sendValue(aux, 28);
                    } else {
                        aux &= 0xFB;
                        sendValue(aux, 28);
                    }
                }
            }
        });

        sbBrightD.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Day brightness goes in the high nibble. Example: with night at 7, progress 10
                // gives 0xA7 (167) to address 20. fromUser is not checked, so progress set by
                // dataProcessing also runs this code.
                aux2 &= 0x0F;
                aux2 += progress * 16;
                if (demo == 0) {
                    sendValue(aux2, 20);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbBrightN.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Night brightness replaces the low nibble and leaves the day value in the high
                // nibble untouched.
                aux2 &= 0xF0;
                aux2 += progress;
                if (demo == 0) {
                    sendValue(aux2, 20);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbRD.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (demo == 0) {
                    // Colour channels send the raw progress. Day colours use addresses 21 to 23
                    // and night colours use 25 to 27, with address 24 taken by the packed effect
                    // byte.
                    sendValue(progress, 21);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbGD.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (demo == 0) {
                    sendValue(progress, 22);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbBD.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (demo == 0) {
                    sendValue(progress, 23);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbRN.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (demo == 0) {
                    sendValue(progress, 25);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbGN.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (demo == 0) {
                    sendValue(progress, 26);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbBN.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (demo == 0) {
                    sendValue(progress, 27);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the int under the key "incomingNumeber". If the extra is absent, the previous
            // value of messages is kept and processed again.
            messages = intent.getIntExtra("incomingNumeber", messages);
            Log.d(TAG, "onReceive: the number received was " + messages);
            dataProcessing(messages);
        }
    };

    public void startConnection() {
        startBTConnection(mBTDevice, MY_UUID_INSECURE);
    }

    public void startBTConnection(BluetoothDevice device, UUID uuid) {
        Log.d(TAG, "startBTConnection: Initializing RFCOM Bluetooth Connection.");
        // A new service is created for each connection, bound to this activity as its context.
        mBluetoothConnection = new BluetoothConnectionService(Lights.this);
        mBluetoothConnection.startClient(device, uuid);
    }

    public void goToAlarm(View view) {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(10, 255));
        } else {
            v.vibrate(50);
        }
        // The connection is closed before the next screen opens. demo and the device are passed on
        // under the same keys onCreate reads, so the next screen gets the same mode and device.
        if (demo == 0) {
            mBluetoothConnection.finish();
        }
        Intent goToAlarm = new Intent(Lights.this, Alarm.class);
        goToAlarm.putExtra("demo", demo);
        goToAlarm.putExtra("mBTDevice", mBTDevice);
        startActivity(goToAlarm);
    }

    public void goToClock(View view) {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(10, 255));
        } else {
            v.vibrate(50);
        }
        if (demo == 0) {
            mBluetoothConnection.finish();
        }
        Intent goToClock = new Intent(Lights.this, Clock.class);
        goToClock.putExtra("demo", demo);
        goToClock.putExtra("mBTDevice", mBTDevice);
        startActivity(goToClock);
    }

    public void goToSetup(View view) {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(10, 255));
        } else {
            v.vibrate(50);
        }
        if (demo == 0) {
            mBluetoothConnection.finish();
        }
        Intent goToSetup = new Intent(Lights.this, Setup.class);
        goToSetup.putExtra("demo", demo);
        goToSetup.putExtra("mBTDevice", mBTDevice);
        startActivity(goToSetup);
    }

    public void goToLamp(View view) {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(10, 255));
        } else {
            v.vibrate(50);
        }
        if (demo == 0) {
            mBluetoothConnection.finish();
        }
        Intent goToLamp = new Intent(Lights.this, Lamps.class);
        goToLamp.putExtra("demo", demo);
        goToLamp.putExtra("mBTDevice", mBTDevice);
        startActivity(goToLamp);
    }

    /**
     * Every write is a pair: the address first, then the value, through two separate writeHex
     * calls. Swapping the order would send the value where the address is expected. Only call this
     * when mBluetoothConnection exists, that is, when demo is 0.
     */
    public void sendValue(int value, int address) {
        mBluetoothConnection.writeHex(address);
        mBluetoothConnection.writeHex(value);
        Log.d(TAG, "sendValue: address: " + address + "  value: " + value);
    }

    /**
     * One-shot timer that starts the readback once its delay ends.
     */
    public class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            Log.d(TAG, "onFinish: called");
            // The request pair 49, 49 is sent twice, as is each request in dataProcessing. The
            // first reply is handled at turn 0 and fills the clock picker.
            sendValue(49, 49);
            sendValue(49, 49);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }

    // Each reply from the device fills one control, then the next setting is requested.
    private void dataProcessing(int value) {
        // The turn order matches the write addresses 17 to 28, and the request codes rise from 50
        // to 60, one per step. NumberPicker.setValue does not call the value-change listeners, so
        // values read back into pickers are not sent again.
        if (turn == 0) {
            npClock.setValue(value);
            sendValue(50, 50);
            sendValue(50, 50);
            turn++;
        } else if (turn == 1) {
            npData.setValue(value);
            sendValue(51, 51);
            sendValue(51, 51);
            turn++;
        } else if (turn == 2) {
            npTemp.setValue(value);
            sendValue(52, 52);
            sendValue(52, 52);
            turn++;
        } else if (turn == 3) {
            // Splits the packed brightness byte. Example: 0xA7 gives x = 0xA0 / 16 = 10 for day
            // and y = 7 for night. aux2 is not assigned here: the seek bar listeners rebuild it
            // when setProgress changes a bar.
            int x = value & 0xF0;
            x /= 16;
            sbBrightD.setProgress(x);

            int y = value & 0x0F;
            sbBrightN.setProgress(y);
            sendValue(53, 53);
            sendValue(53, 53);
            turn++;
        } else if (turn == 4) {
            sbRD.setProgress(value);
            sendValue(54, 54);
            sendValue(54, 54);
            turn++;
        } else if (turn == 5) {
            sbGD.setProgress(value);
            sendValue(55, 55);
            sendValue(55, 55);
            turn++;
        } else if (turn == 6) {
            sbBD.setProgress(value);
            sendValue(56, 56);
            sendValue(56, 56);
            turn++;
        } else if (turn == 7) {
            // aux3 takes the device's whole byte, so later effect picker edits change one nibble
            // of the device's current value rather than a stale one.
            aux3 = value;

            int effN = aux3 & 0x0F;
            npEffectN.setValue(effN);

            int effD = aux3 & 0xF0;
            effD /= 16;
            npEffectD.setValue(effD);

            sendValue(57, 57);
            sendValue(57, 57);

            turn++;
        } else if (turn == 8) {
            sbRN.setProgress(value);
            sendValue(58, 58);
            sendValue(58, 58);
            turn++;
        } else if (turn == 9) {
            sbGN.setProgress(value);
            sendValue(59, 59);
            sendValue(59, 59);
            turn++;
        } else if (turn == 10) {
            sbBN.setProgress(value);
            sendValue(60, 60);
            sendValue(60, 60);
            turn++;
        } else if (turn == 11) {
            // The flag byte is stored in aux so later check box and effect edits keep the device's
            // other bits.
            aux = value;

            // Example: aux 0x35 (binary 0011 0101) has bits 0 and 2 set, so the auto sensor and
            // cover boxes are checked. eff = 0x30 / 16 = 3.
            BigInteger temporary = BigInteger.valueOf(aux);
            if (temporary.testBit(0)) {
                cbAutoSensor.setChecked(true);
            }
            if (temporary.testBit(1)) {
                cbZeroLamps.setChecked(true);
            }
            if (temporary.testBit(2)) {
                cbCover.setChecked(true);
            }
            int eff = aux & 0xF0;
            eff /= 16;
            npEffects.setValue(eff);
            // The last step resets turn and sends no further request, so the cycle stops until
            // another 49 request is sent.
            turn = 0;
        }
        Log.d(TAG, "dataProcess: turn = " + turn);
    }
}
