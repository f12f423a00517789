/*
 * Loads one intent extra into a WebView, either as an address or as markup.
 */
package com.cymeria.mydolphin.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cymeria.mydolphin.R;

/**
 * Shows the page at extra "url", or, when extra "html" is true, the HTML markup that "url"
 * carries (the terms texts).
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        WebView webView = findViewById(R.id.web_view);
        // Links open inside this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        if (getIntent().getBooleanExtra("html", false)) {
            // With a null base URL, relative links and image paths in the markup do not resolve;
            // absolute ones still load.
            webView.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);
        } else {
            webView.loadUrl(url);
        }
    }
}
