/*
 * Main menu for a connected device: it shows the device's on, hold or off state, clean mode, cycle
 * time and delay or weekly timer text, offers a turn-on button, and opens the self test,
 * parameters-and-errors and more screens. onCreate registers a BleCallbackInstanceMainTech with
 * the BLE manager, binds to StatusUpdaterService, polls the firmware version on a Timer and
 * requests the clean mode. Answers then arrive through the callback's onGetPsState,
 * onInternalParamsRead and onGetFW_Version, and through the service's onServiceUpdateStatus. All
 * of these redraw through showInfo and updateGetCleanMode, which read DolphinDataManager flags and
 * strings saved in SharedPreferences, and they share mUpdatedPS_State, isGet128FromService and
 * is128Started. onDestroy undoes what onCreate registered, and Bluetooth turning off sends the
 * user back to LoginActivity.
 */
package com.calnelix.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.cymeria.mydolphin.activities.AppActivity;
import com.cymeria.mydolphin.activities.DolphinApp;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.listeners.OnErrorIn128Listener;
import com.cymeria.mydolphin.model.BleCallbackInstance;
import com.cymeria.mydolphin.model.FeaturesValidationManager;
import com.cymeria.mydolphin.model.StatusUpdaterService;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.InternalParamsRead;
import com.cymeria.mydolphin.views.ExpandableLayout;
import com.cymeria.mydolphin.views.ViewDeviceScreenInfo;
import com.cymeria.mydolphin.views.ViewSelfTestProgress;
import com.calnelix.R;
import com.calnelix.views.MainMenuButtonsView;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class MainMenuActivity extends AppActivity implements MainMenuButtonsView.MainMenuListener {
    private static final boolean ENABLE_SELF_TEST = false;
    /**
     * Static so the static onErrorsIn128 can reach it; every onCreate replaces it, so it refers to
     * the views of the most recently created menu.
     */
    private static ViewDeviceScreenInfo mViewDeviceScreenInfo;
    private MainMenuButtonsView mMainMenuButtonsView;
    private BleCallbackInstanceMainTech mBleCallback;
    private ExpandableLayout mReceivingDataProgressBar;
    private static final int TIMEOUT_WAIT_TO_GET_PS_STATE = 40000;
    private SharedPreferences prefs;
    private String hoursTxt;
    private NetworkManager networkManager;
    private ViewSelfTestProgress mViewSelfTestProgress;

    /**
     * Last state applied by onServiceUpdateStatus and read by updateGetCleanMode. Until the first
     * service update it is null; updateGetCleanMode then writes an empty clean-mode text and still
     * shows the info view, because null counts as not off.
     */
    private ConfigParamsRead.PS_state mUpdatedPS_State;
    /**
     * Budget for the firmware polling timer: each tick decrements it and sends a request, and the
     * tick that reaches 0 cancels the timer and restores 10. Starting from 10, that is at most ten
     * requests, at 0, 3, … 27 seconds; onGetFW_Version sets it to 1 so the next tick ends the
     * polling.
     */
    private int counterGetFw = 10;
    private int counterGetInternalParams = 8;
    private Button turnOnButton;
    private TextView welcomeText;
    /**
     * With is128Started, makes the on branch of onServiceUpdateStatus start the check and expand
     * the progress bar only once per on period. A hold or off update re-arms both, and the error
     * listener clears this one, so repeated on updates stop restarting the check after a failure.
     */
    private boolean isGet128FromService = true;
    private boolean is128Started = false;
    /**
     * Exactly one fraction digit and no forced integer digit: 150 minutes gives 2.5 and "2.5", 30
     * minutes gives 0.5 and ".5".
     */
    private DecimalFormat hoursFormatter = new DecimalFormat("###.0");



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainmenu);
        // Private preferences file named after the package; the cycleTime, delayText,
        // weeklyNextOperation and weeklyTimerText strings read below come from it, with "2.5" as
        // the cycle-time fallback.
        prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        networkManager = NetworkManager.getInstance(this);
        // Translated once here and reused as the unit suffix for every cycle-time text this screen
        // writes.
        hoursTxt = networkManager.translateString(getString(R.string.hours));
        turnOnButton = findViewById(R.id.turn_on_button);
        // Layout texts are replaced by their translateString result; the welcome text and loader
        // text below get the same treatment.
        turnOnButton.setText(networkManager.translateString(turnOnButton.getText().toString()));
        welcomeText = findViewById(R.id.welcome_text);
        welcomeText.setText(networkManager.translateString(welcomeText.getText().toString()));

        turnOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored clean mode and marks the top bar on before the turn-on command
                // is sent, so the top bar shows on right away. The button and welcome text hide at
                // once and come back only when a later update reports off.
                mDolphinDataManager.setCleanMode(null);
                getTopBar().setStatus(ConfigParamsRead.PS_state.on);
                mBLEManager.turnOnRobot();


                turnOnButton.setVisibility(View.GONE);
                welcomeText.setVisibility(View.GONE);

            }
        });

        /*TopBar*/
        DolphinDataManager.getInstance().setTopBar(getTopBar());

        // Registered here and unregistered in onDestroy; the receiver only acts on Bluetooth
        // turning off.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBluetoothReceiver, filter);


        // init viewers
        mViewDeviceScreenInfo = new ViewDeviceScreenInfo(findViewById(R.id.main_status_view_ref));
        mReceivingDataProgressBar = findViewById(R.id.receiving_data_progress_bar);

        TextView loaderText = mReceivingDataProgressBar.findViewById(R.id.loader_text);
        loaderText.setText(networkManager.translateString(loaderText.getText().toString()));
        // Starts expanded. It is collapsed by the callbacks once state or clean-mode data arrives,
        // by the 128 error listener, or when a wave is selected.
        mReceivingDataProgressBar.setVisibility(View.VISIBLE);

        // The callback gets the same status view and progress bar so its base class can update
        // them; it is removed from the BLE manager in onDestroy.
        mBleCallback = new BleCallbackInstanceMainTech(mViewDeviceScreenInfo, mReceivingDataProgressBar);
        mBLEManager.addBleListener(mBleCallback);

        getTopBar().setBackAsExit(true);

        // Binds with this activity as the ServiceConnection; later uses of getStatusUpdaterService
        // are null-checked.
        bindToDataUpdateService();
        getFwTimer = new Timer();
        // run executes on the Timer's background thread, not the UI thread. The request is sent
        // even on the tick that cancels the timer, so the tenth tick still sends one.
        getFwTimer.scheduleAtFixedRate(new TimerTask(){
            @Override
            public void run(){
                counterGetFw--;
                if(counterGetFw == 0){
                    getFwTimer.cancel();
                    counterGetFw = 10;
                }
                //refresh PS version
                mBLEManager.getFW_Version();
            }
        }, 0, 3000);

        // Asks the device for its clean mode at start-up.
        mBLEManager.getCleanMode();

        // init buttons handler
        mMainMenuButtonsView = new MainMenuButtonsView(findViewById(R.id.mainMenuBtns), this);
        // Buttons stay disabled until onGetPsState runs or a wave is found selected.
        mMainMenuButtonsView.disableButtons();

        // On a failed 128 read, this stops further checks, collapses the progress bar, drops the
        // delay text and shows the info view with a translated failure message. Clearing
        // isGet128FromService keeps onServiceUpdateStatus from expanding the bar again until the
        // state passes through hold or off.
        mDolphinDataManager.setOn128ErrorListener(new OnErrorIn128Listener() {
            @Override
            public void errorGetting128() {
                DolphinDataManager.getInstance().setCheck128(false);
                if (mReceivingDataProgressBar != null) {
                    mReceivingDataProgressBar.collapse(true);
                }
                mViewDeviceScreenInfo.clearDelayMode();
                mViewDeviceScreenInfo.show();
                isGet128FromService = false;
                mViewDeviceScreenInfo.setTextInfo(NetworkManager.getInstance(MainMenuActivity.this).translateString(getString(R.string.failed_to_receive_data_from_dolphin)));
            }
        });
    }

    /**
     * Static entry point that writes the untranslated failure text into the shared status view and
     * turns the 128 check off. It relies on an onCreate having set mViewDeviceScreenInfo, and
     * skips only the text when the app context is null.
     */
    public static void onErrorsIn128() {
        if(DolphinApp.getContext()!=null){
            mViewDeviceScreenInfo.setTextInfo(DolphinApp.getContext().getString(R.string.failed_to_receive_data_from_dolphin));
        }
        DolphinDataManager.getInstance().setCheck128(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hold hides the turn-on prompt. On shows the saved cycle time, defaulting to 2.5, so the
        // text reads "2.5 " plus the hours word.
        if(mDolphinDataManager.getPS_state() == ConfigParamsRead.PS_state.hold){
            turnOnButton.setVisibility(View.GONE);
            welcomeText.setVisibility(View.GONE);
        }else if(mDolphinDataManager.getPS_state() == ConfigParamsRead.PS_state.on) {
            mViewDeviceScreenInfo.setCycleTimeText(prefs.getString("cycleTime", "2.5") + " " + hoursTxt);
        }

        showInfo();
        // showInfo sets the cycle time only for the on state, so for hold with a visible clean
        // mode it is restored here after showInfo has run.
        if(mDolphinDataManager.getPS_state() == ConfigParamsRead.PS_state.hold && mViewDeviceScreenInfo.getCleanModeVisibility() == View.VISIBLE){
            mViewDeviceScreenInfo.setCycleTimeText(prefs.getString("cycleTime", "2.5") + " " + hoursTxt);
        }
        // Re-enables the 128 check on every return to this screen.
        mDolphinDataManager.setCheck128(true);
        // Re-registers for status updates because onParametersAndErrorsClicked removes this
        // listener before leaving.
        if (getStatusUpdaterService() != null) {
            getStatusUpdaterService().addListener(this);
        }

        // With a wave selected, the status view and prompt are hidden and the menu buttons become
        // usable at once, without waiting for a state reply.
        if (mDolphinDataManager.isWaveSelected()) {
            turnOnButton.setVisibility(View.GONE);
            mViewDeviceScreenInfo.hide();
            welcomeText.setVisibility(View.GONE);

            mMainMenuButtonsView.enableButtons();
            mReceivingDataProgressBar.collapse();
        }
    }

    /**
     * Redraws the status view from stored flags; the blocks run in order and later ones override
     * earlier ones. With state on, the weekly timer enabled and a non-empty clean mode, the weekly
     * block sets the cleaning views and weekly text, and the clean-mode block sets the cycle time
     * from prefs or "2.5". updateGetCleanMode then replaces the next-operation text with the
     * clean-mode name when mUpdatedPS_State is on.
     */
    public void showInfo(){
        if(mDolphinDataManager.isDelayTimeExists()){
            mViewDeviceScreenInfo.setCleaningModeViews(false);
            mViewDeviceScreenInfo.setNextOperationText(prefs.getString("weeklyNextOperation",""));
            mViewDeviceScreenInfo.setDelayText(prefs.getString("delayText",""));
        }else{
            mViewDeviceScreenInfo.clearDelayModeWithoutCycle();
        }

        if(mDolphinDataManager.isWeeklyTimerEnabled()){
            if (mDolphinDataManager.getPS_state() == ConfigParamsRead.PS_state.on) {

               mViewDeviceScreenInfo.setCleaningModeViews(true);
            }else{
                mViewDeviceScreenInfo.setCleaningModeViews(false);
            }
            mViewDeviceScreenInfo.setNextOperationText(prefs.getString("weeklyNextOperation",""));
            mViewDeviceScreenInfo.setWeeklyTimerText(prefs.getString("weeklyTimerText",""));
        }else {
            mViewDeviceScreenInfo.clearWeeklyModeWithoutCycle();
        }

        // Cycle time is shown only when the state is on and the view already holds a clean-mode
        // text; off always clears it.
        if (mDolphinDataManager.getmPS_state() == ConfigParamsRead.PS_state.on &&  !mViewDeviceScreenInfo.getCleanMode().equals("")) {

            mViewDeviceScreenInfo.setCleaningModeViews(true);
            mViewDeviceScreenInfo.setCycleTimeText(prefs.getString("cycleTime", "2.5") + " " + hoursTxt);
        }else  if (DolphinDataManager.getInstance().getmPS_state() == ConfigParamsRead.PS_state.off) {
            mViewDeviceScreenInfo.clearCycleTimeOnly();
        }

        // Covers the remaining states, such as hold with no visible clean mode, so a stale cycle
        // time is not left on screen.
        if (mViewDeviceScreenInfo.getCleanModeVisibility() !=View.VISIBLE && DolphinDataManager.getInstance().getmPS_state() != ConfigParamsRead.PS_state.on) {
            mViewDeviceScreenInfo.clearCycleTimeOnly();
        }

        updateGetCleanMode(mDolphinDataManager.getCleanMode());
    }



    @Override
    public void bindToDataUpdateService() {
        // BIND_AUTO_CREATE creates the service if needed and keeps it alive while this binding
        // exists.
        Intent serviceIntent = new Intent(getActivity(), StatusUpdaterService.class);
        bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only logs; the base class handles the connection itself.
        Log.d("MARLO", "Disconnected Service");
        super.onServiceDisconnected(name);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d("MARLO", "Coonnected Service");
        super.onServiceConnected(name, service);
    }

    @Override
    public void onServiceUpdateStatus() {
        super.onServiceUpdateStatus();

        // A null state is treated as off, so an update that arrives before any state is known
        // clears the check and re-arms the flags.
        ConfigParamsRead.PS_state ps = mDolphinDataManager.getPS_state();
        Log.d("MARLO" , "PS_state = " + mDolphinDataManager.getPS_state());

        if (ps == null) {
            ps = ConfigParamsRead.PS_state.off;
        }

        switch (ps) {
            case on:
                // Only the first on update after re-arming expands the progress bar and starts the
                // check; test mode leaves the check off during the self test.
                if (isGet128FromService && ! is128Started) {
                    mReceivingDataProgressBar.expand(true);

                    if (!mDolphinDataManager.isInTestMode()) {
                        mDolphinDataManager.setCheck128(true);
                    }
                    is128Started = true;
                }
                break;
            case hold:
            case off:
                mDolphinDataManager.setCheck128(false);
                isGet128FromService = true;
                is128Started = false;
                break;
        }

        // finishActivity closes any child this activity started for result with request code 60,
        // 20 or 80; those screens are closed whenever the state is not on.
        if (ps != ConfigParamsRead.PS_state.on) {
            finishActivity(60);
            finishActivity(20);
            finishActivity(80);
        }

        if(ps == ConfigParamsRead.PS_state.off){
            mViewDeviceScreenInfo.clearDelayMode();
        }

        // Stored before updateGetCleanMode, which reads it to pick the target text and visibility.
        mUpdatedPS_State = ps;

        // A null clean mode is skipped here, so the existing clean-mode text stays until showInfo
        // or onInternalParamsRead replaces it.
        if (mDolphinDataManager.getCleanMode() != null) {
            updateGetCleanMode(mDolphinDataManager.getCleanMode());
        }
    }


    /**
     * Update clean mode display text from clean mode global occurrence
     *
     * @param cleanMode updated clean mode or null to remove current
     */
    private void updateGetCleanMode(ConfigParamsRead.CleanMode cleanMode) {
        // Callbacks from the service and BLE can arrive after the activity starts finishing; this
        // guard keeps them from touching its views.
        if (!isFinishing() && !isDestroyed()) {
            String cleanModeText = "";

            // Text stays empty unless both a clean mode and a known state exist and the state is
            // not off; a clean mode outside the listed cases also leaves it empty.
            if (cleanMode != null && mUpdatedPS_State != null) {
                if (mUpdatedPS_State != ConfigParamsRead.PS_state.off) {
                    switch (cleanMode) {
                        case regular:
                            cleanModeText = NetworkManager.getInstance(this).translateString(getString(R.string.regular_mode_capital));
                            break;

                        case ultraclean:
                            cleanModeText = NetworkManager.getInstance(this).translateString(getString(R.string.ultraclean_capital));
                            break;

                        case floor_only:
                            cleanModeText = NetworkManager.getInstance(this).translateString(getString(R.string.floor_only_capital));
                            break;

                        case fast_mode:
                            cleanModeText = NetworkManager.getInstance(this).translateString(getString(R.string.fast_mode_capital));
                            break;

                        case waterline:
                            cleanModeText = NetworkManager.getInstance(this).translateString(getString(R.string.water_line_capital));
                            break;

                        case line_to:
                            cleanModeText = NetworkManager.getInstance(this).translateString(getString(R.string.line_to_capital));
                            break;

                        case tic_tac:
                            cleanModeText = NetworkManager.getInstance(this).translateString(getString(R.string.tic_tac));
                            break;
                    }
                } else {
                    cleanModeText = "";
                }
            }

            // In the on state the clean-mode name goes into the next-operation slot, otherwise
            // into the clean-mode slot. With state null or off, an empty string is written there.
            if (mUpdatedPS_State == ConfigParamsRead.PS_state.on) {
                mViewDeviceScreenInfo.setNextOperationText(cleanModeText);
            } else {
                mViewDeviceScreenInfo.setCleanModeText(cleanModeText);
            }

            // Off shows the turn-on prompt but leaves the info view's visibility as it was; any
            // other state, including null, shows the info view.
            if (mUpdatedPS_State != ConfigParamsRead.PS_state.off) {
                mViewDeviceScreenInfo.show();
            } else {
                turnOnButton.setVisibility(View.VISIBLE);
                welcomeText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the BLE listener, error listener, receiver and firmware timer set up in onCreate,
        // and leaves test mode.
        mBLEManager.removeBleListener(mBleCallback);
        // Timer.cancel has no effect if the timer already cancelled itself after ten ticks.
        getFwTimer.cancel();
        DolphinDataManager.getInstance().setIsUnbindService(true);
        mDolphinDataManager.setOn128ErrorListener(null);
        mDolphinDataManager.setInTestMode(false);
        unregisterReceiver(mBluetoothReceiver);
        this.counterGetFw = 10;
    }

    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // EXTRA_STATE falls back to ERROR when missing, which matches no case; only STATE_OFF
            // acts.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Toast.makeText(context, R.string.app_closing, Toast.LENGTH_LONG).show();
                        // CLEAR_TOP with NEW_TASK returns to an existing LoginActivity by removing
                        // the activities above it; the "init" extra is set to true and this menu
                        // finishes.
                        Intent i = new Intent(MainMenuActivity.this, LoginActivity.class);
                        i.putExtra("init", true);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);

                        finish();
                        break;
                }
            }
        }
    };

    @Override
    public void onSelfTestClicked() {
        // Self test starts only after the user confirms; all dialog texts are translated.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(NetworkManager.getInstance(this).translateString(getString(R.string.you_are_about_to_begin_the_self_test))).setNegativeButton(NetworkManager.getInstance(this).translateString(getString(R.string.no)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton(NetworkManager.getInstance(this).translateString(getString(R.string.yes)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Log.d("test", "self test clicked");
                Intent i = new Intent(MainMenuActivity.this, SelfTestActvity.class);
                // Test mode is set before the screen starts, so onServiceUpdateStatus and
                // onGetPsState stop turning the 128 check on; onDestroy turns test mode off again.
                DolphinDataManager.getInstance().setInTestMode(true);
                startActivity(i);

            }
        });

        builder.show();
    }

    @Override
    public void onSoftwareUpdateClicked() {
        // Only logs; no screen is opened.
        Log.d("test", "update clicked");
    }

    @Override
    public void onParametersAndErrorsClicked() {
        Log.d("test", "parameters clicked");
        // Stops status updates while the parameters screen is in front; onResume adds this
        // listener back on return.
        if (getStatusUpdaterService() != null) {
            getStatusUpdaterService().remove(this);
        }
        startActivity(new Intent(this, ParametersAndErrorsActivity.class));
    }

    @Override
    public void onMoreClicked() {
        Log.d("test", "more clicked");
        startActivity(new Intent(this, MoreActivity.class));

    }


    private Timer getFwTimer;
    /**
     * Inner, not static, so its overrides can reach the activity's buttons, views, counter and
     * updateGetCleanMode directly.
     */
    private class BleCallbackInstanceMainTech extends BleCallbackInstance {
        public BleCallbackInstanceMainTech(ViewDeviceScreenInfo _viewDeviceScreenInfo, ExpandableLayout _mReceivingDataProgressBar) {
            super(_viewDeviceScreenInfo, _mReceivingDataProgressBar);
        }


        @Override
        public void onInternalParamsRead(InternalParamsRead internalParamsRead) {
            // The progress bar collapses only when this read carries a clean mode.
            if (internalParamsRead.getCleanMode() != null) {
                if (mReceivingDataProgressBar != null) {
                    mReceivingDataProgressBar.collapse(true);
                }
            }

            if (!mDolphinDataManager.isDelayTimeExists()) {
                mViewDeviceScreenInfo.clearDelayModeWithoutCycle();
            }

            if (!mDolphinDataManager.isWeeklyExists()) {
                mViewDeviceScreenInfo.clearWeeklyModeWithoutCycle();
            }


            // When the state is not off and a clean mode is known, this hides the prompt and shows
            // the mode. In the on state the cycle time comes from this read, not from preferences.
            if (DolphinDataManager.getInstance().getmPS_state() != ConfigParamsRead.PS_state.off && DolphinDataManager.getInstance().getCleanMode() != null) {
                turnOnButton.setVisibility(View.GONE);
                welcomeText.setVisibility(View.GONE);

                updateGetCleanMode(mDolphinDataManager.getCleanMode());

                if (DolphinDataManager.getInstance().getmPS_state() == ConfigParamsRead.PS_state.on && DolphinDataManager.getInstance().getCleanMode() != null) {

                    mViewDeviceScreenInfo.setCleaningModeViews(true);


                    // getCycleTime 150 gives 150 / 60d = 2.5 and "2.5 " plus the hours word; 100
                    // gives 1.666… and "1.7".
                    mViewDeviceScreenInfo.setCycleTimeText(hoursFormatter.format(internalParamsRead.getCycleTime().intValue() / 60d) + " " + hoursTxt); //converting min to hours
                }

            } else if (DolphinDataManager.getInstance().getmPS_state() == ConfigParamsRead.PS_state.off) {

                // Off brings the prompt back, clears the clean-mode text through
                // updateGetCleanMode(null) and empties the cycle time.
                turnOnButton.setVisibility(View.VISIBLE);
                welcomeText.setVisibility(View.VISIBLE);

                updateGetCleanMode(null);
                mViewDeviceScreenInfo.setCycleTimeText("");
            }

            // Checked last so a selected wave overrides the visibility set above.
            if (mDolphinDataManager.isWaveSelected()) {
                turnOnButton.setVisibility(View.GONE);
                mViewDeviceScreenInfo.hide();
                welcomeText.setVisibility(View.GONE);

                mMainMenuButtonsView.enableButtons();
                mReceivingDataProgressBar.collapse();
            }
        }

        @Override
        public void onGetPsState(ConfigParamsRead.PS_state ps_state) {

            // Delay and weekly texts are dropped first when a clean mode is visible; showInfo then
            // puts them back only if their flags are set.
            if(mViewDeviceScreenInfo.getCleanModeVisibility() == View.VISIBLE){
                mViewDeviceScreenInfo.clearWeeklyModeWithoutCycle();
                mViewDeviceScreenInfo.clearDelayModeWithoutCycle();
            }
            showInfo();

            if (ps_state == ConfigParamsRead.PS_state.on) {
                if (!mDolphinDataManager.isInTestMode()) {
                    mDolphinDataManager.setCheck128(true);
                }
            }

            if (!mDolphinDataManager.isDelayTimeExists()) {
                mViewDeviceScreenInfo.clearDelayModeWithoutCycle();
            }

            if (!mDolphinDataManager.isWeeklyExists()) {
                mViewDeviceScreenInfo.clearWeeklyModeWithoutCycle();
            }
            // Any state reply makes the menu usable and ends the loading bar.
            mMainMenuButtonsView.enableButtons();

            if (mReceivingDataProgressBar != null) {
                mReceivingDataProgressBar.collapse(true);
            }


            // Off shows the turn-on prompt and hides the status view; hold and on hide the prompt.
            if(ps_state == ConfigParamsRead.PS_state.off){
                mViewDeviceScreenInfo.hide();

                turnOnButton.setVisibility(View.VISIBLE);
                welcomeText.setVisibility(View.VISIBLE);
            }else{
                turnOnButton.setVisibility(View.GONE);
                welcomeText.setVisibility(View.GONE);
            }

            // Base handling runs last, after this screen's views are set.
            super.onGetPsState(ps_state);
        }

        @Override
        public void onGetFW_Version(String ps_version) {
            // Setting 1 rather than 0 lets the timer's own decrement reach 0 and cancel it on the
            // next tick.
            counterGetFw = 1;//iterate - to stop getting FW
            super.onGetFW_Version(ps_version);
            Log.d("Nexus", "PS: " + ps_version);
            // Read In version Info
            Log.d("","PS Ver: " + ps_version);

            // split takes a regex, so the dot is escaped; an unescaped "." would match every
            // character.
            String[] psVerSplitArray = ps_version.split("\\.");

            if (psVerSplitArray.length > 0) {

                Log.d("","PS Ver: " + "psVerSplitArray.length = " + psVerSplitArray.length);

                // Versions with only two parts: filter always shown, bag icon hidden
                if (psVerSplitArray.length == 2) {
                    DolphinDataManager.getInstance().setTopBarFilterShown(true);
                    DolphinDataManager.getInstance().setIsBagIconHide(true);
                }

                // Otherwise decide by the first digit of the last part
                else {
                    // For "3.12.07" the last part "07" gives "0", so the bag icon is hidden and
                    // the filter shown. For "3.12.5" the last part gives "5", so the bag icon is
                    // shown and the filter hidden.
                    String psVersionReadIn = psVerSplitArray[psVerSplitArray.length-1].substring(0, 1);

                    if (psVersionReadIn.equals("0")) {
                        DolphinDataManager.getInstance().setIsBagIconHide(true);
                        DolphinDataManager.getInstance().setTopBarFilterShown(true);
                    }

                    else {
                        DolphinDataManager.getInstance().setIsBagIconHide(false);
                        DolphinDataManager.getInstance().setTopBarFilterShown(false);
                    }
                }

            }
            Log.d("","PS Ver: " + "Hiding bag: " + DolphinDataManager.getInstance().isBagIconHide());

            String[] psVerParts;

            /* delimiter */
            String delimiter = "\\.";
            String psVerForComparing="";
            psVerParts = ps_version.split(delimiter);

            // "3.12.07" becomes "3.12", which is stored through setmPSver.
            psVerForComparing=psVerParts[0] + "." + psVerParts[1]; // keep only the first two parts

            DolphinDataManager.getInstance().setmPSver(psVerForComparing);

        }

        @Override
        public void onTurnOnCmdComplete() {
            // Reopens the loading bar once the turn-on command completes, while data for the on
            // state is awaited.
            if (mReceivingDataProgressBar != null) {
                mReceivingDataProgressBar.expand(true);
            }

        }

        @Override
        public void onTurnOffCmdComplete() {
            // Turn-off clears the on-state texts and hides the view; the turn-on prompt comes back
            // through later state updates.
            mViewDeviceScreenInfo.clearCycleTimeOnly();
            mViewDeviceScreenInfo.clearDelayMode();
            mViewDeviceScreenInfo.setCleanModeText("");
            mViewDeviceScreenInfo.hide();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 900 is handled: the cycle-time text is refreshed, a 1010 result is passed
        // on as this screen's result, the saved device is forgotten and the menu closes. Other
        // request codes are ignored.
        switch (requestCode) {
            case 900:
                mViewDeviceScreenInfo.setCycleTimeText(prefs.getString("cycleTime", "2.5") + " " + hoursTxt);
                if (resultCode == 1010) {
                    setResult(1010);
                }
                DolphinDataManager.getInstance().setConnectedDeviceAddress(null);
                FeaturesValidationManager.getInstance().removeSavedRobot();

                finish();
                break;
        }
    }

    @Override
    public void backOnClick(View v) {
        DolphinDataManager.getInstance().setConnectedDeviceAddress(null);
        setResult(10);
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // Cleared as the top-bar back does, or MainTechActivity's onResume opens this menu again.
        DolphinDataManager.getInstance().setConnectedDeviceAddress(null);
        setResult(10);
        // Unlike backOnClick, this also calls clear and onDestroy on the bound service object
        // before finishing. super.onBackPressed is not called; finish closes the screen instead.
        if (getStatusUpdaterService() != null) {
            getStatusUpdaterService().clear();
            getStatusUpdaterService().onDestroy();
        }
        finish();
    }

    @Override
    protected void onRestart() {
        // Only the base class runs here; the screen refresh happens in onResume.
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
