/*
 * Completion listener for a push-token task: it hands the task's string result, or null when the
 * task failed, to PushHandler.deliverToken with the shared handled flag, so only the first reply
 * reaches result.
 */
package app.vpn;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import io.flutter.plugin.common.MethodChannel;

public final class PushTokenListener implements OnCompleteListener {
    public final AtomicBoolean handled;
    public final PushHandler pushHandler;
    public final MethodChannel.Result result;
    /**
     * Held as Object and cast back to Map when the task completes.
     */
    public final Object extras;

    public PushTokenListener(AtomicBoolean handled, PushHandler pushHandler, MethodChannel.Result result, Map extras) {
        this.handled = handled;
        this.pushHandler = pushHandler;
        this.result = result;
        this.extras = extras;
    }

    @Override
    public final void onComplete(Task task) {
        String token = task.isSuccessful() ? (String) task.getResult() : null;
        PushHandler.deliverToken(this.handled, this.pushHandler, this.result, (Map) this.extras, token);
    }
}
