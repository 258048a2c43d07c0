/*
 * Finds a paired Bluetooth device whose name equals the configured printer name and opens an
 * RFCOMM socket to it on a background thread. Callers call setup with a context and name, then
 * connect. connect lists the bonded devices as "name\nMAC" strings, and connectNow picks the
 * matching entry, stores it in mmDevice and starts a thread that runs run on this same object. run
 * connects the socket and messages mHandler, which copies the socket's streams into the public
 * stream fields and shows a toast. All state lives in one shared instance, so values left by one
 * connect are seen by later calls.
 */
package com.zenrato.printekprint;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class BluetoothConnect implements Runnable {

    private static final String TAG = "Bluetooth";
    private BluetoothAdapter mBluetoothAdapter;
    public BluetoothSocket mmSocket;
    private String PrinterName;
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Service record UUID used by createRfcommSocketToServiceRecord in run; the remote device must
     * offer a matching service for the connect to succeed.
     */
    private UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private Context context;
    private ProgressDialog mBluetoothConnectProgressDialog;
    private ArrayAdapter<String> mPairedDevicesArrayAdapter;
    private Intent intent;
    private String mDeviceAddress;
    public BluetoothDevice mmDevice;
    public OutputStream outputStreamNew;
    public InputStream inputStreamNew;



    private static BluetoothConnect instance = new BluetoothConnect();

    /**
     * Returns the shared object that is created when the class loads.
     */
    public static BluetoothConnect getInstance() {
        if(instance == null) {
            instance = new BluetoothConnect();
        }
        return instance;
    }

    /**
     * Setup Context and Printer's Name for bluetooth connections
     * @param context context used for toasts and the enable request
     * @param printerName name of the paired printer to connect to
     */
    public void setup(Context context, String printerName) {
        this.context = context;
        PrinterName = printerName;
    }

    public void connect() {

        // Uses the context from setup, so setup must be called before connect.
        mPairedDevicesArrayAdapter = new ArrayAdapter<String>(context, R.layout.device_name);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if(mBluetoothAdapter == null) {

            // With no Bluetooth hardware the method shows a toast and stops without trying to
            // connect.
            Toast.makeText(context, "Message1", Toast.LENGTH_SHORT).show();
            return;
        } else {
            if(!mBluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The enable request is only sent when the context is a MainActivity.
                // startActivityForResult returns at once, so the steps below run before the user
                // answers.
                if(context instanceof MainActivity) {
                    ((Activity)context).startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                    ListPairedDevices();
                }
            } else {
                ListPairedDevices();
            }
        }

        Set<BluetoothDevice> mPairedDevices = mBluetoothAdapter.getBondedDevices();

        // When nothing is bonded, the single "None Paired" entry is what connectNow checks for;
        // either way the list has at least one item.
        if(mPairedDevices.size() > 0) {
            for(BluetoothDevice mDevice : mPairedDevices) {
                mPairedDevicesArrayAdapter.add(mDevice.getName() + "\n" + mDevice.getAddress());
            }
        } else {
            String mNoDevices = "None Paired";
            mPairedDevicesArrayAdapter.add(mNoDevices);
        }
        connectNow(mPairedDevicesArrayAdapter);
    }

    /**
     * Only logs the bonded devices; it does not fill the list.
     */
    private void ListPairedDevices() {
        Set<BluetoothDevice> mPairedDevices = mBluetoothAdapter.getBondedDevices();

        if(mPairedDevices.size() > 0) {
            for ( BluetoothDevice mDevice : mPairedDevices) {
                Log.v(TAG, "PairedDevices: "+ mDevice.getName() + "  "+ mDevice.getAddress());
            }
        }
    }

    @Override
    public void run() {
        try {
            // Runs on the thread started by connectNow, which sets mmDevice first.
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(applicationUUID);
            // Discovery is cancelled before connecting because an active scan slows down RFCOMM
            // connections.
            mBluetoothAdapter.cancelDiscovery();
            mmSocket.connect();

            // Passes control to mHandler, which runs on the Looper of the thread that built this
            // object, so stream setup and the toast happen there.
            mHandler.sendEmptyMessage(0);
        } catch (IOException e) {
            Log.d(TAG, "CouldNotConnectToSocket", e);
            // On failure no message is sent, so the stream fields keep whatever values they held
            // before.
            closeSocket(mmSocket);
            return;
        }
    }

    private void closeSocket(BluetoothSocket nOpenSocket) {
        try {
            nOpenSocket.close();
            Log.d(TAG, "SocketClosed");
        } catch (IOException ex) {
            Log.d(TAG, "CouldNotCloseSocket");
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            try {
                // Streams go into public fields that other code reads in order to talk to the
                // printer.
                outputStreamNew = mmSocket.getOutputStream();
                inputStreamNew = mmSocket.getInputStream();

            } catch (IOException e) {
                e.printStackTrace();
            }
            String mDeviceName = mmDevice.getName();
            String mDeviceAddress = mmDevice.getAddress();
            String mStatus = "Connecting...   If printer on ?";

            // The status text runs straight into the name, giving "Connecting...   If printer on
            // ?Name : address".
            String mDisplayMessage = mStatus + mDeviceName +" : "+ mDeviceAddress;
            Toast.makeText(App.getContext(), mDisplayMessage, Toast.LENGTH_SHORT).show();
        }
    };


    private void connectNow(ArrayAdapter<String> device) {

        mBluetoothAdapter.cancelDiscovery();
        // getItem(0) is always present because connect adds at least one entry.
        if ( device.getItem(0).equals("None Paired")) {
            return;
        }

        // Entries are "name\nMAC"; the MAC address is the last 17 characters
        int mDevicesCount = device.getCount();
        for(int i=0; i<mDevicesCount; i++) {
            String mDeviceInfo = device.getItem(i);
            mDeviceAddress = mDeviceInfo.substring(mDeviceInfo.length() -17);
            // For "Printer\n" plus a 17-character address, the length is 25, so substring(0, 7)
            // gives "Printer" and the newline is dropped.
            String mDeviceName = mDeviceInfo.substring(0,mDeviceInfo.length() -18);
            // The match is exact and case-sensitive. The first match wins because of the break,
            // and if nothing matches no thread is started.
            if(PrinterName.equals(mDeviceName)){
                Log.v(TAG, "Device_Address "+ mDeviceAddress);
                 mmDevice = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);

                // Each successful match starts a new thread that runs run on this same instance.
                new Thread(this).start();

                break;
            }

        }
    }

    /**
     * Check is bluetooth device connected or not
     * @return true if the socket exists and is connected
     */
    public boolean isConnected (){
        // Returns false until run has created a socket and its connect has succeeded.
        return this.mmSocket != null && this.mmSocket.isConnected();
    }

    public boolean isPrinterConnected() {
        try {
            // Calls BluetoothDevice's isConnected method by reflection. Any failure, including a
            // null mmDevice, is rethrown wrapped in an IllegalStateException.
            return (Boolean) mmDevice.getClass().getMethod("isConnected", (Class[]) null).invoke(mmDevice, (Object[]) null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
