/*
 * Shows the terms screen with its title, info text and button labels run through
 * NetworkManager.translateString, and opens a document when one of the two document buttons is
 * tapped. For a document it queries the Parse "Terms" class by type, a fixed brand and the device
 * language, and retries with English when nothing matches. The first match's "Content" is stored
 * in the url field and handed to WebViewActivity. Accept opens RegistrationActivity and closes
 * this screen.
 */
package com.cymeria.mydolphin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.views.DialogFactory;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;
import java.util.Locale;

public class TermsActivity extends BaseActivity implements View.OnClickListener {

    private ProgressBar progressBar;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        NetworkManager networkManager = NetworkManager.getInstance(this);
        progressBar = findViewById(R.id.progress_bar);

        TextView titleTxv = findViewById(R.id.terms_title);
        TextView infoTxv = findViewById(R.id.terms_info);
        Button termsAndConditionBtn = findViewById(R.id.terms_and_condition_btn);
        Button privacyPolicyBtn = findViewById(R.id.privacy_policy_btn);
        Button acceptBtn = findViewById(R.id.accept_btn);

        titleTxv.setText(networkManager.translateString(titleTxv.getText().toString()));
        String info = networkManager.translateString(infoTxv.getText().toString());
        // When translation gives back exactly the short terms_info resource text, the longer
        // terms_info_full text is shown instead.
        if (TextUtils.equals(info, getString(R.string.terms_info))) {
            info = getString(R.string.terms_info_full);
        }
        infoTxv.setText(info);
        termsAndConditionBtn.setText(networkManager.translateString(termsAndConditionBtn.getText().toString()));
        privacyPolicyBtn.setText(networkManager.translateString(privacyPolicyBtn.getText().toString()));
        acceptBtn.setText(networkManager.translateString(acceptBtn.getText().toString()));

        termsAndConditionBtn.setOnClickListener(this);
        privacyPolicyBtn.setOnClickListener(this);
        acceptBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String type = null;
        // Only the two document buttons set type; Accept navigates directly, so type stays null
        // and no query runs.
        switch (view.getId()) {
            case R.id.terms_and_condition_btn:
                type = "Terms";
                break;
            case R.id.privacy_policy_btn:
                type = "Privacy Policy";
                break;
            case R.id.accept_btn:
                startRegActivity();
                break;

        }
        if (type != null) {
            fetchData(type);
        }
    }

    public void startRegActivity() {
        Intent intent = new Intent(getApplicationContext(), RegistrationActivity.class);
        startActivity(intent);
        finish();
    }

    public void startWebviewActivity() {
        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
        // The extra named "url" carries the "Content" value found by the query, with the html flag
        // set alongside it.
        intent.putExtra("url", url);
        intent.putExtra("html", true);
        startActivity(intent);
    }

    private void fetchData(final String type) {
        progressBar.setVisibility(View.VISIBLE);
        Locale current = Locale.getDefault();
        // Keeps the first two characters of the locale string, e.g. "fr_FR" becomes "fr", to match
        // the "Language" column.
        String language = current.toString().substring(0, 2);
        ParseQuery query = ParseQuery.getQuery("Terms");
        query.whereEqualTo("Type", type).whereEqualTo("Brand", "pentair").whereEqualTo("Language", language);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                // The ParseException is not checked: a null or empty list both lead to the English
                // retry, and the progress bar stays visible until that retry's callback hides it.
                if (list != null && list.size() > 0) {
                    progressBar.setVisibility(View.GONE);
                    // url is set before startWebviewActivity, which reads the field.
                    url = list.get(0).getString("Content");
                    startWebviewActivity();
                } else {
                    // No content in the device language, try English
                    fetchDataFallBackEn(type);
                }
            }
        });
    }

    private void fetchDataFallBackEn(final String type) {
        ParseQuery query = ParseQuery.getQuery("Terms");
        query.whereEqualTo("Type", type).whereEqualTo("Brand", "pentair").whereEqualTo("Language", "en");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                // Hidden before branching, so it goes away whether content was found or the error
                // dialog is shown.
                progressBar.setVisibility(View.GONE);
                if (list != null && list.size() > 0) {
                    url = list.get(0).getString("Content");
                    startWebviewActivity();
                } else {
                    DialogFactory.getInstance().createErrorMessageDialog(TermsActivity.this, getString(R.string.error_loading_webpage)).show();
                }
            }
        });

    }
}
