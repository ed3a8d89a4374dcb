package com.jalsatix.jalsatix;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Main screen after the splash: a web tab and a notifications tab. The extras are those that
 * NtfyService and NotificationsAdapter put on the intent: navigate_to "web" with url opens that
 * link, navigate_to "notifications" opens the saved history, and no extras open HOME_URL.
 */
public class WebActivity extends AppCompatActivity {
    private static final String HOME_URL = "https://YOUR_HOME_PAGE/";

    private WebView webView;
    private View fragmentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        webView = findViewById(R.id.webview);
        fragmentContainer = findViewById(R.id.fragment_container);

        // Links open inside the WebView instead of an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url != null ? url : HOME_URL);

        BottomNavigationView navView = findViewById(R.id.nav_view);
        navView.setOnItemSelectedListener(item -> showTab(item.getItemId()));
        // Selecting the already selected first item still calls the listener, so both tabs are
        // set up here.
        boolean notifications = "notifications".equals(getIntent().getStringExtra("navigate_to"));
        navView.setSelectedItemId(notifications ? R.id.navigation_notifications : R.id.navigation_web);
    }

    private boolean showTab(int itemId) {
        boolean web = itemId == R.id.navigation_web;
        webView.setVisibility(web ? View.VISIBLE : View.GONE);
        fragmentContainer.setVisibility(web ? View.GONE : View.VISIBLE);
        // The fragment manager keeps the fragment across tab switches and recreation.
        if (!web && getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new NotificationsFragment())
                    .commit();
        }
        return true;
    }
}
