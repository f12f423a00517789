/*
 * Shows the robot's clean modes as buttons, hides those its type lacks or its part excludes, and
 * marks the mode the robot reports. onCreate shows a progress dialog and registers a BLE listener;
 * a clean mode read back or a completed set ends the wait through updateGetCleanMode, and a posted
 * DialogTimeoutDismisser shows an error if nothing arrives in time. Confirming a button stores the
 * pending choice in mTempCleanMode, adjusts cycle time and saved preferences, and sends the mode.
 * The screen closes once power is no longer on, and finish and onDestroy cancel the pending
 * timeout and detach the listener.
 */
package com.cymeria.mydolphin.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.Callback;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.model.BleCallback;
import com.cymeria.mydolphin.model.FeaturesValidationManager;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.DataByDolType;
import com.cymeria.mydolphin.model.data.InternalParamsRead;
import com.cymeria.mydolphin.util.Analytics;
import com.cymeria.mydolphin.util.LogUtil;
import com.cymeria.mydolphin.views.DialogFactory;
import com.cymeria.mydolphin.views.ViewCleanModeButtons;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CleanModeActivity extends AppActivity {
    private BleCallback mBleCallback = new BleCallbackInstnce();
    /**
     * Button positions index this array, so its order must match the order of the buttons in
     * ViewCleanModeButtons; a position past the end maps to no mode.
     */
    private static final ConfigParamsRead.CleanMode CLEAN_MODE_BUTTONS[] = {ConfigParamsRead.CleanMode.regular, ConfigParamsRead.CleanMode.fast_mode, ConfigParamsRead.CleanMode.floor_only, ConfigParamsRead.CleanMode.waterline, ConfigParamsRead.CleanMode.ultraclean};
    /**
     * Base wait in milliseconds: the initial read waits a tenth of it (6000 ms) and a confirmed
     * change waits half (30000 ms).
     */
    private static final long GET_CLEAN_MODE_TIMEOUT = 60 * 1000;

    private ProgressDialog mProgressBar;
    private TextView mCleanModeTextView;
    private Runnable mDialogTimeoutDismisser;
    /**
     * Mode the user confirmed and sent but not yet confirmed by the robot; updateGetCleanMode
     * compares the next read against it and then clears it.
     */
    private ConfigParamsRead.CleanMode mTempCleanMode = null;

    public ViewCleanModeButtons mViewCleanModeButtons;

    private NetworkManager networkManager;
    private Timer cmTimer;
    private int index = 0;
    private TextView cleanTitle;

    private TextView chooseCleanTitle;
    /**
     * Filled by runTest_Change_Clean_Mode_Once_a_60sec and stepped through with index by its
     * timer.
     */
    private ArrayList<ConfigParamsRead.CleanMode> modesToTest = new ArrayList<ConfigParamsRead.CleanMode>();
    /**
     * Formats cycle time in hours with one decimal, e.g. 90 / 60 = 1.5 gives "1.5".
     */
    private DecimalFormat myFormatter = new DecimalFormat("###.0");
    private SharedPreferences prefs;
    /**
     * Set when the timeout error has already been shown, so updateGetCleanMode does not show a
     * second error for the same change.
     */
    private boolean isDialogShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_clean_mode);
        // Preferences are keyed by the package name; "cycleTime" holds hours as text and
        // "constant" holds the chosen mode name.
        prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        checkIsBagIconHide();
        bindToDataUpdateService();
        networkManager = NetworkManager.getInstance(this);


        cleanTitle = findViewById(R.id.clean_screen_title);
        // The layout text serves as the lookup key for the translated title.
        cleanTitle.setText(networkManager.translateString(cleanTitle.getText().toString()));

        chooseCleanTitle = findViewById(R.id.clean_mode_choose_title);
        chooseCleanTitle.setText(networkManager.translateString(chooseCleanTitle.getText().toString()));

        DataByDolType dataByDolType = new DataByDolType();
        // Maps the keys "regular", "fast", "floor", "water" and "ultra" to whether this robot type
        // offers that mode.
        HashMap<String, Boolean> modes = dataByDolType.getModes(mDolphinDataManager.getmDolType());


        // An empty map leaves all mode rows at their layout visibility; a non-empty map is read
        // for all five keys, since each Boolean is unboxed directly.
        if (!modes.isEmpty()) {
            if (modes.get("regular")) {
                findViewById(R.id.menu_regular_mode).setVisibility(View.VISIBLE);
            }else {
                findViewById(R.id.menu_regular_mode).setVisibility(View.GONE);
            }

            if (modes.get("fast")) {
                findViewById(R.id.menu_fast_mode).setVisibility(View.VISIBLE);
            }else {
                findViewById(R.id.menu_fast_mode).setVisibility(View.GONE);
            }

            if (modes.get("floor")) {
                findViewById(R.id.menu_floor_mode).setVisibility(View.VISIBLE);

            }
            else {
                findViewById(R.id.menu_floor_mode).setVisibility(View.GONE);
            }

            if (modes.get("water")) {
                findViewById(R.id.menu_water_mode).setVisibility(View.VISIBLE);

            }
            else {
                findViewById(R.id.menu_water_mode).setVisibility(View.GONE);
            }

            if (modes.get("ultra")) {
                findViewById(R.id.menu_ultra_mode).setVisibility(View.VISIBLE);

            }
            else {
                findViewById(R.id.menu_ultra_mode).setVisibility(View.GONE);
            }
        }


        mProgressBar = DialogFactory.getInstance().createProgressDialog(getContext());
        mCleanModeTextView = findViewById(R.id.clean_mode_text);
        mCleanModeTextView.setText("");
        LinearLayout buttonsWrapper = findViewById(R.id.buttons_wrapper);
        mViewCleanModeButtons = new ViewCleanModeButtons(buttonsWrapper);
        mViewCleanModeButtons.setListener(new ButtonsListener());


        // Modes listed for the current robot part are removed from the buttons below, after
        // limited mode is applied.
        List<Integer> excludedCleanMode = NetworkManager.getExcludeCleanMode(DolphinDataManager.getInstance().getCurrentRobot().getPartName());
        if(!FeaturesValidationManager.getInstance().isProMode() && mDolphinDataManager.isMyDolphine()){
            //Limit Mode = Disable mode
            mViewCleanModeButtons.enableLimitedMode();
        }
        if(excludedCleanMode != null && excludedCleanMode.size() > 0) {
            mViewCleanModeButtons.excludeItems(excludedCleanMode);
        }

        // Type 0 skips the read-back wait entirely: no progress dialog, no timeout and no BLE
        // listener.
        if (mDolphinDataManager.getmDolType() != 0) {
            mProgressBar.show();
            Log.d("" , "mProgressBar show");
            mDialogTimeoutDismisser = new DialogTimeoutDismisser();
            // Waits 6000 ms for a clean mode; the cached mode below ends the wait at once when the
            // data manager already has one.
            GlobalData.getInstance().getHandler().postDelayed(mDialogTimeoutDismisser, GET_CLEAN_MODE_TIMEOUT / 10);
            mBLEManager.addBleListener(mBleCallback);
            ConfigParamsRead.CleanMode cleanMode = mDolphinDataManager.getCleanMode();
            if (cleanMode != null) {
                updateGetCleanMode(cleanMode);
            }
        }

    }

    @Override
    public void onServiceUpdateStatus() {
        super.onServiceUpdateStatus();
        // Any power state other than on closes the screen after 100 ms, posted so the base
        // handling finishes first.
        if(mDolphinDataManager.getPS_state() != ConfigParamsRead.PS_state.on)
            GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 100);
    }

    private class ButtonsListener implements ViewCleanModeButtons.Listener {

        @Override
        public void onButtonClicked(final int position, String text) {
            // Cleared on each click so a mismatch after this new change can show its own error.
            isDialogShown = false;
            String dialogMessage;

            // The regular label is shown without the extra mode word; every other label gets it
            // before the question.
            if(!text.equals(networkManager.translateString(getString(R.string.regular_mode_capital)))) {
                dialogMessage = networkManager.translateString(getString(R.string.change_clean_mode)) + " " + text + " " + networkManager.translateString(getString(R.string.mode_capital)) + ", " + networkManager.translateString(getString(R.string.are_you_sure));
            }else {
                dialogMessage = networkManager.translateString(getString(R.string.change_clean_mode)) + " " +  text  + ", " + networkManager.translateString(getString(R.string.are_you_sure));
            }

            DialogFactory.getInstance().createYesNoDialog(CleanModeActivity.this.getActivity(), dialogMessage, new Callback() {
                @Override
                public void onComplete(Object data, Error error) {
                    // Only a yes answer acts; a no answer leaves the mode, cycle time and
                    // preferences untouched.
                    if((Boolean) data) {
                        mCleanModeTextView.setText("");
                        mTempCleanMode = null;
                        ConfigParamsRead.CleanMode oldCleanMode = mDolphinDataManager.getCleanMode();
                        // mTempCleanMode was reset above, so an out-of-range position sends
                        // nothing and shows no progress.
                        if (position < CLEAN_MODE_BUTTONS.length) {
                            mTempCleanMode = CLEAN_MODE_BUTTONS[position];
                        }
                        if (mTempCleanMode != null) {
                            LogUtil.e("YS - oldCleanMode: " + (oldCleanMode != null ? oldCleanMode.name() : null) + " selectedCleanMode: " + mTempCleanMode.name() + " dolType: " + mDolphinDataManager.getmDolType());
                            mDialogTimeoutDismisser = new DialogTimeoutDismisser();
                            // Cycle time is chosen in minutes and mirrored in hours: entering fast
                            // mode sets 60 ("1.0"); leaving fast or floor-only sets 120 ("2.0");
                            // otherwise the current value is saved as it is, with a comma
                            // separator turned into a point.
                            if (mDolphinDataManager.getmDolType() == 3016) {
                                // cycle time is left as is for this robot type

                            } else if ((mTempCleanMode == ConfigParamsRead.CleanMode.fast_mode && mDolphinDataManager.getmDolType() != 3016)) {
                                mDolphinDataManager.setCycleTime(60);
                                prefs.edit().putString("cycleTime", "1.0").apply();
                            } else if ((oldCleanMode == ConfigParamsRead.CleanMode.fast_mode && mDolphinDataManager.getmDolType() != 3016) || (oldCleanMode == ConfigParamsRead.CleanMode.floor_only && mDolphinDataManager.getmDolType() != 3016)) {
                                mDolphinDataManager.setCycleTime(120);
                                prefs.edit().putString("cycleTime", "2.0").apply();
                            } else {
                                prefs.edit().putString("cycleTime", myFormatter.format((double) mDolphinDataManager.getCycleTime() / 60).replace(',', '.')).apply();
                            }

                            // Runs after the chain above and overrides it for floor-only: type
                            // 3016 gets 150 minutes ("2.5"), others 120 ("2.0").
                            if (mTempCleanMode == ConfigParamsRead.CleanMode.floor_only) {
                                if (mDolphinDataManager.getmDolType() == 3016) {
                                    mDolphinDataManager.setCycleTime(150);
                                    prefs.edit().putString("cycleTime", "2.5").apply();
                                } else {
                                    mDolphinDataManager.setCycleTime(120);
                                    prefs.edit().putString("cycleTime", "2.0").apply();
                                }
                            }


                            prefs.edit().putString("constant", mTempCleanMode.toString()).apply();

                            // The reply arrives through mBleCallback as onSetCleanModeComplete,
                            // onSetClimbingWallTime or a clean mode read.
                            mBLEManager.setCleanMode(mTempCleanMode);

                            DeviceActivity.stopOnErrorsIn128();

                            // A new dismisser is posted for each confirmed change; the 30000 ms
                            // wait, shown by the progress dialog, ends when the set completes or
                            // a clean mode is read back.
                            mProgressBar.show();
                            GlobalData.getInstance().getHandler().postDelayed(mDialogTimeoutDismisser, GET_CLEAN_MODE_TIMEOUT / 2);
                        }
                    }
                }
            }).show();
        }

        @Override
        public void onInfoClicked(int position) {
            String headline = null;
            String message = null;

            // Positions past the array leave headline and message null, so no dialog opens and no
            // analytics event is sent.
            if (position < CLEAN_MODE_BUTTONS.length) {
                ConfigParamsRead.CleanMode cleanMode = CLEAN_MODE_BUTTONS[position];
                switch (cleanMode) {
                    case regular: {
                        headline = networkManager.translateString(getResources().getString(R.string.regular_mode_capital));
                        message = networkManager.translateString(getResources().getString(R.string.regular_info));
                        break;
                    }
                    case fast_mode: {
                        headline = networkManager.translateString(getResources().getString(R.string.fast_mode_capital));
                        message = networkManager.translateString(getResources().getString(R.string.fast_info));
                        break;
                    }
                    case floor_only: {
                        headline = networkManager.translateString(getResources().getString(R.string.floor_only_capital)) + " " + networkManager.translateString(getResources().getString(R.string.mode_capital));
                        message = networkManager.translateString(getResources().getString(R.string.floor_only_info));
                        break;
                    }
                    case waterline: {
                        headline = networkManager.translateString(getResources().getString(R.string.water_line_capital)) + " " + networkManager.translateString(getResources().getString(R.string.mode_capital));
                        message = networkManager.translateString(getResources().getString(R.string.water_line_info));
                        break;
                    }

                    case ultraclean: {
                        headline = networkManager.translateString(getResources().getString(R.string.ultraclean_capital)) + " " + networkManager.translateString(getResources().getString(R.string.mode_capital));
                        message = networkManager.translateString(getResources().getString(R.string.ultraclean_info));
                        break;
                    }
                }
            }


            if (headline != null && message != null) {
                if(headline != null)
                    Analytics.cleanModeSetEvent(getClass().getName(), headline);
                else
                    Analytics.cleanModeSetEvent(getClass().getName(), "");

                DialogFactory.getInstance().createInfoDialog(CleanModeActivity.this.getActivity(), headline, message).show();
            }
        }
    }

    /**
     * Common end point for the initial read, later reads and set completions; it updates the
     * selection and closes the progress dialog.
     */
    private void updateGetCleanMode(ConfigParamsRead.CleanMode cleanMode) {

        // Replies can arrive after the screen starts closing, when touching its views and dialogs
        // is no longer wanted.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if(cleanMode == null){
            return;
        }
        int selectedButtonIndex;
        // A mode with no matching button leaves the previous selection, and the text below shows
        // that selection.
        for(selectedButtonIndex = 0; selectedButtonIndex < CLEAN_MODE_BUTTONS.length; selectedButtonIndex ++) {
            if(cleanMode == CLEAN_MODE_BUTTONS[selectedButtonIndex]) {
                mViewCleanModeButtons.setSelectedButton(selectedButtonIndex);
                break;
            }
        }
        mCleanModeTextView.setText(networkManager.translateString(mViewCleanModeButtons.getSelectedButtonText()));
        // An error appears only when a change is pending, the robot reports a different mode and
        // the timeout has not already shown its error.
        if (mTempCleanMode != null && mTempCleanMode != cleanMode && !isDialogShown) {
            DialogFactory.getInstance().createErrorMessageDialog(getContext(), getString(R.string.set_clean_mode_error)).show();
        }
        // Clearing here means a later read with no pending change never raises the mismatch error.
        mTempCleanMode = null;
        if (mDialogTimeoutDismisser != null) {
            GlobalData.getInstance().getHandler().removeCallbacks(mDialogTimeoutDismisser);
            mDialogTimeoutDismisser = null;
        }
        mProgressBar.dismiss();
        Log.d("","mProgressBar dismiss");
    }


    private class DialogTimeoutDismisser implements Runnable {

        /**
         * Runs on the shared handler only if neither a reply nor finish removed it first.
         */
        @Override
        public void run() {
            // A dialog already closed by a reply, or a closing screen, gets no error.
            if (!CleanModeActivity.this.isFinishing() && mProgressBar.isShowing()) {
                mProgressBar.dismiss();
                DialogFactory.getInstance().createErrorMessageDialog(CleanModeActivity.this.getContext(), getString(R.string.set_clean_mode_error)).show();
                Log.d("","mProgressBar dismiss");
                isDialogShown = true;
            }
        }
    }

    private class BleCallbackInstnce extends BleCallback {

        @Override
        public void onGetCleanMode(ConfigParamsRead.CleanMode cleanMode) {
            updateGetCleanMode(cleanMode);
        }

        @Override
        public void onInternalParamsRead(InternalParamsRead internalParamsRead) {

            Log.d("", "Nexus, onInternalParamsRead");
            // Internal parameters carry the clean mode, so they go through the same read path.
            onGetCleanMode(internalParamsRead.getCleanMode());

        }

        @Override
        public void onSetCleanModeComplete() {
            // Must run before updateGetCleanMode, which clears mTempCleanMode; passing the pending
            // mode also means no mismatch error.
            mDolphinDataManager.setCleanMode(mTempCleanMode);
            updateGetCleanMode(mTempCleanMode);
            // These steps run even when updateGetCleanMode returned early because the screen was
            // closing.
            mProgressBar.dismiss();
            Log.d("","mProgressBar dismiss");
            GlobalData.getInstance().getHandler().removeCallbacks(mDialogTimeoutDismisser);
            mDialogTimeoutDismisser = null;
            DeviceActivity.showLoadingStrip = true;
        }

        @Override
        public void onSetClimbingWallTime() {
            // Handled the same way as a completed clean mode set, without setting
            // showLoadingStrip.
            mDolphinDataManager.setCleanMode(mTempCleanMode);
            updateGetCleanMode(mTempCleanMode);
            mProgressBar.dismiss();
            GlobalData.getInstance().getHandler().removeCallbacks(mDialogTimeoutDismisser);
            mDialogTimeoutDismisser = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a pending timeout from showing an error dialog on a destroyed screen.
        if (mDialogTimeoutDismisser != null) {
            GlobalData.getInstance().getHandler().removeCallbacks(mDialogTimeoutDismisser);
            mDialogTimeoutDismisser = null;
        }
        if(mProgressBar != null) {
            mProgressBar.dismiss();
        }
        Log.d("","mProgressBar dismiss");
        mBLEManager.removeBleListener(mBleCallback);
        // Unbind errors are caught so super.onDestroy still runs.
        try{
            unbindService(this);
        }catch(Exception e) {}
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Cancels the timeout before leaving, so no error dialog appears while the screen closes.
        if (mDialogTimeoutDismisser != null) {
            GlobalData.getInstance().getHandler().removeCallbacks(mDialogTimeoutDismisser);
            mDialogTimeoutDismisser = null;
        }

        // The listener is removed here as well as in onDestroy so no BLE reply reaches a closing
        // screen.
        mBLEManager.removeBleListener(mBleCallback);
        super.finish();
    }

    @Override
    public void onStateClick(ConfigParamsRead.PS_state newPowerState) {
        super.onStateClick(newPowerState);

        // Any power state change from this screen closes it after the base handling.
        finish();
    }
    @Override
    public void onBackPressed() {
        mProgressBar.show();
        Log.d("","mProgressBar show");

        // cmTimer exists only when the mode cycling test was started.
        if(cmTimer != null)
            cmTimer.cancel();
        super.onBackPressed();
    }

    /**
     * Collects the enabled modes in the map's iteration order, then sends one every 60000 ms
     * starting at once, wrapping around; with three modes the sends go to indexes 0, 1, 2, 0 and
     * so on. At least one mode must be enabled, since the first run reads index 0.
     */
    private void runTest_Change_Clean_Mode_Once_a_60sec(Map<String, Boolean> modes){

        for (Map.Entry<String, Boolean> entry : modes.entrySet())
        {
            if(entry.getValue()){
                if(entry.getKey().equals("regular")){
                    modesToTest.add(ConfigParamsRead.CleanMode.regular);
                }
                if(entry.getKey().equals("fast")){
                    modesToTest.add(ConfigParamsRead.CleanMode.fast_mode);
                }
                if(entry.getKey().equals("floor")){
                    modesToTest.add(ConfigParamsRead.CleanMode.floor_only);
                }
                if(entry.getKey().equals("water")){
                    modesToTest.add(ConfigParamsRead.CleanMode.waterline);
                }
                if(entry.getKey().equals("ultra")){
                    modesToTest.add(ConfigParamsRead.CleanMode.ultraclean);
                }
            }
        }

        cmTimer = new Timer();

        cmTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer's own thread, not the main thread.
                mBLEManager.setCleanMode(modesToTest.get(index));
                index++;
                if(index == modesToTest.size()) {
                    index = 0;
                }
            }
        }, 0, 60000);


    }

    /**
     * Appends one timestamped line to MayTest/trace.txt on external storage and logs the same
     * text.
     */
    private void writeToFile(String msg){
        SimpleDateFormat formatStr = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        // Locking on the activity keeps lines from concurrent callers from interleaving in the
        // file.
        synchronized (this) {
            try {
                File root = new File(Environment.getExternalStorageDirectory(), "MayTest");
                File mFile = new File(root, "trace.txt");
                // The directory is created on first use; the FileWriter in append mode creates the
                // file.
                if (!root.exists()) {
                    root.mkdirs();
                }
                FileWriter mFileWrite = new FileWriter(mFile, true);
                BufferedWriter mBufferedWrite = new BufferedWriter(mFileWrite);
                mBufferedWrite.write(formatStr.format(Calendar.getInstance().getTime()) + "   " + msg);
                Log.d("CleanModeLog", formatStr.format(Calendar.getInstance().getTime()) + "   " + msg);

                mBufferedWrite.newLine();
                mBufferedWrite.flush();
                mBufferedWrite.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
