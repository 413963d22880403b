/*
 * Answers url_launcher pigeon channel messages by forwarding each to one UrlLauncher call chosen
 * by kind: 0 checks whether a URL can launch, 1 launches it with headers, 2 opens it in the app
 * with web view and browser options, 3 reports custom tab support, and any other kind broadcasts
 * "close action", which the receiver's mode 0 turns into finishing the web view activity.
 * Arguments arrive as a positional list. Each reply is a list: one element holding the result on
 * success, or the three-element list from wrapError when the call throws.
 */
package app.service;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugins.urllauncher.Messages;
import io.flutter.plugins.urllauncher.UrlLauncher;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

public final class MethodCallHandler implements BasicMessageChannel.MessageHandler {
    /**
     * Fixed per channel; chooses which launcher call onMessage performs.
     */
    public final int kind;
    public final UrlLauncher bridge;

    public MethodCallHandler(UrlLauncher bridge, int kind) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public final void onMessage(Object message, BasicMessageChannel.Reply reply) {
        ArrayList wrapResult;
        switch (kind) {
            case 0: {
                UrlLauncher bridge = this.bridge;
                ArrayList result = new ArrayList();
                // Argument unpacking sits outside the try, so a wrong type or a too-short list
                // throws out of onMessage instead of producing an error reply.
                String url = (String) ((ArrayList) message).get(0);
                try {
                    // add(0, …) on an empty list just appends, giving a one-element success reply
                    // such as [true].
                    result.add(0, bridge.canLaunchUrl(url));
                    wrapResult = result;
                } catch (Throwable t) {
                    wrapResult = wrapError(t);
                }
                reply.reply(wrapResult);
                return;
            }
            case 1: {
                UrlLauncher bridge = this.bridge;
                ArrayList result = new ArrayList();
                ArrayList args = (ArrayList) message;
                String url = (String) args.get(0);
                Map headers = (Map) args.get(1);
                Boolean requireNonBrowser = (Boolean) args.get(2);
                try {
                    result.add(0, bridge.launchUrl(url, headers, requireNonBrowser));
                    wrapResult = result;
                } catch (Throwable t) {
                    wrapResult = wrapError(t);
                }
                reply.reply(wrapResult);
                return;
            }
            case 2: {
                UrlLauncher bridge = this.bridge;
                ArrayList result = new ArrayList();
                ArrayList args = (ArrayList) message;
                String url = (String) args.get(0);
                Boolean allowCustomTab = (Boolean) args.get(1);
                Messages.WebViewOptions webViewOptions = (Messages.WebViewOptions) args.get(2);
                Messages.BrowserOptions browserOptions = (Messages.BrowserOptions) args.get(3);
                try {
                    result.add(0, bridge.openUrlInApp(url, allowCustomTab, webViewOptions, browserOptions));
                    wrapResult = result;
                } catch (Throwable t) {
                    wrapResult = wrapError(t);
                }
                reply.reply(wrapResult);
                return;
            }
            case 3: {
                UrlLauncher bridge = this.bridge;
                ArrayList result = new ArrayList();
                try {
                    result.add(0, bridge.supportsCustomTabs());
                    wrapResult = result;
                } catch (Throwable t) {
                    wrapResult = wrapError(t);
                }
                reply.reply(wrapResult);
                return;
            }
            default: {
                UrlLauncher bridge = this.bridge;
                ArrayList result = new ArrayList();
                try {
                    Context context = bridge.context;
                    Intent intent = new Intent("close action");
                    context.sendBroadcast(intent);
                    // The close call has no return value, so success replies with a single null
                    // element, [null].
                    result.add(0, null);
                    wrapResult = result;
                } catch (Throwable t) {
                    wrapResult = wrapError(t);
                }
                reply.reply(wrapResult);
                return;
            }
        }
    }

    /** The pigeon error reply: the error's class name, its message and its details. */
    public static ArrayList wrapError(Throwable error) {
        ArrayList errorList = new ArrayList(3);
        errorList.add(error.getClass().getSimpleName());
        errorList.add(error.toString());
        // getCause can be null, in which case the text reads "Cause: null"; the full stack trace
        // follows it.
        errorList.add("Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error));
        return errorList;
    }
}
