package device.keystore;

import java.security.Provider;

/**
 * Stand-in for the device's "AndroidKeyStore" (a device part that is not here). Registered with
 * Security.addProvider, as the device has it, it serves the key store and EC key generation from
 * a KeyGenParameterSpec. Each key gets a chain of two certificates: a leaf carrying the attestation
 * challenge, signed by a root made once per process. It has no StrongBox.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device key store");
        put("KeyStore.AndroidKeyStore", KeyStoreStandIn.class.getName());
        put("KeyPairGenerator.EC", KeyPairGeneratorStandIn.class.getName());
    }
}
