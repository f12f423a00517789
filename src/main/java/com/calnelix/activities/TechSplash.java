/*
 * Splash screen that hands off through SplashManager when done. On the first launch it polls every
 * 300 ms until DolphinDataManager reports translations downloaded, then stores that the first
 * launch is over. Later launches just wait 3 s. Both paths end in startRegActivity.
 */
package com.calnelix.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.cymeria.mydolphin.activities.BaseActivity;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.NetworkManager;
import com.calnelix.R;
import com.calnelix.SplashManager;

public class TechSplash extends BaseActivity {
    /**
     * 3 * 1000 = 3000 ms on every launch after the first.
     */
    private final int SPLASH_DISPLAY_LENGTH = 1000 * 3; //Splash waiting time
    private final int SPLASH_FIRST_INTERVAL = 300; //Translation polling interval
    private TextView splashText;
    private TextView slowConnectionText;
    SharedPreferences prefs;
    private Handler firstHandler;
    private int counter = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tech_splash);
        splashText = findViewById(R.id.tech_splash_text);
        slowConnectionText = findViewById(R.id.splash_text2);
        prefs = this.getSharedPreferences("com.calnelix.activities", MODE_PRIVATE);
        // The default is true, so a fresh install, with no stored "first" key, takes the polling
        // path.
        boolean isfirst = prefs.getBoolean("first",true); //get first time

        // Called here, before polling starts, on the application context; the poll then watches
        // DolphinDataManager.isTranslateDownloaded.
        NetworkManager.getInstance(this.getApplicationContext());  //get translations

        if (isfirst) {
            splashText.setText("Downloading language...");
            firstHandler = new Handler();
            firstHandler.postDelayed(checkTranslation, SPLASH_FIRST_INTERVAL);
        } else {

            /** New handler to close this Splash-Screen after some seconds.*/
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startRegActivity();
                }
                }, SPLASH_DISPLAY_LENGTH);
        }
    }

    private Runnable checkTranslation = new Runnable() {
        @Override
        public void run() {
            if (DolphinDataManager.getInstance().isTranslateDownloaded()) {
                startRegActivity();
                // The flag is saved only once translations have arrived, so a launch closed
                // mid-download polls again next time.
                prefs.edit().putBoolean("first", false).apply();
            }
            else {
                // counter is checked before it is incremented, so the 51st poll sees 50: 51 * 300
                // = 15300 ms, about 15 s after start. The slow-connection text is shown once and
                // polling continues.
                if (counter == 50) {
                    slowConnectionText.setText("The Connection appears to be slow...");
                    slowConnectionText.setVisibility(View.VISIBLE);
                }
                firstHandler.postDelayed(checkTranslation, SPLASH_FIRST_INTERVAL);
                counter++;
            }
        }
    };

    public void startRegActivity() {
        // Tells the SplashManager listener, with true, that the splash has closed, then finishes
        // so this screen leaves the back stack.
        SplashManager.getInstance().getListener().onSplashScreenClosed(true);

        finish();
    }
}
