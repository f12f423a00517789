/*
 * Drives the app from a connected main menu through the parameters-and-errors screen with its PDF
 * share, and through the self test that chooses an error and walks its forms. Before each test,
 * mainMenuRobotOn reaches the main menu through Journey and sets the returned PowerSupplyStandIn
 * to on. Tests then edit that robot's psState and errorLog, and read back what it received. The
 * small helpers tap views on whatever activity is on top, or buttons on the latest AlertDialog.
 * Between steps, driver.run and driver.runUntil advance time so that Bluetooth replies and timers
 * can arrive.
 */
package com.calnelix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calnelix.R;
import com.calnelix.start.AppDriver;
import com.calnelix.start.Journey;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.ErrorLogItem;
import com.cymeria.mydolphin.model.BluetoothLeService;
import com.cymeria.mydolphin.model.data.BTCommand;
import com.cymeria.mydolphin.model.data.ConfigParamsRead.PS_state;
import com.cymeria.mydolphin.stub.PowerSupplyStandIn;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * J24 parameters and errors with the PDF share, J25 the self test, from the main menu with the
 * power supply on; its firmware 8.26 asks for the robot off.
 */
@RunWith(RobolectricTestRunner.class)
public class ParamsAndSelfTestTest {

    /**
     * JUnit makes a new test instance for every test, so each test gets its own AppDriver and no
     * screen state carries over.
     */
    private final AppDriver driver = new AppDriver();
    private PowerSupplyStandIn robot;

    @Before
    public void mainMenuRobotOn() throws Exception {
        // toMainMenu returns the robot the app is connected to, so later changes to its fields
        // reach the app.
        robot = Journey.toMainMenu(driver);
        robot.psState = PS_state.on;
        // Gives the app 5000 ms of run time after the state change, before any test taps a button.
        driver.run(5000);
    }

    /**
     * Looks the id up on the activity on top at call time, so a screen change before the call
     * makes the lookup return null.
     */
    private void click(int id) {
        driver.top().findViewById(id).performClick();
    }

    /**
     * The argument is one of the DialogInterface.BUTTON_* constants, and the cast assumes the
     * newest dialog is an appcompat AlertDialog.
     */
    private static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    /** Taps Self test on the main menu and confirms its question. */
    private void startSelfTest() {
        click(R.id.main_menu_self_test_btn);
        // The 500 ms lets the confirmation question appear before its positive button is looked
        // up.
        driver.run(500);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private String text(int id) {
        return ((TextView) driver.top().findViewById(id)).getText().toString();
    }

    /**
     * Returns null until the list has an adapter, which is how the waits below detect that the log
     * has not loaded yet.
     */
    private ErrorLogItem firstError() {
        ListView list = driver.top().findViewById(R.id.errorsListView);
        return list.getAdapter() == null ? null : (ErrorLogItem) list.getAdapter().getItem(0);
    }

    @Test
    public void parametersErrorsAndPdf() throws Exception {
        click(R.id.main_menu_params_errors_btn);
        // Waits 1000 ms for the question asking for the robot to be off.
        driver.run(1000);
        dialogButton(DialogInterface.BUTTON_NEUTRAL); // in_order_must_be_turn_off: OK
        assertTrue(driver.runUntil(() -> firstError() != null, 20000));
        // Reading the parameters switched the robot off, as the question announced.
        assertEquals(PS_state.off, robot.psState);
        // Twelve fields are joined with single spaces and compared as one string, so a failure
        // shows every field at once.
        assertEquals("A0102BAB 4000 12 Meters 4M 2 1250 F9B4 310 REGULAR 130 42 0", String.join(" ",
                text(R.id.param_serial_no), text(R.id.param_dol_type), text(R.id.param_pool_length),
                text(R.id.param_climb_every), text(R.id.param_motor), text(R.id.param_part_cycle),
                text(R.id.param_program_cs), text(R.id.param_dol_cycle), text(R.id.param_clean_mode),
                text(R.id.param_pcb), text(R.id.param_turn_no), text(R.id.param_filter_state)));
        assertEquals("127:45", firstError().getTime()); // newest first

        // The new entry's ints appear in the PDF check below as Error 7, Time 128:03, Turn 43,
        // Value 1.
        robot.errorLog.add(new int[]{7, 128, 3, 43, 1});
        click(R.id.params_errors_refreshBtn);
        // Refresh must read the log again; the added entry is newest, so it becomes item 0.
        assertTrue(driver.runUntil(() -> firstError().getErrorCode() == 7, 20000));

        click(R.id.params_errors_shareBtn);
        // The share tap starts an ACTION_SEND activity, and the application's shadow hands back
        // that intent.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file name wraps the serial read above in MU_ and _Params.pdf, and the file is
        // offered through the app's FileProvider.
        assertEquals("content://com.calnelix.fileprovider/files/MU_A0102BAB_Params.pdf", uri.toString());
        // Reads the file behind that URI from the cache dir, so the PDF's content is checked and
        // not only the intent.
        File pdf = new File(driver.top().getCacheDir(), "files/MU_A0102BAB_Params.pdf");
        String content = PdfTextExtractor.getTextFromPage(new PdfReader(pdf.getPath()), 1);
        // The fragments cover the parameter header and two values, the errors header, the added
        // entry with its full row, and the oldest code-34 entry.
        for (String part : new String[]{"Robot Parameters:", "Serial number A0102BAB", "Program CS F9B4",
                "Errors log:", "Error 7\nTime: 128:03   Turn: 43   Value: 1", "Error 34\nTime: 120:10"}) {
            // The message carries the extracted page text, so a failure shows what the page held.
            assertTrue(part + " in " + content, content.contains(part));
        }
    }

    @Test
    public void selfTestFromTheChosenErrorToTheFinalForm() {
        startSelfTest();
        // The self test switches the robot off, reads the log and opens the form chosen for the
        // error.
        assertTrue(driver.runUntil(() -> driver.top() instanceof FormActivity, 20000));
        assertEquals(PS_state.off, robot.psState);
        assertEquals("1", driver.top().getIntent().getStringExtra("formId")); // error 12 -> script -> form 1
        assertTrue(AppDriver.texts(driver.top()).contains("Check that the impeller turns freely, see the manual."));

        click(R.id.formRightBtn); // Done: on, 30 s, auto-clean off, the card test of error 12
        // The wait is 60 s because Done includes a 30 s run before form 100 opens.
        assertTrue(driver.runUntil(() -> "100".equals(driver.top().getIntent().getStringExtra("formId")), 60000));
        // The robot received the impeller card test that belongs to error 12.
        assertEquals(BTCommand.ARGS.CardTest_Impeller.CODE, robot.cardTest);
        assertTrue(AppDriver.texts(driver.top()).contains("The self test is complete."));

        click(R.id.formRightBtn);
        assertTrue(driver.runUntil(() -> "Test finished".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void selfTestWithoutQualifyingErrorOffersTheLog() {
        // Index 1 is the first of the three code-12 entries (the log is stored oldest first), so
        // no code qualifies and the app asks about the log instead.
        robot.errorLog.remove(1); // error 12 only twice in a row
        startSelfTest();
        assertTrue(driver.runUntil(() -> AppDriver.texts(driver.top()).contains("Do you want to see the error log?"), 20000));
        // Answering yes must lead to ParametersAndErrorsActivity.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(driver.runUntil(() -> driver.top() instanceof ParametersAndErrorsActivity, 5000));
    }

    /** Form 1's text links its word "manual" to the form's link_URL. */
    @Test
    public void formTextLinksItsWord() {
        startSelfTest();
        assertTrue(driver.runUntil(() -> driver.top() instanceof FormActivity, 20000));
        TextView form = driver.top().findViewById(R.id.formText);
        // The text carries exactly one URL span.
        assertEquals(1, form.getUrls().length);
        assertEquals("http://127.0.0.1:8088/manual", form.getUrls()[0].getURL());
    }

    /** Done on form 6 (after the link came back) reads the parameters; back ends the test, and a late reply no longer reruns it. */
    @Test
    public void backOnForm6EndsItsParameterRead() throws Exception {
        // Opens form 6 directly with the extras it needs, skipping the earlier forms.
        driver.open(new Intent(driver.top(), FormActivity.class).putExtra("text", "Unplug the power supply, then plug it in.")
                .putExtra("button", "Done").putExtra("error", 12).putExtra("formId", "6"));
        shadowOf(BluetoothLeService.getBtGatt()).notifyDisconnection(PowerSupplyStandIn.ADDRESS); // the link drops and comes back
        // Waits for the form's Done button to be shown again after the reconnection.
        assertTrue(driver.runUntil(() -> driver.top().findViewById(R.id.formRightBtn).isShown(), 10000));
        click(R.id.formRightBtn);
        // Back is pressed straight after Done, while the parameter read is still pending.
        driver.top().onBackPressed();
        // 12 s of run time lets any late reply arrive.
        driver.run(12000);
        assertTrue(driver.top() instanceof MainMenuActivity);
        // A card test of 0 means the robot never received one, so the self test did not run again.
        assertEquals(0, robot.cardTest);
    }

    @Test
    public void parametersFromHoldLeaveNoSpinner() {
        robot.psState = PS_state.hold;
        // Waits until the app itself reports hold, so the tap below happens in that state.
        assertTrue(driver.runUntil(() -> DolphinDataManager.getInstance().getPS_state() == PS_state.hold, 10000));
        click(R.id.main_menu_params_errors_btn);
        driver.run(1000);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog); // the question is in front
        dialogButton(DialogInterface.BUTTON_NEUTRAL); // in_order_must_be_turn_off: OK
        assertTrue(driver.runUntil(() -> firstError() != null, 20000));
        // Checks every dialog shown during the test: once the errors are listed, none may be a
        // ProgressDialog that is still showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void selfTestFromTheErrorLogInParse() {
        // this account's errors come from Parse, Time in minutes: 12 at 125:30, 126:05 and 127:45
        RuntimeEnvironment.getApplication().getSharedPreferences("com.calnelix.activities", Context.MODE_PRIVATE)
                .edit().putString("logged_user", "qa.account@login.example").commit();
        // With this user signed in, the self test chooses from the account's log instead of the
        // robot's.
        startSelfTest();
        assertTrue(driver.runUntil(() -> driver.top() instanceof FormActivity, 20000));
        assertEquals("1", driver.top().getIntent().getStringExtra("formId"));
        // Error 12 is the code repeated three times in that account's log.
        assertEquals(12, driver.top().getIntent().getIntExtra("error", 0));
    }
}
