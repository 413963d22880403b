package collections;

import io.flutter.plugin.common.MethodCall;

import kotlin.jvm.functions.Function1;

/**
 * Reads a method call's arguments by key; mode 1 is the only source kind.
 */
public final class ArgumentSource implements Function1 {
    public final int mode;
    public final MethodCall call;

    public ArgumentSource(int mode, MethodCall call) {
        this.mode = mode;
        this.call = call;
    }

    @Override
    public final Object invoke(Object key) {
        return this.call.argument((String) key);
    }
}
