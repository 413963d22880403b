package app.vpn;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PushTokenListener implements k1.d_2 {
    public final AtomicBoolean handled;
    public final PushHandler pushHandler;
    public final D2.m_2 tokenChannel;
    public final Object extras;

    public PushTokenListener(AtomicBoolean atomicBoolean, PushHandler pushHandler, D2.m_2 tokenChannel, Map map) {
        this.handled = atomicBoolean;
        this.pushHandler = pushHandler;
        this.tokenChannel = tokenChannel;
        this.extras = map;
    }

    /**
     * A failed task delivers a null token, which deliverToken replaces with the stored one. The
     * shared handled flag lets only the first delivery reach the channel.
     */
    @Override // k1.d_2
    public final void l(k1.q_2 task) {
        String token = task.j() ? (String) task.g() : null;
        PushHandler.deliverToken(this.handled, this.pushHandler, this.tokenChannel, (Map) this.extras, token);
    }
}
