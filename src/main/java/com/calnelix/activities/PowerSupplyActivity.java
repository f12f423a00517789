/*
 * Shows which of three power-supply features (clean mode, weekly timer, delay mode) are enabled
 * and sends a changed selection back over BLE. onCreate registers a BLE callback and binds to the
 * status service. Each status update from that service requests the enabled features, and the
 * reply lands in onGetEnabledFeatures, which refreshes PowerSupplyView. The first reply seeds the
 * requested flags. Later replies compare the flags set by onActivateSettings with the reported
 * ones and call enableFeaturesOnPS when they differ. onSetFeatures confirms with a dialog that
 * onClick dismisses.
 */
package com.calnelix.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.cymeria.mydolphin.activities.AppActivity;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.data.Robot;
import com.cymeria.mydolphin.model.BLEManager;
import com.cymeria.mydolphin.model.BleCallback;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.ParametersData;
import com.calnelix.R;
import com.calnelix.views.PowerSupplyView;

public class PowerSupplyActivity extends AppActivity implements
        ParametersData.OnParametersReceivedListener, PowerSupplyView.OnActivateSettingsPressed,
        DialogInterface.OnClickListener {
    protected BLEManager mBLEManager = BLEManager.getInstance();

    private ProgressDialog mProgressBar;
    private BleCallbackInstnce mBleCallback;
    private PowerSupplyView mPowerSupplyView;

    private AlertDialog mAlertDialog;
    private boolean didTurnOn = true;
    private DialogTimeoutDismisser mDialogTimeoutDismisser;
    private final long GET_TIMEOUT = 20 * 1000;

    @Override
    public void onParametersReceived() {
        Log.i("Received", "Params");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ps_setting);
        // The top bar's bag icon visibility and filter status come from the shared
        // DolphinDataManager state.
        getTopBar().hidePSIcon(DolphinDataManager.getInstance().isBagIconHide());
        getTopBar().setBagFilterStatus(
                mDolphinDataManager.getGetStatusRead().getFilterStatus());
        ((Button) findViewById(R.id.btn_save))
                .setText(NetworkManager.getInstance(this).translateString(
                        getString(R.string.apply_settings_to_power_supply)));
        // The callback is removed in onPause, onDestroy and finish, and added again in onResume,
        // so features replies reach this screen only while it is in the foreground.
        mBleCallback = new BleCallbackInstnce();
        mBLEManager.addBleListener(mBleCallback);
        // The view wraps the button layout and reports activate presses back to this activity
        // through onActivateSettings.
        mPowerSupplyView = new PowerSupplyView(findViewById(R.id.btnLayout));
        mPowerSupplyView.setOnActivateSettingsPressed(this);

        // Binding drives the whole read cycle: without the service, onServiceUpdateStatus never
        // fires and no features are read.
        bindToDataUpdateService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBLEManager.removeBleListener(mBleCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBLEManager.addBleListener(mBleCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBLEManager.removeBleListener(mBleCallback);
        // The guard covers the case where the service was never bound or has already gone.
        if (getStatusUpdaterService() != null) {
            getStatusUpdaterService().remove(this);
        }
    }

    /**
     * Stays true until the first features reply has been handled, so that reply seeds the
     * requested flags instead of being compared against them.
     */
    boolean firstInit = true;
    /**
     * Set to false only when the first reply finds the current robot's feature map empty.
     */
    private boolean isOnline = true;

    @Override
    public void onServiceUpdateStatus() {
        super.onServiceUpdateStatus();
        // The reply to this request arrives in onGetEnabledFeatures, so each status update is also
        // the point where pending feature changes get pushed.
        mBLEManager.getEnabledFeatures();
    }

    /**
     * Requested feature states: seeded from the first features reply, overwritten by
     * onActivateSettings, and compared with the reported states on every later reply.
     */
    boolean isWeekly = false;
    boolean isDelay = false;
    boolean isCycle = false;

    // Only stores the requested features; they are sent to the power supply on the next features read.
    @Override
    public void onActivateSettings(boolean delayTime, boolean weeklyTime,
                                   boolean cleanMode) {
        isDelay = delayTime;
        isWeekly = weeklyTime;
        isCycle = cleanMode;

    }

    private class DialogTimeoutDismisser implements Runnable {
        @Override
        public void run() {
            if (!isFinishing()) {
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
            }
        }
    }

    @Override
    public void finish() {
        // Dropping the listener before finishing stops features or set replies from reaching a
        // closing screen.
        mBLEManager.removeBleListener(mBleCallback);
        super.finish();
    }

    private class BleCallbackInstnce extends BleCallback {

        @Override
        public void onSetFeatures() {
            Log.i("Set", "Power supply setting");
            // The activity is the button listener, and onClick dismisses the dialog through
            // mAlertDialog, which holds the most recently shown one.
            mAlertDialog = new AlertDialog.Builder(PowerSupplyActivity.this)
                    .setMessage("Features are set")
                    .setNeutralButton("Ok", PowerSupplyActivity.this).show();
        }

        @Override
        public void onGetEnabledFeatures(Object enableData) {
            super.onGetEnabledFeatures(enableData);
            // The array needs at least three slots; a non-null slot means enabled: 0 is clean
            // mode, 1 is the weekly timer, 2 is delay mode.
            ConfigParamsRead.Feature[] features = (ConfigParamsRead.Feature[]) enableData;
            boolean cleanMode = features[0] != null;
            boolean weekTime = features[1] != null;
            boolean delayMode = features[2] != null;
            mPowerSupplyView.setCleanMode(cleanMode);
            mPowerSupplyView.setWeeklyTime(weekTime);
            mPowerSupplyView.setDelayMode(delayMode);
            // Example: the first reply is [f, null, f], so clean and delay are true and weekly is
            // false, and the requested flags copy that. The user then activates weekly, so
            // isWeekly becomes true. The next reply still has a null slot 1, the values differ,
            // and enableFeaturesOnPS(true, true, true) is sent.
            if (firstInit) {
                isDelay = delayMode;
                isWeekly = weekTime;
                isCycle = cleanMode;
            }
            Robot robot = mDolphinDataManager.getCurrentRobot();
            // When the robot has a stored feature map, the checkboxes show its "cleanMode",
            // "weeklyTimer" and "delayMode" values and are locked. Otherwise, on the first reply
            // only, they mirror the power supply and stay editable.
            if (robot.getFeatures().size() > 0) {
                mPowerSupplyView.setCleanModeCheckBox((Boolean) robot.getFeatures()
                        .get("cleanMode"));
                mPowerSupplyView.setWeeklyTimeCheckBox((Boolean) robot.getFeatures()
                        .get("weeklyTimer"));
                mPowerSupplyView.setDelayModeCheckBox((Boolean) robot.getFeatures()
                        .get("delayMode"));
                mPowerSupplyView.setCheckBoxEnabled(false, false, false);

            } else if (firstInit) {
                isOnline = false;
                mPowerSupplyView.setCleanModeCheckBox(cleanMode);
                mPowerSupplyView.setWeeklyTimeCheckBox(weekTime);
                mPowerSupplyView.setDelayModeCheckBox(delayMode);
                mPowerSupplyView.setCheckBoxEnabled(true, true, true);
            }
            if (!firstInit) {
                if (isDelay != delayMode || isWeekly != weekTime
                        || cleanMode != isCycle) {

                    BLEManager.getInstance().enableFeaturesOnPS(isDelay,
                            isWeekly, isCycle);
                }
            }
            firstInit = false;

        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Uses the stored dialog rather than the dialog argument; both refer to the dialog built
        // in onSetFeatures.
        mAlertDialog.dismiss();

    }

}
