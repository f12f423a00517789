/*
 * Pairs a scanned Bluetooth device with its most recent RSSI, which can be refreshed in place when
 * the same device is seen again.
 */
package com.cymeria.mydolphin.model;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by the scan, with its last signal strength.
 */
public class BleDeviceInfo {

    private final BluetoothDevice mBluetoothDevice;
    private int mRssi;

    public BleDeviceInfo(BluetoothDevice device, int rssi) {
        mBluetoothDevice = device;
        mRssi = rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public int getRssi() {
        return mRssi;
    }

    /**
     * The device stays fixed; only the reading changes.
     */
    public void updateRssi(int rssi) {
        mRssi = rssi;
    }
}
