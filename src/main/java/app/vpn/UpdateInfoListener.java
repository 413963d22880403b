package app.vpn;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Hands the update info of a successful request to the update flow runner.
 */
public final class UpdateInfoListener implements OnSuccessListener {
    public final TaskRunner runner;

    public UpdateInfoListener(TaskRunner runner) {
        this.runner = runner;
    }

    @Override
    public final void onSuccess(Object info) {
        this.runner.invoke(info);
    }
}
