/*
 * Robolectric tests drive the url_launcher Pigeon API through the harness's Dart messenger. Each
 * call goes to the channel named by API plus the method name. The reply is a list whose first
 * element is an envelope: a one-element list holding the result, or a three-element list
 * describing an error.
 */
package app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Browser;

import com.neo.neo_client.AppHarness;

import io.flutter.plugins.urllauncher.Messages;
import io.flutter.plugins.urllauncher.WebViewActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlLauncherHandlerTest extends AppHarness {
    private static final String API = "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.";

    @Test
    public void canLaunchOnlyWhatSomeActivityViews() {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.View";
        // Only the VIEW intent for this https URL gets a resolving activity. So canLaunchUrl finds
        // one for it, and finds none for the unknown scheme.
        shadowOf(controller.get().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org")), browser);

        assertEquals(List.of(List.of(true)), dart.send(API + "canLaunchUrl", List.of("https://example.org")));
        assertEquals(List.of(List.of(false)), dart.send(API + "canLaunchUrl", List.of("neo-unknown://x")));
    }

    @Test
    public void launchUrlStartsTheViewIntentWithHeaders() {
        // Arguments are the URL, a headers map and a boolean. The reply envelope holds true once
        // the VIEW intent has been started.
        List<Object> reply = dart.send(API + "launchUrl", Arrays.asList("https://example.org/a", Map.of("X-Id", "7"), false));

        assertEquals(List.of(List.of(true)), reply);
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/a", started.getDataString());
        // Request headers are not part of the URI. They travel in the Browser.EXTRA_HEADERS bundle
        // of the started intent.
        assertEquals("7", started.getBundleExtra(Browser.EXTRA_HEADERS).getString("X-Id"));
    }

    @Test
    public void openUrlInAppThenCloseWebViewFinishesIt() {
        // Opening in-app starts WebViewActivity instead of a VIEW intent. The activity is then
        // built from that very intent so that closeWebView has a live activity to finish.
        List<Object> opened = dart.send(API + "openUrlInApp", Arrays.asList("https://example.org/help", true,
                new Messages.WebViewOptions(true, false, Map.of()), new Messages.BrowserOptions(true)));
        assertEquals(List.of(List.of(true)), opened);
        Intent webIntent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), webIntent.getComponent().getClassName());
        WebViewActivity webView = Robolectric.buildActivity(WebViewActivity.class, webIntent).setup().get();

        // closeWebView has no result, so its envelope holds a single null. Arrays.asList is used
        // because List.of rejects null elements.
        assertEquals(Arrays.asList((Object) null), dart.send(API + "closeWebView", null).get(0));
        // The close is not checked until the main looper has run whatever the call posted there.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(webView.isFinishing());
        assertEquals(List.of(List.of(false)), dart.send(API + "supportsCustomTabs", null));
    }

    @Test
    public void aFailingCallRepliesThePigeonError() {
        // A null URL makes the handler throw. The error envelope has three entries, and the first
        // is the exception's simple class name.
        List error = (List) dart.send(API + "canLaunchUrl", Arrays.asList((Object) null)).get(0);

        assertEquals(3, error.size());
        assertEquals("NullPointerException", error.get(0));
    }
}
