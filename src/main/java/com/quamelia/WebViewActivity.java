/*
 * Fills the screen with a WebView that loads the intent's "url" extra, takes the window title from
 * "title" and turns on zoom controls from "zoomable", which is off when absent.
 */
package com.quamelia;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

// The in-app web view: shows the intent's url under its title
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        setTitle(getIntent().getStringExtra("title"));
        // Without a WebViewClient, tapped links would leave for an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setBuiltInZoomControls(getIntent().getBooleanExtra("zoomable", false));
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
