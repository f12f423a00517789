/*
 * Shows the screen for a robot that was not found: a translated title, three bulleted instructions
 * and two actions. Search again returns result code 1010 and closes the screen, and contact opens
 * the contact link. A mail path also lives here. getCorrectMail looks up the entered serial in the
 * Parse class Dolphins1, then that row's CUST value in Customers1, to choose a recipient and BCC.
 * openEmail then dismisses the progress dialog and opens a prefilled support email. SerialCallback
 * sets enteredSerial and mProgressDialog before this path starts, and a static helper rescales a
 * button's compound drawables.
 */
package com.cymeria.mydolphin.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.util.AndroidNameVersion;
import com.cymeria.mydolphin.util.Utils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class NotFoundActivity extends AppActivity implements View.OnClickListener {

    private TextView explanationText1;
    private TextView explanationText2;
    private TextView explanationText3;
    private TextView tvSearchAgain;
    private TextView tvContactUs;
    private ConstraintLayout clSearchAgain;
    private ConstraintLayout clContact;
    /**
     * Supplies translateString for every visible text, so it must be set before the text lines in
     * onCreate and before openEmail builds its mail.
     */
    private NetworkManager networkManager;
    /**
     * Serial written by SerialCallback and placed in the email body; it stays null until that
     * callback runs.
     */
    String enteredSerial;
    /**
     * Created and shown by SerialCallback, then dismissed in openEmail.
     */
    ProgressDialog mProgressDialog;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_found);
        networkManager = NetworkManager.getInstance(this);
        title = findViewById(R.id.text_not_found_title);
        explanationText1 = findViewById(R.id.text_not_found1);
        explanationText2 = findViewById(R.id.text_not_found2);
        explanationText3 = findViewById(R.id.text_not_found3);
        tvSearchAgain = findViewById(R.id.tv_search_again);
        tvContactUs = findViewById(R.id.tv_dolphin_contact_us);
        clSearchAgain = findViewById(R.id.cl_search_again);
        clContact = findViewById(R.id.cl_dolphin_contact_us);
        // Both clickable layouts route to onClick, which tells them apart by view id.
        clSearchAgain.setOnClickListener(this);
        clContact.setOnClickListener(this);

        title.setText(networkManager.translateString(getString(R.string.anf_title)));
        // Each instruction is prefixed with a bullet character and a space before
        // Utils.changeBulletColor gets it, with this activity as context.
        explanationText1.setText(Utils.changeBulletColor(String.format("\u2022 %s", networkManager.translateString(getString(R.string.anf_instruction1))), this));
        explanationText2.setText(Utils.changeBulletColor(String.format("\u2022 %s", networkManager.translateString(getString(R.string.anf_instruction2))), this));
        explanationText3.setText(Utils.changeBulletColor(String.format("\u2022 %s", networkManager.translateString(getString(R.string.anf_instruction3))), this));
        tvSearchAgain.setText(networkManager.translateString(getString(R.string.anf_search_again)));
        tvContactUs.setText(networkManager.translateString(getString(R.string.anf_contact_us)));
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view id fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.cl_dolphin_contact_us: {
                Utils.intentToWeb(getContext(), getResources().getString(R.string.contact_us_link));
                break;
            }
            case R.id.cl_search_again: {
                // The result is set before finish so the launching activity receives code 1010
                // when this screen closes.
                setResult(1010);
                finish();
                break;
            }
        }
    }

    /**
     * getCompoundDrawables returns the left, top, right and bottom slots in that order, so index i
     * picks the slot being replaced and the final else branch is the bottom slot.
     */
    public static void scaleButtonDrawables(Button button, double scaleFactor) {
        Drawable[] drawables = button.getCompoundDrawables();
        for (int i = 0; i < drawables.length; i++) {
            if (drawables[i] != null) {
                if (drawables[i] instanceof ScaleDrawable) {
                    // A ScaleDrawable draws nothing at level 0, so a non-zero level keeps an
                    // already scaled drawable visible.
                    drawables[i].setLevel(1);
                }
                // The size is the intrinsic size times the factor, truncated to int: a 24 by 24
                // icon with factor 1.5 gets 36 by 36, and with 0.3 gets 7 by 7.
                // setCompoundDrawables keeps the bounds already on each drawable, which is why
                // they are set first.
                drawables[i].setBounds(0, 0, (int) (drawables[i].getIntrinsicWidth() * scaleFactor),
                        (int) (drawables[i].getIntrinsicHeight() * scaleFactor));
                // getDrawable returns the wrapped drawable, so the button receives the same
                // drawable object with its new bounds, while the other three slots are passed back
                // unchanged.
                ScaleDrawable sd = new ScaleDrawable(drawables[i], 0, drawables[i].getIntrinsicWidth(),
                        drawables[i].getIntrinsicHeight());
                if (i == 0) {
                    button.setCompoundDrawables(sd.getDrawable(), drawables[1], drawables[2], drawables[3]);
                } else if (i == 1) {
                    button.setCompoundDrawables(drawables[0], sd.getDrawable(), drawables[2], drawables[3]);
                } else if (i == 2) {
                    button.setCompoundDrawables(drawables[0], drawables[1], sd.getDrawable(), drawables[3]);
                } else {
                    button.setCompoundDrawables(drawables[0], drawables[1], drawables[2], sd.getDrawable());
                }
            }
        }
    }

    final void getCorrectMail(final String sn) {
        // One-element arrays let the anonymous callbacks replace these values, since captured
        // locals must be effectively final. The default address is kept unless a customer record
        // is found.
        final String[] email = {getString(R.string.default_mail_to)};
        final String[] bccEmail = {""};
        ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Dolphins1");
        parseQuery.whereEqualTo("RobotSerial", sn);
        parseQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // A null or empty result falls back to the default recipient and an empty BCC,
                // including when the query fails, because e is not read. Only the first matching
                // robot row is used.
                if (objects != null && objects.size() > 0) {
                    String cust = objects.get(0).getString("CUST");
                    // A robot row with no CUST value also falls back to the default recipient.
                    if (cust == null) {
                        openEmail(email[0], bccEmail[0]);
                    } else {
                        // This second lookup is nested inside the first callback, so it runs only
                        // after the robot row and its CUST value are known.
                        ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Customers1");
                        parseQuery.whereEqualTo("CUST", objects.get(0).getString("CUST"));
                        parseQuery.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> objects, ParseException e) {
                                if (objects != null && objects.size() > 0) {
                                    // Both values are taken as stored, and a missing
                                    // ContactEmailBCC arrives as null, which openEmail turns into
                                    // an empty string.
                                    email[0] = objects.get(0).getString("contactEmail");
                                    bccEmail[0] = objects.get(0).getString("ContactEmailBCC");
                                    openEmail(email[0], bccEmail[0]);
                                } else {
                                    openEmail(email[0], bccEmail[0]);
                                }
                            }
                        });
                    }
                } else {
                    openEmail(email[0], bccEmail[0]);
                }
            }
        });
    }

    /**
     * Must run after mProgressDialog has been created. The show and dismiss runnables are queued
     * on the UI thread in that order.
     */
    private void openEmail(String to, String bcc) {
        // The dialog and the activity start run on the UI thread through runOnUiThread, whichever
        // thread the Parse callback ran on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is dismissed before the intent is built, so it closes whether or not
                // an email app is found.
                mProgressDialog.dismiss();
                String subject = networkManager.translateString(getString(R.string.mail_subject)) + " \u2013 " + networkManager.translateString("Connecting to Robot");
                // The body carries the entered serial, a blank model line for the user to fill,
                // the device model, and the Android release with its name from AndroidNameVersion.
                // Fixed version text follows, and every label passes through translateString.
                String message = "\n" + networkManager.translateString("Please describe your issue here") + ":\n\n" +
                        "**********************************\n" +
                        networkManager.translateString("Robot S/N") + ": " + enteredSerial + "\n" +
                        networkManager.translateString("Please update your robot Model") + ": \n_________________________\n" +
                        networkManager.translateString("Platform") + ": " + networkManager.translateString("Android") + "\n" +
                        networkManager.translateString("Model") + ": " + Build.MODEL + "\n" +
                        networkManager.translateString("Version Number") + ": 22\n" +
                        networkManager.translateString("OS Version") + ": " + Build.VERSION.RELEASE + ", " + AndroidNameVersion.getName(Build.VERSION.SDK_INT) +
                        "\n_________________________\n" +
                        networkManager.translateString("App version") + ": 1.0.19\n_________________________\n";
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // ACTION_SENDTO with a bare mailto: URI limits handlers to email apps; the
                // recipients come from the extras below.
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                intent.putExtra(Intent.EXTRA_BCC, new String[]{bcc == null ? "" : bcc});
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, message);

                // If no app handles mailto, a short toast is shown and the screen stays open.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(NotFoundActivity.this, "No email app installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
