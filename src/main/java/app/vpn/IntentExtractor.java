package app.vpn;

import android.content.Intent;

import com.neo.neo_client.NeoVpnService;

/**
 * Mode 0 reads a String extra, any other mode a String list extra; a missing key yields null.
 */
public final class IntentExtractor implements Z2.l_2 {

    public final int mode;

    public final Intent intent;

    public IntentExtractor(Intent intent, int mode) {
        this.mode = mode;
        this.intent = intent;
    }

    @Override
    public final Object d(Object name) {
        switch (this.mode) {
            case 0:
                Intent intent = this.intent;
                String key = (String) name;
                boolean running = NeoVpnService.running;
                a3.g.e(key, "it");
                return intent.getStringExtra(key);
            default:
                Intent intent2 = this.intent;
                String key2 = (String) name;
                boolean running2 = NeoVpnService.running;
                a3.g.e(key2, "it");
                return intent2.getStringArrayListExtra(key2);
        }
    }
}
