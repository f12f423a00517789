/*
 * Runs the robot self-test once the power supply is in the power state the test needs. onCreate
 * picks the target state from the power-supply version: versions passing checkVerCondition need
 * the robot off, others need it on. It sends a turn-off or turn-on command when needed, or starts
 * at once. isFromTestActivity marks a pending power change. A turn-off reply starts the tests
 * directly. A turn-on reply waits 30 s, then disables autoclean, and that command's success starts
 * the tests. startTests either runs the tests or binds to the status service first. runTests hands
 * control to the SelfTestManager singleton only once. onNoErrorsinSelfTest then offers to open the
 * error log screen.
 */
package com.calnelix.activities;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;

import com.cymeria.mydolphin.activities.AppActivity;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.model.BLEManager;
import com.cymeria.mydolphin.model.BleCallback;
import com.cymeria.mydolphin.model.StatusUpdaterService;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.ParametersData;
import com.cymeria.mydolphin.util.Utils;
import com.cymeria.mydolphin.views.FormTextView;
import com.calnelix.R;
import com.calnelix.listeners.onNoErrors;
import com.calnelix.selftest.SelfTestManager;

public class SelfTestActvity extends AppActivity  implements
        ParametersData.OnParametersReceivedListener, onNoErrors {

    private ViewFlipper mViewFlipper;

    private ParametersData mParametersData;

    /**
     * True while a turn-on or turn-off command is outstanding. BLE replies start the tests only
     * while it is set, and onServiceConnected runs them only while it is clear.
     */
    private boolean isFromTestActivity = false;

    private BleCallback mBleCallback;
    /**
     * Set when ParametersData reports received parameters while this screen is its listener.
     */
    private boolean isDataLoaded = false;
    private int countToGet128 = 6;
    private int timeOutToGet128 = 10000;

    SelfTestManager worker;
    Runnable autocleanOff;
    CountDownTimer readParamsTimer;
    FormTextView txtWaitTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selftest);
        txtWaitTextView = findViewById(R.id.search_instaructions_textView);


        // Clears the data manager's check128 flag before any power command or test begins.
        mDolphinDataManager.setCheck128(false);
        Log.d("TESTER SelfTestActivity", "setCheck128(false)");

        mViewFlipper = findViewById(R.id.view_flipper);

        ImageView imageView = findViewById(R.id.search_indicator);

        mParametersData = ParametersData.getInstance();
        mParametersData.setOnParametersReceivedListener(this);

        mBleCallback=new BleCallbackInstnce();
        mBLEManager.addBleListener(mBleCallback);

        // The robot has to be in a known power state before the tests start
        if (Utils.checkVerCondition(mDolphinDataManager.getmPSver())) {


            // Hold is treated as "not in the target state" in both branches, so a robot on hold is
            // always sent a power command first.
            if (mDolphinDataManager.getPS_state() == ConfigParamsRead.PS_state.on || mDolphinDataManager.getPS_state() == ConfigParamsRead.PS_state.hold) {
                isFromTestActivity = true;
                Log.d("TESTER", "Turning robot OFF");
                mBLEManager.turnOffRobot();
            }
            else {
                startTests();
            }
        }
        else {
            if (mDolphinDataManager.getPS_state() == ConfigParamsRead.PS_state.off || mDolphinDataManager.getPS_state() == ConfigParamsRead.PS_state.hold) {
                isFromTestActivity = true;
                Log.d("TESTER", "Turning robot ON");
                mBLEManager.turnOnRobot();
            }
            else {
                startTests();
            }
        }



    }

    public void startTests() {
        // Clearing the flag before binding matters because onServiceConnected skips runTests while
        // it is still set.
        isFromTestActivity = false;
        // Binding is the trigger: the tests run in onServiceConnected, or at once when bound.
        if (getStatusUpdaterService() != null)
            runTests();
        else
            bindToDataUpdateService();
    }

    /**
     * Binds with this activity as the ServiceConnection and BIND_AUTO_CREATE. An exception from
     * bindService is caught and ignored, in which case onServiceConnected never runs the tests.
     */
    @Override
    public void bindToDataUpdateService() {
        Intent i = new Intent(getActivity(), StatusUpdaterService.class);
        try {
            bindService(i, this, BIND_AUTO_CREATE);
        } catch (Exception e) {

        }

    }

    private class BleCallbackInstnce extends BleCallback {

        @Override
        public void onSetAutocleanEnableCmdComplete(boolean isSuccess) {
            // Only a successful reply while a power change is pending starts the tests; every
            // other reply shows the failure toast.
            if (isSuccess && isFromTestActivity) {
                startTests();
            } else {
                Toast.makeText(SelfTestActvity.this, "Failed mBLEManager.setAutocleanEnabled(false)", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onTurnOffCmdComplete() {
            Log.d("TESTER", "Robot is OFF");

            // Unlike turning on, turning off needs no settle delay, so the tests start straight
            // from the reply.
            if (isFromTestActivity) {
                startTests();
            }

        }

        @Override
        public void onTurnOnCmdComplete() {
            Log.d("TESTER", "Robot is ONN");
            // The wait text tells the user about the 30-second pause scheduled just below.
            txtWaitTextView.setText(getString(R.string.waiting_30_to_start));

            // Waits 30 s (30 * 1000 ms) after turning on before disabling autoclean; its
            // completion then starts the tests. onDestroy drops it if the screen closes first.
            GlobalData.getInstance().getHandler().postDelayed(autocleanOff = new Runnable() {
                @Override
                public void run() {
                    mBLEManager.setAutocleanEnabled(false); // start tests after turn ON
                }
            }, 30 * 1000);
        }
        

    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        super.onServiceConnected(name, service);
        // onResume binds too: the tests wait until the power state is reached, and run once
        if (!isFromTestActivity)
            runTests();
    }

    private void runTests() {
        // Both startTests and onServiceConnected lead here, so the non-null worker makes every
        // call after the first a no-op for this activity instance.
        if (worker != null)
            return;
        BLEManager bleManager = BLEManager.getInstance();

        worker = SelfTestManager.getInstance();
        worker.setContext(this);
        // From here SelfTestManager drives the device, so this screen stops handling power and
        // autoclean replies.
        bleManager.removeBleListener(mBleCallback);
        worker.setWaitTextView(txtWaitTextView);
        worker.run();

        Log.d("","");
    }



    @Override
    public void onParametersReceived() {
        isDataLoaded = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume clears the data manager's BT listener.
        DolphinDataManager.getInstance().setBTListener(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mBLEManager.removeBleListener(mBleCallback);
        // Cancels the 30-second autoclean-off task if it has not run yet.
        if (autocleanOff != null)
            GlobalData.getInstance().getHandler().removeCallbacks(autocleanOff);
        // Until the tests run this screen is the parameters listener; the worker then sets its own.
        if (worker == null)
            mParametersData.setOnParametersReceivedListener(null);

        if (getStatusUpdaterService()!=null)
            getStatusUpdaterService().remove(this);

        // unbindService throws IllegalArgumentException for a connection that was never bound, for
        // example when bindService failed.
        try {
            unbindService(this);
        } catch (Exception e) {

        }
    }

    /**
     * Both buttons close this screen. OK also detaches it from the status service and opens
     * ParametersAndErrorsActivity.
     */
    @Override
    public void onNoErrorsinSelfTest() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.do_you_want_to_see_error_log);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getStatusUpdaterService().remove(SelfTestActvity.this);
                finish();
                Intent i = new Intent(SelfTestActvity.this, ParametersAndErrorsActivity.class);
                startActivity(i);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();

    }
}
