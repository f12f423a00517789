package com.cymeria.mydolphin.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calnelix.start.AppDriver;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.InternalParamsRead;
import com.cymeria.mydolphin.model.data.ParametersData;
import com.cymeria.mydolphin.stub.PowerSupplyStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * BluetoothLeService and BLEManager against the power-supply stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BleLayerTest {

    /**
     * Callback events as text, in order of arrival, so a whole sequence is checked with one
     * toString comparison.
     */
    private final List<String> mHeard = new ArrayList<>();
    private final AppDriver mDriver = new AppDriver();

    private final BleCallback mCallback = new BleCallback() {
        @Override public void onSetCleanModeComplete() { mHeard.add("set clean mode"); }
        @Override public void onGetCleanMode(ConfigParamsRead.CleanMode mode) { mHeard.add("clean mode " + mode); }
        @Override public void onSetCycleTimeComplete() { mHeard.add("set cycle"); }
        @Override public void onInternalParamsRead(InternalParamsRead read) { mHeard.add("cycle " + read.getCycleTime()); }
        @Override public void onTurnOnCmdComplete() { mHeard.add("on"); }
        @Override public void onTurnOffCmdComplete() { mHeard.add("off"); }
        @Override public void onGetStatusRead(com.cymeria.mydolphin.model.data.GetStatusRead read, Error error) {
            // The only callback that records an Error: its message replaces the status text.
            mHeard.add(error == null ? "status " + read.getPsState() : error.getMessage());
        }
    };

    @Test
    public void commandsReachTheStandInAndRepliesTheCallbacks() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        PowerSupplyStandIn robot = PowerSupplyStandIn.register();
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        assertTrue(service.initialize());
        assertTrue(service.connect(PowerSupplyStandIn.ADDRESS));
        // Runs the main looper so the connection callback and its broadcast happen before they are
        // read.
        idle();
        Intent connected = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(BluetoothLeService.ACTION_GATT_CONNECTED, connected.getAction());
        // Status 0 in the connected broadcast is the success case.
        assertEquals(0, connected.getIntExtra(BluetoothLeService.EXTRA_STATUS, -1));
        assertEquals(1, service.numConnectedDevices());

        BLEManager manager = BLEManager.getInstance();
        // BLEManager is a singleton, so the listener is removed at the end to keep it out of later
        // tests.
        manager.addBleListener(mCallback);
        manager.setCleanMode(ConfigParamsRead.CleanMode.fast_mode);
        manager.getCleanMode();
        manager.setCycleTime(120);
        manager.readInternalParams();
        manager.turnOnRobot();
        // All five commands are queued at once; the replies must arrive in the order they were
        // sent.
        heard(5);
        assertEquals(ConfigParamsRead.CleanMode.fast_mode, robot.cleanMode);
        // The cycle goes to the robot in units of six minutes: 120 minutes is sent as 20.
        assertEquals(20, robot.cycleUnits);
        assertEquals(ConfigParamsRead.PS_state.on, robot.psState);
        assertEquals("[set clean mode, clean mode fast_mode, set cycle, cycle 120, on]", mHeard.toString());
        // Connecting also reads the parameters: four errors and the serial number.
        assertEquals(4, ParametersData.getInstance().getErrors().size());
        assertEquals("A0102BAB", ParametersData.getInstance().getSN());

        // the status poll (the first one runs as the service starts), with an error for the alert
        robot.errorCode = 5;
        mHeard.clear();
        StatusUpdaterService poller = Robolectric.setupService(StatusUpdaterService.class);
        // The poller runs its first poll as it starts, so one status is heard before the listener
        // is added.
        heard(1);
        final int[] updates = {0};
        poller.addListener(() -> updates[0]++);
        manager.turnOffRobot();
        heard(3);
        assertEquals("[status on, off, status off]", mHeard.toString());
        // The listener is added after the first poll, so only the poll after turning off counts:
        // one update.
        assertEquals(1, updates[0]);
        assertEquals(ConfigParamsRead.PS_state.off, DolphinDataManager.getInstance().getPS_state());
        assertEquals("Error 5", DolphinDataManager.getInstance().getDolphinError());
        // Stops the poller so no further polls add entries to mHeard.
        poller.onDestroy();

        // a frame with a bad CRC gets the error reply
        mHeard.clear();
        BluetoothLeService.writeFrame(new byte[]{(byte) 0xAB, 0x20, 0x00});
        heard(1);
        assertEquals("[mErrorCode = CRC_ERROR]", mHeard.toString());
        manager.removeBleListener(mCallback);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the replies come until the callbacks have heard this many. */
    private void heard(int count) {
        // Passes mHeard as the assertion message, so a timeout shows what did arrive.
        assertTrue(mHeard.toString(), mDriver.runUntil(() -> mHeard.size() >= count, 10000));
    }
}
