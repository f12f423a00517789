/*
 * Shows a registration form where the user either registers with name and email through
 * NetworkManager or skips. Skipping fetches the device's advertising ID and saves it to a Parse
 * "Devices" record. On creation it asks for fine-location permission, prompts to turn GPS on
 * through Play Services, and on Android 12+ asks for Bluetooth scan and connect. It closes at once
 * if a Parse user or a stored uniqueId already exists. Both buttons are refused while either
 * permission or the network is missing. Results go to shared preferences and to the
 * RegistrationManager listener before the activity finishes.
 */
package com.cymeria.mydolphin.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.Callback;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.listeners.OnRegistrationCompletedListener;
import com.cymeria.mydolphin.model.RegistrationManager;
import com.cymeria.mydolphin.model.userjson.UserJSON;
import com.cymeria.mydolphin.util.Analytics;
import com.cymeria.mydolphin.util.LogUtil;
import com.cymeria.mydolphin.views.DialogFactory;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The screen is left only through finish(). Back is routed to skip, so leaving needs a successful
 * registration, a stored device ID or the username-taken Continue choice. The listener gets true
 * from the device-ID and already-registered paths and false from the two form-registration paths.
 */
public class RegistrationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Sampled in onCreate and again on every click; no callback updates it between those points.
     */
    private boolean hasConnectivity;
    private CheckBox newsletterCheckBox;
    private EditText email;
    private EditText fullName;
    private TextView mSkipBtn;
    private TextView mSubmitBtn;
    private ProgressBar mProgressBar;
    private RegistrationManager mRegistrationManager;
    private NetworkManager networkManager;
    /**
     * Both task references are kept only so onDestroy can cancel a lookup that is still running.
     */
    private UniqueIdAsyncTask uniqueIdAsyncTask;
    private UniqueIdAsyncAutLoginTask uniqueIdAsyncAutLoginTask;

    /**
     * Passed to startResolutionForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_GPS_SENSOR = 100;
    /**
     * Created in onCreate and configured only in displayLocationAlert, which rebuilds its settings
     * on each call.
     */
    protected LocationRequest locationRequest;

    /**
     * Request codes for requestPermissions. BLUETOOTH_SCAN here is the int 2, not the Manifest
     * permission string of the same name.
     */
    private final int LOCATION_PERMISSION = 1;
    private final int BLUETOOTH_SCAN = 2;
    /**
     * Set by the permission helpers and callbacks, but onClick recomputes both from the live
     * permission state before reading them.
     */
    private boolean hasLocationPermissions = false, hasNearbyPermissions = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_registration);

        // Created before the permission request below, because that request can lead straight to
        // turnGPSOn and then displayLocationAlert, which configures this object.
        locationRequest = LocationRequest.create();

        mRegistrationManager = RegistrationManager.getInstance();
        networkManager = NetworkManager.getInstance(this);

        email = findViewById(R.id.registration_email);
        fullName = findViewById(R.id.registration_name);
        mProgressBar = findViewById(R.id.registration_progressBar);
        newsletterCheckBox = findViewById(R.id.registration_newsletter_checkbox);
        // The checkbox cannot be seen or ticked, yet register and the skip save still read
        // isChecked() and store it as "newsletter".
        newsletterCheckBox.setVisibility(View.INVISIBLE);
        mSkipBtn = findViewById(R.id.registration_skip_btn);
        mSubmitBtn = findViewById(R.id.registration_submit_btn);
        mSkipBtn.setOnClickListener(this);
        mSubmitBtn.setOnClickListener(this);
        // If location is already granted, the GPS check and the Bluetooth request run now.
        // Otherwise they wait for onRequestPermissionsResult.
        askForLocationPermission(Manifest.permission.ACCESS_FINE_LOCATION, LOCATION_PERMISSION);
        hasConnectivity = NetworkManager.isNetworkConnected(this);
        // Shows the no-internet dialog only when the sample above was false.
        checkInternetConnection();

        // Checking if the user is already registrated, if so - close the activity.
        if (ParseUser.getCurrentUser() != null || (DolphinApp.getSharedPreferences() != null && DolphinApp.getSharedPreferences().getString("uniqueId", null) != null)) {
            // Literal "null" strings keep the log lines readable when there is no Parse user.
            String userName = "null", uniqueId = "null";
            if (ParseUser.getCurrentUser() != null) {
                userName = ParseUser.getCurrentUser().getUsername();
            }
            // Read whichever condition matched, so it is null when only a Parse user exists.
            uniqueId = DolphinApp.getSharedPreferences().getString("uniqueId", null);
            Log.e(RegistrationActivity.class.getSimpleName(), "Show user name: " + userName);
            Log.e(RegistrationActivity.class.getSimpleName(), "Show uniqeId: " + uniqueId);
            mRegistrationManager.setShowingForm(false);
            if (mRegistrationManager.getListener() != null) {
                mRegistrationManager.getListener().onRegistrationScreenClosed(true);
            }
            finish();
        } else {
            // The "firstTime" key without a stored uniqueId starts the silent lookup. That path
            // stores the advertising ID and closes without creating a Parse record.
            if (DolphinApp.getSharedPreferences() != null && DolphinApp.getSharedPreferences().contains("firstTime")) {
                uniqueIdAsyncAutLoginTask = new UniqueIdAsyncAutLoginTask(this);
                uniqueIdAsyncAutLoginTask.execute();
            }
        }
    }

    private void checkInternetConnection() {
        //check for internet connectivity
        if (!hasConnectivity) {
            DialogFactory.getInstance().noInternetDolphinAlertDialogFirst(this, new Callback() {
                @Override
                public void onComplete(Object result, Error error) {
                    // The dialog reports a Boolean; true opens the system Wi-Fi picker and false
                    // does nothing.
                    boolean connectivity = (Boolean) result;
                    if (connectivity) {
                        startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                    }
                }
            }).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back runs the full skip path, including the permission and connectivity gates, and never
        // calls super, so it cannot simply dismiss the screen.
        mSkipBtn.performClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        locationRequest = null;

        // cancel(true) interrupts the lookup, and a cancelled AsyncTask skips onPostExecute, so no
        // dialog or preference write is attempted after destruction.
        if (uniqueIdAsyncTask != null && uniqueIdAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            uniqueIdAsyncTask.cancel(true);
            uniqueIdAsyncTask = null;
        }

        if (uniqueIdAsyncAutLoginTask != null && uniqueIdAsyncAutLoginTask.getStatus() != AsyncTask.Status.FINISHED) {
            uniqueIdAsyncAutLoginTask.cancel(true);
            uniqueIdAsyncAutLoginTask = null;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        hasConnectivity = NetworkManager.isNetworkConnected(this);
        // Both helpers return true when a permission is missing, hence the negation. For example,
        // on Android 11 checkIfScanBluetoothPermission returns false, so hasNearbyPermissions is
        // true and the Bluetooth gate never blocks.
        hasLocationPermissions = !checkIfLocationPermission();
        hasNearbyPermissions = !checkIfScanBluetoothPermission();
        // Location is checked first and each gate returns, so at most one snackbar appears per
        // click and nothing else runs until both permissions are granted.
        if(!hasLocationPermissions){
            Snackbar snackbar = Snackbar.make(view, R.string.permission_location_required, Snackbar.LENGTH_INDEFINITE);
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setMaxLines(5);
            snackbar.setActionTextColor(Color.parseColor("#58C8DF"));
            snackbar.setAction(R.string.action_settings, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens this app's page in system settings through a "package:" URI, since the
                    // click path never calls requestPermissions again.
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
        if(!hasNearbyPermissions){
            Snackbar snackbar = Snackbar.make(view, R.string.permission_bluetooth_required, Snackbar.LENGTH_INDEFINITE);
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setMaxLines(5);
            snackbar.setActionTextColor(Color.parseColor("#58C8DF"));
            snackbar.setAction(R.string.action_settings, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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
        // Without connectivity neither button acts; the no-internet dialog is shown again instead.
        if (hasConnectivity) {
            if (id == R.id.registration_skip_btn) {
                // The progress bar is hidden again by onPostExecute or by the save callback.
                mProgressBar.setVisibility(View.VISIBLE);
                uniqueIdAsyncTask = new UniqueIdAsyncTask(this);
                uniqueIdAsyncTask.execute();
            } else if (id == R.id.registration_submit_btn) {
                // Runs before register validates the input, whatever the outcome of that
                // validation.
                mRegistrationManager.setShowingForm(false);
                // Only the email is lowercased. The name is passed as typed, so " A" with a
                // leading space counts as two characters.
                register(email.getText().toString().toLowerCase(), fullName.getText().toString());
                // Logged for every submit with connectivity, including ones that register rejects.
                Analytics.submitEvent(this.getClass().getName());
            }
        } else
            checkInternetConnection();
    }

    /**
     * Requires a non-empty email and a name of at least two characters before the email pattern is
     * checked. For example, "Al" passes and "A" falls to the highlighting branch below.
     */
    private void register(String email, String fullName) {
        if (!email.equals("") && !fullName.equals("") && fullName.length() >= 2) {
            if (!isValidEmail(email)) {
                Toast.makeText(this, networkManager.translateString(getResources().getString(R.string.registration_error_email)), Toast.LENGTH_SHORT).show();
                this.email.setBackground(getResources().getDrawable(R.drawable.red_square));
                this.fullName.setBackground(getResources().getDrawable(R.drawable.black_square));
                this.fullName.setBackground(getResources().getDrawable(R.drawable.black_square));
                return;
            } else {
                // Both buttons stay disabled while the request is pending. Only the generic
                // failure branch enables them again, because the other two branches close the
                // screen.
                mProgressBar.setVisibility(View.VISIBLE);
                mSkipBtn.setEnabled(false);
                mSubmitBtn.setEnabled(false);
                networkManager.register(email, fullName, newsletterCheckBox.isChecked(), new OnRegistrationCompletedListener() {
                    @Override
                    public void onRegistrationCompleted(boolean success, ParseException e) {
                        if (success) {
                            //registration with no error - store the ParseUser
                            DolphinApp.getSharedPreferences().edit().putString("parse_user", new Gson().toJson(new UserJSON(ParseUser.getCurrentUser()))).apply();
                            // Each flag is written through its own editor and apply(), so each
                            // becomes a separate asynchronous write.
                            DolphinApp.getSharedPreferences().edit().putBoolean("registered", true).apply();
                            DolphinApp.getSharedPreferences().edit().putBoolean("accepted_terms", true).apply();
                            DolphinApp.getSharedPreferences().edit().putBoolean("newsletter", newsletterCheckBox.isChecked()).apply();
                            if (mRegistrationManager.getListener() != null)
                                mRegistrationManager.getListener().onRegistrationScreenClosed(false);
                            closeActivity();
                        } else if (e.getCode() == ParseException.USERNAME_TAKEN) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                            builder.setTitle(networkManager.translateString("Info"));
                            builder.setMessage(networkManager.translateString(getResources().getString(R.string.registration_info_conn)));
                            builder.setCancelable(true);
                            builder.setPositiveButton(networkManager.translateString("Continue"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    DolphinApp.getSharedPreferences().edit().putBoolean("accepted_terms", true).apply();
                                    DolphinApp.getSharedPreferences().edit().putBoolean("registered", true).apply();
                                    dialog.dismiss();
                                    DolphinApp.getSharedPreferences().edit().putBoolean("skipped", true).apply();
                                    mRegistrationManager.getListener().onRegistrationScreenClosed(false);
                                    closeActivity();
                                }
                            });
                            builder.show();
                        } else {
                            // The activity's name is sent, as for the submit event.
                            Analytics.failedEvent(RegistrationActivity.this.getClass().getName());
                            // Restoring the progress bar and buttons lets the user correct the
                            // form and submit again.
                            mProgressBar.setVisibility(View.INVISIBLE);
                            mSkipBtn.setEnabled(true);
                            mSubmitBtn.setEnabled(true);

                            AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                            builder.setTitle(networkManager.translateString("Error"));
                            builder.setMessage(networkManager.translateString(getResources().getString(R.string.registration_error_conn)));
                            builder.setCancelable(true);
                            builder.setPositiveButton(networkManager.translateString("OK"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    }
                });
            }
        } else {
            //Show alert - error registration
            Toast.makeText(this, networkManager.translateString(getResources().getString(R.string.registration_error)), Toast.LENGTH_SHORT).show();
            // An email shorter than five characters is outlined red, otherwise black. For example,
            // "a@b" (three characters) turns red. The name is only ever turned red here and is not
            // reset.
            if (email.equals("") || email.length() < 5) {
                this.email.setBackground(getResources().getDrawable(R.drawable.red_square));
            } else {
                this.email.setBackground(getResources().getDrawable(R.drawable.black_square));
            }
            if (fullName.equals("") || fullName.length() < 2) {
                this.fullName.setBackground(getResources().getDrawable(R.drawable.red_square));
            }
        }
    }

    private void closeActivity() {
        finish();
    }

    /**
     * The empty check runs before the platform email pattern is matched.
     */
    private boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * A granted permission marks the flag, starts the GPS prompt if the GPS provider is off, and
     * on Android 12+ moves on to Bluetooth. A missing one is requested and the rest waits for the
     * callback.
     */
    private void askForLocationPermission(String permissionAsked, int code) {
        if (ContextCompat.checkSelfPermission(this,
                permissionAsked)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{permissionAsked},
                    code);
        } else {
            hasLocationPermissions=true;
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!enabled) {
                turnGPSOn();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                askForBluetoothPermission();
            }
        }
    }

    /**
     * Only BLUETOOTH_SCAN is checked, but SCAN and CONNECT are requested together under code 2.
     */
    private void askForBluetoothPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, BLUETOOTH_SCAN);
        }
        else{
            hasNearbyPermissions=true;
        }
    }

    /**
     * Returns true when fine location is not granted.
     */
    private boolean checkIfLocationPermission(){
        return !(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Below Android 12 this returns false, treating the permission as held, since these Bluetooth
     * runtime permissions exist only from that level.
     */
    private boolean checkIfScanBluetoothPermission(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This reads the live permission state of the first requested permission instead of
        // grantResults. For the Bluetooth request that entry is BLUETOOTH_SCAN, so the
        // BLUETOOTH_CONNECT outcome is never looked at. An interrupted request brings empty
        // arrays and counts as not granted.
        if (permissions.length > 0 && (ActivityCompat.checkSelfPermission(RegistrationActivity.this, permissions[0]) == PackageManager.PERMISSION_GRANTED)) {
            // Mirrors the granted branch of askForLocationPermission once the user accepts the
            // dialog.
            if (requestCode == LOCATION_PERMISSION) {
                LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                boolean enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!enabled) {
                    turnGPSOn();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The Bluetooth permission is asked for whether or not GPS is on, here and
                    // in askForLocationPermission when location was already granted.
                    this.askForBluetoothPermission();
                }
            }
        }
        else if(requestCode == LOCATION_PERMISSION){
            // A location denial shows a snackbar that only dismisses. The settings shortcut
            // appears later, from onClick.
            hasLocationPermissions=false;
            Snackbar snackbar = Snackbar.make(mSubmitBtn, R.string.permission_needed, Snackbar.LENGTH_INDEFINITE);
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setMaxLines(5);
            snackbar.setActionTextColor(Color.parseColor("#58C8DF"));
            snackbar.setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            });
            snackbar.show();
        }
        else if(requestCode == BLUETOOTH_SCAN){
            // A Bluetooth denial clears the flag and shows its own dismiss-only snackbar.
            hasNearbyPermissions=false;
            Snackbar snackbarBluetooth = Snackbar.make(mSubmitBtn, R.string.permission_bluetooth_needed, Snackbar.LENGTH_INDEFINITE);
            TextView textView = snackbarBluetooth.getView().findViewById(R.id.snackbar_text);
            textView.setMaxLines(5);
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

    private void turnGPSOn() {
        String title = getString(R.string.location_sensor_off_title);
        String body = getString(R.string.location_sensor_off_message);

        // The factory dialog's callback calls displayLocationAlert whatever result it carries.
        Dialog turnGpsOn = DialogFactory.getInstance().createErrorMessageDialogWithListener(RegistrationActivity.this, title, body, new Callback() {
            @Override
            public void onComplete(Object result, Error error) {
                displayLocationAlert();
            }
        });
        turnGpsOn.show();
    }

    private void displayLocationAlert() {
        // These 10 s / 5 s high-accuracy values only describe the need for the settings check. No
        // location updates are requested here.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(RegistrationActivity.this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    // getResult throws ApiException when the current device settings do not
                    // satisfy the request.
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    LogUtil.i("Location sensor is turned on");
                } catch (ApiException exception) {
                    switch (exception.getStatusCode()) {
                        // Only RESOLUTION_REQUIRED is handled; other status codes end with no
                        // action.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // Shows the system dialog to enable location; its outcome arrives
                                // in onActivityResult under REQUEST_GPS_SENSOR.
                                resolvable.startResolutionForResult(RegistrationActivity.this, REQUEST_GPS_SENSOR);
                            } catch (IntentSender.SendIntentException ei) {
                            } catch (ClassCastException ex) {
                            }
                            break;
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_GPS_SENSOR:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        LogUtil.i("Location sensor is turned on");
                        break;
                    case Activity.RESULT_CANCELED:
                        // A cancel runs the check again, so a resolvable dialog reappears until
                        // the user accepts.
                        displayLocationAlert();
                        break;
                }
                break;
            default:
                // Any other request code is only logged.
                LogUtil.e("RequestCode not match");
        }
    }

    /**
     * Skip path: the advertising ID lookup blocks, so it runs in doInBackground. onPostExecute
     * then records the ID in Parse.
     */
    private class UniqueIdAsyncTask extends AsyncTask<Void, Void, String> {
        /**
         * Held weakly so a pending lookup does not keep the activity alive.
         */
        private WeakReference<Context> contextRef;

        private UniqueIdAsyncTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(Void... params) {
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(contextRef.get());
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String advertId = null;
            try {
                // When the lookup failed, adInfo is still null. The exception from getId is
                // caught, advertId stays null, and onPostExecute shows the error dialog.
                advertId = adInfo.getId();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return advertId;
        }

        @Override
        protected void onPostExecute(final String advertId) {
            // No ID: the progress bar is hidden, an error dialog is shown, and the form stays
            // open.
            if (advertId == null) {
                mProgressBar.setVisibility(View.INVISIBLE);
                DialogFactory.getInstance().createErrorMessageDialog(RegistrationActivity.this, getString(R.string.error_from_parse)).show();
            } else {
                final ParseObject parseObject = new ParseObject("Devices");
                parseObject.put("UDID", advertId);
                parseObject.put("AcceptTerms", true);
                // The format-then-parse round trip keeps minutes and seconds but drops
                // milliseconds. For example, 12:34:56.789 becomes "…T12:34.56+0000" and parses
                // back as 12:34:56.000. If parsing fails, AcceptDate is left unset.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm.ssZ", Locale.getDefault());
                String formattedDateString = simpleDateFormat.format(new Date());
                Date checkUpDate = null;
                try {
                    checkUpDate = simpleDateFormat.parse(formattedDateString);
                    parseObject.put("AcceptDate", checkUpDate);
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                }
                parseObject.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // Hidden before the result is examined, so it also disappears on a failed
                        // save.
                        mProgressBar.setVisibility(View.INVISIBLE);
                        if (e == null) {
                            // Once uniqueId is stored, a later onCreate takes the
                            // already-registered branch and closes immediately.
                            DolphinApp.getSharedPreferences().edit().putString("uniqueId", advertId).apply();
                            DolphinApp.getSharedPreferences().edit().putBoolean("accepted_terms", true).apply();
                            DolphinApp.getSharedPreferences().edit().putBoolean("newsletter", newsletterCheckBox.isChecked()).apply();
                            mProgressBar.setVisibility(View.INVISIBLE);
                            mRegistrationManager.setShowingForm(false);
                            if (mRegistrationManager.getListener() != null) {
                                mRegistrationManager.getListener().onRegistrationScreenClosed(true);
                            }
                            DolphinApp.getSharedPreferences().edit().putBoolean("skipped", true).apply();
                            Analytics.skippedEvent(RegistrationActivity.this.getClass().getName());
                            closeActivity();
                        } else {
                            // A failed save leaves the activity open; this path never disabled the
                            // buttons, so skip can be pressed again.
                            DialogFactory.getInstance().createErrorMessageDialog(RegistrationActivity.this, getString(R.string.error_from_parse)).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Same ID lookup as the skip task, but it writes nothing to Parse. It only stores the ID
     * locally and closes with true.
     */
    private class UniqueIdAsyncAutLoginTask extends AsyncTask<Void, Void, String> {
        private WeakReference<Context> contextRef;

        private UniqueIdAsyncAutLoginTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(Void... params) {
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(contextRef.get());
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String advertId = null;
            try {
                advertId = adInfo.getId();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return advertId;
        }

        @Override
        protected void onPostExecute(final String advertId) {
            // No ID leaves the form open, with the skip and submit buttons still usable.
            if (advertId == null) {
                mProgressBar.setVisibility(View.INVISIBLE);
                DialogFactory.getInstance().createErrorMessageDialog(RegistrationActivity.this, getString(R.string.error_from_parse)).show();
            } else {
                // Storing the ID means the next onCreate closes through the already-registered
                // branch.
                DolphinApp.getSharedPreferences().edit().putString("uniqueId", advertId).apply();
                mRegistrationManager.setShowingForm(false);
                if (mRegistrationManager.getListener() != null) {
                    mRegistrationManager.getListener().onRegistrationScreenClosed(true);
                }
                closeActivity();
            }
        }
    }
}
