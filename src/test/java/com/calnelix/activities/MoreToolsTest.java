package com.calnelix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calnelix.R;
import com.calnelix.start.AppDriver;
import com.calnelix.start.Journey;
import com.cymeria.mydolphin.activities.ColorChooserActivity;
import com.cymeria.mydolphin.activities.LedSettingsActivity;
import com.cymeria.mydolphin.activities.WebViewActivity;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.model.data.BTCommand;
import com.cymeria.mydolphin.model.data.ConfigParamsRead.PS_state;
import com.cymeria.mydolphin.stub.PowerSupplyStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/**
 * The More menu's tools, each from the start (signed in, connected to the stand-in, main menu,
 * More): power-supply features, links and info, LED settings, search for another robot, servo
 * calibration.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreToolsTest {

    private final AppDriver driver = new AppDriver();
    /**
     * Set by toMore, so it is null until a test has called it.
     */
    private PowerSupplyStandIn robot;

    @Test
    public void powerSupplyFeaturesShowAndApply() throws Exception {
        MoreActivity more = toMore();
        // The feature mask is set after More is open, so the power-supply screen reads it when it
        // opens.
        robot.features = 0x08; // the power supply has only the cycle (clean mode) feature on
        click(more, R.id.more_power_supply_btn); // offered: version 8.26 is below 10
        // "Disabled" appears only once the features have been read, so it shows the reply has
        // arrived.
        assertTrue(driver.runUntil(() -> driver.top() instanceof PowerSupplyActivity && texts().contains("Disabled"), 10000));
        // The rows are found from the first "Clean mode" text. The next six view texts must be the
        // three names, each with its state, in this order.
        int first = texts().indexOf("Clean mode");
        assertEquals(Arrays.asList("Clean mode", "Enabled", "Weekly timer", "Disabled", "Delay mode", "Disabled"),
                texts().subList(first, first + 6));
        // the backend row turns all three on and locks the boxes
        CheckBox weekly = driver.top().findViewById(R.id.ps_weekly_timer_checkbox);
        assertTrue(weekly.isChecked());
        // The box is checked but disabled, so the test cannot toggle it.
        assertFalse(weekly.isEnabled());
        click(driver.top(), R.id.btn_save);
        assertTrue(driver.runUntil(() -> texts().contains("Features are set"), 10000));
        assertEquals(0x0E, robot.features);
    }

    @Test
    public void linksAndInfo() throws Exception {
        click(toMore(), R.id.more_link_info_btn);
        assertTrue(driver.runUntil(() -> texts().contains("8.26"), 10000));
        assertTrue(texts().contains("1.0.19"));
        Activity info = driver.top();
        assertEquals("https://example.com/guide", openedPage(info, R.id.quick_guide));
        assertEquals("https://example.com/troubleshooting", openedPage(info, R.id.troubleshoot_guide));
        click(info, R.id.website);
        // Website and rating open through ACTION_VIEW intents, which Robolectric queues instead of
        // starting.
        assertEquals("https://example.com", nextIntent(Intent.ACTION_VIEW));
        click(info, R.id.rate);
        assertEquals("market://details?id=com.calnelix", nextIntent(Intent.ACTION_VIEW));
        click(info, R.id.contact_us);
        // mail and web page on one tap (the latest start comes first)
        assertEquals("https://example.com/contact", nextIntent(Intent.ACTION_VIEW));
        assertEquals("mailto:", nextIntent(Intent.ACTION_SENDTO));
    }

    @Test
    public void ledSettingsSendTheCode() throws Exception {
        MoreActivity more = toMore();
        robot.psState = PS_state.on;
        // The LED test needs the robot on, read into the data manager before the info screen
        // opens.
        assertTrue(driver.runUntil(() -> DolphinDataManager.getInstance().getPS_state() == PS_state.on, 10000));
        click(more, R.id.more_link_info_btn);
        assertTrue(driver.runUntil(() -> texts().contains("8.26"), 10000));
        Activity info = driver.top();
        // constant red: the chooser opens and its colour comes back
        click(info, R.id.led_settings);
        assertTrue(driver.runUntil(() -> driver.top() instanceof LedSettingsActivity, 5000));
        Activity led = driver.top();
        click(led, R.id.led_switch);
        click(led, R.id.constant_light_button);
        assertTrue(driver.runUntil(() -> driver.top() instanceof ColorChooserActivity, 5000));
        click(driver.top(), R.id.color_red);
        // The colour chooser returns to the same LED screen instance, not a new one.
        assertTrue(driver.runUntil(() -> driver.top() == led, 5000));
        assertEquals("Red", ((TextView) led.findViewById(R.id.button_color_choose_constant)).getText().toString());
        saveAndLeave(led);
        // 0x12 is red, constant, as in the status LED rule: colour digit first, then behaviour.
        assertEquals(0x12, robot.ledCode);
        // switched off
        click(info, R.id.led_settings);
        assertTrue(driver.runUntil(() -> driver.top() instanceof LedSettingsActivity, 5000));
        // A second visit turns the switch off; saving then sends code 0x00.
        click(driver.top(), R.id.led_switch);
        saveAndLeave(driver.top());
        assertEquals(0x00, robot.ledCode);
    }

    @Test
    public void searchForAnotherRobotScansAgain() throws Exception {
        click(toMore(), R.id.more_link_info_btn);
        // once the screen has its version reply, as a person sees it
        assertTrue(driver.runUntil(() -> driver.top() instanceof GeneralActivityTech && texts().contains("8.26"), 10000));
        click(driver.top(), R.id.search_for_another_dolphin);
        answer(DialogInterface.BUTTON_POSITIVE);
        // 100 ms after confirming, the connected address and version are gone and the dol type is
        // back to 0.
        driver.run(100);
        DolphinDataManager data = DolphinDataManager.getInstance();
        assertNull(data.getConnectedDeviceAddress());
        assertNull(data.getmPSver());
        assertEquals(0, data.getmDolType());
        assertTrue(driver.runUntil(() -> driver.top() instanceof MainTechActivity, 5000));
        // The robot scan must list at least one robot within 20 s.
        assertTrue(driver.runUntil(() -> Journey.robotList(driver).getCount() > 0, 20000));
    }

    @Test
    public void servoCalibrationSucceedsOrFails() throws Exception {
        MoreActivity more = toMore();
        robot.failingTest = BTCommand.ARGS.CardTest_Servo_Calib;
        // shown: dol type 4000, version 8.26, made after April 2017 (backend row)
        click(more, R.id.more_calibration_btn);
        assertTrue(driver.runUntil(() -> driver.top() instanceof CalibrationActivity, 5000));
        // Opening calibration turns the robot on first.
        assertTrue(driver.runUntil(() -> robot.psState == PS_state.on, 5000));
        assertTrue(driver.runUntil(() -> texts().contains("Servo calibration failed"), 15000));
        assertFalse(robot.autoclean);
        click(driver.top(), R.id.calibration_img);
        // Leaving through the image turns the robot off.
        assertTrue(driver.runUntil(() -> robot.psState == PS_state.off, 5000));

        robot.failingTest = null;
        // Clears the failure and goes back through the main menu without signing in again; this
        // run must succeed.
        click(toMoreAgain(), R.id.more_calibration_btn);
        assertTrue(driver.runUntil(() -> texts().contains("Servo calibration succeeded"), 15000));
    }

    /** From the start to the More menu, once the main menu has read the robot. */
    private MoreActivity toMore() throws Exception {
        robot = Journey.toMainMenu(driver);
        return toMoreAgain();
    }

    private MoreActivity toMoreAgain() {
        // A non-zero dol type shows the main menu has read the robot, so More opens with the
        // robot's data.
        assertTrue(driver.runUntil(() -> driver.top() instanceof MainMenuActivity
                && DolphinDataManager.getInstance().getmDolType() != 0, 20000));
        click(driver.top(), R.id.main_menu_more_btn);
        assertTrue(driver.runUntil(() -> driver.top() instanceof MoreActivity
                && driver.top().findViewById(R.id.more_link_info_btn).isEnabled(), 10000));
        return (MoreActivity) driver.top();
    }

    private String openedPage(Activity from, int id) {
        click(from, id);
        assertTrue(driver.runUntil(() -> driver.top() instanceof WebViewActivity, 5000));
        // Reads the last URL the web view loaded, then closes the page and waits until the given
        // screen is back on top, so the next link starts from there.
        String url = shadowOf((WebView) driver.top().findViewById(R.id.web_view)).getLastLoadedUrl();
        driver.top().finish();
        assertTrue(driver.runUntil(() -> driver.top() == from, 5000));
        return url;
    }

    private static String nextIntent(String action) {
        // Takes the next queued started intent and checks its action. It fails if no start was
        // queued.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent.getDataString();
    }

    private void saveAndLeave(Activity led) {
        // Going back from the LED screen asks whether to save; the positive answer sends the code,
        // and the test waits until that screen is destroyed.
        led.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(driver.runUntil(() -> led.isDestroyed(), 10000));
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /** A tap on a view a person can see and use. */
    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Fails the test if the view is hidden or disabled, so a tap only works as it would for a
        // person.
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
    }

    /**
     * Texts of all views on the current top screen, so what it returns depends on which screen is
     * on top when it is called.
     */
    private List<String> texts() {
        return AppDriver.texts(driver.top());
    }

    /** Calibration asked for in hold and closed at once: later power taps only turn the robot off and on. */
    @Test
    public void calibrationLeftAtOnceLeavesNothingBehind() throws Exception {
        MoreActivity more = toMore();
        // The robot is put in hold and the test waits for the data manager to read it, so the
        // calibration tap starts from hold.
        robot.psState = PS_state.hold;
        assertTrue(driver.runUntil(() -> DolphinDataManager.getInstance().getPS_state() == PS_state.hold, 10000));
        click(more, R.id.more_calibration_btn); // off first, then calibration opens
        assertTrue(driver.runUntil(() -> driver.top() instanceof CalibrationActivity, 10000));
        click(driver.top(), R.id.calibration_img);
        // Leaving at once returns to the same More instance.
        assertTrue(driver.runUntil(() -> driver.top() == more, 5000));

        // A second hold after calibration. One power tap must only turn the robot off and keep
        // More on top, with nothing left from calibration.
        robot.psState = PS_state.hold; // a timer set on the power supply
        assertTrue(driver.runUntil(() -> DolphinDataManager.getInstance().getPS_state() == PS_state.hold, 10000));
        click(more, R.id.more_power_btn);
        driver.run(4000);
        assertTrue(driver.top() == more && robot.psState == PS_state.off);

        // The next power tap goes to the main menu. After 8 s the robot is on and its card test
        // field is 0, so no calibration step ran.
        click(more, R.id.more_power_btn);
        assertTrue(driver.runUntil(() -> driver.top() instanceof MainMenuActivity, 5000));
        driver.run(8000);
        assertTrue(robot.psState == PS_state.on && robot.cardTest == 0);
    }
}
