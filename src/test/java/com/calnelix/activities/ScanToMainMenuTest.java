/*
 * Runs the technician app from launch to the scan screen and checks which devices it lists and
 * where a picked one leads. Devices are registered as PowerSupplyStandIn entries with a name and
 * an address, mostly after the scan screen is up, so they appear during a running scan. Journey
 * supplies the signed-in start state and taps list entries by address. runUntil polls the list
 * count or the top activity while time advances, and each test builds its own AppDriver.
 */
package com.calnelix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;

import com.calnelix.start.AppDriver;
import com.calnelix.start.Journey;
import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.activities.NeedNewAppActivity;
import com.cymeria.mydolphin.activities.NotFoundActivity;
import com.cymeria.mydolphin.activities.PwsNotRecognizeRobotActivity;
import com.cymeria.mydolphin.activities.TermsActivity;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.data.Robot;
import com.cymeria.mydolphin.model.BluetoothLeService;
import com.cymeria.mydolphin.stub.PowerSupplyStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * J4-J8 from the start, signed in, against the backend rows and the power-supply stand-ins: the
 * robots list, the validation, picking, and the screens the other robot types and no robot lead to.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanToMainMenuTest {

    /**
     * The tests register these three addresses under the names below and then pick each one by its
     * address.
     */
    private static final String MU_ONLY = "C4:BE:84:10:20:31", PWS = "C4:BE:84:10:20:33", IOT = "C4:BE:84:10:20:34";
    /** Names of power supplies of the tester's choosing, listed by no file of the app. */
    private static final String MU_ONLY_NAME = "11080917484A", PWS_NAME = "SPA_PWS", IOT_NAME = "IOT_B7_PWS";

    private final AppDriver driver = new AppDriver();

    /** J4, J5: each robot in reach is listed with its model from the backend, whatever its name; the picked one opens the main menu. */
    @Test
    public void robotsAreListedAndThePickedOneConnects() throws Exception {
        Journey.toScan(driver);
        // Together with the robot toScan registered, six devices are in reach; four must be
        // listed, while the device named Headset 3 and another brand's robot stay hidden.
        PowerSupplyStandIn.register(MU_ONLY_NAME, MU_ONLY);
        PowerSupplyStandIn.register("110304144445", "C4:BE:84:10:20:32");
        PowerSupplyStandIn.register(PWS_NAME, PWS);
        PowerSupplyStandIn.register(IOT_NAME, IOT);
        PowerSupplyStandIn.register("Headset 3", "C4:BE:84:10:20:35");
        // Exactly four entries, polled because each one is added only once its model data returns.
        assertTrue(driver.runUntil(() -> Journey.robotList(driver).getCount() == 4, 20000));
        List<String> texts = AppDriver.texts(driver.top());
        // The screen texts serve as the message, so a failure shows everything on screen.
        assertTrue(texts.toString(), texts.contains("Pool robot 4000"));
        assertTrue(texts.contains("A0809GHJ") && texts.contains(PWS_NAME) && texts.contains(IOT_NAME));
        assertFalse("another brand's robot is hidden", texts.contains("A0304DDE"));
        assertFalse("a device that is no robot is hidden", texts.contains("Headset 3"));
        // The count is shown as each robot is listed and catches up on the next scan result.
        assertTrue(driver.runUntil(() -> AppDriver.texts(driver.top()).contains("(4) devices"), 20000));

        // Picks the robot toScan registered.
        Journey.pick(driver, PowerSupplyStandIn.ADDRESS);
        assertTrue(driver.runUntil(() -> driver.top() instanceof MainMenuActivity, 20000));
        Robot picked = DolphinDataManager.getInstance().getCurrentRobot();
        // The serial and part name are those the backend holds for this robot.
        assertEquals("RS19061501", picked.getSerial());
        assertEquals("PN-4000", picked.getPartName());
        // The clean-mode exclusions for the part arrive after connecting, so the value is polled;
        // it must be a list holding only 3.
        assertTrue(driver.runUntil(() -> NetworkManager.getExcludeCleanMode("PN-4000").equals(Collections.singletonList(3)), 20000));
        // The power supply's version arrives over the link and is kept in DolphinDataManager.
        assertTrue(driver.runUntil(() -> "8.26".equals(DolphinDataManager.getInstance().getmPSver()), 10000));
        assertEquals(PowerSupplyStandIn.ADDRESS, DolphinDataManager.getInstance().getConnectedDeviceAddress());
    }

    /** J6: with no robot in reach NotFoundActivity opens after 30 s; "search again" scans again. */
    @Test
    public void noRobotGivesNotFoundAndSearchAgainScans() throws Exception {
        // Only signs in and does not launch, so the robot can be put out of reach before any scan
        // starts.
        PowerSupplyStandIn robot = Journey.signedIn();
        robot.inRange = false;
        driver.launch();
        assertTrue(driver.runUntil(() -> driver.top() instanceof MainTechActivity, 20000));
        // After 25 s the scan screen must still be on top, and NotFoundActivity must follow within
        // the next 10 s; together these place the switch between 25 and 35 s, around the 30 s
        // limit.
        driver.run(25000);
        assertTrue(driver.top() instanceof MainTechActivity);
        assertTrue(driver.runUntil(() -> driver.top() instanceof NotFoundActivity, 10000));

        // Brought back in reach before search again is tapped, so the new scan finds the robot.
        robot.inRange = true;
        driver.top().findViewById(R.id.cl_search_again).performClick();
        assertTrue(driver.runUntil(() -> driver.top() instanceof MainTechActivity, 5000));
        Journey.pick(driver, PowerSupplyStandIn.ADDRESS);
        assertTrue(driver.runUntil(() -> driver.top() instanceof MainMenuActivity, 20000));
    }

    /** J7: a power supply that reports no robot opens PwsNotRecognizeRobotActivity; "try again" opens the base scan screen, which asks for registration first. */
    @Test
    public void powerSupplyWithoutRobotAndTryAgain() throws Exception {
        Journey.toScan(driver);
        PowerSupplyStandIn.register(PWS_NAME, PWS);
        // This power supply reports no robot behind it.
        Journey.pick(driver, PWS);
        assertTrue(driver.runUntil(() -> driver.top() instanceof PwsNotRecognizeRobotActivity, 5000));

        driver.top().findViewById(R.id.cl_try_again).performClick();
        // Records each class seen on top at a poll, because top may be null while activities
        // change, and the wait ends as soon as TermsActivity has been on top.
        Set<Class<?>> shown = new HashSet<>();
        assertTrue(driver.runUntil(() -> {
            if (driver.top() != null) shown.add(driver.top().getClass());
            return shown.contains(TermsActivity.class);
        }, 5000));
    }

    /** J8: an IoT power supply opens NeedNewAppActivity with its name. */
    @Test
    public void iotPowerSupplyNeedsANewApp() throws Exception {
        Journey.toScan(driver);
        PowerSupplyStandIn.register(IOT_NAME, IOT);
        Journey.pick(driver, IOT);
        assertTrue(driver.runUntil(() -> driver.top() instanceof NeedNewAppActivity, 5000));
        Activity top = driver.top();
        // The default of 0 means a missing extra also fails the check.
        assertEquals(Robot.TYPE_IOTPWS, top.getIntent().getIntExtra("componentType", 0));
        assertTrue(AppDriver.texts(top).toString(), AppDriver.texts(top).toString().contains(IOT_NAME));
    }

    /** A robot found later is added after those listed before it; they stay in place while validated again. */
    @Test
    public void robotFoundLaterKeepsTheListOrder() throws Exception {
        Journey.toScan(driver);
        // Only the robot toScan registered at first.
        assertTrue(driver.runUntil(() -> Journey.robotList(driver).getCount() == 1, 20000));
        PowerSupplyStandIn.register(PWS_NAME, PWS);
        assertTrue(driver.runUntil(() -> Journey.robotList(driver).getCount() == 2, 20000));
        // Entries are compared by getID, which holds the device address, so the first-found robot
        // must stay at position 0 and the later one at 1.
        assertEquals(PowerSupplyStandIn.ADDRESS, ((Robot) Journey.robotList(driver).getItemAtPosition(0)).getID());
        assertEquals(PWS, ((Robot) Journey.robotList(driver).getItemAtPosition(1)).getID());
    }

    /** J5: the technician goes to another app while the picked robot connects; the app closes, no crash. */
    @Test
    public void anotherAppWhileConnectingClosesTheApp() throws Exception {
        Journey.toScan(driver);
        Journey.pick(driver, PowerSupplyStandIn.ADDRESS);
        // Picking started a GATT connection, so the pause below comes while the app is still
        // connecting.
        assertNotNull(BluetoothLeService.getBtGatt());
        // The activity manager is made to report another app's activity as the top task when the
        // pause runs.
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.topActivity = new ComponentName("com.example.home", "com.example.home.Home");
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(home));
        Activity scan = driver.top();
        // Pauses the scan screen directly through Instrumentation, as leaving for another app
        // would.
        new Instrumentation().callActivityOnPause(scan);
        driver.run(500);
        // Within 500 ms the paused screen must be destroyed and the test must have thrown nothing.
        assertTrue(scan.isDestroyed());
    }
}
