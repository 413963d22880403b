/*
 * Looks up an extra on a fixed Intent by the key passed to invoke. Mode 0 reads a String extra,
 * and any other mode reads a String ArrayList extra.
 */
package app.vpn;

import android.content.Intent;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class IntentExtractor implements Function1 {

    public final int mode;

    public final Intent intent;

    public IntentExtractor(Intent intent, int mode) {
        this.mode = mode;
        this.intent = intent;
    }

    @Override
    public final Object invoke(Object name) {
        switch (this.mode) {
            case 0:
                Intent intent = this.intent;
                String key = (String) name;
                Intrinsics.checkNotNullParameter(key, "it");
                return intent.getStringExtra(key);
            default:
                Intent intent2 = this.intent;
                String key2 = (String) name;
                Intrinsics.checkNotNullParameter(key2, "it");
                return intent2.getStringArrayListExtra(key2);
        }
    }
}
