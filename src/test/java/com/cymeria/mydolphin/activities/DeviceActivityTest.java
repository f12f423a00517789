/*
 * Exercises the base app's screens: the MainActivity scan list leading to DeviceActivity, its
 * terms dialog and tiles, the main menu's update button, and scans without network. Tests either
 * walk the scan list or, through connect, start BluetoothLeService directly and store the
 * connected address in DolphinDataManager. Prefs written through DolphinApp.getSharedPreferences
 * stand for a registration done earlier, and PowerSupplyStandIn.register puts the robot in reach
 * before any screen opens. AppDriver polls the top activity while simulated time runs.
 */
package com.cymeria.mydolphin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calnelix.activities.MainMenuActivity;
import com.calnelix.start.AppDriver;
import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.model.BluetoothLeService;
import com.cymeria.mydolphin.model.data.ConfigParamsRead.PS_state;
import com.cymeria.mydolphin.stub.AdvertisingIdStandIn;
import com.cymeria.mydolphin.stub.PowerSupplyStandIn;
import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;
import java.util.List;

/**
 * J30: the base robot home screen opens connected to the power-supply stand-in and shows its status;
 * start cleaning turns it on; its tiles open their screens; the terms dialog shows while the terms
 * are not accepted, and accepting records it on the device's Devices row. J31: a screen's analytics
 * event reaches the Tracker stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {

    /**
     * The Robolectric application, used for permissions, system services and intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();

    @Test
    public void opensConnectedWithStatusTilesAndTerms() throws Exception {
        // the way there: registration done earlier, the robot in reach is listed on the base scan screen and picked
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Turns GPS on, as the scan screen would expect.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Marks registration as done, and sets the uniqueId that the Devices row is looked up by
        // below.
        DolphinApp.getSharedPreferences().edit().putBoolean("registered", true)
                .putString("uniqueId", AdvertisingIdStandIn.ID).apply();
        PowerSupplyStandIn robot = PowerSupplyStandIn.register();
        driver.open(new Intent(app, MainActivity.class));
        // Waits until the list is visible and holds the one robot in reach.
        assertTrue(driver.runUntil(() -> {
            ListView list = driver.top().findViewById(R.id.list_view);
            return list != null && list.isShown() && list.getCount() == 1;
        }, 20000));
        ListView list = driver.top().findViewById(R.id.list_view);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(driver.runUntil(() -> driver.top() instanceof DeviceActivity, 20000));
        Activity device = driver.top();
        // Start cleaning appears once the robot's status has been read.
        assertTrue(driver.runUntil(() -> texts().contains("Start cleaning"), 10000));
        // The OFF state and the -60 dBm signal shown on screen are what the robot reports.
        assertTrue(texts().contains("OFF") && texts().contains("-60 dBm"));

        // Set 1000 ms in the past, so a row updated from now on passes the strict greater-than
        // check below.
        Date start = new Date(System.currentTimeMillis() - 1000);
        // The newest dialog is the terms dialog, shown while accepted_terms is not set.
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts().contains("Updated terms"));
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The acceptance reaches the prefs asynchronously, so it is polled.
        assertTrue(driver.runUntil(() -> DolphinApp.getSharedPreferences().getBoolean("accepted_terms", false), 20000));
        // The accept tap must have updated this device's Devices row after start, with AcceptTerms
        // set to true.
        assertTrue(ParseQuery.getQuery("Devices").whereEqualTo("UDID", AdvertisingIdStandIn.ID)
                .whereGreaterThan("updatedAt", start).whereEqualTo("AcceptTerms", true).count() > 0);
        assertFalse(terms.isShowing());

        device.findViewById(R.id.turn_on_button).performClick();
        assertTrue(driver.runUntil(() -> texts().contains("ON") && texts().contains("Cleaning Now"), 5000));
        // The tap sent on to the robot, not only a change of label.
        assertEquals(PS_state.on, robot.psState);

        // Each tile must open its screen and come back to DeviceActivity.
        tile(R.id.action_control_btn, ManualModeActivity.class);
        tile(R.id.action_general_btn, GeneralActivity.class);
        // J31: the links screen's analytics event reaches the Tracker stand-in through TrackerManager
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(hit -> hit.msg.contains("&ea=Enter links and info screen")
                && hit.msg.contains("&ec=" + GeneralActivity.class.getName())));
    }

    /** J27: the main menu's software-update button only logs. */
    @Test
    public void softwareUpdateLogs() throws Exception {
        // Skips the screens and sets up the connection directly.
        connect();
        driver.open(new Intent(app, MainMenuActivity.class)).findViewById(R.id.main_menu_software_update_btn).performClick();
        driver.run(500);
        assertTrue(driver.top() instanceof MainMenuActivity);
        // The tap logs under the tag test, and the menu stays on top.
        assertEquals("update clicked", ShadowLog.getLogsForTag("test").get(0).msg);
    }

    /** What the screens before leave: registration skipped, the robot picked and connected. */
    private PowerSupplyStandIn connect() {
        // Location is not granted here because connect runs no scan.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        DolphinApp.getSharedPreferences().edit().putBoolean("registered", true)
                .putString("uniqueId", AdvertisingIdStandIn.ID).apply();
        PowerSupplyStandIn robot = PowerSupplyStandIn.register();
        // Creates the service through Robolectric, initializes it and connects to the robot's
        // address.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        service.initialize();
        service.connect(PowerSupplyStandIn.ADDRESS);
        // Runs the queued main-looper tasks, so the connection callbacks finish before any screen
        // opens.
        shadowOf(Looper.getMainLooper()).idle();
        // Records the address the screens read as the connected device.
        DolphinDataManager.getInstance().setConnectedDeviceAddress(PowerSupplyStandIn.ADDRESS);
        return robot;
    }

    private List<String> texts() {
        return AppDriver.texts(driver.top());
    }

    private void tile(int id, Class<? extends Activity> screen) {
        // Searches inside the limited action-buttons container, so a view with the same id
        // elsewhere is not hit.
        View button = driver.top().findViewById(R.id.main_screen_action_buttons_limited_ref).findViewById(id);
        assertTrue(button.isShown() && button.isEnabled());
        button.performClick();
        assertTrue(driver.runUntil(() -> screen.isInstance(driver.top()), 2000));
        // Finishing the tile's screen returns to DeviceActivity, where the next tile is looked up.
        driver.top().finish();
        assertTrue(driver.runUntil(() -> driver.top() instanceof DeviceActivity, 2000));
    }

    /** Offline, registration skipped before: the listed robot connects and its home screen opens. */
    @Test
    public void offlineSkippedRobotConnects() throws Exception {
        // Offline with GPS on.
        offlineScan(true);
        ListView list = driver.top().findViewById(R.id.list_view);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(driver.runUntil(() -> driver.top() instanceof DeviceActivity, 20000));
    }

    /** Offline with GPS off the scan runs without the service; leaving the screen stops it. */
    @Test
    public void offlineScanStopsWhenTheScreenCloses() throws Exception {
        offlineScan(false);
        driver.top().finish();
        driver.run(500);
        // No LE scan callbacks may remain registered with the adapter after the screen closes.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    /** Offline with GPS off the service is not bound yet: a tapped robot ends in the failure, not in endless connecting. */
    @Test
    public void offlineTapWithoutServiceShowsTheFailure() throws Exception {
        offlineScan(false);
        ListView list = driver.top().findViewById(R.id.list_view);
        list.performItemClick(list.getChildAt(0), 0, 0);
        driver.run(500);
        // No progress dialog may be left showing, and the status reads the failure instead.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        assertEquals("Connection failed", ((TextView) driver.top().findViewById(R.id.status)).getText().toString());
    }

    /** The base scan screen without network, registration skipped, until the robot in reach is listed. */
    private void offlineScan(boolean gps) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        // A null active network makes the device offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // skipped marks registration as skipped before.
        DolphinApp.getSharedPreferences().edit().putBoolean("registered", true).putBoolean("skipped", true)
                .putString("uniqueId", AdvertisingIdStandIn.ID).apply();
        PowerSupplyStandIn.register();
        driver.open(new Intent(app, MainActivity.class));
        assertTrue(driver.runUntil(() -> {
            ListView list = driver.top().findViewById(R.id.list_view);
            return list != null && list.isShown() && list.getCount() == 1;
        }, 20000));
    }
}
