/*
 * Brings a Robolectric run to the scan screen or to the connected main menu. signedIn prepares the
 * start state, toScan launches the app and waits for MainTechActivity, and toMainMenu then picks
 * the robot. pick and robotList read the ListView of whatever activity is on top, so they find
 * nothing while another screen is in front.
 */
package com.calnelix.start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.widget.ListView;

import com.calnelix.activities.MainMenuActivity;
import com.calnelix.activities.MainTechActivity;
import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.Robot;
import com.cymeria.mydolphin.stub.PowerSupplyStandIn;

import org.robolectric.RuntimeEnvironment;

/**
 * The way from a fresh start to the main menu for tests of later jobs: the technician logged in
 * before (the prefs a login leaves), permissions granted, GPS on, the power supply in reach; the
 * launcher runs, the scan lists the stand-in, a tap connects and MainMenuActivity opens.
 */
public final class Journey {

    /**
     * Only static helpers, so no instances.
     */
    private Journey() {
    }

    /** Takes the driver to a connected main menu and returns the robot it is connected to. */
    public static PowerSupplyStandIn toMainMenu(AppDriver driver) throws Exception {
        PowerSupplyStandIn robot = toScan(driver);
        pick(driver, PowerSupplyStandIn.ADDRESS);
        // The message names the step whose 20 s wait ran out.
        assertTrue("main menu", driver.runUntil(() -> driver.top() instanceof MainMenuActivity, 20000));
        return robot;
    }

    /** Takes the driver to the scan screen (logged in, stand-in in reach) and returns the robot. */
    public static PowerSupplyStandIn toScan(AppDriver driver) throws Exception {
        // Prepared before launch, so the first screens already find the prefs, permissions and
        // robot.
        PowerSupplyStandIn robot = signedIn();
        driver.launch();
        assertTrue("scan screen", driver.runUntil(() -> driver.top() instanceof MainTechActivity, 20000));
        return robot;
    }

    /**
     * The state a fresh start finds: the technician logged in before (the prefs a login leaves),
     * permissions granted, GPS on, the power supply registered (in reach).
     */
    public static PowerSupplyStandIn signedIn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // commit writes synchronously, so the prefs are in place when launch runs.
        app.getSharedPreferences("com.calnelix.activities", Context.MODE_PRIVATE).edit()
                .putBoolean("first", false).putBoolean("did_Logged_in", true).putString("logged_user", "tech")
                .commit();
        return PowerSupplyStandIn.register();
    }

    /** Waits until the robot with this address is listed on the scan screen and taps it. */
    public static void pick(AppDriver driver, String address) {
        // Polls because the robot is listed only after the scan and validation find it.
        assertTrue("robot listed", driver.runUntil(() -> position(driver, address) >= 0, 20000));
        ListView list = robotList(driver);
        // The position is looked up again after the wait, since the list may have changed during
        // it.
        int position = position(driver, address);
        // The position also serves as the item id.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private static int position(AppDriver driver, String address) {
        ListView list = robotList(driver);
        // With no list the loop does not run and -1 comes back, so pick keeps waiting while
        // another screen is on top.
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if (((Robot) list.getItemAtPosition(i)).getID().equals(address)) return i;
        }
        return -1;
    }

    public static ListView robotList(AppDriver driver) {
        // Null on any screen other than MainTechActivity.
        return driver.top() instanceof MainTechActivity ? driver.top().findViewById(R.id.list_view) : null;
    }
}
