package compat;

import android.security.keystore.KeyGenParameterSpec;

/**
 * Key generation options that exist only from API 28.
 */
public final class KeyGenCompat {
    /**
     * Asks for a StrongBox-backed key. A device without StrongBox fails the generation, and the
     * caller retries without these options.
     */
    public static void applyApi28Options(KeyGenParameterSpec.Builder builder) {
        builder.setIsStrongBoxBacked(true);
    }
}
