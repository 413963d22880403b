/*
 * No-argument function that, each time it runs, posts a new NetworkCheck carrying the service, the
 * shared callback holder and the token onto NeoVpnService.mainHandler.
 */
package app.vpn;

import com.neo.neo_client.NeoVpnService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class NetworkChangeNotifier implements Function0 {

    public final Ref.ObjectRef callback;

    public final int token;

    public final NeoVpnService service;

    public NetworkChangeNotifier(NeoVpnService service, Ref.ObjectRef callback, int token) {
        this.service = service;
        this.callback = callback;
        this.token = token;
    }

    @Override
    public final Object invoke() {
        // Posting moves the check to the handler's thread and returns at once, handing over the
        // ObjectRef itself rather than its current value.
        NeoVpnService.mainHandler.post(new NetworkCheck(this.service, this.callback, this.token));
        return Unit.INSTANCE;
    }
}
