/*
 * Holds the views of the inflated activity_home layout. inflate builds the tree with no parent,
 * the constructor looks up each child by id once, and getRoot gives the tree to pass to
 * setContentView.
 */
package com.quamelia.databinding;

import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quamelia.R;

// Written by hand as view binding would generate it from activity_home.xml
public final class ActivityHomeBinding {

    public final RelativeLayout mainLayout;
    public final ImageView bgImage;
    public final ListView listView;
    public final WebView bannerWebView;
    public final TextView txtVersion;

    private ActivityHomeBinding(RelativeLayout mainLayout) {
        this.mainLayout = mainLayout;
        // A view whose id is missing from the layout leaves its field null.
        bgImage = mainLayout.findViewById(R.id.bgImage);
        listView = mainLayout.findViewById(R.id.listView);
        bannerWebView = mainLayout.findViewById(R.id.bannerWebView);
        txtVersion = mainLayout.findViewById(R.id.txtVersion);
    }

    public RelativeLayout getRoot() {
        return mainLayout;
    }

    public static ActivityHomeBinding inflate(LayoutInflater inflater) {
        // The cast requires the layout's root to be a RelativeLayout.
        return new ActivityHomeBinding((RelativeLayout) inflater.inflate(R.layout.activity_home, null, false));
    }
}
