/*
 * Runs the "more" screen for a connected robot: it shows the current clean mode, delay, weekly
 * timer and cycle time, and turns taps from MoreButtonsView into sub-screens or BLE commands.
 * Robot state reaches the screen three ways: the shared data manager, read in onCreate and
 * showInfo; status pushes from the bound StatusUpdaterService through onServiceUpdateStatus; and
 * BLE events handled by the inner listener. Each of these ends in showInfo or updateGetCleanMode
 * to redraw. The tic-tac toggle and servo calibration are multi-step flows. They use the
 * GlobalData handler, progress dialogs with posted timeouts, and the fromServoCalibration and
 * hasDolType flags. The listeners registered in onCreate are removed in onDestroy.
 */
package com.calnelix.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cymeria.mydolphin.activities.AppActivity;
import com.cymeria.mydolphin.activities.CycleTimeActivity;
import com.cymeria.mydolphin.activities.DelayActivity;
import com.cymeria.mydolphin.activities.ManualModeActivity;
import com.cymeria.mydolphin.activities.WeeklyTimerActivity;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.data.Robot;
import com.cymeria.mydolphin.data.WeeklyTimerData;
import com.cymeria.mydolphin.model.BleCallback;
import com.cymeria.mydolphin.model.BleCallbackInstance;
import com.cymeria.mydolphin.model.FeaturesValidationManager;
import com.cymeria.mydolphin.model.StatusUpdaterService;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.InternalParamsRead;
import com.cymeria.mydolphin.util.Utils;
import com.cymeria.mydolphin.views.DialogFactory;
import com.cymeria.mydolphin.views.ExpandableLayout;
import com.cymeria.mydolphin.views.ViewDeviceScreenInfo;
import com.cymeria.mydolphin.views.ViewSelfTestProgress;
import com.calnelix.R;
import com.calnelix.views.MoreButtonsView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements MoreButtonsViewListener, so each button in more_buttons_layout calls back into one of
 * the click methods below.
 */
public class MoreActivity extends AppActivity implements MoreButtonsView.MoreButtonsViewListener {

    /**
     * 1000 * 30 = 30000 ms. The tic-tac progress dialog stays up at most this long when no
     * clean-mode reply arrives.
     */
    private static final long GET_CLEAN_MODE_TIMEOUT = 1000 * 30;
    private static final boolean ENABLE_SELF_TEST = false;

    /* Data members */
    private BleCallback mBleCallback;
    /**
     * Built in onCreate with the info view and the receiving-data bar, and registered next to
     * mBleCallback, which is created in the constructor and handles the screen-specific events.
     */
    private BleCallback mBleCallbackOutside;

    /**
     * The PS state last seen by onServiceUpdateStatus. It is null until the first update, and
     * updateGetCleanMode sets no clean-mode text while it is null or off.
     */
    private ConfigParamsRead.PS_state mUpdatedPS_State;
    /**
     * updateGetCleanMode dismisses this dialog and sets it to null, so onTicTacModeClicked
     * recreates it when it is needed again.
     */
    private ProgressDialog mProgressBar;
    /**
     * The timeout runnable posted by the latest tic-tac click. updateGetCleanMode removes it from
     * the handler once a redraw happens.
     */
    private DialogTimeoutDismisser mDialogTimeoutDismisser;

    private MoreButtonsView mMoreButtonsView;
    private ViewDeviceScreenInfo mViewDeviceScreenInfo;
    private ViewSelfTestProgress mViewSelfTestProgress;
    private ExpandableLayout mReceivingDataProgressBar;
    private SharedPreferences prefs;
    private String hoursTxt;
    private ConfigParamsRead.CleanMode cleanMode;
    /**
     * Stays open across the whole calibration flow: the click, the serial prompt, the turn-off and
     * the internal params read. Several steps check isShowing to tell whether a calibration read
     * is pending.
     */
    private ProgressDialog servoCalibrationLoader;
    private NetworkManager networkManager;
    /**
     * Set when goToServoCalibration turns the robot off, so that onTurnOffCmdComplete continues
     * calibration. It is cleared there.
     */
    private boolean fromServoCalibration = false;
    /**
     * Becomes true on the first internal params read accepted during calibration and then stays
     * true. This also turns the readParamsError watchdog into a no-op.
     */
    private boolean hasDolType = false;


    public MoreActivity() {
        // Created in the constructor, so the listener already exists when onCreate registers it.
        mBleCallback = new BleCallbackInstnce();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        networkManager = NetworkManager.getInstance(this);
        // Preferences named after the package. showInfo reads its display texts from here under
        // the keys delayText, weeklyTimerText, weeklyNextOperation and cycleTime.
        prefs = this.getSharedPreferences(getApplicationContext().getPackageName(),
                Context.MODE_PRIVATE);


        hoursTxt = networkManager.translateString(getString(R.string.hours));
        getTopBar().hidePSIcon(mDolphinDataManager.isBagIconHide());
        getTopBar().setBagFilterStatus(mDolphinDataManager.getGetStatusRead().getFilterStatus());
        mProgressBar = DialogFactory.getInstance().createProgressDialog(getContext());

        mViewDeviceScreenInfo = new ViewDeviceScreenInfo(findViewById(R.id.more_status_view_ref));

        mReceivingDataProgressBar = findViewById(R.id.receiving_data_progress_bar);
        mBleCallbackOutside = new BleCallbackInstance(mViewDeviceScreenInfo, mReceivingDataProgressBar);
        mMoreButtonsView = new MoreButtonsView(findViewById(R.id.more_buttons_layout), this);

        ((TextView) findViewById(R.id.app_version)).setText("1.0.19");

        // Must run after mMoreButtonsView is created, because setPowerMenu enables or disables
        // that view's power menu.
        setPowerMenu();
        mMoreButtonsView.showCalibration(updateCalibrationButtonVisibility());
        // Both listeners added here are removed again in onDestroy.
        mBLEManager.addBleListener(mBleCallback);
        mBLEManager.addBleListener(mBleCallbackOutside);
        bindToDataUpdateService();
        cleanMode = mDolphinDataManager.getCleanMode();
        Log.d("cleanMode", "onCreate cleanMode = " + cleanMode);
        // First draw from the cached mode. mUpdatedPS_State is still null here, so only show()
        // takes effect; the clean-mode text is filled in after the first service update.
        if (cleanMode != null)
            updateGetCleanMode(cleanMode);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the panel from stored values each time the screen returns to the foreground.
        showInfo();

    }


    /**
     * Rebuilds the info panel. It clears the delay and weekly lines, redraws the clean mode, then
     * refills each line from preferences only when the data manager reports that schedule as set.
     * When both are set, the weekly branch writes the next-operation text last.
     */
    public void showInfo() {

        mViewDeviceScreenInfo.clearDelayModeWithoutCycle();
        mViewDeviceScreenInfo.clearWeeklyModeWithoutCycle();

        updateGetCleanMode(mDolphinDataManager.getCleanMode());

        if (mDolphinDataManager.isDelayTimeExists()) {
            mViewDeviceScreenInfo.setNextOperationText(prefs.getString("weeklyNextOperation", ""));

            mViewDeviceScreenInfo.setDelayText(prefs.getString("delayText", ""));
        } else {
            mViewDeviceScreenInfo.clearDelayModeWithoutCycle();
        }
        if (mDolphinDataManager.isWeeklyTimerEnabled()) {
            mViewDeviceScreenInfo.setNextOperationText(prefs.getString("weeklyNextOperation", ""));

            mViewDeviceScreenInfo.setWeeklyTimerText(prefs.getString("weeklyTimerText", ""));
        } else {
            mViewDeviceScreenInfo.clearWeeklyModeWithoutCycle();
        }

        // While the power supply is on and a clean-mode text is shown, cycle time replaces the
        // next-operation line. For example, a stored "2.5" shows as "2.5 " followed by the
        // translated hours word; "2.5" is also used when nothing is stored.
        if(DolphinDataManager.getInstance().getmPS_state() == ConfigParamsRead.PS_state.on && (!mViewDeviceScreenInfo.getCleanMode().equals(""))) {
            mViewDeviceScreenInfo.clearNextOperation();
            mViewDeviceScreenInfo.setCycleTimeText(prefs.getString("cycleTime", "2.5") + " " + hoursTxt);
        }else if( DolphinDataManager.getInstance().getmPS_state() == ConfigParamsRead.PS_state.off){
            mViewDeviceScreenInfo.clearCycleTimeOnly();

        }

        // With no visible clean-mode line, cycle time is hidden unless the power supply is on.
        if (mViewDeviceScreenInfo.getCleanModeVisibility() != View.VISIBLE && DolphinDataManager.getInstance().getmPS_state() != ConfigParamsRead.PS_state.on) {
            mViewDeviceScreenInfo.clearCycleTimeOnly();
        }

        // Wave selection overrides everything above: the panel, the tic-tac button and the power
        // menu are all hidden.
        if(mDolphinDataManager.isWaveSelected()) {
            mViewDeviceScreenInfo.hide();
            mMoreButtonsView.hideTicTac();
            mMoreButtonsView.enablePowerMenu(false);
        }

    }


    @Override
    public void bindToDataUpdateService() {
        // BIND_AUTO_CREATE creates the service if needed. This activity is passed as the
        // connection, so onServiceConnected below receives the binder.
        Intent statusServiceIntent = new Intent(getActivity(), StatusUpdaterService.class);
        bindService(statusServiceIntent, this, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
    }

    @Override
    public void onServiceUpdateStatus() {
        if (mDolphinDataManager.getmDolType() == 4000 || mDolphinDataManager.getmDolType() == 3016){
            mMoreButtonsView.showButtons();
        } else {
            mMoreButtonsView.hideButtons();
        }
        ConfigParamsRead.PS_state ps_state = mDolphinDataManager.getPS_state();


        mMoreButtonsView.enableButtons();
        // update menu when PowerSupply on/off state is changed
        if (ps_state != ConfigParamsRead.PS_state.on) {
            if (ps_state == ConfigParamsRead.PS_state.off) {
                mViewDeviceScreenInfo.hide();
            }

            /* automaticly close submenu if opened */
            finishActivity(60);
            // finishActivity affects only activities this one started for result with these
            // request codes; the screens opened with startActivity below are not touched.
            finishActivity(20);
            finishActivity(80);
        }

        // Stored before updateGetCleanMode, which reads it to decide whether clean-mode text is
        // set and the panel shown.
        mUpdatedPS_State = ps_state;
        updateGetCleanMode(mDolphinDataManager.getCleanMode());
    }


    /**
     * showing buttons according to robot PS version
     */
    private void setPowerMenu() {
        // The value 11 is kept when the major part cannot be parsed, so such a version disables
        // the power menu. Examples: null or "" gives 0 and enables it; "9.4" gives 9 and enables
        // it; "10.1" gives 10 and disables it.
        int psMajorVersion = 11;
        if (mDolphinDataManager.getmPSver() == null || mDolphinDataManager.getmPSver().equals(""))
            psMajorVersion = 0;
        else {
            try {
                psMajorVersion = Integer.parseInt(mDolphinDataManager.getmPSver().split("\\.")[0]);
            }
            catch (Exception e) {

            }
        }
        if (psMajorVersion < 10) {
            mMoreButtonsView.enablePowerMenu(true);
        }
        else
            mMoreButtonsView.enablePowerMenu(false);
    }

    /**
     * update clean mode status and tic tac button title according to read parameters
     */
    private void updateGetCleanMode(ConfigParamsRead.CleanMode mode) {
        // An off power supply clears the delay line whatever the mode is.
        if (mDolphinDataManager.getmPS_state() == ConfigParamsRead.PS_state.off) {
            mViewDeviceScreenInfo.clearDelayMode();
        }
        // Any redraw ends a pending tic-tac wait. The dialog is closed and set to null, and its
        // timeout is removed so it cannot fire later.
        if (mProgressBar != null && mProgressBar.isShowing()) {
            mProgressBar.dismiss();
            mProgressBar = null;
        }
        if (mDialogTimeoutDismisser != null) {
            GlobalData.getInstance().getHandler().removeCallbacks(mDialogTimeoutDismisser);
        }
        cleanMode = mode;
        // This method is also reached from BLE and handler callbacks, which can run while the
        // activity is finishing. Only the cleanMode field is updated then, and views are left
        // alone.
        if (!isFinishing() && !isDestroyed()) {

            String cleanModeText = "";
            // update button title and status descriptor according to cleanMode parameter
            if (cleanMode != null && mUpdatedPS_State != null && mUpdatedPS_State != ConfigParamsRead.PS_state.off){
                // tic_tac is the only mode whose button offers to turn tic-tac off; every other
                // listed mode offers to turn it on. An unlisted mode leaves both the text and the
                // button unchanged.
                switch (cleanMode) {
                    case regular:
                       cleanModeText = NetworkManager.getInstance(this).translateString(getString(R.string.regular_mode_capital));
                       mMoreButtonsView.setTurnOnTicTacText();
                        break;
                    case tic_tac:
                        cleanModeText = NetworkManager.getInstance(this).translateString(getString(R.string.tic_tac_capital));
                        mMoreButtonsView.setTurnOffTicTacText();
                        Log.d("", "cleanMode tic_tac should be off");
                        break;
                    case ultraclean:
                        cleanModeText = NetworkManager.getInstance(this).translateString(getString(R.string.ultraclean_capital));
                        mMoreButtonsView.setTurnOnTicTacText();
                        break;
                    case floor_only:
                        cleanModeText = NetworkManager.getInstance(this).translateString(getString(R.string.floor_only_capital));
                        mMoreButtonsView.setTurnOnTicTacText();
                        break;
                    case fast_mode:
                        cleanModeText = NetworkManager.getInstance(this).translateString(getString(R.string.fast_mode_capital));
                        mMoreButtonsView.setTurnOnTicTacText();
                        break;
                    case waterline:
                        cleanModeText = NetworkManager.getInstance(this).translateString(getString(R.string.water_line_capital));
                        mMoreButtonsView.setTurnOnTicTacText();
                        break;
                    case line_to:
                        cleanModeText = NetworkManager.getInstance(this).translateString(getString(R.string.line_to_capital));
                        mMoreButtonsView.setTurnOnTicTacText();
                        break;
                    default:
                        cleanModeText = "";
                        break;
                }
                // Empty text keeps the previous clean-mode text rather than clearing it.
                if (!cleanModeText.equals("")) {
                    mViewDeviceScreenInfo.setCleanModeText(cleanModeText);
                }
            }
            // A null state also passes this check, so the panel is shown before the first service
            // update.
            if (mUpdatedPS_State != ConfigParamsRead.PS_state.off) {
                mViewDeviceScreenInfo.show();
            }
            Log.d("cleanMode", "updateGetCleanMode cleanMode = " + cleanModeText);

        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the service and from both BLE listeners, and drops the read watchdog,
        // so no further callbacks reach this activity after destruction.
        super.onDestroy();
        getStatusUpdaterService().remove(this);
        mBLEManager.removeBleListener(mBleCallback);
        mBLEManager.removeBleListener(mBleCallbackOutside);
        GlobalData.getInstance().getHandler().removeCallbacks(readParamsError);
    }



    /*############### MoreButtonsViewListener ###############*/
    @Override
    public void onStateClick(ConfigParamsRead.PS_state state) {
        // Clears the delay line and hides the panel before the base class handles the state
        // change. A later updateGetCleanMode shows the panel again unless the state is off.
        mViewDeviceScreenInfo.clearDelayMode();
        mViewDeviceScreenInfo.hide();
        super.onStateClick(state);
    }

    @Override
    public void onPowerSupplySettingsClick() {
        startActivity(new Intent(this, PowerSupplyActivity.class));
    }

    @Override
    public void onTicTacModeClicked() {
        // Guards on the data manager's mode, while the switch below reads the cleanMode field,
        // which updateGetCleanMode keeps in step.
        if (DolphinDataManager.getInstance().getCleanMode() == null) {
            return;
        }
        mDialogTimeoutDismisser = new DialogTimeoutDismisser();
        // Posted before the command is sent, so a lost reply cannot leave the dialog up past 30 s.
        GlobalData.getInstance().getHandler().postDelayed(mDialogTimeoutDismisser, GET_CLEAN_MODE_TIMEOUT);
        if (mProgressBar == null) {
            mProgressBar = DialogFactory.getInstance().createProgressDialog(getContext());
        }
        mProgressBar.show();
        // Toggles the mode: tic_tac becomes regular, and any other mode, for example ultraclean,
        // becomes tic_tac. The new mode is stored locally and in the data manager before the robot
        // confirms it.
        switch (cleanMode){
            case tic_tac:
                mBLEManager.setCleanMode(ConfigParamsRead.CleanMode.regular);
                cleanMode = ConfigParamsRead.CleanMode.regular;
                break;
            default:
                mBLEManager.setCleanMode(ConfigParamsRead.CleanMode.tic_tac);
                cleanMode = ConfigParamsRead.CleanMode.tic_tac;
                break;
        }
        Log.d("cleanMode", "onTicTacModeClicked cleanMode = " + cleanMode);
        mDolphinDataManager.setCleanMode(cleanMode);
    }

    @Override
    public void onManualModeClick() {
        Intent intent = new Intent(this, ManualModeActivity.class);
        startActivity(intent);
    }

    @Override
    public void onWeeklyTimerClick() {
        Intent intent = new Intent(this, WeeklyTimerActivity.class);
        startActivity(intent);
    }

    @Override
    public void onDelayModeClick() {
        Intent intent = new Intent(this, DelayActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCleanModeClick() {
        Intent intent = new Intent(this, CleanModeTechActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCycleTimeClick() {
        Intent intent = new Intent(this, CycleTimeActivity.class);
        startActivity(intent);
    }

    @Override
    public void onLinkAndInfoClick() {
        Intent intent = new Intent(getContext(), GeneralActivityTech.class);
        startActivity(intent);
    }

    /**
     * on servo calibration is clicked
     */
    @Override
    public void onCalibrationClick() {
        // The loader stays up until calibration starts, the serial check fails, or the
        // readParamsError watchdog fires.
        servoCalibrationLoader = DialogFactory.getInstance().createProgressDialog(getContext(), R.string.please_wait_text);
        servoCalibrationLoader.show();
        // The serial prompt appears only when the device is offline and no serial is stored;
        // otherwise the flow goes straight on. The dialog is not cancelable, so OK is the only way
        // to close it.
        if(!Utils.isNetworkAvailable(this) && TextUtils.isEmpty(mDolphinDataManager.getCurrentRobot().getSerial())){
            AlertDialog.Builder builder = new AlertDialog.Builder(MoreActivity.this);

            final EditText input = new EditText(MoreActivity.this);
            input.setHint(R.string.serial);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.robot_serial));
            builder.setView(input);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if(!TextUtils.isEmpty(input.getText())){
                        String serial = input.getText().toString();
                        // The typed serial is saved on the current robot before the check, so
                        // later checkSerial calls use it even if this check fails.
                        mDolphinDataManager.getCurrentRobot().setSerial(serial);
                        if(checkSerial()){
                            goToServoCalibration();
                            dialogInterface.dismiss();
                        }else {
                            if(servoCalibrationLoader != null && servoCalibrationLoader.isShowing()){
                                servoCalibrationLoader.dismiss();
                            }
                            // A robot that fails the serial check loses the calibration button on
                            // this screen.
                            mMoreButtonsView.showCalibration(false);
                            dialogInterface.dismiss();
                        }
                    } else if(servoCalibrationLoader != null && servoCalibrationLoader.isShowing()){
                        // The dialog closes on OK, so the loader is closed with it.
                        servoCalibrationLoader.dismiss();
                    }

                }
            });

            builder.create().show();
        } else {
            goToServoCalibration();
        }

    }

    private void goToServoCalibration(){
        // A dol type of 0 or less must be read first. In hold the robot is turned off and
        // onTurnOffCmdComplete continues; in off the internal params are read directly; in any
        // other state nothing is sent.
        if( mDolphinDataManager.getmDolType() <= 0 ){
            if(DolphinDataManager.getInstance().getmPS_state() == ConfigParamsRead.PS_state.hold) {
                mBLEManager.turnOffRobot();
                fromServoCalibration = true;
            }else if(DolphinDataManager.getInstance().getmPS_state() == ConfigParamsRead.PS_state.off) {
                callReadParams();
            }
        }else{

            // With a known type, hold still needs a turn-off first; any other state opens the
            // calibration screen at once.
            if (DolphinDataManager.getInstance().getmPS_state() == ConfigParamsRead.PS_state.hold) {
                mBLEManager.turnOffRobot();
                fromServoCalibration = true;
            }else {
                Intent intent = new Intent(getContext(), CalibrationActivity.class);
                startActivity(intent);
            }
            // The loader is closed here only for a known type. For an unknown type it stays up,
            // because onInternalParamsRead accepts a reply only while it is showing.
            if(servoCalibrationLoader != null && servoCalibrationLoader.isShowing()){
                servoCalibrationLoader.dismiss();
            }
        }
    }

    private void callReadParams() {
        // Shows the loader again if it was closed, as on a retry from the error dialog, because
        // onInternalParamsRead ignores replies otherwise.
        if(servoCalibrationLoader != null && !servoCalibrationLoader.isShowing()){
            servoCalibrationLoader.show();
        }
        // 10000 ms watchdog. A successful read sets hasDolType, which makes the watchdog do
        // nothing; it is otherwise only removed in onDestroy.
        GlobalData.getInstance().getHandler().postDelayed(readParamsError, 10000);
        mBLEManager.readInternalParams();
    }
    /*########### END: MoreButtonsViewListener ##############*/

    /**
     * On result of request 900 forget the saved robot and close with result 1010
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 900: {
                if (resultCode == 1010) {
                    setResult(1010);
                }
                // Whatever the resultCode of request 900, the outcome is the same.
                DolphinDataManager.getInstance().setConnectedDeviceAddress(null);
                FeaturesValidationManager.getInstance().removeSavedRobot();
                setResult(1010);
                finish();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Fires 10 s after callReadParams. If no internal params arrived, it closes the loader and
     * offers a retry: No only closes the dialog, while Yes calls callReadParams, which shows the
     * loader again and posts a new watchdog.
     */
    private Runnable readParamsError = new Runnable() {

        @Override
        public void run() {
            if (!hasDolType) {
                if (servoCalibrationLoader != null && servoCalibrationLoader.isShowing()) {
                    servoCalibrationLoader.dismiss();
                }
                AlertDialog noDolTypeDialog = DialogFactory.getInstance().createErrorMessageDialog(getContext(), getString(R.string.servo_calibration_cant_start));
                noDolTypeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, NetworkManager.getInstance(MoreActivity.this).translateString(getString(R.string.no)), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                noDolTypeDialog.setButton(DialogInterface.BUTTON_NEUTRAL, NetworkManager.getInstance(MoreActivity.this).translateString(getString(R.string.yes)), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callReadParams();
                    }
                });
                // Not cancelable, so the user must pick No or Yes.
                noDolTypeDialog.setCancelable(false);
                noDolTypeDialog.show();
            }
        }
    };

    /**
     * Only dol type 4000 qualifies. The PS version is parsed as a float: "8.3" passes, "8.2"
     * returns false, and "8.26.1" throws and returns false. A null or empty version skips this
     * check, and checkSerial decides the rest.
     */
    private boolean updateCalibrationButtonVisibility() {
        if(mDolphinDataManager.getmDolType() != 4000){
            return false;
        }
        if(!TextUtils.isEmpty(mDolphinDataManager.getmPSver())){
            try{
                if(Float.parseFloat(mDolphinDataManager.getmPSver()) < 8.26){
                    return false;
                }
            }catch (Exception e){
                return false;
            }
        }
        return checkSerial();
    }

    /**
     * A known manufacture date decides alone: true only when it is after the fixed cutoff, while a
     * parse failure falls through to the serial test. The serial's first char is compared with 'K'
     * by char code: "M12" gives true and "A12" false, and digits sort below letters so give false.
     * Two leading letters, as in "AB1", always give true. An empty or null serial gives false.
     */
    private boolean checkSerial(){
        Robot robot = mDolphinDataManager.getCurrentRobot();
        Date manufacturingDate = robot.getManufactureDate();
        if(manufacturingDate != null){
            @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            Date dateToCheck;
            try {
                dateToCheck = formatter.parse("1/4/2017");
                return dateToCheck.before(manufacturingDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        boolean calibrationFlag = false;
        String serialNumber = robot.getSerial();
        if(!TextUtils.isEmpty(serialNumber)){
            calibrationFlag = serialNumber.charAt(0) > 'K';
            if(serialNumber.length() > 1 && Character.isLetter(serialNumber.charAt(0)) && Character.isLetter(serialNumber.charAt(1))){
                calibrationFlag = true;
            }
        }
        return  calibrationFlag;
    }

    /* inner classes */
    private class BleCallbackInstnce extends BleCallback {

        @Override
        public void onSetCleanModeComplete() {
        }

        @Override
        public void onGetPsState(ConfigParamsRead.PS_state ps_state) {
            super.onGetPsState(ps_state);
            // Stores the state so the data manager's copy matches what the top bar shows.
            mDolphinDataManager.setPS_state(ps_state);
            getTopBar().setStatus(ps_state);
            if (ps_state == ConfigParamsRead.PS_state.off) {
                mViewDeviceScreenInfo.hide();
            }
            mMoreButtonsView.enableButtons();
        }

        @Override
        public void onGetWeeklyProgram(WeeklyTimerData wTimerData) {
            // Keeps the weekly and delay lines exclusive: a non-empty program clears the delay
            // line, and an empty one clears the weekly line.
            if(!wTimerData.isEmpty()) {
                mViewDeviceScreenInfo.clearDelayModeWithoutCycle();
            }else{
                mViewDeviceScreenInfo.clearWeeklyModeWithoutCycle();
            }
            super.onGetWeeklyProgram(wTimerData);
        }

        @Override
        public void onGetDelayTime(int delayMinutes) {
            // A delay of 0 clears the delay line; any other value clears the weekly line.
            if(delayMinutes != 0) {
                mViewDeviceScreenInfo.clearWeeklyModeWithoutCycle();
            }else{
                mViewDeviceScreenInfo.clearDelayModeWithoutCycle();
            }
            super.onGetDelayTime(delayMinutes);
        }


        @Override
        public void onTurnOnCmdComplete() {
            mViewDeviceScreenInfo.clearDelayMode();
            super.onTurnOnCmdComplete();
            onServiceUpdateStatus();
            // After a turn-on the panel is redrawn and then this screen closes.
            finish();

        }

        /**
         * turn off command complete
         */
        @Override
        public void onTurnOffCmdComplete() {
            // A turn-off clears the cycle time, the delay and the clean-mode text.
            mViewDeviceScreenInfo.clearCycleTimeOnly();
            mViewDeviceScreenInfo.clearDelayMode();
            mViewDeviceScreenInfo.setCleanModeText("");
            super.onTurnOffCmdComplete();
            // Calibration continues only when goToServoCalibration requested this turn-off, with a
            // 2 s delay before the next step. The flag is cleared so later turn-offs do not continue it.
            if(fromServoCalibration){
                fromServoCalibration = false;
                GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mDolphinDataManager.getmDolType() <= 0){
                            callReadParams();
                        }else {
                            Intent intent = new Intent(getContext(), CalibrationActivity.class);
                            startActivity(intent);
                        }

                    }
                }, 2000);
            }
        }

        @Override
        public void onGetCleanMode(ConfigParamsRead.CleanMode mode) {
            Log.d("cleanMode", "onGetCleanMode cleanMode = " + mode);
            // A null reply is retried after 200 ms only when a mode is already cached; with none
            // cached there is no retry. showInfo runs in both cases.
            if (mode == null) {
                Log.e(TAG, "onGetCleanMode - CleanMode returned null, trying again");

                if (mDolphinDataManager.getCleanMode() != null) {
                    GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBLEManager.getCleanMode();
                        }
                    }, 200);
                }
            } else {
                ConfigParamsRead.CleanMode showMode = mDolphinDataManager.getCleanMode();
                // The mode is written only on a change. showInfo then redraws through
                // updateGetCleanMode, which also closes any tic-tac progress dialog.
                if(showMode != mode) {
                    mDolphinDataManager.setCleanMode(mode);
                }
            }
            showInfo();
        }

        @Override
        public void onInternalParamsRead(InternalParamsRead data) {
            super.onInternalParamsRead(data);
            // The hasDolType flag makes this run once, so later reads neither change the type nor
            // reopen calibration. A non-numeric dol type makes parseInt throw
            // NumberFormatException. Only a read that calibration asked for (its loader is up) counts.
            if(!hasDolType && servoCalibrationLoader != null && servoCalibrationLoader.isShowing()){
                hasDolType = true;
                // The dol type comes from the static parameters data filled by this read.
                mDolphinDataManager.setmDolType(Integer.parseInt(InternalParamsRead.getParametersData().getDolType()));
                // After 2 s the loader closes and visibility is worked out again with the new dol
                // type. The result either opens the calibration screen or hides the button and
                // shows the not-supported dialog.
                GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (servoCalibrationLoader != null && servoCalibrationLoader.isShowing()) {
                            servoCalibrationLoader.dismiss();
                        }
                        if(updateCalibrationButtonVisibility()){
                            Intent intent = new Intent(getContext(), CalibrationActivity.class);
                            startActivity(intent);
                        }else{
                            mMoreButtonsView.showCalibration(false);
                            DialogFactory.getInstance().notSupportServoCalibration(getActivity()).show();
                        }
                    }
                }, 2000);

            }
        }
    }

    /**
     * Posted by onTicTacModeClicked. When no clean mode has arrived within 30 s, it closes the
     * progress dialog, unless the activity is already finishing.
     */
    private class DialogTimeoutDismisser implements Runnable {

        public DialogTimeoutDismisser() {
        }

        @Override
        public void run() {
            if (!isFinishing() && mProgressBar.isShowing()) {
                mProgressBar.dismiss();
            }
        }
    }

}
