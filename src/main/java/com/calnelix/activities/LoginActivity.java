/*
 * Runs a login screen. After the splash closes it asks for fine-location permission, and on
 * Android 12 and later for Bluetooth scan and connect, then binds the two buttons. If a stored
 * flag says a login already succeeded, it goes straight to MainTechActivity. Meanwhile onCreate
 * fires an Auth POST, and the token it returns is put on the shared request builder for later
 * login and forgot-password POSTs. Each call runs in a MakeAPI AsyncTask: doInBackground calls
 * callApi, which runs the request synchronously on the shared OkHttpClient, and onPostExecute
 * switches on the path to store the token, record the login or show a message. getToken must run
 * first, since it creates the client and builder the other calls reuse.
 */
package com.calnelix.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.cymeria.mydolphin.activities.BaseActivity;
import com.cymeria.mydolphin.data.Callback;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.model.RegistrationManager;
import com.cymeria.mydolphin.views.DialogFactory;
import com.calnelix.R;
import com.calnelix.SplashManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read once, when the class is loaded, from a string resource through the app-wide context;
     * each request URL is this prefix followed by one of the three path names below, e.g. BASE_URL
     * + "Auth" for the token call.
     */
    private static final String BASE_URL = com.cymeria.mydolphin.activities.DolphinApp.getContext().getString(R.string.sign_in_base_url);
    /**
     * These three are compile-time constants, which onPostExecute needs because it uses them as
     * switch case labels; errorMessage also compares against them to tell which call failed.
     */
    private static final String FORGOT_PASSWORD_URL = "ForgotPwd";
    private static final String LOGIN_URL = "Account";
    private static final String TOKEN_URL = "Auth";
    /**
     * Static and shared by all calls: each onCreate replaces it with a new dialog, the click
     * handlers show it, and both onPostExecute and the 30-second dismisser hide it.
     */
    private static ProgressDialog mLoginProgressBar = null;
    public EditText email;
    public EditText password;
    public ProgressBar mProgressBar;
    public RegistrationManager mRegistrationManager;
    public TextView mSkipBtn;
    public TextView mSubmitBtn;
    private static int LOGIN = 1;
    private static int FORGOT = 99;
    private String pass;
    private String userName;
    /**
     * Posted with a 30-second delay each time a login or reset request starts, so the progress
     * dialog is hidden even if no reply ever arrives.
     */
    private DialogTimeoutDismisser mDialogTimeoutDismisser;
    /**
     * Assigned in prepareActivity, which runs only after the splash closes; onPostExecute writes
     * the login flag and user name through it.
     */
    private SharedPreferences prefs;
    /**
     * Keys in the private prefs file: DID_LOGGED_IN is read by prepareActivity to skip this
     * screen, and LOGGED_USER holds the user name typed at login.
     */
    private static String DID_LOGGED_IN = "did_Logged_in";
    private static String LOGGED_USER = "logged_user";


    //Call transactions
    private Request request;
    /**
     * Created once in getToken and reused for every request; header() replaces any earlier
     * Authorization value, so each later request carries the latest token.
     */
    private Request.Builder requestBuilder;
    /**
     * Built in getToken with 30-second connect and read timeouts and a 10-second write timeout;
     * login and forgotPassword reuse it.
     */
    private OkHttpClient client;
    /**
     * Shared by all MakeAPI tasks: callApi stores the reply here, and doInBackground reads its
     * body straight after.
     */
    private Response response;
    /**
     * Points only to the latest task; each new call overwrites it, and onDestroy cancels whichever
     * task it holds.
     */
    private MakeAPI apiAsyncCall;
    /**
     * Set from the Auth reply in onPostExecute; stays null if that call failed or its JSON had no
     * token.
     */
    private String authToken;
    /**
     * Recomputed from the live permission state on each submit click; the permission callbacks
     * also set them.
     */
    private boolean hasLocationPermissions = false;
    private boolean hasNearbyPermissions = false;

    /**
     * Creates the dialog and starts the token request at once, while the splash is still showing;
     * view binding and the auto-login check wait for the splash listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        mLoginProgressBar = DialogFactory.getInstance().createProgressDialog(this);

        final boolean isTranslate = true;
        Log.d("TRANSLATED", "isTranslate = " + isTranslate);

        /**
         * Show the splash screen and prepare the activity once it closes.
         */
        SplashManager.getInstance().launchSplashScreen(LoginActivity.this, new SplashManager.OnSplashScreenClosedListener() {
            @Override
            public void onSplashScreenClosed(boolean isClosed) {
                prepareActivity();
            }
        });

        //calls auth api
        getToken();

    }

    /**
     * Returns true when fine location is NOT yet granted; onClick negates the result to get
     * hasLocationPermissions.
     */
    private boolean checkIfLocationPermission() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only on API 31 (Android 12) and later while BLUETOOTH_SCAN is not granted; on older
     * versions it is always false, so the Bluetooth check passes there.
     */
    private boolean checkIfScanBluetoothPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Request code for the location prompt, matched in onRequestPermissionsResult; the Bluetooth
     * prompt uses the literal 2.
     */
    private final int LOCATION = 1;

    /**
     * Starts the system prompt only when the permission is missing; the answer arrives later in
     * onRequestPermissionsResult, which is where the Bluetooth prompt gets chained.
     */
    private void askForLocationPermission(String permission, int requestCode) {
        // Request the permission unless it is already granted.
        if (ContextCompat.checkSelfPermission(LoginActivity.this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        } else {
            hasLocationPermissions = true;
        }
    }

    /**
     * Asks for scan and connect together under request code 2, but whether to ask at all depends
     * on the scan permission alone.
     */
    private void askForBluetoothPermission() {

        if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT}, 2);
        } else {
            hasNearbyPermissions = true;
        }
    }

    /**
     * Called from the splash callback. The location prompt comes first, then the views are bound;
     * if the stored flag is set, MainTechActivity is started and this activity finishes, though
     * the rest of the method still runs on the finishing instance.
     */
    private void prepareActivity() {


        askForLocationPermission(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION);


        mRegistrationManager = RegistrationManager.getInstance();
        email = findViewById(R.id.registration_email);
        password = findViewById(R.id.registration_name);
        mProgressBar = findViewById(R.id.registration_progressBar);

        mSkipBtn = findViewById(R.id.registration_skip_btn);
        mSkipBtn.setText(NetworkManager.getInstance(this).translateString(getString(R.string.forgot_password_title)));

        mSubmitBtn = findViewById(R.id.registration_submit_btn);
        mSubmitBtn.setText(NetworkManager.getInstance(this).translateString(getString(R.string.login_title)));

        mSkipBtn.setOnClickListener(this);
        mSubmitBtn.setOnClickListener(this);

        prefs = this.getSharedPreferences("com.calnelix.activities", Context.MODE_PRIVATE);

        if (prefs.getBoolean(DID_LOGGED_IN, false)) {
            Intent intent = new Intent(this, MainTechActivity.class);
            // CLEAR_TOP removes activities above an existing MainTechActivity in the task instead
            // of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

        ((TextView) findViewById(R.id.registartion_title)).setText(NetworkManager.getInstance(this).translateString(getString(R.string.login_reqeust)));
        ((TextView) findViewById(R.id.registration_name_title)).setText(NetworkManager.getInstance(this).translateString(getString(R.string.login_password)));
        ((TextView) findViewById(R.id.registration_email_title)).setText(NetworkManager.getInstance(this).translateString(getString(R.string.login_username)));

        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Created in the same main-thread pass that sets the click listeners, so it exists before
        // any click can post it.
        mDialogTimeoutDismisser = new DialogTimeoutDismisser();


    }


    /**
     * Submit re-checks both permissions, validates the fields, checks connectivity, then shows the
     * progress dialog and starts login; the forgot button checks only that some text was typed
     * before sending a reset request.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.registration_submit_btn:

                // Permissions are read again here rather than taken from the prompt callbacks, so
                // a change made in system settings is seen.
                hasLocationPermissions = !checkIfLocationPermission();
                hasNearbyPermissions = !checkIfScanBluetoothPermission();

                if (!hasLocationPermissions) {
                    // An indefinite snackbar stays until dismissed; its action opens this app's
                    // details page in system settings, where the permission can be granted, then
                    // dismisses the bar.
                    Snackbar snackbar = Snackbar
                            .make(view, R.string.permission_location_required, Snackbar.LENGTH_INDEFINITE);
                    ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(5);
                    snackbar.setActionTextColor(Color.parseColor("#58C8DF"));
                    snackbar.setAction(R.string.action_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                            snackbar.dismiss();
                        }
                    });
                    snackbar.show();
                    return;
                }
                // Reached only once location is granted; below Android 12 this check always
                // passes.
                if (!hasNearbyPermissions) {
                    Snackbar snackbar = Snackbar.make(view, R.string.permission_bluetooth_required, Snackbar.LENGTH_INDEFINITE);
                    ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(5);
                    snackbar.setActionTextColor(Color.parseColor("#58C8DF"));
                    snackbar.setAction(R.string.action_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                    snackbar.show();
                    return;
                }


                // The user name is trimmed, but the password is sent exactly as typed, spaces
                // included.
                userName = email.getText().toString().trim();
                pass = password.getText().toString();

                // Both fields must be non-empty and the password at least 2 characters: "a" goes
                // to the error branch, "ab" passes.
                if (!email.getText().toString().equals("")
                        && !password.getText().toString().equals("")
                        && password.length() >= 2) {

                    // Catches a user name made only of spaces: "   " passes the untrimmed check
                    // above but trims to empty and gets the error dialog.
                    if (userName.length() > 0 && pass.length() > 0) {
                        // With no network, the dialog's callback opens the Wi-Fi picker when it
                        // receives true; break skips the request so the progress dialog is never
                        // shown.
                        if (!NetworkManager.getInstance(this).isNetworkConnected(this)) {
                            DialogFactory.getInstance().noInternetDolphinAlertDialog(this, new Callback() {
                                @Override
                                public void onComplete(Object result, Error error) {
                                    if ((boolean) result) {
                                        startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                                    }
                                }
                            }).show();
                            break;
                        }
                        // The timeout is posted before the request starts, so the dialog closes
                        // after 30 seconds even if the task never completes.
                        GlobalData.getInstance().getHandler().postDelayed(mDialogTimeoutDismisser, 30 * 1000);
                        mLoginProgressBar.show();
                        login(userName, pass);

                    } else
                        DialogFactory.getInstance().createErrorMessageDialog(this, "Please insert email and password").show();
                } else {
                    // Invalid input shows a toast, then colours the fields: an email under 5
                    // characters turns red and any other resets to black, while the password only
                    // ever turns red here.
                    Toast.makeText(LoginActivity.this, NetworkManager.getInstance(LoginActivity.this).translateString(getResources().getString(R.string.registration_error)), Toast.LENGTH_SHORT).show();
                    if (email.getText().toString().equals("") || email.length() < 5)
                        email.setBackground(getResources().getDrawable(R.drawable.red_square));
                    else
                        email.setBackground(getResources().getDrawable(R.drawable.black_square));

                    if (password.getText().toString().equals("") || password.length() < 2)
                        password.setBackground(getResources().getDrawable(R.drawable.red_square));
                }

                break;
            case R.id.registration_skip_btn:
                // Unlike submit, this value is not trimmed, so a field holding only spaces is sent
                // as the reset address.
                userName = email.getText().toString();
                if (userName.length() > 0) {

                    if (!NetworkManager.getInstance(this).isNetworkConnected(this)) {
                        DialogFactory.getInstance().noInternetDolphinAlertDialog(this, new Callback() {
                            @Override
                            public void onComplete(Object result, Error error) {
                                if ((boolean) result) {
                                    startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                                }
                            }
                        }).show();
                        break;

                    }
                    GlobalData.getInstance().getHandler().postDelayed(mDialogTimeoutDismisser, 30 * 1000);
                    mLoginProgressBar.show();
                    forgotPassword(userName);
                } else
                    DialogFactory.getInstance().createErrorMessageDialog(this, NetworkManager.getInstance(this).translateString("Please insert email")).show();
                break;
        }

    }


    /**
     * Must run first: it creates the client and request builder that login and forgotPassword
     * reuse, then posts the key pair to the Auth path; onPostExecute stores the returned token in
     * authToken.
     */
    public void getToken() {


        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new HttpLoggingInterceptor()
                        .setLevel(HttpLoggingInterceptor.Level.BASIC)).build();

        requestBuilder = new Request.Builder();
        // Every request from this builder carries this header; Authorization is added later to the
        // same builder.
        requestBuilder.addHeader("Content-Type", "application/json");

        apiAsyncCall = new MakeAPI(this);
        apiAsyncCall.setUrl(TOKEN_URL);
        apiAsyncCall.setObject(new TokenRequest("YOUR_VERIFICATION_KEY", "YOUR_API_KEY"));
        apiAsyncCall.execute();

    }

    /**
     * authToken holds whatever the Auth call has returned by the time of the click. It stays null
     * until that response has been handled in onPostExecute; until then the request goes without
     * the header, and the service's refusal shows as an error.
     */
    public void login(String username, String password) {


        // header() replaces rather than adds, so repeated login attempts do not stack
        // Authorization headers.
        if (authToken != null) requestBuilder.header("Authorization", authToken);

        // A fresh task each time, since an AsyncTask can be executed only once.
        apiAsyncCall = new MakeAPI(this);
        apiAsyncCall.setUrl(LOGIN_URL);
        apiAsyncCall.setObject(new LoginRequest(username, password));
        apiAsyncCall.execute();

    }

    /**
     * Same flow as login, against the ForgotPwd path, sending only the address as a JSON object
     * with the key Email.
     */
    public void forgotPassword(String emailAddress) {


        if (authToken != null) requestBuilder.header("Authorization", authToken);

        apiAsyncCall = new MakeAPI(this);
        apiAsyncCall.setUrl(FORGOT_PASSWORD_URL);
        apiAsyncCall.setObject(new ForgotPasswordRequest(emailAddress));
        apiAsyncCall.execute();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the blocking OkHttp call; a cancelled AsyncTask skips
        // onPostExecute, so no dialog or toast appears on the destroyed screen.
        if (apiAsyncCall != null) {
            apiAsyncCall.cancel(true);
            apiAsyncCall = null;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * True only for non-empty text that matches the platform's email address pattern.
     */
    private static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Grants lead onward: a granted location permission opens the GPS settings screen when GPS is
     * off, or else, on Android 12 and later, raises the Bluetooth prompt. Refusals set the
     * matching flag false and show a snackbar.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Reads the current state of the first permission in the request rather than grantResults;
        // for code 2 that is BLUETOOTH_SCAN.
        if (ActivityCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == LOCATION) {
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                boolean isGPS = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                // When GPS is off, the Bluetooth prompt is not raised from here; the submit
                // click's check later points the user to app settings for it.
                if (!isGPS) {
                    turnGPSOn();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    askForBluetoothPermission();
                }
            }
        } else {
            // A refusal raises no new prompt: an indefinite snackbar is anchored to the submit
            // button, and its OK action only dismisses it.
            if (requestCode == LOCATION) {
                hasLocationPermissions = false;
                Snackbar snackbar = Snackbar
                        .make(mSubmitBtn, R.string.permission_needed, Snackbar.LENGTH_INDEFINITE);
                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(5);
                snackbar.setActionTextColor(Color.parseColor("#58C8DF"));
                snackbar.setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                    }
                });
                snackbar.show();
            } else if (requestCode == 2) {
                hasNearbyPermissions = false;
                Snackbar snackbarBluetooth = Snackbar
                        .make(mSubmitBtn, R.string.permission_bluetooth_needed, Snackbar.LENGTH_INDEFINITE);
                ((TextView) snackbarBluetooth.getView().findViewById(R.id.snackbar_text)).setMaxLines(5);
                snackbarBluetooth.setActionTextColor(Color.parseColor("#58C8DF"));
                snackbarBluetooth.setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbarBluetooth.dismiss();
                    }
                });
                snackbarBluetooth.show();
            }
        }
    }

    /**
     * Opens the system location-source screen; nothing here checks whether GPS was switched on
     * afterwards.
     */
    private void turnGPSOn() {
        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Runs on the AsyncTask worker thread and blocks until a reply or a timeout. Gson turns the
     * object into JSON, e.g. a LoginRequest becomes {"Username":...,"Password":...}, which is
     * posted to BASE_URL plus restUrl. Returns true only for a 2xx status with a body; any
     * exception, timeouts included, gives false.
     */
    private boolean callApi(String restUrl, Object object) {
        request = requestBuilder.url(BASE_URL + restUrl)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(object)))
                .build();

        try {
            // The reply goes into the shared field rather than being returned, so doInBackground
            // reads its body right after this returns.
            response = client.newCall(request).execute();
            return response.isSuccessful() && response.body() != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Runs on the shared handler 30 seconds after a request starts; it skips a finishing activity
     * and an already hidden dialog, so firing after onPostExecute has dismissed the dialog does
     * nothing.
     */
    private class DialogTimeoutDismisser implements Runnable {

        @Override
        public void run() {
            if (!isFinishing()) {
                if (mLoginProgressBar.isShowing())
                    mLoginProgressBar.dismiss();
            }
        }

    }

    //class for gson use
    class LoginRequest {

        /**
         * Gson writes these fields under the keys Username and Password, so renaming the Java
         * fields does not change the JSON payload.
         */
        @SerializedName("Username")
        private String username;
        @SerializedName("Password")
        private String password;

        public LoginRequest(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    private class TokenRequest {

        /**
         * Sent under the lowercase keys verificationkey and apikey in the Auth request body.
         */
        @SerializedName("verificationkey")
        String verificationkey;
        @SerializedName("apikey")
        String apikey;

        public TokenRequest(String verificationkey, String apikey) {
            this.verificationkey = verificationkey;
            this.apikey = apikey;
        }
    }

    private class TokenResponse {
        /**
         * Filled by Gson from the "token" key; a reply without it leaves token null, and therefore
         * authToken too.
         */
        @SerializedName("token")
        String token;

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

    private class ForgotPasswordRequest {
        @SerializedName("Email")
        String email;

        public ForgotPasswordRequest(String email) {
            this.email = email;
        }
    }

    private class LoginResponse {
        /**
         * Login and forgot-password replies both parse into this; only the exact value "success"
         * counts, and a missing status is null and fails.
         */
        @SerializedName("status")
        String status;

        public String getStatus() {
            return status;
        }
    }


    //MakeAPI Class
    private class MakeAPI extends AsyncTask<Void, Void, ResponseBody> {

        /**
         * The request path, also used as the switch key in onPostExecute and errorMessage; it must
         * be one of the three path constants.
         */
        private String url;
        private Object object;
        /**
         * Weak, so a task still running after the screen is gone does not keep it in memory;
         * onPostExecute returns early if it was cleared.
         */
        private WeakReference<LoginActivity> activityReference;

        private MakeAPI(LoginActivity context) {
            activityReference = new WeakReference<LoginActivity>(context);
        }

        private void setUrl(String url) {
            this.url = url;
        }

        public void setObject(Object object) {
            this.object = object;
        }

        @Override
        protected ResponseBody doInBackground(Void... voids) {
            // Returns null for a failed call or a failed read; onPostExecute shows an error for
            // null.
            if (callApi(url, object)) {
                // The body is read here, off the main thread; onPostExecute reads the copy in memory.
                try {
                    return ResponseBody.create(response.body().contentType(), response.body().bytes());
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            } else return null;
        }

        @Override
        protected void onPostExecute(ResponseBody responseBody) {
            super.onPostExecute(responseBody);
            // Dismissed before anything else, so even the Auth reply hides a progress dialog
            // opened in the meantime.
            if (mLoginProgressBar.isShowing()) {
                mLoginProgressBar.dismiss();
            }
            LoginActivity activity = activityReference.get();
            // Nothing is shown for a destroyed or finishing screen; the dialog was already
            // dismissed above.
            if (activity == null || activity.isFinishing()) return;
            if (responseBody != null) {

                try {
                    // string() reads the copied body in full and can be called only once.
                    String response = responseBody.string();
                    switch (url) {
                        //Auth
                        case TOKEN_URL:
                            // Gson returns null for a JSON null or empty body, so the check keeps
                            // authToken null instead of throwing.
                            TokenResponse tokenResponse = new Gson().fromJson(response, TokenResponse.class);
                            authToken= tokenResponse != null ? tokenResponse.getToken() : null;
                            break;
                        case LOGIN_URL:
                            // The plain-text body "unauthorized" is checked before parsing; any
                            // other body that is not valid JSON lands in the catch below and shows
                            // the same error.
                            if (!response.equals("unauthorized")) {
                                LoginResponse loginResponse = new Gson().fromJson(response, LoginResponse.class);
                                if (loginResponse != null && "success".equals(loginResponse.getStatus())) {
                                    // Two separate apply() calls write the flag and the user. Only
                                    // the flag decides the auto-login in prepareActivity.
                                    prefs.edit().putBoolean(DID_LOGGED_IN, true).apply();
                                    prefs.edit().putString(LOGGED_USER, email.getText().toString()).apply();
                                    // Unlike the auto-login path, no CLEAR_TOP flag is added; this
                                    // screen finishes so Back does not return to it.
                                    Intent intent = new Intent(activity, MainTechActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    errorMessage();
                                }
                            } else {
                                errorMessage();
                            }
                            break;
                        case FORGOT_PASSWORD_URL:
                            if (!response.equals("unauthorized")) {
                                LoginResponse loginResponse = new Gson().fromJson(response, LoginResponse.class);
                                if (loginResponse != null && "success".equals(loginResponse.getStatus())) {
                                    // Success only shows a toast; the screen stays open for the
                                    // user to log in.
                                    Toast.makeText(activity, NetworkManager.getInstance(activity.getApplicationContext()).translateString(getString(R.string.forgot_password_sent)), Toast.LENGTH_SHORT).show();
                                } else {
                                    errorMessage();
                                }
                            } else {
                                errorMessage();
                            }
                            break;
                    }

                } catch (IOException | JsonSyntaxException e) {
                    // An unreadable body or malformed JSON ends like any other failure.
                    e.printStackTrace();
                    errorMessage();
                }

            } else {
                errorMessage();
            }

            if (mLoginProgressBar.isShowing()) {
                mLoginProgressBar.dismiss();
            }

        }

        /**
         * Auth failures show only a short toast; login and reset failures both show the same
         * invalid email or password dialog, whatever the cause, network errors included.
         */
        private void errorMessage() {
            if (url.equals(TOKEN_URL)) {
                Toast.makeText(LoginActivity.this, NetworkManager.getInstance(LoginActivity.this.getApplicationContext()).translateString(LoginActivity.this.getString(R.string.error)), Toast.LENGTH_SHORT).show();
            } else {
                DialogFactory.getInstance().createErrorMessageDialog(LoginActivity.this, NetworkManager.getInstance(LoginActivity.this).translateString("Invalid email or Password")).show();
            }
        }
    }
}
