/*
 * Drives the app from the base scan screen through terms, registration and back, on a Robolectric
 * phone with permissions, Bluetooth and location set up by phone(). The tests share helpers that
 * must run in order: toRegistration() opens MainActivity and accepts the terms, submit() fills and
 * sends the form, and backToScan() waits for MainActivity and the BluetoothLeService start.
 * Signup, skip and the taken-email case are checked against the backend through ParseUser and
 * ParseQuery and against the app's shared preferences. AppDriver moves the looper on until each
 * expected screen is on top or a timeout fails the test.
 */
package com.cymeria.mydolphin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.calnelix.activities.MainTechActivity;
import com.calnelix.start.AppDriver;
import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.model.BluetoothLeService;
import com.cymeria.mydolphin.model.RegistrationManager;
import com.cymeria.mydolphin.stub.AdvertisingIdStandIn;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

/**
 * J28, J29: registration due on the base scan screen opens the terms, which show the backend's texts;
 * accept opens registration, which refuses bad input, signs the user up (or skips, writing a Devices
 * row) and hands back to the scan screen, which goes on to scan.
 */
@RunWith(RobolectricTestRunner.class)
public class TermsRegistrationTest {

    /**
     * One application and one AppDriver per test; every screen check goes through driver.top().
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();

    @Test
    public void termsThenRegistrationSignsUp() throws Exception {
        // Both bad inputs are sent from the same registration screen, so each toast must be raised
        // by the submit just made.
        toRegistration();
        assertEquals("Please fill in all the fields", submit("", ""));
        assertEquals("Please enter a valid email address", submit("tech@example", "Tech Seven"));
        // A timestamped address keeps each run off rows that earlier runs left in the backend.
        String email = "tech." + System.currentTimeMillis() + "@example.com";
        // Sent in upper case, yet the stored username is compared with the lower-case form, so the
        // sign-up must fold the case.
        submit(email.toUpperCase(), "Tech Seven");
        // Only the first "Tracker" log entry is read, so the submit event must be the first hit in
        // this test.
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("&ea=Registration submit"));
        backToScan();
        assertEquals(email, ParseUser.getCurrentUser().getUsername());
        ParseUser row = ParseUser.getQuery().whereEqualTo("username", email).getFirst();
        assertEquals("Tech Seven", row.getString("Name"));
        assertEquals("pentair", row.getString("Brand"));
        assertTrue(row.getBoolean("AcceptTerms"));
        assertTrue(DolphinApp.getSharedPreferences().getBoolean("registered", false));

        // a taken email logs in and updates the row
        ParseUser.logOut();
        // A one-slot array lets the callback lambda write a result; null means no reply yet.
        final Boolean[] result = {null};
        NetworkManager.getInstance(app).register(email, "Tech Eight", false, (success, e) -> result[0] = success);
        assertTrue(driver.runUntil(() -> result[0] != null, 10000));
        assertTrue(result[0]);
        // Signing up again with the same email must leave exactly one row, now carrying the new
        // name.
        assertEquals(1, ParseUser.getQuery().whereEqualTo("username", email).count());
        assertEquals("Tech Eight", ParseUser.getQuery().whereEqualTo("username", email).getFirst().getString("Name"));
    }

    @Test
    @Config(shadows = AdvertisingIdStandIn.class)
    public void skipWritesDevice() throws Exception {
        // One second back leaves margin, so a row stamped in the same second still passes
        // whereGreaterThan and rows from earlier runs are left out.
        Date start = new Date(System.currentTimeMillis() - 1000);
        toRegistration();
        driver.top().findViewById(R.id.registration_skip_btn).performClick();
        backToScan();
        assertTrue(ParseQuery.getQuery("Devices").whereEqualTo("UDID", AdvertisingIdStandIn.ID)
                .whereGreaterThan("createdAt", start).whereEqualTo("AcceptTerms", true).count() > 0);
        // The device is keyed by the advertising id from AdvertisingIdStandIn, which the skip also
        // stores as "uniqueId".
        assertEquals(AdvertisingIdStandIn.ID, DolphinApp.getSharedPreferences().getString("uniqueId", null));
        assertTrue(DolphinApp.getSharedPreferences().getBoolean("skipped", false));
        assertTrue(DolphinApp.getSharedPreferences().getBoolean("accepted_terms", false));
    }

    /** In tech, registration is reached when Bluetooth goes off on the scan screen (S4); it has no listener. */
    @Test
    public void techBluetoothOffRegistration() throws Exception {
        // Clears the static singleton so no RegistrationManager left by an earlier test carries
        // over into this one.
        ReflectionHelpers.setStaticField(RegistrationManager.class, "mInstance", null);
        phone();
        driver.open(new Intent(app, MainTechActivity.class));
        // Lets the scan screen settle before Bluetooth is turned off, so the state-change
        // broadcast reaches a running screen.
        driver.run(500);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        assertTrue(driver.runUntil(() -> driver.top() instanceof RegistrationActivity, 2000));
        submit("tech.again." + System.currentTimeMillis() + "@example.com", "Tech Seven");
        // The tech screen has to come back on top once the signup ends.
        assertTrue(driver.runUntil(() -> driver.top() instanceof MainTechActivity, 20000));
        assertTrue(DolphinApp.getSharedPreferences().getBoolean("registered", false));
    }

    /** The phone: permissions granted, Bluetooth and location on. */
    private void phone() {
        // Grants all three permissions and turns on Bluetooth and GPS, so nothing asks for them
        // and the scan screen's registration check is what decides the next screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void toRegistration() throws Exception {
        phone();
        driver.open(new Intent(app, MainActivity.class));
        assertTrue(driver.runUntil(() -> driver.top() instanceof TermsActivity, 2000));
        // Each terms button must show the page whose heading matches the text the backend holds
        // for it.
        assertEquals("Terms of use", show(R.id.terms_and_condition_btn));
        assertEquals("Privacy policy", show(R.id.privacy_policy_btn));
        // Accepting must open registration within two seconds.
        driver.top().findViewById(R.id.accept_btn).performClick();
        assertTrue(driver.runUntil(() -> driver.top() instanceof RegistrationActivity, 2000));
    }

    /** Clicks a terms button and returns the heading of the page the web view shows, then goes back. */
    private String show(int button) {
        driver.top().findViewById(button).performClick();
        assertTrue(driver.runUntil(() -> driver.top() instanceof WebViewActivity, 10000));
        // The page is read from the last loadDataWithBaseURL call on the web view, not from a URL.
        String html = shadowOf((WebView) driver.top().findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        // Finishing the web view and running the looper brings the terms screen back on top before
        // the next click.
        driver.top().finish();
        driver.run(100);
        // Keeps only the text between the h1 tags.
        return html.replaceAll(".*<h1>(.*)</h1>.*", "$1");
    }

    private String submit(String email, String name) {
        ((EditText) driver.top().findViewById(R.id.registration_email)).setText(email);
        ((EditText) driver.top().findViewById(R.id.registration_name)).setText(name);
        driver.top().findViewById(R.id.registration_submit_btn).performClick();
        // Returns the latest toast, which is how the form reports refused input.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Registration closes and its listener lets the scan screen go on: it starts the Bluetooth service. */
    private void backToScan() {
        assertTrue(driver.runUntil(() -> driver.top() instanceof MainActivity, 20000));
        // peek waits without consuming; getNextStartedService then takes the start and checks that
        // it is the Bluetooth service.
        assertTrue(driver.runUntil(() -> shadowOf(app).peekNextStartedService() != null, 2000));
        assertEquals(BluetoothLeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Another phone that registers an email already signed up does not get into that account. */
    @Test
    public void takenEmailFromAnotherPhoneIsRefused() throws Exception {
        String email = "tech.other." + System.currentTimeMillis() + "@example.com";
        // Two slots, one per register call, each null until its callback answers.
        final Boolean[] result = {null, null};
        NetworkManager.getInstance(app).register(email, "Tech Nine", false, (success, e) -> result[0] = success);
        assertTrue(driver.runUntil(() -> result[0] != null, 10000));
        assertTrue(result[0]);
        ParseUser.logOut();
        // Logging out and clearing preferences make the second call look like it comes from
        // another phone.
        DolphinApp.getSharedPreferences().edit().clear().commit();
        NetworkManager.getInstance(app).register(email, "Someone Else", false, (success, e) -> result[1] = success);
        assertTrue(driver.runUntil(() -> result[1] != null, 10000));
        assertFalse(result[1]);
        // The refusal must leave nobody logged in.
        assertEquals(null, ParseUser.getCurrentUser());
    }

    /** Location granted earlier: registration asks for Bluetooth at once; an interrupted request is no grant. */
    @Test
    public void registrationAsksForBluetoothWhenLocationWasGranted() throws Exception {
        // Only location is granted and Bluetooth is not, so registration itself has to ask.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        driver.open(new Intent(app, MainActivity.class));
        assertTrue(driver.runUntil(() -> driver.top() instanceof TermsActivity, 2000));
        driver.top().findViewById(R.id.accept_btn).performClick();
        assertTrue(driver.runUntil(() -> driver.top() instanceof RegistrationActivity, 2000));
        ShadowActivity.PermissionsRequest asked = shadowOf(driver.top()).getLastRequestedPermission();
        // Request code 2 with BLUETOOTH_SCAN first is the Bluetooth request registration makes.
        assertEquals(2, asked.requestCode);
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, asked.requestedPermissions[0]);
        // Empty permission and result arrays stand for an interrupted request; registration must
        // stay on top rather than take it as granted.
        driver.top().onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        driver.run(100);
        assertTrue(driver.top() instanceof RegistrationActivity);
    }
}
