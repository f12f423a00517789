// Stand-in for the robot's power supply, a Bluetooth LE device, under Robolectric's Bluetooth shadows.
package com.cymeria.mydolphin.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.cymeria.mydolphin.model.data.BTCommand;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.ConfigParamsRead.CommandType;
import com.cymeria.mydolphin.model.data.ConfigParamsRead.ErrorCode;
import com.cymeria.mydolphin.model.data.DolphinData;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A stand-in for the robot's power supply, a device. It sits under the Android Bluetooth API
 * through Robolectric's shadows: it advertises NAME (Robot.getMUSerial decodes it to "A0102BAB")
 * to the LE scan callbacks of the default adapter, accepts GATT connections to ADDRESS (through
 * ShadowBluetoothDevice's connection interceptor), offers one service with the
 * ConfigParamsRead.UUID characteristic, and answers every frame written to it with a
 * notification: 0xAB, command, error code, payload, CRC (see DolphinData). A frame with a bad CRC
 * gets CRC_ERROR, an unknown command WRONG_PARAMETER_REQUEST. It keeps what the app sets; tests
 * and the start command may set its fields. Replies arrive through the main looper, a round trip
 * (ROUND_TRIP_MILLIS) after their frame.
 */
public class PowerSupplyStandIn implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    public static final String NAME = "110102124142";
    public static final String ADDRESS = "C4:BE:84:10:20:30";
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** A Bluetooth round trip: a reply comes this long after the frame it answers. */
    private static final long ROUND_TRIP_MILLIS = 30;

    // what the app sets
    public ConfigParamsRead.PS_state psState = ConfigParamsRead.PS_state.off;
    public ConfigParamsRead.CleanMode cleanMode = ConfigParamsRead.CleanMode.regular;
    /** A clean mode the robot does not take (answered WRONG_PARAMETER_REQUEST), null for none. */
    public ConfigParamsRead.CleanMode refusedCleanMode;
    /** In 6-minute units: 25 is 150 minutes. */
    public int cycleUnits = 25;
    public int delayMinutes;
    /** [day, hour, minute]... ended by 0xFF. */
    public byte[] weeklyProgram = {(byte) 0xFF};
    public boolean weeklyRepeat;
    /** ConfigParamsRead.Feature bits: cycle, weekly timer, delayed start. */
    public int features = 0x0E;
    public int ledCode = 0x00;
    public byte[] rtc = {0, 0, 0};
    public boolean autoclean = true;
    // what the robot reports
    public String firmware = "8.26";
    /** Robot error code shown by the top-bar alert, 0 for none; reset clears it. */
    public int errorCode;
    public int filterStatus;
    public int dolType = 4000;
    public int pcbHours = 130;
    public int turnCounter = 42;
    public int programCS = 0xF9B4;
    public String serial = "A0102BAB";
    public int partCycles = 1250;
    public int dolCycle = 310;
    public int poolLength = 12;
    public int climbEvery = 4;
    public int motor = 2;
    /** Each entry: error code, hour, minute, turn, value. */
    public final List<int[]> errorLog = new ArrayList<>(Arrays.asList(
            new int[]{34, 120, 10, 40, 3}, new int[]{12, 125, 30, 41, 7}, new int[]{12, 126, 5, 41, 7},
            new int[]{12, 127, 45, 42, 8}));
    /** The card test that fails (SelfTest_Error), null when all pass. */
    public BTCommand.ARGS failingTest;
    /** The code of the last card test the app ran (BTCommand.ARGS), 0 for none. */
    public int cardTest;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothGattCharacteristic mCharacteristic;
    private final BluetoothGattService mService;
    private BluetoothDevice mDevice;
    private boolean mConnected;
    /** The app's client; an app that closes it drops the link, and the device advertises again. */
    private ShadowBluetoothGatt mLink;
    /** False: out of reach, nothing advertised. */
    public boolean inRange = true;
    /** The signal strength the app reads, in dBm. */
    public int rssi = -60;

    private final Runnable mAdvertise = new Runnable() {
        @Override
        public void run() {
            if (mLink != null && mLink.isClosed())
                mConnected = false;
            if (!mConnected && inRange) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
                    // Each pass reports an empty scan record, while a real LE advertisement
                    // delivers its advertising data with the callback.
                    callback.onLeScan(mDevice, rssi, new byte[0]);
                }
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    private PowerSupplyStandIn() {
        mCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(ConfigParamsRead.UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        mCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        mService = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mService.addCharacteristic(mCharacteristic);
    }

    /**
     * Switches the adapter on, puts the device in range and starts advertising.
     */
    public static PowerSupplyStandIn register() {
        return register(NAME, ADDRESS);
    }

    /**
     * Another power supply in reach, advertising the given name (a PS reporting no robot ends in
     * "_PWS", an IoT one starts with "IOT_").
     */
    public static PowerSupplyStandIn register(String name, String address) {
        PowerSupplyStandIn standIn = new PowerSupplyStandIn();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        standIn.mDevice = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice device = shadowOf(standIn.mDevice);
        device.setName(name);
        device.setType(BluetoothDevice.DEVICE_TYPE_LE);
        device.setGattConnectionInterceptor(standIn);
        standIn.mHandler.post(standIn.mAdvertise);
        return standIn;
    }

    /**
     * The app called connectGatt: take the link between the app's callback and the shadow, and
     * accept the connection.
     */
    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        mLink = shadow;
        shadow.setGattCallback(new Link(shadow.getGattCallback()));
        shadow.addDiscoverableService(mService);
        shadow.allowCharacteristicNotification(mCharacteristic);
        shadow.setRssi(-60);
        // The connection is always accepted, shortly after connectGatt and through the main
        // looper; a real device can refuse it or fail to answer in time.
        mHandler.post(() -> shadow.notifyConnection(mDevice.getAddress()));
    }

    /**
     * Hands everything to the app's callback; a written frame is answered with a notification.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback mApp;

        Link(BluetoothGattCallback app) {
            mApp = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mConnected = newState == BluetoothGatt.STATE_CONNECTED;
            mApp.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mApp.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mApp.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // The app reads the rssi field, whatever value the shadow was given; a real link
            // reports a measured, changing strength.
            mApp.onReadRemoteRssi(gatt, PowerSupplyStandIn.this.rssi, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mApp.onCharacteristicWrite(gatt, characteristic, status);
            final byte[] reply = answer(characteristic.getValue());
            // The notification always follows after the fixed ROUND_TRIP_MILLIS on the main
            // looper, even for a rejected frame; over a real radio link the delay varies.
            mHandler.postDelayed(() -> {
                characteristic.setValue(reply);
                mApp.onCharacteristicChanged(gatt, characteristic, reply);
            }, ROUND_TRIP_MILLIS);
        }
    }

    /**
     * The reply to one frame. A frame of three bytes reads, a longer one writes its arguments,
     * and a write is acknowledged with the value it set.
     */
    byte[] answer(byte[] frame) {
        byte command = frame.length > 1 ? frame[1] : 0;
        if (frame.length < 3 || frame[0] != DolphinData.MARKER || !DolphinData.isCRCValid(frame))
            return reply(command, ErrorCode.CRC_ERROR);
        byte[] args = Arrays.copyOfRange(frame, 2, frame.length - 1);
        switch (command) {
            case BTCommand.STATUS:
                return reply(command, ErrorCode.NOERR, psState.CODE, (byte) filterStatus, (byte) ledCode, (byte) errorCode);
            case BTCommand.INTERNAL_PARAMS:
                return reply(command, ErrorCode.NOERR, internalParameters());
            case BTCommand.AUTOCLEAN:
                autoclean = args[0] == 1;
                return reply(command, ErrorCode.NOERR, args);
            case BTCommand.RESET:
                errorCode = 0;
                return reply(command, ErrorCode.NOERR, args);
            default:
                break;
        }
        CommandType type = CommandType.get(command);
        if (type == CommandType.SelfTest) {
            cardTest = args[0];
            boolean failed = failingTest != null && failingTest.CODE == args[0];
            return reply(failed ? CommandType.SelfTest_Error.CODE : CommandType.SelfTest_OK.CODE, ErrorCode.NOERR, args);
        }
        if (args.length > 0)
            return type != null && set(type, args) ? reply(command, ErrorCode.NOERR, args) : reply(command, ErrorCode.WRONG_PARAMETER_REQUEST);
        byte[] value = type == null ? null : get(type);
        return value != null ? reply(command, ErrorCode.NOERR, value) : reply(command, ErrorCode.WRONG_PARAMETER_REQUEST);
    }

    private boolean set(CommandType type, byte[] args) {
        switch (type) {
            case PS_State:
                psState = ConfigParamsRead.PS_state.get(args[0]);
                if (psState == ConfigParamsRead.PS_state.on)
                    delayMinutes = 0;
                return psState != null;
            case Working_Clean_Mode:
                if (refusedCleanMode != null && refusedCleanMode.CODE == args[0])
                    return false;
                cleanMode = ConfigParamsRead.CleanMode.get(args[0]);
                return cleanMode != null;
            case Cycle_Time:
                cycleUnits = args[0];
                return true;
            case delay_time:
                delayMinutes = (args[0] & 0xFF) | (args[1] & 0xFF) << 8;
                if (delayMinutes > 0 && psState != ConfigParamsRead.PS_state.on)
                    psState = ConfigParamsRead.PS_state.hold;
                return true;
            case Weekly_Program:
                weeklyProgram = args;
                if (args.length > 1 && psState == ConfigParamsRead.PS_state.off)
                    psState = ConfigParamsRead.PS_state.hold;
                else if (args.length == 1 && delayMinutes == 0 && psState == ConfigParamsRead.PS_state.hold)
                    psState = ConfigParamsRead.PS_state.off;
                return true;
            case repeat_weekly_scheduler_flag:
                weeklyRepeat = args[0] == 1;
                return true;
            case RTC:
                rtc = args;
                return true;
            case Feature_Enable_OR_Disable:
                features = args[1];
                return true;
            case Led_Settings:
                ledCode = args[0] & 0xFF;
                return true;
            default:
                return false;
        }
    }

    private byte[] get(CommandType type) {
        switch (type) {
            case PS_State:
                return new byte[]{psState.CODE};
            case Working_Clean_Mode:
                return new byte[]{cleanMode.CODE};
            case Cycle_Time:
                return new byte[]{(byte) cycleUnits};
            case delay_time:
                return new byte[]{(byte) delayMinutes, (byte) (delayMinutes >> 8)};
            case Weekly_Program:
                return weeklyProgram;
            case repeat_weekly_scheduler_flag:
                return new byte[]{(byte) (weeklyRepeat ? 1 : 0)};
            case RTC:
                return rtc;
            case FW_version:
                return Arrays.copyOf(firmware.getBytes(StandardCharsets.US_ASCII), 43);
            case Feature_Enable_OR_Disable:
                return new byte[]{0, (byte) features};
            default:
                return null;
        }
    }

    /** The layout InternalParamsRead decodes. */
    private byte[] internalParameters() {
        ByteBuffer buffer = ByteBuffer.allocate(29 + 7 * errorLog.size()).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) dolType).putShort((short) pcbHours).putShort((short) turnCounter)
                .putShort((short) programCS).putShort((short) partCycles).putShort((short) dolCycle)
                .put(cleanMode.CODE).put((byte) cycleUnits).put((byte) poolLength).put((byte) climbEvery)
                .put((byte) motor).put((byte) filterStatus).put((byte) 0).put((byte) 0)
                .put(Arrays.copyOf(serial.getBytes(StandardCharsets.US_ASCII), 8))
                .put((byte) errorLog.size());
        for (int[] entry : errorLog) {
            buffer.put((byte) entry[0]).putShort((short) entry[1]).put((byte) entry[2])
                    .putShort((short) entry[3]).put((byte) entry[4]);
        }
        return buffer.array();
    }

    private static byte[] reply(byte command, ErrorCode error, byte... payload) {
        byte[] packet = new byte[payload.length + 4];
        packet[0] = DolphinData.MARKER;
        packet[1] = command;
        packet[2] = (byte) error.ordinal();
        System.arraycopy(payload, 0, packet, 3, payload.length);
        DolphinData.updateCRC(packet);
        return packet;
    }
}
