/*
 * Base for the app's list screens: subclasses report whether their page is saved and draw it in
 * setupData, while this class downloads pages and routes taps. setupInitialData fetches and saves
 * a page off the main thread, and for home.plist also stores the app version and the setup flag.
 * handleEvent opens LandingActivity for a landing element and WebViewActivity for any other type.
 */
package com.quamelia;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;

public abstract class BasicActivity extends AppCompatActivity {

    protected abstract boolean hasData();

    protected abstract String getBackgroundFileName();

    protected abstract void setupData(String nextPage);

    // Download a page in the background and save it; with showPage, show it once saved
    protected void setupInitialData(final String page, final boolean showPage) {
        new Thread() {
            @Override
            public void run() {
                String data = NetUtils.executeGetRequest(NetUtils.getServerUrl() + "/clients/ibew455/" + page);
                // A failed request or a non-2xx answer leaves any saved copy as it was and skips
                // setupData.
                if (data == null)
                    return;
                FileHandler fileHandler = new FileHandler(BasicActivity.this);
                fileHandler.saveScreen(page, data);
                if (page.equals("home.plist")) {
                    fileHandler.getScreen(page); // reads home.plist's settings into Screen
                    AppPreferences appPreferences = new AppPreferences(BasicActivity.this);
                    // A home page without appVersion passes null here, which removes the stored
                    // key, so AppPreferences then reports "0".
                    appPreferences.setAppVersion(Screen.getAppVersion());
                    appPreferences.setSetupDone();
                }
                // setupData touches views, which Android allows only on the UI thread, so it is
                // posted there instead of running on this worker thread.
                if (showPage)
                    runOnUiThread(() -> setupData(page));
            }
        }.start();
    }

    protected void setupBackground(View view) {
        view.setBackgroundResource(R.color.background_color);
    }

    protected boolean isCredentialAvailable() {
        String username = new AppPreferences(this).getUsername();
        return username != null && !username.isEmpty();
    }

    protected void handleEvent(ScreenElement screenElement) {
        if (screenElement.getType().equals("landing")) {
            startActivity(new Intent(this, LandingActivity.class).putExtra("page", screenElement.getTypeExtra()));
        } else {
            launchWebViewWithUrl(screenElement.getTypeExtra(), screenElement.getTitle(), false);
        }
    }

    protected void launchWebViewWithUrl(String url, String title, boolean zoomable) {
        startActivity(new Intent(this, WebViewActivity.class)
                .putExtra("url", url).putExtra("title", title).putExtra("zoomable", zoomable));
    }
}
