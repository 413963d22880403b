/*
 * Function of one argument that ignores it and returns null; INSTANCE is a shared copy.
 */
package app.vpn;

import kotlin.jvm.functions.Function1;

public final class NullMapper implements Function1 {
    public static final NullMapper INSTANCE = new NullMapper();

    @Override
    public final Object invoke(Object obj) {
        return null;
    }
}
