package app.vpn;

import android.content.Context;

import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

/**
 * The Play Integrity manager with the scope its requests run in. unavailable is set once the
 * service reports that it is not available; closed once the activity is destroyed.
 */
public final class PlayIntegrityClient {
    public final IntegrityManager manager;
    public final CoroutineScope scope;
    public volatile boolean closed;
    public volatile boolean unavailable;

    public PlayIntegrityClient(Context context) {
        this.manager = IntegrityManagerFactory.create(context);
        this.scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getMain().getImmediate()));
    }
}
