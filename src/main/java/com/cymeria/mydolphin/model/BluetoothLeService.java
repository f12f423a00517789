/*
 * Owns the single GATT link to the power supply and readies it in a fixed order: connect, discover
 * services, turn on notifications for the frame characteristic, then announce. The link and that
 * characteristic sit in static fields, so the static writeFrame can send frames without a service
 * reference. Every notification is copied and passed to BLEManager.onReply. A disconnect becomes
 * either a broadcast or, when a DolphinDataManager BT listener is set, an immediate reconnect to
 * the same address, and mReconnecting tells the listener which of the two happened.
 */
package com.cymeria.mydolphin.model;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.listeners.OnUpdateBTConnectionStatus;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;

import java.util.UUID;

/**
 * The GATT link to one power supply. After connecting it discovers the services, enables
 * notifications on the ConfigParamsRead.UUID characteristic (frames are written to it and
 * replies come back on it) and only then broadcasts ACTION_GATT_CONNECTED; replies go to
 * BLEManager. Connection changes are broadcast with the GATT status in EXTRA_STATUS. While a
 * DolphinDataManager BT listener waits for the robot to come back (self-test form 6), a dropped
 * link is reconnected here and the listener is told instead.
 */
public class BluetoothLeService extends Service {

    private static final String TAG = "BluetoothLeService";
    public static final String ACTION_GATT_CONNECTED = "com.cymeria.mydolphin.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.cymeria.mydolphin.ACTION_GATT_DISCONNECTED";
    public static final String EXTRA_STATUS = "com.cymeria.mydolphin.EXTRA_STATUS";
    /**
     * The descriptor that turns notifications on at the power supply when written with
     * ENABLE_NOTIFICATION_VALUE.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Static and shared with writeFrame and getBtGatt; connect replaces it and close clears it.
     */
    private static BluetoothGatt mBtGatt;
    /**
     * Chosen in onServicesDiscovered. It is null before that and again after a disconnect or
     * close, and while it is null writeFrame returns false.
     */
    private static BluetoothGattCharacteristic mCharacteristic;

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBtAdapter;
    /**
     * Kept so a dropped link can be reconnected to the same device.
     */
    private String mAddress;
    /**
     * True from the connected state on, before services are ready, so numConnectedDevices counts
     * the link rather than readiness.
     */
    private boolean mConnected;
    /**
     * Whether the last connect came from the disconnect handler, so onDescriptorWrite reports a
     * reconnect instead of a first connect.
     */
    private boolean mReconnecting;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Must succeed before connect, which returns false while the adapter is null.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBtAdapter = manager == null ? null : manager.getAdapter();
        return mBtAdapter != null;
    }

    public boolean connect(String address) {
        if (mBtAdapter == null || address == null)
            return false;
        Log.d(TAG, "connect " + address);
        // BLEManager state from any earlier link is cleared before a new link starts.
        BLEManager.getInstance().reset();
        mAddress = address;
        // autoConnect is false, so this is a direct attempt; the outcome arrives in
        // onConnectionStateChange.
        mBtGatt = mBtAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return mBtGatt != null;
    }

    public void disconnect(String address) {
        // Drops the open link. onConnectionStateChange then handles the disconnected state, which
        // reconnects if a BT listener is set.
        if (mBtGatt != null)
            mBtGatt.disconnect();
    }

    public void close() {
        if (mBtGatt != null)
            mBtGatt.close();
        // Clearing the statics makes getBtGatt return null and writeFrame return false until the
        // next connect.
        mBtGatt = null;
        mCharacteristic = null;
        mConnected = false;
    }

    public int numConnectedDevices() {
        return mConnected ? 1 : 0;
    }

    public static BluetoothGatt getBtGatt() {
        return mBtGatt;
    }

    /**
     * Writes one frame to the power supply; false when there is no link.
     */
    static boolean writeFrame(byte[] frame) {
        if (mBtGatt == null || mCharacteristic == null)
            return false;
        // True only means the platform accepted the write request; the power supply's answer comes
        // through onCharacteristicChanged.
        mCharacteristic.setValue(frame);
        return mBtGatt.writeCharacteristic(mCharacteristic);
    }

    private void broadcast(String action, int status) {
        sendBroadcast(new Intent(action).putExtra(EXTRA_STATUS, status));
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "connection state " + newState + ", status " + status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;
                // A failed connect, or a discovery that could not start, is reported at once as
                // ACTION_GATT_CONNECTED with a failure status. A success status is swapped for
                // GATT_FAILURE, so receivers never read success here. For example, status 0 with
                // discoverServices false sends GATT_FAILURE, and any other status passes through
                // unchanged.
                if (status != BluetoothGatt.GATT_SUCCESS || !gatt.discoverServices())
                    broadcast(ACTION_GATT_CONNECTED, status == BluetoothGatt.GATT_SUCCESS ? BluetoothGatt.GATT_FAILURE : status);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnected = false;
                mCharacteristic = null;
                // Readiness is cleared before anyone is told, so nothing treats the dead link as
                // ready.
                DolphinDataManager.getInstance().setServicesDiscoveredFinished(false);
                OnUpdateBTConnectionStatus listener = DolphinDataManager.getInstance().getBTListener();
                // A waiting BT listener means the robot is expected to drop and return. The old
                // GATT is closed, a new one is opened to the stored address, and no disconnect
                // broadcast is sent.
                if (listener != null) {
                    listener.onDisconnectFromBT();
                    gatt.close();
                    // Records whether the new attempt started. If connect returns false, the flag
                    // stays false and no descriptor write follows.
                    mReconnecting = connect(mAddress);
                } else {
                    broadcast(ACTION_GATT_DISCONNECTED, status);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Takes the first service whose frame characteristic accepts notifications; later
            // services are not searched.
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(ConfigParamsRead.UUID));
                if (characteristic != null && gatt.setCharacteristicNotification(characteristic, true)) {
                    mCharacteristic = characteristic;
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // The write finishes in onDescriptorWrite, which sends the connected
                    // broadcast. Returning here keeps the failure broadcast below for the case
                    // where no service matched.
                    gatt.writeDescriptor(descriptor);
                    return;
                }
            }
            Log.e(TAG, "no " + ConfigParamsRead.UUID + " characteristic");
            broadcast(ACTION_GATT_CONNECTED, BluetoothGatt.GATT_FAILURE);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Readiness follows the descriptor write's own status, and the same status goes into
            // the broadcast.
            DolphinDataManager.getInstance().setServicesDiscoveredFinished(status == BluetoothGatt.GATT_SUCCESS);
            OnUpdateBTConnectionStatus listener = DolphinDataManager.getInstance().getBTListener();
            if (listener != null) {
                // The flag is read before being reset, so only the first descriptor write after a
                // reconnect reports onReconnectToBT.
                if (mReconnecting)
                    listener.onReconnectToBT();
                else
                    listener.onConnectToBt();
            }
            mReconnecting = false;
            broadcast(ACTION_GATT_CONNECTED, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // BLEManager gets its own copy of the reply, separate from the characteristic's value
            // array, which later notifications and writeFrame set.
            BLEManager.getInstance().onReply(characteristic.getValue().clone());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Failed reads are dropped, leaving the last stored RSSI.
            if (status == BluetoothGatt.GATT_SUCCESS)
                DolphinDataManager.getInstance().setRssi(rssi);
        }
    };
}
