/*
 * Shows the error screen for a robot that is not recognized, filling every text from translated
 * strings. It bullets both instructions and underlines the try-again words at the end of the
 * second. Try again sets result 102, starts MainActivity and closes this screen. Contact logs an
 * analytics event and opens the contact link.
 */
package com.cymeria.mydolphin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.util.Analytics;
import com.cymeria.mydolphin.util.Utils;

public class PwsNotRecognizeRobotActivity extends AppCompatActivity implements View.OnClickListener {

    private NetworkManager networkManager;
    private TextView tvError;
    private TextView tvInstruction1;
    private TextView tvInstruction2;
    private ConstraintLayout clTryAgain;
    private ConstraintLayout clContact;
    private TextView tvTryAgain;
    private TextView tvContactUs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pws_not_recognize_robot);
        networkManager = NetworkManager.getInstance(this);
        // initView reads networkManager for every text, so it must be assigned first.
        initView();
    }

    private void initView(){
        clTryAgain = findViewById(R.id.cl_try_again);
        clContact = findViewById(R.id.cl_pws_contact_us);
        tvError = findViewById(R.id.tv_pws_error);
        tvInstruction1 = findViewById(R.id.apnr_tv_instruction1);
        tvInstruction2 = findViewById(R.id.apnr_tv_instruction2);
        tvTryAgain = findViewById(R.id.tv_pws_try_again);
        tvContactUs = findViewById(R.id.tv_contact_us);

        clTryAgain.setOnClickListener(this);
        clContact.setOnClickListener(this);

        tvError.setText(networkManager.translateString(getString(R.string.apnr_tv_pws_not_recognize)));
        tvInstruction1.setText(Utils.changeBulletColor(String.format("\u2022 %s", networkManager.translateString(getString(R.string.apnr_tv_instruction1))), this));
        SpannableString spannableString = Utils.changeBulletColor(String.format("\u2022 %s", networkManager.translateString(getString(R.string.apnr_tv_instruction2))), this);
        String tryAgain = networkManager.translateString(getString(R.string.apnr_try_again));
        // The translated instruction must end with the translated try-again words followed by
        // exactly one character. For example, "• Tap Try again." has length 16, and with "Try
        // again" (length 9) the span runs from 6 to 15. That underlines the words but not the
        // final period.
        spannableString.setSpan(new UnderlineSpan(), spannableString.length() - tryAgain.length() - 1, spannableString.length() - 1, 0);
        tvInstruction2.setText(spannableString);
        tvTryAgain.setText(networkManager.translateString(getString(R.string.apnr_tv_try_again)));
        tvContactUs.setText(networkManager.translateString(getString(R.string.apnr_tv_contact_us)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cl_try_again:
            {
                // Result 102 is set before finish, and MainActivity is also started directly as a
                // new activity.
                setResult(102);
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
            }
            case R.id.cl_pws_contact_us: {
                // The event records this class name and the full resource name of the pressed
                // layout's id.
                Analytics.linksAndInfoButtonPressedEvent(this.getClass().getName(), getResources().getResourceName(R.id.cl_pws_contact_us));
                Utils.intentToWeb(this, getResources().getString(R.string.contact_us_link));
                break;
            }
        }
    }
}
