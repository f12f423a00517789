/*
 * Robolectric tests that launch the app through AppDriver and drive the login screen as a user
 * would. Each test waits with runUntil on a condition and a limit, answers the two permission
 * requests the form makes, types into the form and taps its buttons. It then checks the next
 * activity, toasts, dialog texts or stored preferences. The shared state is the app's preferences
 * and data directory, which some tests pre-fill before launch. loginForm is the usual start;
 * formShown stops before the token exists.
 */
package com.calnelix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.calnelix.R;
import com.calnelix.start.AppDriver;
import com.cymeria.mydolphin.data.NetworkManager;
import com.parse.ParseFile;
import com.parse.ParseQuery;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * J1-J3 from the launcher: the translation download, log in, forgot password, and the login form's
 * rules, against the Parse backend and the sign-in stand-in (stubs/backend/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();

    @Before
    public void locationOn() {
        // Runs before each test, so every launch sees the GPS provider enabled.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Starts the app, waits for the form and answers the permission dialogs with Allow. */
    private LoginActivity formShown() throws Exception {
        driver.launch();
        // The form counts as shown only once mSubmitBtn is set, not merely when LoginActivity is
        // on top.
        assertTrue(driver.runUntil(() -> driver.top() instanceof LoginActivity
                && ((LoginActivity) driver.top()).mSubmitBtn != null, 30000));
        LoginActivity login = (LoginActivity) driver.top();
        // Request codes 1 and then 2 must arrive in this order; allow asserts each code against
        // the latest request.
        allow(login, 1);
        allow(login, 2);
        return login;
    }

    /** The form as formShown leaves it, once its token has come. */
    private LoginActivity loginForm() throws Exception {
        LoginActivity login = formShown();
        // authToken is read by reflection. tapsBeforeTheTokenAreRefused skips this wait by calling
        // formShown.
        assertTrue(driver.runUntil(() -> ReflectionHelpers.getField(login, "authToken") != null, 10000));
        return login;
    }

    private void allow(Activity activity, int requestCode) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the latest request is checked, so each allow must come before the next request is
        // made.
        assertEquals(requestCode, request.requestCode);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // The answer comes back as the system sends it, through the activity's dispatch.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[request.requestedPermissions.length]);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // permission is answered as granted. dispatchRequestPermissionsResult is not public API,
        // so it is called by reflection.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, requestCode), ClassParameter.from(Intent.class, answer));
    }

    private void submit(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.registration_email)).setText(user);
        ((EditText) login.findViewById(R.id.registration_name)).setText(password);
        // The password goes into the field with id registration_name.
        login.findViewById(R.id.registration_submit_btn).performClick();
    }

    private SharedPreferences prefs() {
        // This is the activity's own preferences file, separate from the default preferences that
        // hold the translation path.
        return app.getSharedPreferences("com.calnelix.activities", Context.MODE_PRIVATE);
    }

    /** J3: a fresh start downloads the translation file, stores its path, and the form reads from it. */
    @Test
    public void freshStartDownloadsTranslationsForTheForm() throws Exception {
        LoginActivity login = loginForm();
        String path = PreferenceManager.getDefaultSharedPreferences(app).getString(Locale.getDefault().toString(), "");
        // The path doubles as the failure message and must lie inside the app's data directory.
        assertTrue(path, path.startsWith(app.getApplicationInfo().dataDir) && new File(path).isFile());
        String served = new String(Files.readAllBytes(Paths.get("src/main/assets/en_US.txt")), StandardCharsets.UTF_8);
        assertEquals(served, new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        JSONObject texts = new JSONObject(served);
        // The JSON maps English keys to shown text, so the form must display the mapped values of
        // these three keys.
        assertTrue(AppDriver.texts(login).containsAll(java.util.Arrays.asList(
                texts.getString("Please log in"), texts.getString("Log in"), texts.getString("Forgot password?"))));
        // "first" defaults to true here, so reading false shows the first-start path recorded
        // itself.
        assertFalse(prefs().getBoolean("first", true));
    }

    /** The stored file is what translateString reads on the next start; no download then. */
    @Test
    public void storedTranslationFileIsRead() throws Exception {
        File file = new File(app.getApplicationInfo().dataDir, "stored_en.txt");
        Files.write(file.toPath(), "{\"Log in\": \"Sign in now\"}".getBytes(StandardCharsets.UTF_8));
        // Pointing the locale key at the file before launch marks the translation as already
        // stored. Its one mapping differs from its key, so the shown text can only come from the
        // file.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Locale.getDefault().toString(), file.getPath()).commit();
        LoginActivity login = loginForm();
        assertTrue(AppDriver.texts(login).contains("Sign in now"));
    }

    /** J1: a known user opens MainTechActivity and is remembered. */
    @Test
    public void knownUserLogsIn() throws Exception {
        LoginActivity login = loginForm();
        submit(login, "tech", "tech1234");
        assertTrue(driver.runUntil(() -> driver.top() instanceof MainTechActivity, 10000));
        assertTrue(login.isFinishing());
        // did_Logged_in defaults to false and logged_user to null here, so neither assertion can
        // pass by default.
        assertTrue(prefs().getBoolean("did_Logged_in", false));
        assertEquals("tech", prefs().getString("logged_user", null));
    }

    @Test
    public void wrongPasswordShowsInvalidDialog() throws Exception {
        LoginActivity login = loginForm();
        submit(login, "tech", "wrong");
        assertTrue(driver.runUntil(() -> AppDriver.texts(login).contains("Invalid email or Password"), 10000));
        assertEquals(login, driver.top());
    }

    @Test
    public void emptyPasswordIsRefusedAndMarkedRed() throws Exception {
        LoginActivity login = loginForm();
        submit(login, "tech@example.com", "");
        // This is checked straight after the click with no runUntil, so the toast must be shown
        // during the click itself.
        assertEquals(login.getString(R.string.registration_error), ShadowToast.getTextOfLatestToast());
        // getCreatedFromResId shows which drawable resource each field's background came from.
        assertEquals(R.drawable.red_square, shadowOf(login.password.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.black_square, shadowOf(login.email.getBackground()).getCreatedFromResId());
    }

    /** J2: forgot password for a known email. */
    @Test
    public void forgotPasswordForKnownEmail() throws Exception {
        LoginActivity login = loginForm();
        ((EditText) login.findViewById(R.id.registration_email)).setText("tech@example.com");
        // registration_skip_btn is the control that starts the forgot-password flow.
        login.findViewById(R.id.registration_skip_btn).performClick();
        String sent = login.getString(R.string.forgot_password_sent);
        assertTrue(driver.runUntil(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    /** J3: a translation file that could not be saved is downloaded again on the next start. */
    @Test
    public void failedTranslationDownloadIsFetchedAgain() throws Exception {
        // A blocking Parse query for the file name the download uses in the data directory.
        String name = ((ParseFile) ParseQuery.getQuery("Translations").whereEqualTo("Local", "_en_US").getFirst().get("Android")).getName();
        File blocked = new File(app.getApplicationInfo().dataDir, name);
        // A directory with that name occupies the file's path, so saving the download fails;
        // mkdirs returning true also shows nothing was there before.
        assertTrue(blocked.mkdirs());
        loginForm();
        // delete succeeds only on an empty directory, so this also shows nothing was written into
        // it.
        assertTrue(blocked.delete());
        // the next start: a new process makes the translations again (as TestApp does)
        ReflectionHelpers.setStaticField(NetworkManager.class, "networkManager", null);
        // getInstance on the cleared singleton builds a new NetworkManager, which must fetch the
        // file again now that the path is free.
        NetworkManager.getInstance(app);
        assertTrue(driver.runUntil(() -> new File(PreferenceManager.getDefaultSharedPreferences(app)
                .getString(Locale.getDefault().toString(), "")).isFile(), 10000));
    }

    /** Log in and forgot password tapped before the Auth call has returned: the service refuses both, the form stays. */
    @Test
    public void tapsBeforeTheTokenAreRefused() throws Exception {
        List<Runnable> calls = new ArrayList<>();
        // Replaces the AsyncTask executor with the list's add, so each task from now on is stored
        // and run only by the thread below.
        ShadowPausedAsyncTask.overrideExecutor(calls::add); // the sign-in calls wait until released below
        // formShown is used rather than loginForm, so the taps can come before authToken is set.
        LoginActivity login = formShown();
        submit(login, "tech", "tech1234");
        login.findViewById(R.id.registration_skip_btn).performClick();
        // The queued tasks run in order on a separate thread; the refusal must still end in the
        // invalid-login dialog, with the form left on top.
        new Thread(() -> calls.forEach(Runnable::run)).start();
        assertTrue(driver.runUntil(() -> AppDriver.texts(login).contains("Invalid email or Password"), 10000));
        assertEquals(login, driver.top());
    }
}
