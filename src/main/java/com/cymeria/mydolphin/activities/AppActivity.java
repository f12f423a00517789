/*
 * Base activity that links each screen to the robot's Bluetooth connection and to a bound
 * StatusUpdaterService. onCreate keeps the screen on, hides the action bar, records internet
 * availability in the shared DolphinDataManager and registers a BLE callback. setContentView then
 * wraps an optional top bar that mirrors the cached power state, signal, alert and filter-bag
 * status. onResume refreshes that bar through onServiceUpdateStatus, which also binds the service,
 * and onServiceConnected then registers this activity as a listener of it. Top-bar clicks turn the
 * robot on or off, reset it after an alert, or close the app.
 */
package com.cymeria.mydolphin.activities;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.Callback;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.model.BLEManager;
import com.cymeria.mydolphin.model.BleCallback;
import com.cymeria.mydolphin.model.BluetoothLeService;
import com.cymeria.mydolphin.model.StatusUpdaterService;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.GetStatusRead;
import com.cymeria.mydolphin.views.DialogFactory;
import com.cymeria.mydolphin.views.ViewTopBar;
import com.cymeria.mydolphin.views.ViewUpdater;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.List;

public class AppActivity extends AppCompatActivity implements ViewUpdater, ServiceConnection, ViewTopBar.Listener {

    /**
     * Uses getSimpleName so each subclass logs under its own class name.
     */
    protected final String TAG = getClass().getSimpleName();
    private boolean mIsVisible = false;
    /**
     * Static, so every activity built on this class talks to the same BLEManager singleton.
     */
    protected static BLEManager		mBLEManager					= BLEManager.getInstance();
    protected DolphinDataManager 	mDolphinDataManager 		= DolphinDataManager.getInstance();
    /**
     * Kept in a field so the instance added in onCreate is the same one removed in onDestroy.
     */
    private BleCallback 			mBleCallback 				= new BleCallbackInsatnce();
    /**
     * Stays null when the layout passed to setContentView has no view with id top_bar_ref.
     */
    private ViewTopBar 				mViewTopBar;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null whenever the
     * service is not bound.
     */
    private StatusUpdaterService 	statusUpdaterService 		= null;
    private NetworkManager 			networkManager;


    /**
     * Receives BLE results for this activity and forwards the filter status to the top bar.
     */
    public class BleCallbackInsatnce extends BleCallback {

        @Override
        public void onGetStatusRead(GetStatusRead read, Error lastError) {
            // A status read without filter information leaves the bar's current bag icon
            // unchanged.
            if (read.getFilterStatus() == null) return;
            if (mViewTopBar != null) {
                mViewTopBar.setBagFilterStatus(read.getFilterStatus());
                Log.w("onGetStatusRead", "onGetStatusRead");
            }
        }

        @Override
        public void onTurnOnCmdComplete() {
            Log.d(AppActivity.class.getName(), "================>>>>>>>>>>>>>>> onTurnOnCmdComplete PROGRESS VISIBLE");
        }

        @Override
        public void onTurnOffCmdComplete() {
            Log.d(AppActivity.class.getName(), "================>>>>>>>>>>>>>>> onTurnOffCmdComplete PROGRESS VISIBLE");
        }

        @Override
        public void onGetPsState(ConfigParamsRead.PS_state ps_state) {
            super.onGetPsState(ps_state);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
        }
        networkManager = NetworkManager.getInstance(this);
        // Connectivity is sampled once per creation; nothing in this class updates it later.
        mDolphinDataManager.setHasInternetConnection(networkManager.isNetworkConnected(this));
        mBLEManager.addBleListener(mBleCallback);
    }

    protected void attachBaseContext(Context context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(context));
    }

    @Override
    public void setContentView(int layoutResID) {
        // The top bar can only be looked up after the layout has been inflated by the super call.
        super.setContentView(layoutResID);

        View root_view = findViewById(R.id.top_bar_ref);
        if (root_view != null) {
            mViewTopBar = new ViewTopBar(root_view);
            mViewTopBar.setListener(this);

            // Seeds the new bar from cached state, so it is correct before any fresh BLE reply
            // arrives.
            mViewTopBar.setStatus			(mDolphinDataManager.getPS_state());
            mViewTopBar.setAlertEnabled		(mDolphinDataManager.getDolphinError() != null);
        }
    }

    public ViewTopBar getTopBar() {
        return mViewTopBar;
    }

    public boolean isApplicationSentToBackground(final Context context) { // checks whether the application is sent to background or not
        // getRunningTasks(1) returns at most the front task. The result is true only when that
        // task's top activity belongs to another package, and false for an empty list.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return (!tasks.isEmpty()) && (!tasks.get(0).topActivity.getPackageName().equals(context.getPackageName()));
    }

    @Override
    protected void onPause() {
        mIsVisible = false;
        // Background path: the GATT link is dropped. With the service bound, its onDestroy and
        // onStart are called directly and the process exits with status 1, so super.onPause and
        // finishAffinity run only when no service is bound.
        if(isApplicationSentToBackground(this) && BluetoothLeService.getBtGatt() != null) { // app moved to background while connected: disconnect and close
            BluetoothLeService.getBtGatt().disconnect();
            if(getStatusUpdaterService() != null) {
                getStatusUpdaterService().onDestroy();
                getStatusUpdaterService().onStart();
                System.exit(1);
            }

            super.onPause();
            finishAffinity(); // this finishes all of the app's activities
        }
        else {
            // Foreground path, such as moving to another screen of the app: only the top bar's
            // popups are closed.
            if (mViewTopBar != null) mViewTopBar.dismissAllPopups();
            super.onPause();
        }
    }

    @Override
    protected void onResume() {
        mIsVisible = true;

        // Refreshing here also binds StatusUpdaterService when a top bar exists, so each visible
        // screen gets status updates.
        onServiceUpdateStatus();
        if (mViewTopBar != null) mViewTopBar.setStatus(mDolphinDataManager.getPS_state());

        super.onResume();
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    protected void getDelayData(long delay) {
        // Requests the weekly repeat schedule at once; onStateClick calls this with 0 after every
        // power click.
        mBLEManager.getWeeklyRepeat();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d("DEVTRACE", "AppActivity onServiceConnected");
        // The binder is expected to be a StatusUpdaterService.LocalBinder. RSSI reading starts
        // enabled, and bluetoothOnClick can switch it later.
        statusUpdaterService = ((StatusUpdaterService.LocalBinder) service).getService();
        statusUpdaterService.addListener(this);
        statusUpdaterService.shouldReadRssi(true);
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        statusUpdaterService.remove(this);
        statusUpdaterService = null;
    }

    public void bindToDataUpdateService() {
        try {
            // BIND_AUTO_CREATE starts the service if it is not running. A failed bind is only
            // logged.
            bindService(new Intent(getActivity(), StatusUpdaterService.class), AppActivity.this, BIND_AUTO_CREATE);
        } catch (Exception ex) {
            Log.e("BLE_Disconnected", ex.getMessage());
        }
    }

    public void unBindToDataUpdateService() {
        // Stops the service outright. The binding itself is released only in onDestroy.
        stopService(new Intent(this, StatusUpdaterService.class));
    }

    @Override
    public void onServiceUpdateStatus() {
        // All values come from DolphinDataManager's cache, not from a new BLE read. The alert icon
        // is on whenever an error string exists.
        if (mViewTopBar != null) {
            mViewTopBar.setStatus(mDolphinDataManager.getPS_state());
            mViewTopBar.setSignal(mDolphinDataManager.getRssi());
            mViewTopBar.setAlertEnabled(mDolphinDataManager.getDolphinError() != null);

            // Without filter data the last shown bag status is kept.
            if(mDolphinDataManager.getGetStatusRead().getFilterStatus() != null) {
                mViewTopBar.setBagFilterStatus(mDolphinDataManager.getGetStatusRead().getFilterStatus());
            }

            bindToDataUpdateService();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("DEVTRACE", "APP AppActivity onDestroy start");
        mBLEManager.removeBleListener(mBleCallback);

        // A connected service stops calling this activity; it is unbound only when the data
        // manager allows it. Any exception from unbindService is swallowed so that destruction
        // continues.
        if (statusUpdaterService != null) {
            statusUpdaterService.remove(this);
            try {
                if (mDolphinDataManager.isUnbindService()) {
                    Log.d("DEVTRACE", "AppActivity unbindService");
                    unbindService(this);
                }
            } catch (Exception ignored) { }
        }

        Log.d("DEVTRACE", "APP AppActivity onDestroy start");
        DolphinDataManager.getInstance().setBTListener(null);
        super.onDestroy();
    }

    @Override
    public void backOnClick(View v) {
        finish();
    }

    @Override
    public void exitOnClick(View v) {
        // Two translated strings are joined with ", " into a single confirmation question.
        String message = networkManager.translateString(getString(R.string.app_closing)) + ", " + networkManager.translateString(getString(R.string.are_you_sure));
        DialogFactory.getInstance().createYesNoDialog(getActivity(), message, new Callback() {
            @Override
            public void onComplete(Object Data, Error lastError) {
                // The dialog reports the user's choice as a Boolean, where true means yes.
                if ((Boolean) Data) { //Yes
                    onBackPressed();
                }
            }
        }).show();
    }

    @Override
    public void alertOnClick(View v) {

        // A non-null error string means the robot has reported a fault.
        String error = mDolphinDataManager.getDolphinError();
        if (error != null) {
            DialogFactory.getInstance().createDolphinAlertDialog(getActivity(), error, new Callback() {
                @Override
                public void onComplete(Object Data, Error lastError) {
                    if ((Boolean) Data) { //Yes
                        // After a reset, a status read is requested so that the cached state, and
                        // later the bar, reflect the result.
                        mBLEManager.resetRobot();
                        mBLEManager.getStatusRead();
                    }
                }
            }).show();
        } else {
            // With no stored error, a plain no_error message is shown instead of the reset dialog.
            DialogFactory.getInstance().createErrorMessageDialog(getActivity(), getString(R.string.no_error)).show();
        }
    }

    @Override
    public void onStateClick(ConfigParamsRead.PS_state state) {

        switch (state) {
            case on:
                // Clears the cached clean mode, then marks the bar as on before the BLE command is
                // sent.
                mDolphinDataManager.setCleanMode(null);
                getTopBar().setStatus(ConfigParamsRead.PS_state.on);
                mBLEManager.turnOnRobot();

                try { // DeviceActivity may already be gone
                    // Reaches DeviceActivity's static views directly; the catch keeps the power
                    // command working if that screen has been destroyed.
                    DeviceActivity.mViewMainScreenActionButtons.setUpButtons(true, true, true);
                } catch (Exception e) {
                    Log.e("Disable buttons", "DeviceActivity is already dead");
                }
                break;

            case off:
                // The bar is switched to off before the robot confirms, matching the on branch.
                getTopBar().setStatus(ConfigParamsRead.PS_state.off);
                mBLEManager.turnOffRobot();

                try { // DeviceActivity may already be gone
                    DeviceActivity.mViewMainScreenActionButtons.setUpButtons(false, false, false);
                    DeviceActivity.mViewDeviceScreenInfo.hide();
                } catch (Exception e) {
                    Log.e("Disable buttons", "DeviceActivity is already dead");
                }

                // refresh the top bar shortly after turning off
                GlobalData.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onServiceUpdateStatus();
                    }
                }, 500);
                break;

            default:
                break;
        }

        // Runs after every click, including states other than on and off.
        this.getDelayData(0);
    }

    @Override
    public void bluetoothOnClick(boolean isOnNow) {
        // Each toggle triggers an immediate RSSI read. The new on/off choice reaches the service
        // only while it is bound.
        mBLEManager.readRemoteRssi();

        if (this.statusUpdaterService != null) {
            this.statusUpdaterService.shouldReadRssi(isOnNow);
        }
    }

    public AppActivity getContext() {
        return this;
    }

    public AppActivity getActivity() {
        return this;
    }

    public StatusUpdaterService getStatusUpdaterService() {
        return statusUpdaterService;
    }

    @Override
    public void bagOnClick(View v) {
    }

    // shows or hides the filter bag icon
    public void displayFilterBag(boolean isOnNow) {
        // Delegates to the top bar built in setContentView.
        mViewTopBar.displayFilterBag(isOnNow);
    }

    public void checkIsBagIconHide() {
        // The log shows the inverse flag, meaning whether the icon stays visible.
        Log.d("", "PS Ver: show FB: " + !DolphinDataManager.getInstance().isBagIconHide() );
        // Only hides the icon; when the flag is false this method leaves the icon as it is.
        if(DolphinDataManager.getInstance().isBagIconHide()) {
            getTopBar().hidePSIcon(true);
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
