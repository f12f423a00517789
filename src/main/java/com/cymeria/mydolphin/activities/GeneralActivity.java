/*
 * Runs the links-and-info screen for the connected robot. Each label's layout text is passed to
 * NetworkManager.translateString and replaced by the result, and every tap is logged through
 * Analytics before it opens the store, a web view, a browser or the contact targets. On creation
 * it registers a BLE listener and asks the device for its firmware version and enabled features.
 * The inner callback takes the version reply, fills the version label and decides from the
 * firmware number, a stored program code and a saved feature object whether the LED settings
 * button is shown. Confirming "search for another" clears the cached connection state, sets result
 * 1010, disconnects GATT and finishes.
 */
package com.cymeria.mydolphin.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.Callback;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.model.BleCallback;
import com.cymeria.mydolphin.model.BluetoothLeService;
import com.cymeria.mydolphin.model.FeaturesValidationManager;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.GetStatusRead;
import com.cymeria.mydolphin.util.Analytics;
import com.cymeria.mydolphin.util.LogUtil;
import com.cymeria.mydolphin.util.Utils;
import com.cymeria.mydolphin.views.DialogFactory;
import com.parse.ParseObject;

public class GeneralActivity extends AppActivity {

    private BleCallback mBleCallback;
    private TextView apptitle, searchtitle, rateTitle, guideTitle, troubleTitle, webTitle, contactTitle, ps_version, pstitle, screenTitle, button_led_status;
    private TextView app_version;
    private ProgressDialog mProgressDialog;
    private NetworkManager networkManager;
    private String custNumber, PNNumber;

    {
        // Built in an instance initializer, before onCreate runs, so the same object is added to
        // mBLEManager in onCreate and removed in onDestroy.
        mBleCallback = new BleCallbackInstnce();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);
        networkManager =  NetworkManager.getInstance(this);
        checkIsBagIconHide();
        // The PS icon and bag filter status come from values cached in DolphinDataManager, read
        // after checkIsBagIconHide has run.
        getTopBar().hidePSIcon(mDolphinDataManager.isBagIconHide());
        getTopBar().setBagFilterStatus(mDolphinDataManager.getGetStatusRead().getFilterStatus());
        bindToDataUpdateService();

        app_version = findViewById(R.id.appversion);
        apptitle = findViewById(R.id.app_title);
        apptitle.setText(networkManager.translateString(apptitle.getText().toString()));


        ps_version = findViewById(R.id.psversion);
        pstitle = findViewById(R.id.ps_version_title);
        pstitle.setText(networkManager.translateString(pstitle.getText().toString()));

        screenTitle = findViewById(R.id.general_screen_title);
        screenTitle.setText(networkManager.translateString(screenTitle.getText().toString()));

        app_version.setText("1.0.19");
        // setupButtons has to run before the BLE requests below, because the firmware callback
        // writes to button_led_status and that field is only assigned in setupButtons.
        setupButtons();
        mBLEManager.addBleListener(mBleCallback);
        // The reply arrives in BleCallbackInstnce.onGetFW_Version. No handler in this class takes
        // the enabled-features reply.
        mBLEManager.getFW_Version();

        mBLEManager.getEnabledFeatures();
        // Any exception from Analytics is swallowed, so a logging failure cannot stop the screen
        // from opening.
        try {

            Analytics.enterLinksAndInfoScreenEvent(getClass().getName());
        }
        catch (Exception e)
        {

        }

    }

    /**
     * Finds each view, translates its label and attaches its click handler. It repeats the PS icon
     * update from onCreate.
     */
    public void setupButtons() {
        getTopBar().hidePSIcon(mDolphinDataManager.isBagIconHide());
        button_led_status = findViewById(R.id.led_settings);
        button_led_status.setText(networkManager.translateString(button_led_status.getText().toString()));

        // The LED button is only usable while the cached PS state is on. Any other value,
        // including the null left after a reset, disables it and dims it to half opacity.
        if(mDolphinDataManager.getmPS_state()!= ConfigParamsRead.PS_state.on)
        {
            button_led_status.setEnabled(false);
            button_led_status.setAlpha(0.5f);
        }
        else
        {
            button_led_status.setEnabled(true);
            button_led_status.setAlpha(1.0f);
        }

        button_led_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), LedSettingsActivity.class));
            }
        });
        searchtitle = findViewById(R.id.search_for_another_dolphin);
        searchtitle.setText(networkManager.translateString(searchtitle.getText().toString()));
        searchtitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Analytics.linksAndInfoButtonPressedEvent(getClass().getName(), getResources().getResourceName(R.id.search_for_another_dolphin));

                // The yes/no dialog reports its answer as a Boolean through Callback.onComplete,
                // and only a true answer goes on to the reset.
                DialogFactory.getInstance().createYesNoDialog(getActivity(), networkManager.translateString(getActivity().getResources().getString(R.string.connect_to_other_are_you_sure_message)),
                        new Callback() {
                            @Override
                            public void onComplete(Object result, Error error) {
                                Boolean b = (Boolean) result;
                                if (b)
                                {

                                    // Clears every cached trace of the current robot so the next
                                    // connection starts from nothing: the check and RTC flags, the
                                    // saved robot, pro mode, the BT listener, LED state, program
                                    // code, PS state and version, and device type 0.
                                    mDolphinDataManager.setCheck128(true);
                                    mDolphinDataManager.setRtcUpdated(false);
                                    // Result code 1010 is what the starting activity receives in
                                    // onActivityResult when it started this screen for a result.
                                    setResult(1010);
                                    DolphinDataManager.getInstance().setConnectedDeviceAddress(null);
                                    FeaturesValidationManager.getInstance().removeSavedRobot();
                                    DolphinDataManager.getInstance().setProMode(false);
                                    DolphinDataManager.getInstance().setBTListener(null);
                                    mDolphinDataManager.setLedState(null);
                                    mDolphinDataManager.setProgramCS(null);
                                    mDolphinDataManager.setmPS_state(null);
                                    mDolphinDataManager.setmPSver(null);
                                    mDolphinDataManager.setmDolType(0);
                                    SharedPreferences.Editor ed = DolphinApp.getSharedPreferences().edit();
                                    ed.putBoolean("skipped", false);
                                    ed.apply();
                                    if(mProgressDialog != null) {
                                        mProgressDialog.dismiss();
                                    }
                                    try {
                                        // Any exception from the disconnect is ignored, so
                                        // finish() still runs.
                                        BluetoothLeService.getBtGatt().disconnect();
                                    }
                                    catch (Exception e){}
                                    finish();

                                }
                            }
                        }).show();


            }
        });

        rateTitle = findViewById(R.id.rate);
        rateTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.linksAndInfoButtonPressedEvent(getClass().getName(), getResources().getResourceName(R.id.rate));

                // The market: URI targets the Play Store app. If no activity handles it,
                // ActivityNotFoundException falls back to the web store page for the same package
                // name.
                Uri uri = null;
                String packageName = getPackageName();
                try {
                    uri = Uri.parse("market://details?id=" + packageName);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    uri = Uri.parse("http://play.google.com/store/apps/details?id=" + packageName);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(goToMarket);
                }
            }
        });
        rateTitle.setText(networkManager.translateString(rateTitle.getText().toString()));

        guideTitle = findViewById(R.id.quick_guide);
        guideTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.linksAndInfoButtonPressedEvent(getClass().getName(), getResources().getResourceName(R.id.quick_guide));

                // The guide and troubleshooting pages open inside the app through
                // WebViewActivity's "url" extra, while the website link goes to an external
                // browser.
                String guideUrl = GeneralActivity.this.getString(R.string.guide_link);
                Intent intent = new Intent(GeneralActivity.this, WebViewActivity.class);
                intent.putExtra("url", guideUrl);
                startActivity(intent);
            }
        });
        guideTitle.setText(networkManager.translateString(guideTitle.getText().toString()));

        troubleTitle = findViewById(R.id.troubleshoot_guide);
        troubleTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.linksAndInfoButtonPressedEvent(getClass().getName(), getResources().getResourceName(R.id.troubleshoot_guide));

                String troubleshootUrl = GeneralActivity.this.getString(R.string.troubleshoot_link);
                Intent intent = new Intent(GeneralActivity.this, WebViewActivity.class);
                intent.putExtra("url", troubleshootUrl);
                startActivity(intent);
            }
        });
        troubleTitle.setText(networkManager.translateString(troubleTitle.getText().toString()));

        webTitle = findViewById(R.id.website);
        webTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.linksAndInfoButtonPressedEvent(getClass().getName(), getResources().getResourceName(R.id.website));

                openExternalBrowser(GeneralActivity.this.getString(R.string.website));
            }
        });
        webTitle.setText(networkManager.translateString(webTitle.getText().toString()));


        contactTitle = findViewById(R.id.contact_us);
        contactTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.linksAndInfoButtonPressedEvent(getClass().getName(), getResources().getResourceName(R.id.contact_us));

                {

                    // Both the mail helper and the contact link below run on every tap.
                    Utils.sendContactUsMail(GeneralActivity.this.getContext(), networkManager, "tester", "tester1");
                }

                Utils.intentToWeb(getContext(), getResources().getString(R.string.contact_us_link));
            }
        });
        contactTitle.setText(networkManager.translateString(contactTitle.getText().toString()));
    }



    /**
     * Hands the URL to whatever app handles ACTION_VIEW for it.
     */
    private void openExternalBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        mBLEManager.removeBleListener(mBleCallback);

        try {
            // unbindService throws when the activity is not bound, so that case is caught and
            // ignored.
            unbindService(this);
        } catch (Exception e) {
            // do nothing
        }


        super.onDestroy();
    }

    /**
     * Receives the BLE replies this screen asked for, on the listener registered in onCreate.
     */
    private class BleCallbackInstnce extends BleCallback
    {
        @Override
        public void onGetStatusRead(GetStatusRead data, Error error) {
            // Each status read asks for the firmware again, so onGetFW_Version reruns and the LED
            // button visibility is recomputed.
            mBLEManager.getFW_Version();
        }

        @Override
        public void onGetFW_Version(String version) {
            ps_version.setText(version);

            mDolphinDataManager.setmPSver(version);
            Log.d("", "Nexus, doltype = " + mDolphinDataManager.getmDolType() + "  FW: " + version+"   mDolphinDataManager.getProgramCS() = "+ mDolphinDataManager.getProgramCS());

            boolean ver88 = false;
            boolean ver8_5to10 = false;
            boolean ver8_5to13 = false;
            boolean hasLightsByCleanMode = true;

            // The dotted version is split into its parts. With three parts, version is cut to
            // major.minor, but that text is only used in the debug log; the checks below read
            // versionArray.
            String[] versionArray = version.split("\\.");
            if(versionArray.length == 3)
                version = versionArray[0]+ "." + versionArray[1];

            if(versionArray != null) {
                try {
                    // Traced examples: "8.5.2" sets ver88 (8 and 5 ≥ 5) and ver8_5to10 (8 < 10).
                    // "10.0.1" sets both (10 > 8; 10 with minor 0). "10.1" sets only ver88, and
                    // "8.4" sets only ver8_5to10. A version with one part or a non-number throws
                    // here, which leaves the later flags false.
                    if (Integer.parseInt(versionArray[0]) == 8 && Integer.parseInt(versionArray[1]) >= 5)
                        ver88 = true;
                    if (Integer.parseInt(versionArray[0]) > 8)
                        ver88 = true;
                    if (Integer.parseInt(versionArray[0]) < 10 || (Integer.parseInt(versionArray[0]) == 10 && Integer.parseInt(versionArray[1]) == 0))
                        ver8_5to10 = true;
                    // This flag depends only on the stored program code F9B4, compared without
                    // regard to case, and not on the firmware number.
                    if (mDolphinDataManager.getProgramCS() != null && mDolphinDataManager.getProgramCS().equalsIgnoreCase("F9B4"))
                        ver8_5to13 = true;
                } catch (Exception e) {
                    LogUtil.e(e.getMessage());
                }
            }

            // The saved feature object's CleanModePro value can veto the LED button. With no saved
            // object, hasLightsByCleanMode stays true.
            ParseObject featuresParseObject = FeaturesValidationManager.getInstance().getSavedParseObject();

            if(featuresParseObject != null)
                hasLightsByCleanMode = featuresParseObject.getBoolean("CleanModePro");

            boolean hasLight;
            // The button shows when firmware is from 8.5 through 10.0 or the program code is F9B4,
            // and in both cases only if CleanModePro allows it. Example: firmware "10.1" with F9B4
            // and no saved object gives true.
            if((ver88 && ver8_5to10 && hasLightsByCleanMode) || (ver8_5to13 && hasLightsByCleanMode))
                hasLight = true;
            else
                hasLight = false;

            Log.d("","Checks: "+version+"  "+ver88+"  "+ver8_5to10+"  "+ver8_5to13);

            // GONE, not INVISIBLE, so the hidden button takes no space in the layout.
            if(hasLight)
                button_led_status.setVisibility(View.VISIBLE);
            else
                button_led_status.setVisibility(View.GONE);
        }
    }

    /**
     * Deletes the robot_usage_counter_name key from the "com.cymeria.mydolphin" preferences file.
     * commit() writes synchronously.
     */
    private void removeRobotUsageCounter(){
        SharedPreferences settings = getSharedPreferences("com.cymeria.mydolphin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("robot_usage_counter_name");
        editor.commit();
    }
}
