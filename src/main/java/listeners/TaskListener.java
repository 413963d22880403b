package listeners;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Failure listener of a Play task; kind 9 is the update-info request, which only logs.
 */
public final class TaskListener implements OnFailureListener {
    public final int kind;

    public TaskListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onFailure(Exception e) {
        Log.w("NeoInAppUpdates", "update info failed: " + e.getMessage());
    }
}
