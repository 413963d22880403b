package app.vpn;

import com.neo.neo_client.MainActivity;
import io.flutter.plugin.common.MethodChannel;
import kotlin.collections.CollectionsKt;
import ui.ReplyTask;

/**
 * Runs on a worker thread and always hands its reply to the UI thread. Mode 0 replies through
 * ReplyTask with no data, and other modes load the launchable apps.
 */
public final class BackgroundTask implements Runnable {

    public final int mode;
    public final MainActivity activity;
    public final MethodChannel.Result result;

    public BackgroundTask(MainActivity ctx, MethodChannel.Result result, int mode) {
        this.mode = mode;
        this.activity = ctx;
        this.result = result;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        MethodChannel.Result res = this.result;
        MainActivity ctx = this.activity;
        switch (mode) {
            case 0:
                ctx.runOnUiThread(new ReplyTask(res, 10, null));
                return;
            default:
                Object applist;
                try {
                    applist = ctx.getLaunchableApps();
                } catch (Throwable thr) {
                    applist = CollectionsKt.emptyList();
                }
                ctx.runOnUiThread(new ReplyTask(res, 11, applist));
                return;
        }
    }
}
