package app.vpn;

/**
 * Maps every input to null, so one shared instance suffices.
 */
public final class NullMapper implements Z2.l_2 {
    public static final NullMapper INSTANCE = new NullMapper();

    @Override // Z2.l_2
    public final Object d(Object obj) {
        return null;
    }
}
