/*
 * Lets the user set the robot's LED mode and colour and sends the choice over BLE on leaving.
 * ViewLedButtons holds the mode and colour selection, preset from the LED code cached in
 * DolphinDataManager. ViewLedSettingsStatus wraps the on/off switch, whose changes go into
 * ledSwitchOn and enable or disable the mode controls. Back, either the on-screen button or the
 * system key, asks whether to save. Yes sends and caches "00" when the switch is off, or otherwise
 * the buttons' colour code, then shows a progress dialog until the BLE confirmation finishes the
 * activity; no finishes at once. Colours are picked in ColorChooserActivity with request code 0
 * for constant and 1 for blinking.
 */
package com.cymeria.mydolphin.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.Callback;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.model.BleCallback;
import com.cymeria.mydolphin.model.StatusUpdaterService;
import com.cymeria.mydolphin.views.DialogFactory;
import com.calnelix.views.ViewLedButtons;
import com.calnelix.views.ViewLedSettingsStatus;

public class LedSettingsActivity extends AppActivity implements DialogInterface.OnDismissListener {
    private ViewLedButtons mViewLedButtons;
    private ViewLedSettingsStatus mViewLedSettingsStatus;
    private ProgressDialog mProgressDialog;
    /**
     * Last colour read from the buttons or returned by the chooser, and handed back to the chooser
     * as its starting colour. It becomes -1 when a result carries no Color extra.
     */
    private int currentColor;
    private LedSettingsStatusListener mLedSettingsStatusListener;
    /**
     * Decides what backOnClick sends: "00" when false, the buttons' colour code when true.
     */
    private boolean ledSwitchOn;
    private BleCallback mBleCallback;
    private Dialog dialog;
    /**
     * Holds the last answer from the save dialog, so onDismiss can tell a save from a plain exit.
     */
    private boolean showProgress;
    private NetworkManager networkManager;

    {
        mBleCallback = new BleCallbackInstnce();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_led_settings);
        networkManager =  NetworkManager.getInstance(this);
        checkIsBagIconHide();
        // Must come before the code check below, because it creates mViewLedSettingsStatus, which
        // both branches use.
        bindToDataUpdateService();
        mViewLedButtons = new ViewLedButtons(LedSettingsActivity.this);
        mViewLedButtons.setListener(mViewLedButtonsListener);
        String code = DolphinDataManager.getInstance().getLedState();
        // With no stored LED state, nothing is preset and ledSwitchOn keeps its default of
        // false.
        if(code != null) {
            mViewLedButtons.setButtonsFromCode(code);
            this.currentColor = mViewLedButtons.getLedColor();
            // Both "0" and "00" mean the LEDs are off: every mode and colour control is disabled,
            // the colour pickers are hidden and the switch is shown off.
            if(code.equals("0") || code.equals("00")) {
                findViewById(R.id.constant_light_button).setEnabled(false);
                findViewById(R.id.blinking_light_button).setEnabled(false);
                findViewById(R.id.multi_color_light_button).setEnabled(false);
                findViewById(R.id.button_color_choose_constant).setEnabled(false);
                findViewById(R.id.button_color_choose_blinking).setEnabled(false);
                findViewById(R.id.txtColorTextBlinking).setVisibility(View.GONE);
                findViewById(R.id.txtColorTextConstant).setVisibility(View.GONE);
                findViewById(R.id.button_color_choose_constant).setVisibility(View.GONE);
                findViewById(R.id.button_color_choose_blinking).setVisibility(View.GONE);
                mViewLedSettingsStatus.setLedStatusSwitchOn(false);
                ledSwitchOn = false;
            }
            else
            {
                mViewLedSettingsStatus.setLedStatusSwitchOn(true);
                ledSwitchOn = true;
            }

        }

    }

    @Override
    public void bindToDataUpdateService() {
        bindService(new Intent(getActivity(), StatusUpdaterService.class), this, Context.BIND_AUTO_CREATE);
        if (mViewLedSettingsStatus == null) // AppActivity calls this on every status update
            mViewLedSettingsStatus = new ViewLedSettingsStatus(findViewById(R.id.led_switch));
        mLedSettingsStatusListener = new LedSettingsStatusListener();
        mViewLedSettingsStatus.setListener(mLedSettingsStatusListener);
        mBLEManager.addBleListener(mBleCallback);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if(showProgress) {
            mProgressDialog = DialogFactory.getInstance().createProgressDialog(getContext());
            mProgressDialog.show();
        }
    }

    @Override
    public void backOnClick(View view) {

        dialog = DialogFactory.getInstance().createYesNoDialog(this,  networkManager.translateString(LedSettingsActivity.this.getString(R.string.led_settings_save_data)),
                new Callback() {
                    @Override
                    public void onComplete(Object result, Error error) {
                        // Kept in a field because onDismiss reads it after the dialog.dismiss()
                        // calls below.
                        showProgress = (Boolean) result;
                        if(showProgress){
                            if(!ledSwitchOn) {
                                // With the switch off, "00" is sent and cached whatever mode or
                                // colour the buttons show.
                                mBLEManager.sendLedState("00");
                                Log.d("LedSettingsActivity", "Nexus, Sending Led statud: 00");
                                mDolphinDataManager.setLedState("00");
                            }
                            else {
                                mBLEManager.sendLedState(mViewLedButtons.getColorCode());
                                Log.d("LedSettingsActivity", "Nexus, Sending Led statud: "+mViewLedButtons.getColorCode());
                                mDolphinDataManager.setLedState(mViewLedButtons.getColorCode());
                            }
                            dialog.dismiss();
                        }
                        else
                        {
                            Log.d("LedSettingsActivity", "backOnClick finish");
                            dialog.dismiss();
                            finish();
                        }
                    }
                }
        );
        dialog.show();
        // onDismiss only runs because of this listener, which is set once the dialog is showing.
        dialog.setOnDismissListener(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A chooser that returns no data leaves every colour unchanged.
        if(data == null)
            return;
        this.currentColor = data.getIntExtra("Color", -1);
        // Request code 0 comes from the constant-colour chooser and 1 from the blinking one, so
        // each result updates the matching mode and shows its colour text and picker again.
        if(requestCode == 0) {
            mViewLedButtons.setConstantColorOfLed(currentColor);
            findViewById(R.id.txtColorTextConstant).setVisibility(View.VISIBLE);
            findViewById(R.id.button_color_choose_constant).setVisibility(View.VISIBLE);
        }
        if(requestCode == 1) {
            mViewLedButtons.setBlinkingColorOfLed(this.currentColor);
            findViewById(R.id.txtColorTextBlinking).setVisibility(View.VISIBLE);
            findViewById(R.id.button_color_choose_blinking).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key goes through the same save dialog as the on-screen back button.
        backOnClick(null);
    }

    @Override
    protected void onDestroy() {
        Log.d("LedSettingsActivity", "onDestroy");
        // Closes the progress dialog so its window is not left attached to a destroyed activity.
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if(dialog != null) {
            // Dismissed without its listener, so closing it here is not read as an answer.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
        // Matches the addBleListener call in bindToDataUpdateService.
        mBLEManager.removeBleListener(mBleCallback);

        try {
            unbindService(this);
        } catch (Exception e) {
            // do nothing
        }

        super.onDestroy();
    }

    /**
     * Mode buttons only change the pressed state inside ViewLedButtons, and nothing is sent until
     * back is confirmed. The colour actions open ColorChooserActivity with currentColor as the
     * start colour.
     */
    ViewLedButtons.Listener mViewLedButtonsListener = new ViewLedButtons.Listener() {

        @Override
        public void onDiscoSelect() {
                mViewLedButtons.setDiscoPressed();
                Log.d("LedSettingsActivity","Nexus, pressed onDiscoSelect button");
        }

        @Override
        public void onConstantSelect() {
            mViewLedButtons.setConstantPressed();
            Log.d("LedSettingsActivity","Nexus, pressed onConstantSelect button");
        }

        @Override
        public void onColorConstantChoosing() {
            Intent intent = new Intent(LedSettingsActivity.this, ColorChooserActivity.class);
            intent.putExtra("color", currentColor);
            startActivityForResult(intent, 0);
        }

        @Override
        public void onBlinkingSelect() {
            mViewLedButtons.setBlinkingPressed();
            Log.d("LedSettingsActivity","Nexus, pressed onBlinkingSelect button");
        }

        @Override
        public void onColorBlinkingChoosing() {
            Intent intent = new Intent(LedSettingsActivity.this, ColorChooserActivity.class);
            intent.putExtra("color", currentColor);
            startActivityForResult(intent, 1);
        }
    };

    /**
     * Turning the switch off disables and hides the same controls as a stored "0" code. Turning it
     * on only re-enables them; the colour text and pickers stay hidden until a colour result comes
     * back in onActivityResult.
     */
    private class LedSettingsStatusListener implements ViewLedSettingsStatus.Listener{

        @Override
        public void onLedSettingsSwitchClicked(boolean isOn) {
            LedSettingsActivity.this.ledSwitchOn = isOn;
            if(!ledSwitchOn) {
                findViewById(R.id.constant_light_button).setEnabled(false);
                findViewById(R.id.blinking_light_button).setEnabled(false);
                findViewById(R.id.multi_color_light_button).setEnabled(false);
                findViewById(R.id.button_color_choose_constant).setEnabled(false);
                findViewById(R.id.button_color_choose_blinking).setEnabled(false);
                findViewById(R.id.txtColorTextBlinking).setVisibility(View.GONE);
                findViewById(R.id.txtColorTextConstant).setVisibility(View.GONE);
                findViewById(R.id.button_color_choose_constant).setVisibility(View.GONE);
                findViewById(R.id.button_color_choose_blinking).setVisibility(View.GONE);
            }
            else
            {
                findViewById(R.id.constant_light_button).setEnabled(true);
                findViewById(R.id.blinking_light_button).setEnabled(true);
                findViewById(R.id.multi_color_light_button).setEnabled(true);
                findViewById(R.id.button_color_choose_constant).setEnabled(true);
                findViewById(R.id.button_color_choose_blinking).setEnabled(true);
            }
        }
    }
    /**
     * When the device confirms the LED command, the activity finishes, and onDestroy then closes
     * the progress dialog shown after a save.
     */
    private class BleCallbackInstnce extends BleCallback {
        @Override
        public void onLedStateCmdComplete() {
            Log.d(TAG,"Leds data sent");
            super.onLedStateCmdComplete();
            finish();
        }
    }
}
