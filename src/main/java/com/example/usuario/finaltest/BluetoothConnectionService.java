package com.example.usuario.finaltest;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * RFCOMM client link to the clock device. startClient connects on a background thread and then
 * reads until the socket closes; each byte read goes out as a local "incomingMessage" broadcast
 * with the int extra "incomingNumeber" (0..255). writeHex writes one byte; finish closes the link.
 */
public class BluetoothConnectionService {

    private static final String TAG = "BluetoothConnectionServ";

    private final Context mContext;
    BluetoothSocket mmSocket;
    /**
     * Set once the socket is connected and cleared by finish, so writes before and after the link
     * is up are dropped.
     */
    OutputStream mmOutStream;
    private boolean finished = false;

    public BluetoothConnectionService(Context context) {
        mContext = context;
    }

    public void startClient(final BluetoothDevice device, final UUID uuid) {
        Log.d(TAG, "startClient: Started.");
        Thread connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                connectAndRead(device, uuid);
            }
        });
        connectThread.setDaemon(true);
        connectThread.start();
    }

    private void connectAndRead(BluetoothDevice device, UUID uuid) {
        try {
            BluetoothSocket socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
            synchronized (this) {
                if (finished) {
                    return;
                }
                mmSocket = socket;
            }
            socket.connect();
            InputStream inStream = socket.getInputStream();
            synchronized (this) {
                if (finished) {
                    return;
                }
                mmOutStream = socket.getOutputStream();
            }
            Log.d(TAG, "connectAndRead: connected.");
            int incoming;
            while ((incoming = inStream.read()) != -1) {
                Intent incomingMessageIntent = new Intent("incomingMessage");
                incomingMessageIntent.putExtra("incomingNumeber", incoming);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(incomingMessageIntent);
            }
        } catch (IOException e) {
            Log.e(TAG, "connectAndRead: link ended: " + e.getMessage());
        }
    }

    public synchronized void writeHex(int value) {
        if (mmOutStream == null) {
            Log.e(TAG, "writeHex: no link, " + value + " not sent");
            return;
        }
        try {
            mmOutStream.write(value);
            mmOutStream.flush();
        } catch (IOException e) {
            Log.e(TAG, "writeHex: " + e.getMessage());
        }
    }

    public synchronized void finish() {
        finished = true;
        mmOutStream = null;
        if (mmSocket != null) {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "finish: " + e.getMessage());
            }
        }
    }
}
