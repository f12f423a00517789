/*
 * Runs the main device screen. It builds the action-button row and the status panel, keeps them in
 * step with the robot's PS state, clean mode, delay timer and weekly timer, and opens the child
 * setting screens. Data arrives three ways: BLE callbacks registered in onCreate
 * (BleCallbackInstance and the inner BleCallbackInstnce), the status service through
 * onServiceUpdateStatus, and child screens returning through onActivityResult. Each path redraws
 * the panel through showInfo or updateGetCleanMode. Several views and flags are static so that
 * onErrorsIn128 and stopOnErrorsIn128 can reach them without an instance, which is why onDestroy
 * nulls them. onCreate also polls the firmware version on a timer, registers a Bluetooth and
 * connectivity receiver that onDestroy unregisters, and starts a terms check while terms are not
 * yet accepted.
 */
package com.cymeria.mydolphin.activities;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.listeners.VisibilityListener;
import com.cymeria.mydolphin.model.BleCallback;
import com.cymeria.mydolphin.model.BleCallbackInstance;
import com.cymeria.mydolphin.model.FeaturesValidationManager;
import com.cymeria.mydolphin.model.StatusUpdaterService;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.InternalParamsRead;
import com.cymeria.mydolphin.util.LogUtil;
import com.cymeria.mydolphin.views.DialogFactory;
import com.cymeria.mydolphin.views.ExpandableLayout;
import com.cymeria.mydolphin.views.ViewDeviceScreenActionButtons;
import com.cymeria.mydolphin.views.ViewDeviceScreenInfo;
import com.cymeria.mydolphin.views.ViewSelfTestProgress;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceActivity extends AppActivity {

    /**
     * Private preferences named after the package. Cycle time, next-operation, delay and
     * weekly-timer texts are read from here, and cycle time falls back to "2.5" when no value is
     * stored.
     */
    private SharedPreferences prefs;
    private static final boolean ENABLE_SELF_TEST = false;
    /**
     * Static so the static error methods can set it. While it is true, onActivityResult and
     * onServiceUpdateStatus skip their clean-mode and delay updates. onErrorsIn128 sets it;
     * stopOnErrorsIn128 and an off PS state in onGetPsState clear it.
     */
    private static boolean is128Stopped = false;
    /**
     * When true, setActionButtons builds the limited button layout, and an on PS state enables
     * only the middle upper button.
     */
    private boolean mIsCleanModePro;

    /**
     * Passed to getDelayData on the first onResume after creation; onResume then sets it to 0, so
     * every later resume passes 0.
     */
    private long mDelayRefreshTimer = 2000;
    private Button turnOnButton;
    private TextView welcomeText;

    /**
     * Static together with the button row and the strip so onErrorsIn128 can update them;
     * onDestroy sets all three to null.
     */
    public static ViewDeviceScreenInfo mViewDeviceScreenInfo;

    public static ViewDeviceScreenActionButtons mViewMainScreenActionButtons;
    private RelativeLayout mainScreenWrapper;
    private ViewSelfTestProgressListener mViewSelfTestProgressListener = new ViewSelfTestProgressListener();
    private ViewSelfTestProgress mViewSelfTestProgress;
    private Dialog mReconnectDialog;

    private boolean mEnableDelayMode = true;
    private boolean mEnableWeeklyTimer = true;
    private boolean mEnableCleanMode = false;
    private boolean mLedStatus = false;
    private boolean mLimited = false;
    /**
     * Counts firmware-version timer runs; the timer cancels itself when this reaches 4.
     */
    private int count = 0;
    private Timer rcGetFWTimer;
    private Handler handler = new Handler();
    private String hoursTxt;
    /**
     * Every action-button click sets this false. When it is true, onResume expands the
     * receiving-data strip and schedules its collapse.
     */
    public static boolean showLoadingStrip;
    public static ExpandableLayout mReceivingDataProgressBar;
    /**
     * Last PS state stored by onServiceUpdateStatus and read by updateGetCleanMode; it stays null
     * until the first status update.
     */
    private ConfigParamsRead.PS_state mUpdatedPS_State;
    /**
     * Formats cycle hours with exactly one decimal and no forced integer digit, so 2.5 gives
     * "2.5", 1.0 gives "1.0" and 0.5 gives ".5".
     */
    private DecimalFormat myFormatter = new DecimalFormat("###.0");

    /**
     * Both callbacks are static. finish removes mBleCallback and onDestroy removes it again;
     * mDeviceBleCallback is removed only in onDestroy.
     */
    private static BleCallback mBleCallback;
    private static BleCallback mDeviceBleCallback;
    private NetworkManager networkManager;

    private UniqueIdCreationAsyncTask uniqueIdAsyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        networkManager = NetworkManager.getInstance(this);
        // Must run before the next line, because it is what assigns mViewMainScreenActionButtons;
        // without it the next call would hit a null or a stale row.
        setActionButtons();

        // All upper buttons start disabled until a PS state or an internal-params reply enables
        // them.
        mViewMainScreenActionButtons.setUpButtons(false, false, false);

        getTopBar().setBagFilterStatus(mDolphinDataManager.getGetStatusRead().getFilterStatus());

        mReceivingDataProgressBar = findViewById(R.id.receiving_data_progress_bar);
        TextView loaderText = mReceivingDataProgressBar.findViewById(R.id.loader_text);
        String receivingDataTxt = loaderText.getText().toString();
        // The loader label from the layout goes through the translation lookup and is written
        // back, so the strip shows translated text.
        receivingDataTxt = networkManager.translateString(receivingDataTxt);
        loaderText.setText(receivingDataTxt);

        // The inner callback touches the prompt, the panel and the buttons, so it is registered
        // below only after all of them exist.
        mDeviceBleCallback = new BleCallbackInstnce();
        turnOnButton = findViewById(R.id.turn_on_button);
        welcomeText = findViewById(R.id.welcome_text);

        turnOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored clean mode, marks the top bar as on and sends the turn-on
                // command. The prompt is hidden at once instead of waiting for a device reply.
                mDolphinDataManager.setCleanMode(null);
                getTopBar().setStatus(ConfigParamsRead.PS_state.on);
                mBLEManager.turnOnRobot();
                turnOnButton.setVisibility(View.GONE);
                welcomeText.setVisibility(View.GONE);
            }
        });
        mViewDeviceScreenInfo = new ViewDeviceScreenInfo(findViewById(R.id.main_status_view_ref));
        // Keeps the welcome text and turn-on button in the opposite visibility to the status
        // panel: showing the panel hides the prompt, and hiding it brings the prompt back.
        mViewDeviceScreenInfo.addListener(new VisibilityListener() {
            @Override
            public void onShow() {
                turnOnButton.setVisibility(View.GONE);
                welcomeText.setVisibility(View.GONE);
            }

            @Override
            public void onHide() {
                turnOnButton.setVisibility(View.VISIBLE);
                welcomeText.setVisibility(View.VISIBLE);
            }
        });
        mainScreenWrapper = findViewById(R.id.main_status_view_wrapper);
        hoursTxt = networkManager.translateString(getString(R.string.hours));
        welcomeText.setText(networkManager.translateString("Welcome"));
        turnOnButton.setText(networkManager.translateString("Start cleaning"));
        bindToDataUpdateService();
        getTopBar().setBackAsExit(true);
        // This callback receives the panel and the strip, so both must already be created at this
        // point.
        mBleCallback = new BleCallbackInstance(mViewDeviceScreenInfo, mReceivingDataProgressBar);
        mBLEManager.addBleListener(mBleCallback);
        mBLEManager.addBleListener(mDeviceBleCallback);


        mViewSelfTestProgress = new ViewSelfTestProgress(findViewById(R.id.view_self_test_ref));
        mViewSelfTestProgress.setListener(mViewSelfTestProgressListener);

        // Asks for the firmware version 1 s after creation and every 5 s after that, on the
        // timer's own thread rather than the main thread. At most four requests go out, at about
        // 1, 6, 11 and 16 s. There are fewer when onGetFW_Version cancels the timer on a reply.
        rcGetFWTimer = new Timer();
        rcGetFWTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {

                // On the fourth run the timer is cancelled, but this run still sends its request.
                if (++count == 4) {
                    rcGetFWTimer.cancel();
                }
                Log.d("", "PS: Running mBLEManager.getFW_Version(), count " + count);
                mBLEManager.getFW_Version();
            }
        }, 1000, 5000);

        // One receiver handles adapter state changes, connectivity changes and the app's
        // GATT-disconnect broadcast. It is unregistered in onDestroy.
        final IntentFilter intentFilter = new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("com.cymeria.mydolphin.ACTION_GATT_DISCONNECTED");
        registerReceiver(mBluetoothReceiver, intentFilter);

        // The terms flow runs only while accepted_terms is false. A logged-in user with a
        // non-empty username is checked on the server; anyone else goes through the stored or
        // newly fetched unique ID.
        if (!DolphinApp.getSharedPreferences().getBoolean("accepted_terms", false)) {
            if (ParseUser.getCurrentUser() != null && !TextUtils.isEmpty(ParseUser.getCurrentUser().getUsername())) {

                checkUser();

            } else {
                checkUniqueId();
            }

        }
    }

    /**
     * Fetches the advertising ID on a background thread. Back on the main thread, it stores the ID
     * as uniqueId and shows the terms dialog.
     */
    private class UniqueIdCreationAsyncTask extends AsyncTask<Void, Void, String> {

        /**
         * Holding the context weakly lets it be collected while the lookup runs, so
         * contextRef.get() can return null here.
         */
        private WeakReference<Context> contextRef;

        private UniqueIdCreationAsyncTask(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(Void... objects) {
            // Any failure in the lookup leaves adInfo null. The getId call then throws and is
            // caught, so null is returned and onPostExecute shows a toast instead of the dialog.
            AdvertisingIdClient.Info adInfo = null;
            String adId = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(contextRef.get());
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                adId = adInfo.getId();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return adId;
        }

        @Override
        protected void onPostExecute(String adId) {
            // Only a non-null ID is saved, so after a failure checkUniqueId starts a new fetch the
            // next time it runs.
            if (adId != null) {
                DolphinApp.getSharedPreferences().edit().putString("uniqueId", adId).apply();
                DialogFactory.getInstance().showTermsDialog(DeviceActivity.this, false);
            } else {
                Toast.makeText(getContext(), "UDID CREATION IS NULL", Toast.LENGTH_SHORT).show();

            }
        }


    }

    /**
     * Uses the stored ID when there is one and shows the terms dialog directly. Otherwise it
     * starts the background fetch, which shows the dialog itself once it has an ID.
     */
    private void checkUniqueId() {
        String uniqueId = DolphinApp.getSharedPreferences().getString("uniqueId", null);
        if (uniqueId == null) {
            Log.e(DeviceActivity.class.getSimpleName(), "ID is null");
            uniqueIdAsyncTask = new UniqueIdCreationAsyncTask(getContext());
            uniqueIdAsyncTask.execute();
        } else {
            DialogFactory.getInstance().showTermsDialog(this, false);
        }
    }

    /**
     * Looks up the current user by username in the background and reads AcceptTerms from the first
     * match only. The dialog appears only when that flag is false; a query error or an empty
     * result shows nothing. A logged-in user gets true as the dialog's second argument, while the
     * unique-ID path passes false.
     */
    private void checkUser() {
        ParseUser user = ParseUser.getCurrentUser();

        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereEqualTo("username", user.getUsername());
        userQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> list, ParseException e) {
                if (e == null) {
                    if (list.size() > 0) {
                        boolean isTermsAccept = list.get(0).getBoolean("AcceptTerms");
                        if (!isTermsAccept) {
                            DialogFactory.getInstance().showTermsDialog(DeviceActivity.this, true);
                        }
                    }
                }
            }
        });

    }

    /**
     * Reads feature flags from the saved validation object, picks the limited or the full button
     * layout, then wires the listener and shows the row. With no saved object the flags keep their
     * field defaults: weekly timer and delay on, mIsCleanModePro false.
     */
    private void setActionButtons() {
        FeaturesValidationManager featuresValidationManager = FeaturesValidationManager.getInstance();
        ParseObject validationObject = featuresValidationManager.getSavedParseObject();

        if (validationObject != null) {
            mEnableWeeklyTimer = validationObject.getBoolean("WeeklyTimer");
            mEnableDelayMode = validationObject.getBoolean("DelayMode");
            // The stored flag is inverted here: a CleanModePro value of true gives mIsCleanModePro
            // false.
            mIsCleanModePro = !validationObject.getBoolean("CleanModePro");
        }
        // The manager receives the value as read from the validation object, before the pro-mode
        // change below.
        featuresValidationManager.setCleanModePro(mIsCleanModePro);
        if (mDolphinDataManager.isProMode()) {
            mIsCleanModePro = false;
        }
        if (TextUtils.equals("pentair", "pentair")) {
            mIsCleanModePro = true;
        }
        if (mIsCleanModePro) {
            mLimited = true;
            mViewMainScreenActionButtons = new ViewDeviceScreenActionButtons(findViewById(R.id.main_screen_action_buttons_limited_ref), true);
            mViewMainScreenActionButtons.setLimitedMode();
        } else {
            mViewMainScreenActionButtons = new ViewDeviceScreenActionButtons(findViewById(R.id.main_screen_action_buttons_ref), false);
            // Pro mode enables both lower buttons whatever the validation flags say.
            if (mDolphinDataManager.isProMode()) {
                mViewMainScreenActionButtons.setDownButtons(true, true);
            } else {
                mViewMainScreenActionButtons.setDownButtons(mEnableWeeklyTimer, mEnableDelayMode);
            }
        }
        mViewMainScreenActionButtons.setListener(new ActionButtonsListener());
        mViewMainScreenActionButtons.show();
    }

    //Show the data-receive failure message and stop checking the internal params
    public static void onErrorsIn128() {
        // Static, so it works only through the static views. The button row and strip are skipped
        // when null, and the panel is updated only when an application context exists to read the
        // string resource.
        is128Stopped = true;
        Log.d("", "InternalParamsRead Errors - show Alert");
        if (mViewMainScreenActionButtons != null) {
            mViewMainScreenActionButtons.setUpButtons(true, true, true);
            if (mReceivingDataProgressBar != null) {
                mReceivingDataProgressBar.collapse(true);
            }
        }
        if (DolphinApp.getContext() != null) {
            mViewDeviceScreenInfo.show();
            String infoText = DolphinApp.getContext().getString(R.string.failed_to_receive_data_from_dolphin);
            mViewDeviceScreenInfo.setTextInfo(infoText);
        }

        // Turns off further internal-params checks and shows the error icon. They stay off until
        // stopOnErrorsIn128 or an off PS state turns checking back on.
        DolphinDataManager.getInstance().setCheck128(false);
        DolphinDataManager.getInstance().setErrorIconHide(false);


    }

    /**
     * Undoes onErrorsIn128. Eight seconds later, on the shared global handler, it asks mBLEManager
     * to read the internal params again.
     */
    public static void stopOnErrorsIn128() {
        is128Stopped = false;
        DolphinDataManager.getInstance().setCheck128(true);

        GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mBLEManager.readInternalParams();
            }
        }, 8000);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The panel is rebuilt from stored state only when the robot is not off and no
        // internal-params reply is pending. An off robot shows the welcome prompt instead.
        if (mDolphinDataManager.getPS_state() != ConfigParamsRead.PS_state.off && !mDolphinDataManager.isWaitForCallback()) {
            showInfo();
        } else if (mDolphinDataManager.getPS_state() == ConfigParamsRead.PS_state.off) {
            turnOnButton.setVisibility(View.VISIBLE);
            welcomeText.setVisibility(View.VISIBLE);
        }
        // In hold with the mode name visible, the cycle time from prefs is shown with the
        // translated hours label.
        if (mDolphinDataManager.getPS_state() == ConfigParamsRead.PS_state.hold && mViewDeviceScreenInfo.getCleanModeVisibility() == View.VISIBLE) {
            mViewDeviceScreenInfo.setCycleTimeText(prefs.getString("cycleTime", "2.5") + " " + hoursTxt);
        }
        // The strip opens only if the last screen change did not clear showLoadingStrip, and it
        // closes itself after 8.5 s through loadingStripRunnable.
        if (mReceivingDataProgressBar != null && showLoadingStrip) {
            mReceivingDataProgressBar.expand(true);
            handler.postDelayed(loadingStripRunnable, 8500);

        }
        // Delay data is fetched only once service discovery has finished, with 2000 on the first
        // resume and 0 on later ones.
        if (mDolphinDataManager.isServicesDiscoveredFinished()) {
            getDelayData(mDelayRefreshTimer);
        }
        mDelayRefreshTimer = 0;
        Log.d("", "APP DeviceActivity onResume end");

    }

    /**
     * Rebuilds the panel from stored state in a fixed order: delay timer, weekly timer, running
     * cycle, fallback clearing, then the mode label. The weekly block runs after the delay block,
     * so when both exist its next-operation text replaces the one set for delay.
     */
    public void showInfo() {

        //Only Delay mode
        if (mDolphinDataManager.isDelayTimeExists()) {
            mViewDeviceScreenInfo.setCleaningModeViews(false);
            mViewDeviceScreenInfo.setNextOperationText(prefs.getString("weeklyNextOperation", ""));
            mViewDeviceScreenInfo.setDelayText(prefs.getString("delayText", ""));
            mViewDeviceScreenInfo.manageCleaningDetails(true);
        } else {
            mViewDeviceScreenInfo.clearDelayModeWithoutCycle();
        }

        if (mDolphinDataManager.isWeeklyTimerEnabled()) {
            mViewDeviceScreenInfo.manageCleaningDetails(true);
            if (mDolphinDataManager.getPS_state() == ConfigParamsRead.PS_state.on) {
                mViewDeviceScreenInfo.setCleaningModeViews(true);
            } else {
                mViewDeviceScreenInfo.setCleaningModeViews(false);
            }
            mViewDeviceScreenInfo.setNextOperationText(prefs.getString("weeklyNextOperation", ""));
            mViewDeviceScreenInfo.setWeeklyTimerText(prefs.getString("weeklyTimerText", ""));
        } else {
            mViewDeviceScreenInfo.clearWeeklyModeWithoutCycle();
        }
        //check if cleaning in progress
        if (mDolphinDataManager.getmPS_state() == ConfigParamsRead.PS_state.on && !mViewDeviceScreenInfo.getCleanMode().equals("")) {
            mViewDeviceScreenInfo.manageCleaningDetails(false);
            mViewDeviceScreenInfo.setCleaningModeViews(true);
            mViewDeviceScreenInfo.setCycleTimeText(prefs.getString("cycleTime", "2.5") + " " + hoursTxt);
        } else if (DolphinDataManager.getInstance().getmPS_state() == ConfigParamsRead.PS_state.off) {
            mViewDeviceScreenInfo.clearCycleTimeOnly();
        }
        //neither delay nor weekly nor cleaning mode
        if (mViewDeviceScreenInfo.getCleanModeVisibility() != View.VISIBLE && DolphinDataManager.getInstance().getmPS_state() != ConfigParamsRead.PS_state.on) {
            mViewDeviceScreenInfo.clearCycleTimeOnly();
        }
        // Finishes by drawing the mode label, which also decides whether the panel or the welcome
        // prompt is visible.
        updateGetCleanMode(mDolphinDataManager.getCleanMode());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        super.onServiceConnected(componentName, service);
        // The binder is cast to the status service's local binder, so this screen must be bound to
        // that service. The test button is shown when the service's run count is zero or more.
        StatusUpdaterService.LocalBinder binder = (StatusUpdaterService.LocalBinder) service;
        StatusUpdaterService mService = binder.getService();
        if (mService.mTimesToRun >= 0)
            findViewById(R.id.button1).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        // Removes both BLE callbacks and the receiver first, so no reply or broadcast reaches the
        // views that are nulled next.
        mBLEManager.removeBleListener(mBleCallback);
        mBLEManager.removeBleListener(mDeviceBleCallback);
        unregisterReceiver(mBluetoothReceiver);

        mViewMainScreenActionButtons = null;
        mViewDeviceScreenInfo = null;
        // The strip's collapse must not run on the cleared view.
        handler.removeCallbacks(loadingStripRunnable);
        mReceivingDataProgressBar = null;

        // These close any open child screens started with these codes: manual 60, clean 80, cycle
        // 20, weekly 40, general 50, delay 30.
        finishActivity(60);
        finishActivity(80);
        finishActivity(30);

        finishActivity(20);
        finishActivity(40);
        finishActivity(50);
        super.onDestroy();
    }

    @Override
    public void finish() {
        Log.d("", "APP DeviceActivity finish start");
        // Removes the shared callback as soon as finishing starts, before onDestroy removes it
        // again along with the inner one.
        mBLEManager.removeBleListener(mBleCallback);
        Log.d("", "APP DeviceActivity finish end");

        super.finish();
    }

    @Override
    public void backOnClick(View view) {
        // The back key and the back button both end this screen with result code 1020.
        setResult(1020);
        finish();
    }

    @Override
    public void onBackPressed() {
        backOnClick(null);
    }

    ///////////////////////////////////////	 Action Buttons Listener		///////////////////////////////////////
    private class ActionButtonsListener implements ViewDeviceScreenActionButtons.Listener {

        /**
         * Each click clears showLoadingStrip for the next onResume and opens a child screen with
         * its own request code. onActivityResult and onDestroy use the same codes.
         */
        @Override
        public void controlOnClick() {
            showLoadingStrip = false;
            Intent intent = new Intent(getContext(), ManualModeActivity.class);
            startActivityForResult(intent, 60);
        }

        @Override
        public void delayOnClick() {
            showLoadingStrip = false;
            Intent intent = new Intent(getContext(), DelayActivity.class);
            startActivityForResult(intent, 30);
        }

        @Override
        public void timerOnClick() {
            showLoadingStrip = false;
            Intent intent = new Intent(getContext(), WeeklyTimerActivity.class);
            startActivityForResult(intent, 40);
        }

        @Override
        public void generalOnClick() {
            showLoadingStrip = false;
            Intent intent = new Intent(getContext(), GeneralActivity.class);
            startActivityForResult(intent, 50);

        }

        @Override
        public void cleanOnClick() {
            showLoadingStrip = false;
            Intent intent = new Intent(getContext(), CleanModeActivity.class);
            startActivityForResult(intent, 80);

        }

        @Override
        public void cycleOnClick() {
            showLoadingStrip = false;
            Intent intent = new Intent(getContext(), CycleTimeActivity.class);
            startActivityForResult(intent, 20);

        }

    }
    ///////////////////////////////////////	 End Action Buttons Listener		///////////////////////////////////////

    ///////////////////////////////////////	 Activity Result		///////////////////////////////////////
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshes the panel for whichever child screen returned, keyed by the request code used
        // when it was opened.
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("", "APP DeviceActivity onActivityResult start");
        switch (requestCode) {

            //Cycle time
            case 20:
                // The cycle time screen returns here, and the text is reread from prefs with the
                // hours label.
                mViewDeviceScreenInfo.setCycleTimeText(prefs.getString("cycleTime", "2.5") + " " + hoursTxt);
                break;
            //Delay and weekly timer
            case 30:
            case 40:
                // An off robot hides the panel. Otherwise the mode label is redrawn, unless the
                // error state set by onErrorsIn128 is active.
                if (DolphinDataManager.getInstance().getmPS_state() == ConfigParamsRead.PS_state.off) {
                    mViewDeviceScreenInfo.hide();
                } else {
                    if (!is128Stopped) {
                        updateGetCleanMode(mDolphinDataManager.getCleanMode());
                    }
                }
                break;
            //General
            case 50:
                // The general screen returning 1010 closes this screen too.
                if (resultCode == 1010) {
                    finish();
                }
                break;
            //Clean mode
            case 80:
                if (!is128Stopped) {
                    updateGetCleanMode(mDolphinDataManager.getCleanMode());
                    mViewDeviceScreenInfo.setCycleTimeText(prefs.getString("cycleTime", "2.5") + " " + hoursTxt);
                }
                break;

            // Code 90 is the Bluetooth-enable request. A refusal shows a toast and asks again with
            // the same code, so this repeats until Bluetooth is turned on.
            case 90:
                // When the request to enable Bluetooth returns
                if (resultCode == RESULT_OK) {
                    Toast.makeText(this, R.string.bt_on,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Toast.makeText(this, R.string.bt_not_on,
                            Toast.LENGTH_SHORT).show();
                    Intent enableBtIntent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent,
                            90);
                }
                break;
        }
    }
    ///////////////////////////////////////	 End Activity Result		///////////////////////////////////////

    ///////////////////////////////////////	 Self Test Actions 		///////////////////////////////////////
    private class ViewSelfTestProgressListener implements ViewSelfTestProgress.Listener {
        @Override
        public void onStart() {
            Log.d("", "");
        }

        @Override
        public void onStop() {
            // When self test stops, any pending strip collapse is dropped and every upper and
            // lower button is disabled.
            handler.removeCallbacks(loadingStripRunnable);
            mViewMainScreenActionButtons.setUpButtons(false, false, false);
            mViewMainScreenActionButtons.setDownButtons(false, false);
        }

        @Override
        public void onProgress(int percent) {
            Log.d("", "");
        }
    }
    ///////////////////////////////////////	 End Self Test Actions 		///////////////////////////////////////

    /////////////////////////////////////// Service Methods 		///////////////////////////////////////

    @Override
    public void onServiceUpdateStatus() {
        // Runs on each status-service update. Leaving the on state stops self test and closes the
        // manual, cycle and clean screens. The off state clears delay mode, ignoring any
        // exception. The state is then kept for updateGetCleanMode.
        super.onServiceUpdateStatus();
        ConfigParamsRead.PS_state currentPS_state = mDolphinDataManager.getPS_state();
        if (currentPS_state != ConfigParamsRead.PS_state.on) {
            mViewSelfTestProgress.stop();
            finishActivity(60);
            finishActivity(20);
            finishActivity(80);
        }
        if (currentPS_state == ConfigParamsRead.PS_state.off) {
            try {
                if (!is128Stopped)
                    mViewDeviceScreenInfo.clearDelayMode();
            } catch (Exception ignored) {
            }
        }
        mUpdatedPS_State = currentPS_state;
    }

    /**
     * Builds a translated mode label and places it by the last service state. The label stays
     * empty when the mode is null, the state is still null, or the robot is off. For example,
     * ultraclean in hold puts the translated ultraclean text in the clean-mode field, shows the
     * panel and collapses the strip.
     */
    private void updateGetCleanMode(ConfigParamsRead.CleanMode currentCleanMode) {
        String infoText = "";

        if (currentCleanMode != null && mUpdatedPS_State != null && mUpdatedPS_State != ConfigParamsRead.PS_state.off) {
            switch (currentCleanMode) {
                case regular:
                    infoText = networkManager.translateString(getString(R.string.regular_mode_capital));
                    break;
                case ultraclean:
                    infoText = networkManager.translateString(getString(R.string.ultraclean_capital));
                    break;
                case floor_only:
                    infoText = networkManager.translateString(getString(R.string.floor_only_capital));
                    break;
                case fast_mode:
                    infoText = networkManager.translateString(getString(R.string.fast_mode_capital));
                    break;
                case waterline:
                    infoText = networkManager.translateString(getString(R.string.water_line_capital));
                    break;
                case line_to:
                    infoText = networkManager.translateString(getString(R.string.line_to_capital));
                    break;
                default:
                    Log.d("", "");
                    break;
            }
        }
        // When on, the label goes into the next-operation text; in hold, off or a null state it
        // goes into the clean-mode text.
        if (mUpdatedPS_State == ConfigParamsRead.PS_state.on) {
            mViewDeviceScreenInfo.setNextOperationText(infoText);
        } else {
            mViewDeviceScreenInfo.setCleanModeText(infoText);
        }

        // A null state counts as not off, so the panel is shown even before the first status
        // update.
        if (mUpdatedPS_State != ConfigParamsRead.PS_state.off) {
            mViewDeviceScreenInfo.show();
        } else {
            turnOnButton.setVisibility(View.VISIBLE);
            welcomeText.setVisibility(View.VISIBLE);
        }
        // The strip collapses only once a recognised mode produced a label.
        if (!infoText.equals("")) {
            if (mReceivingDataProgressBar != null) {
                mReceivingDataProgressBar.collapse(true);
            }
        }
    }


    ///////////////////////////////////////	End Service Methods 		///////////////////////////////////////

    //////////////////////////////////////////////// General testing ////////////////////////////////////////////
    public void sendTestCommand(View view) {
        // Sends a PS state request through mBLEManager.
        mBLEManager.getPsState();

    }
    //////////////////////////////////////////////// End - General testing ////////////////////////////////////////////

    private Runnable loadingStripRunnable = new Runnable() {
        @Override
        public void run() {


            // Collapses the strip if it is still open 8.5 s after onResume expanded it. The
            // pending post is removed in onDestroy and when self test stops, because the strip
            // field may be null by then.
            if (mReceivingDataProgressBar.isExpanded()) {
                mReceivingDataProgressBar.collapse(true);
            }


        }
    };

    /**
     * Adapter state changes are received, but their state extra is only read. Losing network
     * connectivity calls isMyDolphine on the data manager.
     */
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (!NetworkManager.isNetworkConnected(DeviceActivity.this)) {
                    DolphinDataManager.getInstance().isMyDolphine();
                }
            }
        }
    };


    /**
     * The activity's own BLE callback, run alongside BleCallbackInstance, which redraws the
     * prompt, the buttons and the panel for each device reply.
     */
    private class BleCallbackInstnce extends BleCallback {

        @Override
        public void onInternalParamsRead(InternalParamsRead internalParamsRead) {
            super.onInternalParamsRead(internalParamsRead);

            // While on, the timer texts are cleared and the cleaning details are hidden first,
            // before the checks below may show them again.
            if (mDolphinDataManager.getPS_state() == ConfigParamsRead.PS_state.on) {
                mViewDeviceScreenInfo.clearWeeklyModeWithoutCycle();
                mViewDeviceScreenInfo.clearDelayModeWithoutCycle();
                mViewDeviceScreenInfo.manageCleaningDetails(false);
            }

            // A missing delay timer clears its texts and, if a mode name is visible, refills the
            // cycle time from prefs; a present one shows the cleaning details.
            if (!mDolphinDataManager.isDelayTimeExists()) {
                mViewDeviceScreenInfo.clearDelayModeWithoutCycle();
                if (mViewDeviceScreenInfo.getCleanModeVisibility() == View.VISIBLE) {
                    mViewDeviceScreenInfo.setCycleTimeText(prefs.getString("cycleTime", "2.5") + " " + hoursTxt);
                }
            } else {
                mViewDeviceScreenInfo.manageCleaningDetails(true);
            }

            // The same rule applies to the weekly timer, checked after the delay timer.
            if (!mDolphinDataManager.isWeeklyExists()) {
                mViewDeviceScreenInfo.clearWeeklyModeWithoutCycle();
                if (mViewDeviceScreenInfo.getCleanModeVisibility() == View.VISIBLE) {
                    mViewDeviceScreenInfo.setCycleTimeText(prefs.getString("cycleTime", "2.5") + " " + hoursTxt);
                }
            } else {

                mViewDeviceScreenInfo.manageCleaningDetails(true);

            }


            // Off, or no clean mode known, is treated as not cleaning: the prompt appears, the
            // upper buttons are disabled and the label and cycle time are cleared.
            if (mDolphinDataManager.getmPS_state() == ConfigParamsRead.PS_state.off || mDolphinDataManager.getCleanMode() == null) {
                turnOnButton.setVisibility(View.VISIBLE);
                welcomeText.setVisibility(View.VISIBLE);

                mViewMainScreenActionButtons.setUpButtons(false, false, false);
                updateGetCleanMode(null);
                mViewDeviceScreenInfo.clearCycleTimeOnly();

            } else {
                turnOnButton.setVisibility(View.GONE);
                welcomeText.setVisibility(View.GONE);
                mViewMainScreenActionButtons.setUpButtons(true, true, true);
                if (mDolphinDataManager.getmPS_state() == ConfigParamsRead.PS_state.on && mDolphinDataManager.getCleanMode() != null) {
                    // Cycle time is divided by 60 in double arithmetic and formatted, so 150 gives
                    // "2.5", 90 gives "1.5" and 30 gives ".5"; integer division would have turned
                    // 150 into 2.
                    mViewDeviceScreenInfo.setCycleTimeText(myFormatter.format((double) internalParamsRead.getCycleTime() / 60) + " " + hoursTxt);
                    mViewDeviceScreenInfo.setCleaningModeViews(true);
                } else if (mDolphinDataManager.getmPS_state() == ConfigParamsRead.PS_state.hold) {
                    mViewDeviceScreenInfo.setCleaningModeViews(false);
                    if (mViewDeviceScreenInfo.getCleanModeVisibility() == View.VISIBLE) {
                        mViewDeviceScreenInfo.setCycleTimeText(myFormatter.format((double) internalParamsRead.getCycleTime() / 60) + " " + hoursTxt);

                    }

                }

                updateGetCleanMode(mDolphinDataManager.getCleanMode());
            }
            // Clears the pending flag that otherwise stops onResume and onGetPsState from calling
            // showInfo.
            mDolphinDataManager.setWaitForCallback(false);
        }


        @Override
        public void onGetPsState(ConfigParamsRead.PS_state psState) {
            // Off hides the panel, shows the prompt, disables the upper buttons and ends the error
            // state that onErrorsIn128 started.
            if (psState == ConfigParamsRead.PS_state.off) {
                turnOnButton.setVisibility(View.VISIBLE);
                welcomeText.setVisibility(View.VISIBLE);
                mViewDeviceScreenInfo.hide();
                mViewMainScreenActionButtons.setUpButtons(false, false, false);
                is128Stopped = false;
                DolphinDataManager.getInstance().setCheck128(true);
            } else if (psState == ConfigParamsRead.PS_state.on) {
                // When on, both timer texts are cleared, the conditional clears followed by
                // unconditional ones, so the timer displays end empty either way.
                if (!mDolphinDataManager.isDelayTimeExists()) {
                    mViewDeviceScreenInfo.clearDelayModeWithoutCycle();
                }
                if (!mDolphinDataManager.isWeeklyExists()) {
                    mViewDeviceScreenInfo.clearWeeklyModeWithoutCycle();
                }

                mViewDeviceScreenInfo.clearWeeklyModeWithoutCycle();
                mViewDeviceScreenInfo.clearDelayModeWithoutCycle();
                mViewDeviceScreenInfo.manageCleaningDetails(false);
                // The limited layout enables only the middle upper button while cleaning; the full
                // layout enables all three.
                if (mIsCleanModePro) {
                    mViewMainScreenActionButtons.setUpButtons(false, true, false);
                } else {
                    mViewMainScreenActionButtons.setUpButtons(true, true, true);

                }

                // The panel is rebuilt and the stored cycle time shown only when no
                // internal-params reply is pending; otherwise onInternalParamsRead redraws it.
                if (!mDolphinDataManager.isWaitForCallback()) {
                    mViewDeviceScreenInfo.setCleaningModeViews(true);
                    showInfo();
                    mViewDeviceScreenInfo.setCycleTimeText(prefs.getString("cycleTime", "2.5") + " " + hoursTxt);
                }



            } else {
                // Any other state, such as hold, shows the cleaning details without the
                // cleaning-mode views, then rebuilds from stored state.
                mViewDeviceScreenInfo.manageCleaningDetails(true);
                mViewDeviceScreenInfo.setCleaningModeViews(false);
                showInfo();
            }
            // Runs after the panel is drawn, and the wrapper becomes visible only once a first PS
            // state has arrived.
            super.onGetPsState(psState);
            mainScreenWrapper.setVisibility(View.VISIBLE);
        }

        @Override
        public void onGetFW_Version(String PS_Ver) {
            LogUtil.e("PS Ver: " + PS_Ver);
            // Stores the raw version, then decides the icons from its dot-separated parts.
            mDolphinDataManager.setmPSver(PS_Ver);
            // split takes a regular expression, so the dot is escaped to split on literal dots.
            String[] psVerSplitArray = PS_Ver.split("\\.");
            if (psVerSplitArray.length > 0) {
                Log.d("", "PS Ver: psVerSplitArray.length = " + psVerSplitArray.length);
                // Two parts, such as "1.2", hide the PS, bag and error icons. With more parts, a
                // last part starting with "0" hides them, as in "1.2.0", and any other, as in
                // "1.2.3", shows the PS and bag icons.
                if (psVerSplitArray.length == 2) {
                    getTopBar().hidePSIcon(true);
                    mDolphinDataManager.setIsBagIconHide(true);
                    mDolphinDataManager.setErrorIconHide(true);
                } else {
                    String updateVer = psVerSplitArray[psVerSplitArray.length - 1];
                    if (updateVer.substring(0, 1).equals("0")) {
                        getTopBar().hidePSIcon(true);
                        mDolphinDataManager.setIsBagIconHide(true);
                        mDolphinDataManager.setErrorIconHide(true);
                    } else {
                        getTopBar().hidePSIcon(false);
                        mDolphinDataManager.setIsBagIconHide(false);
                    }
                }
            }
            Log.d("", "PS Ver: Hiding bag: " + mDolphinDataManager.isBagIconHide());
            // The first reply stops the polling started in onCreate, so no more version requests
            // are sent.
            if (rcGetFWTimer != null) {
                rcGetFWTimer.cancel();
            }

        }


        @Override
        public void onTurnOnCmdComplete() {

            // After turn-on completes, the strip opens while fresh data arrives and the cleaning
            // details are hidden.
            if (mReceivingDataProgressBar != null) {
                mReceivingDataProgressBar.expand(true);
            }
            mViewDeviceScreenInfo.manageCleaningDetails(false);

        }

        @Override
        public void onTurnOffCmdComplete() {
            // A completed turn-off hides the panel, and its hide listener brings the welcome
            // prompt back.
            mViewDeviceScreenInfo.hide();
        }
    }


}
