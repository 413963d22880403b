package io.flutter.plugins.urllauncher;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;

import java.util.Map;

/**
 * Stand-in for the url_launcher Android plugin (not served): the launcher behind the pigeon
 * handler, with the activity it starts from.
 */
public final class UrlLauncher {
    public final Context context;

    public UrlLauncher(Context context) {
        this.context = context;
    }

    /** A URL can be launched when some activity other than the system fallback takes VIEW for it. */
    public Boolean canLaunchUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ComponentName component = intent.resolveActivity(context.getPackageManager());
        return component != null && !"{com.android.fallback/com.android.fallback.Fallback}".equals(component.toShortString());
    }

    public Boolean launchUrl(String url, Map<String, String> headers, Boolean requireNonBrowser) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra(Browser.EXTRA_HEADERS, toBundle(headers));
        if (Boolean.TRUE.equals(requireNonBrowser)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);
        }
        try {
            // The plugin errors when no activity is attached; this stub starts from any context.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }

    public Boolean openUrlInApp(String url, Boolean allowCustomTab, Messages.WebViewOptions options, Messages.BrowserOptions settings) {
        // allowCustomTab and the browser options are ignored, so the web view activity always
        // opens, where the plugin first tries a custom tab when allowed.
        Intent intent = new Intent(context, WebViewActivity.class)
                .putExtra("url", url)
                .putExtra("enableJavaScript", options.enableJavaScript)
                .putExtra("enableDomStorage", options.enableDomStorage)
                .putExtra(Browser.EXTRA_HEADERS, toBundle(options.headers));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }

    /** Custom tabs need a browser that offers the custom tabs service. */
    public Boolean supportsCustomTabs() {
        Intent service = new Intent("android.support.customtabs.action.CustomTabsService");
        return !context.getPackageManager().queryIntentServices(service, 0).isEmpty();
    }

    private static Bundle toBundle(Map<String, String> headers) {
        Bundle bundle = new Bundle();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                bundle.putString(header.getKey(), header.getValue());
            }
        }
        return bundle;
    }
}
