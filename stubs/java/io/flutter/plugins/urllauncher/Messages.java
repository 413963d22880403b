package io.flutter.plugins.urllauncher;

import java.util.Map;

/**
 * Stand-in for the url_launcher Android plugin (not served): the two option records of an
 * openUrlInApp message.
 */
public final class Messages {
    /** The web view options. */
    public static final class WebViewOptions {
        public final boolean enableJavaScript;
        public final boolean enableDomStorage;
        public final Map<String, String> headers;

        public WebViewOptions(boolean enableJavaScript, boolean enableDomStorage, Map<String, String> headers) {
            this.enableJavaScript = enableJavaScript;
            this.enableDomStorage = enableDomStorage;
            this.headers = headers;
        }
    }

    /** The browser options. */
    public static final class BrowserOptions {
        public final boolean showTitle;

        public BrowserOptions(boolean showTitle) {
            this.showTitle = showTitle;
        }
    }
}
