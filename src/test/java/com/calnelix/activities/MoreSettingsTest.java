package com.calnelix.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothGattCallback;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.calnelix.R;
import com.calnelix.start.AppDriver;
import com.calnelix.start.Journey;
import com.cymeria.mydolphin.activities.CycleTimeActivity;
import com.cymeria.mydolphin.activities.DelayActivity;
import com.cymeria.mydolphin.activities.ManualModeActivity;
import com.cymeria.mydolphin.activities.WeeklyTimerActivity;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.model.BluetoothLeService;
import com.cymeria.mydolphin.model.data.ConfigParamsRead.CleanMode;
import com.cymeria.mydolphin.model.data.ConfigParamsRead.PS_state;
import com.cymeria.mydolphin.stub.PowerSupplyStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J14-J19 from the start: signed in, connected to the power-supply stand-in, More from the main
 * menu, then each settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreSettingsTest {

    private final AppDriver driver = new AppDriver();
    /**
     * Set by more(), so it is null until a test has called that helper.
     */
    private PowerSupplyStandIn robot;

    /** The main menu's More button, once the main menu has read the robot in the given state. */
    private Activity more(PS_state state) throws Exception {
        robot = Journey.toMainMenu(driver);
        robot.psState = state;
        View button = driver.top().findViewById(R.id.main_menu_more_btn);
        assertTrue(driver.runUntil(() -> button.isEnabled()
                && DolphinDataManager.getInstance().getPS_state() == state, 10000));
        button.performClick();
        assertTrue(driver.runUntil(() -> driver.top() instanceof MoreActivity
                && driver.top().findViewById(R.id.more_delay_btn).isEnabled(), 10000));
        // Waits for the delay button to be enabled, as a sign that the More screen has finished
        // its own setup.
        return driver.top();
    }

    /**
     * Taps a button on the current top screen and waits up to 5 s for the given screen class to be
     * on top, then returns it.
     */
    private Activity open(int buttonId, Class<? extends Activity> screen) {
        driver.top().findViewById(buttonId).performClick();
        assertTrue(driver.runUntil(() -> screen.isInstance(driver.top()), 5000));
        return driver.top();
    }

    /**
     * Answers the latest dialog shown, so it must follow straight after the click that opened the
     * confirmation.
     */
    private static void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Takes the activity explicitly, unlike a driver.top() helper, so it still works on a screen
     * that is no longer on top.
     */
    private static String text(Activity activity, int stringId) {
        return NetworkManager.getInstance(activity).translateString(activity.getString(stringId));
    }

    private static String label(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** J14: the backend excludes waterline for this part, getModes(3016) has no ultraclean. */
    @Test
    public void cleanModeIsSetAndAnotherReplyIsAnError() throws Exception {
        more(PS_state.on);
        // The dol type changes after More is open, so the test waits until the data manager has
        // read 3016 before opening the clean-mode screen, which lays out its buttons from that
        // type.
        robot.dolType = 3016;
        assertTrue(driver.runUntil(() -> DolphinDataManager.getInstance().getmDolType() == 3016, 5000));
        Activity screen = open(R.id.more_clean_mode_btn, CleanModeTechActivity.class);
        ViewGroup buttons = screen.findViewById(R.id.buttons_wrapper);
        int[] visible = new int[5];
        // Reads the first five mode buttons: three are visible and the last two are gone for this
        // type.
        for (int i = 0; i < 5; i++) visible[i] = buttons.getChildAt(i).getVisibility();
        assertArrayEquals(new int[]{View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE}, visible);

        // Child 1 is fast mode. The label check below compares the screen's current-mode text with
        // that button's own text.
        buttons.getChildAt(1).performClick();
        answerYes();
        String fast = ((TextView) buttons.getChildAt(1)).getText().toString();
        assertTrue(driver.runUntil(() -> robot.cleanMode == CleanMode.fast_mode
                && label(screen, R.id.clean_mode_text).equals(fast), 5000));

        robot.refusedCleanMode = CleanMode.regular;
        buttons.getChildAt(0).performClick();
        answerYes();
        String error = text(screen, R.string.set_clean_mode_error);
        // Waits up to 15 s, so the refusal has time to come back and be shown.
        assertTrue(driver.runUntil(() -> AppDriver.texts(screen).contains(error), 15000));
        assertEquals(CleanMode.fast_mode, robot.cleanMode);
        assertEquals(fast, label(screen, R.id.clean_mode_text));
    }

    /** J15: the More button switches the robot to tic-tac and back; the label names the next action. */
    @Test
    public void ticTacTogglesAndItsLabelFollows() throws Exception {
        Activity more = more(PS_state.on);
        String turnOn = text(more, R.string.more_turn_on_tic_tac);
        String turnOff = text(more, R.string.more_turn_off_tic_tac);
        assertTrue(driver.runUntil(() -> label(more, R.id.more_tic_tac_btn).equals(turnOn), 5000));
        more.findViewById(R.id.more_tic_tac_btn).performClick();
        assertTrue(driver.runUntil(() -> robot.cleanMode == CleanMode.tic_tac
                && label(more, R.id.more_tic_tac_btn).equals(turnOff), 10000));
        more.findViewById(R.id.more_tic_tac_btn).performClick();
        assertTrue(driver.runUntil(() -> robot.cleanMode == CleanMode.regular
                && label(more, R.id.more_tic_tac_btn).equals(turnOn), 10000));
    }

    /** J16: getHours(4000) gives 1.5, 2.0 and 2.5 hours; 1.5 hours is 90 minutes, 15 units of 6. */
    @Test
    public void cycleTimeIsSetAndTheMainMenuShowsIt() throws Exception {
        more(PS_state.on);
        Activity screen = open(R.id.more_cycle_time_btn, CycleTimeActivity.class);
        ViewGroup buttons = screen.findViewById(R.id.buttons_wrapper);
        // Exactly three cycle times are offered. The labels are compared to untranslated English,
        // so the test relies on the default text.
        assertEquals(3, buttons.getChildCount());
        assertEquals("1.5 hours", ((Button) buttons.getChildAt(0)).getText().toString());
        assertEquals("2.5 hours", ((Button) buttons.getChildAt(2)).getText().toString());
        buttons.getChildAt(0).performClick();
        answerYes();
        assertTrue(driver.runUntil(() -> robot.cycleUnits == 15
                && label(screen, R.id.current_cycle_time_text).endsWith(": 1.5"), 5000));
        // Goes back through More to the main menu. The main menu must then show the new cycle time
        // as ": 1.5 hours", so the setting reached it as well.
        screen.findViewById(R.id.top_bar_back).performClick();
        assertTrue(driver.runUntil(() -> driver.top() instanceof MoreActivity, 5000));
        driver.top().findViewById(R.id.top_bar_back).performClick();
        assertTrue(driver.runUntil(() -> driver.top() instanceof MainMenuActivity
                && AppDriver.texts(driver.top()).contains(": 1.5 hours"), 5000));
    }

    /** J17: a delay of 2:05 is read; 3 hours stores 180 minutes; delay off turns the robot off. */
    @Test
    public void delayIsReadSetAndTurnedOff() throws Exception {
        // The delay screen is opened with the robot in hold.
        more(PS_state.hold);
        // 125 minutes is 2 hours and 5 minutes, which the screen must show as " 02:05".
        robot.delayMinutes = 125;
        Activity screen = open(R.id.more_delay_btn, DelayActivity.class);
        assertTrue(driver.runUntil(() -> label(screen, R.id.current_delay_time_text).endsWith(" 02:05"), 5000));
        ViewGroup buttons = screen.findViewById(R.id.buttons_layout_wrapper);
        buttons.getChildAt(3).performClick();
        answerYes();
        assertTrue(driver.runUntil(() -> robot.delayMinutes == 180
                && label(screen, R.id.current_delay_time_text).endsWith(" 03:00"), 5000));
        // The delay-off button, child 0, may be disabled while the set is in progress, so the test
        // waits for it before tapping.
        assertTrue(driver.runUntil(() -> buttons.getChildAt(0).isEnabled(), 5000));
        buttons.getChildAt(0).performClick();
        answerYes();
        // Confirming delay off turns the robot off and returns to More.
        assertTrue(driver.runUntil(() -> robot.psState == PS_state.off && driver.top() instanceof MoreActivity, 5000));
    }

    /** J18: Monday 08:30 is read; Wednesday 19:05 and the repeat flag are written on leaving. */
    @Test
    public void weeklyProgramAndRepeatAreShownAndSaved() throws Exception {
        more(PS_state.off);
        // The program is read as day, hour, minute triples ended by 0xFF, so this holds only
        // Monday 08:30.
        robot.weeklyProgram = new byte[]{1, 8, 30, (byte) 0xFF};
        Activity screen = open(R.id.more_weekly_timer_btn, WeeklyTimerActivity.class);
        ListView days = screen.findViewById(R.id.weekly_timer_days_view_ref);
        assertTrue(driver.runUntil(() -> AppDriver.texts(screen).contains("08:30"), 5000));
        // The repeat row must be shown once a program has been read.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.repeatWeeklyLayout).getVisibility());

        // Taps list position 3, and the id is passed as 3 too, so the day picker opens for that
        // entry.
        days.performItemClick(days.getChildAt(3), 3, 3);
        TimePicker picker = screen.findViewById(R.id.day_time_picker_time);
        picker.setHour(19);
        picker.setMinute(5);
        screen.findViewById(R.id.day_time_picker_set).performClick();
        // Toggles the repeat box. Nothing is sent yet: both changes are written when the screen is
        // left and the dialog is confirmed.
        screen.findViewById(R.id.weekly_repeat_checkbox).performClick();
        // the top bar's Back (Robolectric's onBackPressed skips the screen's own finish())
        screen.findViewById(R.id.top_bar_back).performClick();
        answerYes();
        assertTrue(driver.runUntil(() -> robot.weeklyRepeat && driver.top() instanceof MoreActivity, 5000));
        // The new triple 3, 19, 5 is added after the Monday one, and the 0xFF end stays last.
        assertArrayEquals(new byte[]{1, 8, 30, 3, 19, 5, (byte) 0xFF}, robot.weeklyProgram);
    }

    /** J19; More stays on top while the robot is read (nothing opens calibration unasked). */
    @Test
    public void manualModeOpensFromMore() throws Exception {
        more(PS_state.on);
        // Runs 8 s of robot reads. More must stay on top with no dialog showing, so nothing opened
        // by itself.
        driver.run(8000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(driver.top() instanceof MoreActivity && (dialog == null || !dialog.isShowing()));
        open(R.id.more_manual_mode_btn, ManualModeActivity.class);
    }

    /** A set the robot never answers ends, after 30 s, in the error and not in a lasting wait. */
    @Test
    public void cleanModeSetWithoutAnyReplyIsAnError() throws Exception {
        more(PS_state.on);
        Activity screen = open(R.id.more_clean_mode_btn, CleanModeTechActivity.class);
        ViewGroup buttons = screen.findViewById(R.id.buttons_wrapper);
        // Waits until the current mode is shown, so the first read has completed before the robot
        // goes silent.
        assertTrue(driver.runUntil(() -> label(screen, R.id.clean_mode_text).length() > 0, 5000));
        // the robot falls silent: nothing the app writes is answered
        shadowOf(BluetoothLeService.getBtGatt()).setGattCallback(new BluetoothGattCallback() { });
        buttons.getChildAt(1).performClick();
        answerYes();
        String error = text(screen, R.string.set_clean_mode_error);
        // The 35 s wait covers the 30 s reply limit plus time to show the error.
        assertTrue(driver.runUntil(() -> AppDriver.texts(screen).contains(error), 35000));
    }

    /** Fast mode on a 3016 robot keeps the cycle time it reports (180 minutes) for the menus. */
    @Test
    public void fastModeOnA3016KeepsItsCycleTime() throws Exception {
        more(PS_state.on);
        robot.dolType = 3016;
        // 30 units of 6 minutes is 180 minutes. The test waits for the data manager's cycle time
        // to read 180 before changing the mode.
        robot.cycleUnits = 30;
        assertTrue(driver.runUntil(() -> DolphinDataManager.getInstance().getCycleTime() == 180, 5000));
        Activity clean = open(R.id.more_clean_mode_btn, CleanModeTechActivity.class);
        ((ViewGroup) clean.findViewById(R.id.buttons_wrapper)).getChildAt(1).performClick();
        answerYes();
        assertTrue(driver.runUntil(() -> robot.cleanMode == CleanMode.fast_mode, 5000));
        clean.findViewById(R.id.top_bar_back).performClick();
        assertTrue(driver.runUntil(() -> driver.top() instanceof MoreActivity, 5000));
        Activity cycle = open(R.id.more_cycle_time_btn, CycleTimeActivity.class);
        // 180 minutes shows as "3.0" on the cycle-time screen after fast mode is set, so the mode
        // change did not alter it.
        assertTrue(driver.runUntil(() -> label(cycle, R.id.current_cycle_time_text).endsWith(": 3.0"), 5000));
        cycle.findViewById(R.id.top_bar_back).performClick();
        // More shows the same ": 3.0 hours", so every menu keeps the reported time.
        assertTrue(driver.runUntil(() -> driver.top() instanceof MoreActivity
                && AppDriver.texts(driver.top()).contains(": 3.0 hours"), 5000));
    }
}
