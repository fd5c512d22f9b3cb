/*
 * Shows one saved page as a full-screen list. onCreate takes the page name from the intent's
 * "page" extra and fills the list only when FileHandler finds that page; otherwise the list keeps
 * no adapter. Taps go to BasicActivity.handleEvent.
 */
package com.quamelia;

import android.os.Bundle;
import android.widget.ListView;

import com.quamelia.adapters.ScreenAdapter;
import com.quamelia.storage.FileHandler;

// Lists the saved page that a landing element names
public class LandingActivity extends BasicActivity {

    private ListView listView;
    private String page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentView(listView);
        page = getIntent().getStringExtra("page");
        if (hasData())
            setupData(page);
    }

    @Override
    protected boolean hasData() {
        return new FileHandler(this).getScreen(page) != null;
    }

    @Override
    protected String getBackgroundFileName() {
        return null;
    }

    @Override
    protected void setupData(String nextPage) {
        setupBackground(listView);
        // Reads and parses the file a second time instead of reusing the Screen that hasData
        // built.
        ScreenAdapter adapter = new ScreenAdapter(this, new FileHandler(this).getScreen(nextPage).getScreenElements());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((adapterView, view, i, l) -> handleEvent(adapter.getItem(i)));
    }
}
