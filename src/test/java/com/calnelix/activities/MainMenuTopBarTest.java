package com.calnelix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calnelix.start.AppDriver;
import com.calnelix.start.Journey;
import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.activities.ManualModeActivity;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.model.data.ConfigParamsRead.PS_state;
import com.cymeria.mydolphin.stub.PowerSupplyStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J9-J13 on the main menu, connected to the power-supply stand-in: status, turn on, the top-bar
 * alert with reset, the signal and exit.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTopBarTest {

    /**
     * JUnit makes a new instance for each test, so each test starts with its own driver and its
     * own screen stack.
     */
    private final AppDriver driver = new AppDriver();

    /**
     * Resolves the resource on the current top screen, then passes it through NetworkManager's
     * translation, so the expected text is what the app would show and not the raw resource.
     */
    private String text(int id) {
        return NetworkManager.getInstance(driver.top()).translateString(driver.top().getString(id));
    }

    /**
     * Reads the text of a view on whatever screen is on top at the time of the call, so it must
     * only be used once the wanted screen is on top; the cast fails if the id is not a TextView.
     */
    private String label(int viewId) {
        return ((TextView) driver.top().findViewById(viewId)).getText().toString();
    }

    /**
     * Always clicks a button of the most recently shown dialog, so it must come straight after the
     * tap that opened the dialog it is meant to answer.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /** J9, J10: an idle robot offers turn-on; on, the top bar and the panel show its clean mode and cycle time. */
    @Test
    public void turnOnShowsStateCleanModeAndCycleTime() throws Exception {
        PowerSupplyStandIn robot = Journey.toMainMenu(driver);
        // The turn-on button only shows once the main menu has read the idle robot, so the test
        // waits up to 10 s instead of clicking at once.
        assertTrue(driver.runUntil(() -> driver.top().findViewById(R.id.turn_on_button).isShown(), 10000));
        driver.top().findViewById(R.id.turn_on_button).performClick();
        // Read right after the click with no wait, so the state label must change as part of the
        // click itself.
        assertEquals(text(R.string.top_bar_state_on), label(R.id.top_bar_state));
        String hours = "2.5 " + text(R.string.hours), mode = text(R.string.regular_mode_capital);
        // Cycle time and mode arrive only after later robot reads, hence the 15 s wait. The hours
        // text is matched inside the joined text of all views, while the mode must be a whole view
        // text.
        assertTrue(driver.runUntil(() -> AppDriver.texts(driver.top()).toString().contains(hours)
                && AppDriver.texts(driver.top()).contains(mode), 15000));
        assertEquals(PS_state.on, robot.psState);
    }

    /** J11: a robot error lights the alert, which offers reset; reset clears it in the robot. */
    @Test
    public void alertOffersResetWhichClearsTheError() throws Exception {
        PowerSupplyStandIn robot = Journey.toMainMenu(driver);
        robot.errorCode = 5;
        driver.run(4000);
        driver.top().findViewById(R.id.top_bar_alert).performClick();
        assertTrue(AppDriver.texts(driver.top()).contains(text(R.string.reset_mydolphin)));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(driver.runUntil(() -> robot.errorCode == 0, 5000));
    }

    /** J12: the signal icon reads the robot's RSSI. */
    @Test
    public void signalShowsTheRssi() throws Exception {
        PowerSupplyStandIn robot = Journey.toMainMenu(driver);
        // RSSI is set before the tap, so the refresh the tap starts reads the new value.
        robot.rssi = -75;
        driver.top().findViewById(R.id.top_bar_signal).performClick();
        // The label is the RSSI number followed by " dBm", so -75 shows as "-75 dBm".
        assertTrue(driver.runUntil(() -> label(R.id.top_bar_signal).equals("-75 dBm"), 5000));
    }

    /** J13: exit asks, then closes the app. */
    @Test
    public void exitAsksAndCloses() throws Exception {
        Journey.toMainMenu(driver);
        assertTrue(driver.top().findViewById(R.id.top_bar_exit).isShown());
        driver.top().findViewById(R.id.top_bar_exit).performClick();
        // The expected question is the two translated strings joined by a comma and a space; it
        // must equal one view text exactly.
        String question = text(R.string.app_closing) + ", " + text(R.string.are_you_sure);
        assertTrue(AppDriver.texts(driver.top()).contains(question));
        answer(DialogInterface.BUTTON_POSITIVE);
        driver.run(500);
        // Half a second after the positive answer no screen is left on top, which is how the test
        // sees that the app closed.
        assertNull(driver.top());
    }

    /** J12: a closed screen's top bar is left alone; only the open screens follow the signal. */
    @Test
    public void closedScreenIsNotRefreshed() throws Exception {
        PowerSupplyStandIn robot = Journey.toMainMenu(driver);
        // More is enabled only after the main menu has read an "on" robot, so the state is set
        // first and the test waits for the button.
        robot.psState = PS_state.on;
        assertTrue(driver.runUntil(() -> driver.top().findViewById(R.id.main_menu_more_btn).isEnabled(), 10000));
        driver.top().findViewById(R.id.main_menu_more_btn).performClick();
        assertTrue(driver.runUntil(() -> driver.top() instanceof MoreActivity
                && driver.top().findViewById(R.id.more_manual_mode_btn).isEnabled(), 10000));
        driver.top().findViewById(R.id.more_manual_mode_btn).performClick();
        assertTrue(driver.runUntil(() -> driver.top() instanceof ManualModeActivity, 5000));
        // Keeps the manual-mode screen after it closes, so its top bar can be compared once the
        // signal has changed.
        Activity manual = driver.top();
        // Records the signal text the manual screen showed while it was open.
        String signal = ((TextView) manual.findViewById(R.id.top_bar_signal)).getText().toString();
        manual.findViewById(R.id.top_bar_back).performClick();
        assertTrue(driver.runUntil(() -> driver.top() instanceof MoreActivity, 5000));
        driver.top().findViewById(R.id.top_bar_back).performClick();
        // RSSI changes only after both manual mode and More have been left, so only the main menu
        // is open to pick it up.
        robot.rssi = -75;
        assertTrue(driver.runUntil(() -> driver.top() instanceof MainMenuActivity
                && label(R.id.top_bar_signal).equals("-75 dBm"), 10000));
        // The closed manual screen still shows the old text, so closed screens drop out of the
        // signal refresh.
        assertEquals(signal, ((TextView) manual.findViewById(R.id.top_bar_signal)).getText().toString());
    }
}
