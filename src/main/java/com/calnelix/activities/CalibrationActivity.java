/*
 * Runs a servo calibration on the robot as a timed sequence of steps posted on one handler. If the
 * PS state isn't on, the robot is turned on first. The robot is then told to disable auto-clean,
 * and that command is resent every second until it is acknowledged. After the acknowledge the
 * servo card test is sent. A self-test acknowledge gives the success screen. A failed acknowledge,
 * a missing auto-clean acknowledge within 10 s, or no result within 180 s gives the failure
 * screen. The back button stays disabled until one of these outcomes, and in both outcomes the
 * robot is turned off.
 */
package com.calnelix.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.cymeria.mydolphin.activities.AppActivity;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.model.BleCallback;
import com.cymeria.mydolphin.model.data.BTCommand;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.util.LogUtil;
import com.calnelix.R;

public class CalibrationActivity extends AppActivity {


    /**
     * The no-argument Handler uses the looper of the thread that creates the activity, which is
     * the main thread here. Every delayed step is posted to it so that stopTask and onDestroy can
     * cancel the step.
     */
    private Handler mainHandler = new Handler();
    private BleCallback mBleCallback = new BleCallbackInstnce();
    /**
     * This flag is set by the first positive auto-clean acknowledge. It stops the resend loop and
     * the 10 s check, and later acknowledges do nothing.
     */
    private boolean autoCleanDisabled = false;
    private TextView title, subTitle;
    private ImageView calibrationImage;
    private LottieAnimationView loadingAnimation;
    /**
     * This flag mirrors the top bar back button. While it is false, onBackPressed swallows the
     * hardware back key.
     */
    private boolean backEnabled = true;
    /**
     * The timeout is armed 180 s after the card test is sent. A self-test acknowledge or a failed
     * acknowledge removes it before it can run.
     */
    private Runnable servoCalibrationTimeout = new Runnable() {

        @Override
        public void run() {
            LogUtil.e("servoCalibration Failed");
            showFailedState();
        }
    };
    /**
     * The first send happens 2 s after autoCleanDisable. The runnable then re-posts itself every
     * 1000 ms until an acknowledge sets autoCleanDisabled.
     */
    private Runnable autoClean = new Runnable() {

        @Override
        public void run() {

            if (!autoCleanDisabled) {
                LogUtil.e("autoClean Runnable");
                mBLEManager.setAutocleanEnabled(false);
                mainHandler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * This check runs 10 s after autoCleanDisable. If no acknowledge has arrived by then, it stops
     * the resend loop and goes to the failure screen.
     */
    private Runnable autocleanFailedRunnable = new Runnable() {
        public void run() {
            if (!autoCleanDisabled) {
                LogUtil.e("autocleanFailedRunnable");
                stopTask(autoClean);
                autocleanFailed();
            }

        }
    };

    /**
     * The failure screen does not appear at once: it comes from turnOff, which is posted 2000 ms
     * later.
     */
    private void showFailedState() {
        mainHandler.postDelayed(turnOff, 2000);
    }

    private void autocleanFailed() {
        LogUtil.e("FAILED - autoclean counter done");
        showFailedState();
    }

    /**
     * onCreate posts this step only when the PS state isn't on. onTurnOnCmdComplete removes it if
     * it is still pending.
     */
    private Runnable turnOn = new Runnable() {

        @Override
        public void run() {
            mBLEManager.turnOnRobot();

        }
    };
    /**
     * Both failure paths end here. This step re-enables back, turns the robot off and replaces the
     * loading animation with the failure image and title.
     */
    private Runnable turnOff = new Runnable() {

        @Override
        public void run() {
            getTopBar().enableBackButton(true);
            backEnabled = true;
            mBLEManager.turnOffRobot();
            loadingAnimation.cancelAnimation();
            loadingAnimation.setVisibility(View.GONE);
            title.setText(R.string.servo_calibration_failed);
            calibrationImage.setImageResource(R.drawable.ic_calibration_failed);
            subTitle.setVisibility(View.GONE);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration);
        title = findViewById(R.id.calibration_title);
        subTitle = findViewById(R.id.calibration_subtitle);
        calibrationImage = findViewById(R.id.calibration_img);
        // Tapping the image closes the screen at any time, even while calibration is still
        // running.
        calibrationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        loadingAnimation = findViewById(R.id.loading_animation);
        // The listener is registered before the first command is sent 2 s later, and it is removed
        // in onDestroy.
        mBLEManager.addBleListener(mBleCallback);
        // Any state other than on, including null, takes the first branch. For example, with the
        // robot off, turnOn runs at 2 s and auto-clean disabling waits for onTurnOnCmdComplete.
        // With the robot already on, disabling starts directly.
        if (DolphinDataManager.getInstance().getmPS_state() != ConfigParamsRead.PS_state.on) {
            mainHandler.postDelayed(turnOn, 2000);
        } else {
            autoCleanDisable();
        }
        // Back stays blocked for the whole sequence, and only the success handler or turnOff
        // unblocks it.
        getTopBar().enableBackButton(false);
        backEnabled = false;
    }

    void stopTask(Runnable task) {
        mainHandler.removeCallbacks(task);
    }

    /**
     * Both timers start together, so the command is sent at 2, 3, … 9 s (about eight sends) before
     * the give-up check fires at 10 s.
     */
    private void autoCleanDisable() {
        mainHandler.postDelayed(autoClean, 2000);
        mainHandler.postDelayed(autocleanFailedRunnable, 10000);
    }

    @Override
    protected void onDestroy() {
        // Remove every pending runnable on mainHandler (the last call also takes the unnamed
        // card-test step) and the BLE listener so none touches views or the robot after destroy.
        mainHandler.removeCallbacks(turnOn);
        mainHandler.removeCallbacks(autoClean);
        mainHandler.removeCallbacks(servoCalibrationTimeout);
        mainHandler.removeCallbacks(autocleanFailedRunnable);
        mainHandler.removeCallbacks(turnOff);
        mainHandler.removeCallbacksAndMessages(null);
        mBLEManager.removeBleListener(mBleCallback);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!backEnabled) {
            return;
        }
        super.onBackPressed();

    }

    private class BleCallbackInstnce extends BleCallback {

        /**
         * Each call starts a new resend loop and 10 s check. Both do nothing once
         * autoCleanDisabled is set.
         */
        @Override
        public void onTurnOnCmdComplete() {
            super.onTurnOnCmdComplete();
            LogUtil.e("onTurnOnCmdComplete");
            autoCleanDisable();
            stopTask(turnOn);
        }

        @Override
        public void onSetAutocleanEnableCmdComplete(boolean ackReceived) {
            super.onSetAutocleanEnableCmdComplete(ackReceived);
            // A negative acknowledge leaves the resend loop running, and autocleanFailedRunnable
            // ends it at 10 s. Only the first positive acknowledge schedules the card test.
            if (ackReceived && !autoCleanDisabled) {
                autoCleanDisabled = true;
                stopTask(autoClean);
                stopTask(autocleanFailedRunnable);
                //delay time
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBLEManager.runCardTest(BTCommand.ARGS.CardTest_Servo_Calib);
                        mainHandler.postDelayed(servoCalibrationTimeout, 180 * 1000);
                    }
                }, 2000);
            }
        }

        /**
         * This is the success path. It cancels the 180 s timeout, shows the success image and
         * title, turns the robot off and re-enables back.
         */
        public void onGetSelfTestAcknowledge() {
            super.onGetSelfTestAcknowledge();
            LogUtil.e("(onGetSelfTestAcknowledgeCmdComplete) on Servo Calibration Done");

            stopTask(servoCalibrationTimeout);
            loadingAnimation.cancelAnimation();
            loadingAnimation.setVisibility(View.GONE);
            title.setText(R.string.servo_calibration_success);
            calibrationImage.setImageResource(R.drawable.ic_calibration_success);
            subTitle.setVisibility(View.GONE);
            mBLEManager.turnOffRobot();
            getTopBar().enableBackButton(true);
            backEnabled = true;
        }

        /**
         * Removing the timeout first means the failure screen is scheduled once for this result,
         * and it appears through turnOff 2 s later.
         */
        public void onGetSelfTestAcknowledgeFailed() {
            super.onGetSelfTestAcknowledgeFailed();
            LogUtil.d("onGetSelfTestAcknowledgeFailed");
            stopTask(servoCalibrationTimeout);
            LogUtil.e("FAILED - onGetSelfTestAcknowledgeFailed");
            showFailedState();
        }
    }
}
