package app.vpn;

import com.neo.neo_client.NeoVpnService;

public final class NetworkChangeNotifier implements Z2.a_2 {

    public final a3.n_2 callback;

    public final int token;

    public final NeoVpnService service;

    public NetworkChangeNotifier(NeoVpnService service, a3.n_2 callback, int token) {
        this.service = service;
        this.callback = callback;
        this.token = token;
    }

    @Override
    public final Object invoke() {
        // The callback runs later on mainHandler's thread, not on the thread that raised the
        // network event.
        NeoVpnService.mainHandler.post(new X.a_2(this.service, this.callback, this.token));
        return O2.h_2.a;
    }
}
