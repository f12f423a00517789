/*
 * Extends the general settings screen with extra button setup, run after the parent's setup. It
 * allows LED control and refreshes the top bar icons. The search button asks for confirmation,
 * then clears the saved robot and the cached robot state before returning to MainTechActivity. The
 * LED button opens LedSettingsActivity.
 */
package com.calnelix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cymeria.mydolphin.activities.GeneralActivity;
import com.cymeria.mydolphin.activities.LedSettingsActivity;
import com.cymeria.mydolphin.data.Callback;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.model.FeaturesValidationManager;
import com.cymeria.mydolphin.views.DialogFactory;
import com.calnelix.R;

public class GeneralActivityTech extends GeneralActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setupButtons() {
        super.setupButtons();
        // LED control is set to allowed on every setupButtons call, after the parent's setup has
        // run.
        mDolphinDataManager.setLedAllowed(true);
        getTopBar().hidePSIcon(mDolphinDataManager.isBagIconHide());
        getTopBar().setBagFilterStatus(mDolphinDataManager.getGetStatusRead().getFilterStatus());

        findViewById(R.id.search_for_another_dolphin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DialogFactory.getInstance().createYesNoDialog(getActivity(),getString(R.string.connect_to_other_are_you_sure_message), new Callback
                        () {
                    @Override
                    public void onComplete(Object result, Error error) {
                        // Only a yes answer continues. It clears the saved address, the saved
                        // robot and the cached LED, program, PS state, PS version and type, so the
                        // next connection starts from empty values.
                        if ((boolean) result) {
                            DolphinDataManager.getInstance().setWaveSelected(false);
                            DolphinDataManager.getInstance().setConnectedDeviceAddress(null);
                            FeaturesValidationManager.getInstance().removeSavedRobot();

                            mDolphinDataManager.setLedState(null);
                            mDolphinDataManager.setProgramCS(null);
                            mDolphinDataManager.setmPS_state(null);
                            mDolphinDataManager.setmPSver(null);
                            mDolphinDataManager.setmDolType(0);

                            // CLEAR_TOP reuses an existing MainTechActivity and finishes any
                            // activities above it. The status service is cleared and stopped only
                            // after the new screen has been started, and then this screen
                            // finishes.
                            Intent i = new Intent(GeneralActivityTech.this,MainTechActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivityForResult(i, 70);
                            getStatusUpdaterService().clear();
                            getStatusUpdaterService().onDestroy();
                            finish();
                        }
                    }
                }).show();


            }
        });

        findViewById(R.id.led_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), LedSettingsActivity.class));
            }
        });
    }
}
