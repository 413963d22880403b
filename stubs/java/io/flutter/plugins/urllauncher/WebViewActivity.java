/*
 * Loads the intent's url and headers into a WebView, with a "close action" receiver registered
 * until onDestroy.
 */
package io.flutter.plugins.urllauncher;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.webkit.WebView;

import app.service.ConnectivityReceiver;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the url_launcher Android plugin (not served): the in-app web view. Like the
 * plugin's activity it closes on the "close action" broadcast.
 */
public class WebViewActivity extends Activity {
    private ConnectivityReceiver closeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(getIntent().getBooleanExtra("enableJavaScript", false));
        webView.getSettings().setDomStorageEnabled(getIntent().getBooleanExtra("enableDomStorage", false));
        // Unlike the plugin, this sets no WebViewClient, so links leave this view.
        setContentView(webView);
        Map<String, String> headers = new HashMap<>();
        Bundle extra = getIntent().getBundleExtra(Browser.EXTRA_HEADERS);
        if (extra != null) {
            for (String key : extra.keySet()) {
                headers.put(key, extra.getString(key));
            }
        }
        webView.loadUrl(getIntent().getStringExtra("url"), headers);
        closeReceiver = new ConnectivityReceiver(this, 0);
        IntentFilter filter = new IntentFilter("close action");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(closeReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(closeReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
