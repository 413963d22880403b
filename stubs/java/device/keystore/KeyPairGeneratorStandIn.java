package device.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.StrongBoxUnavailableException;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the device's "AndroidKeyStore": EC P-256 key generation. The key and its chain go
 * into the store under the spec's alias.
 */
public final class KeyPairGeneratorStandIn extends KeyPairGeneratorSpi {
    /** The key attestation extension, where the leaf carries the challenge. */
    static final ASN1ObjectIdentifier ATTESTATION = new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17");
    private static final BouncyCastleProvider BOUNCY_CASTLE = new BouncyCastleProvider();
    private static KeyPair rootKey;
    private static X509Certificate rootCertificate;
    private KeyGenParameterSpec spec;

    @Override
    public void initialize(int keysize, SecureRandom random) {
        throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
        }
        spec = (KeyGenParameterSpec) params;
    }

    @Override
    public KeyPair generateKeyPair() {
        if (spec.isStrongBoxBacked()) {
            throw new StrongBoxUnavailableException("no StrongBox on this device");
        }
        try {
            // Always a software P-256 key from BouncyCastle, whatever size or curve the spec asks
            // for, unlike the device, whose keys follow the spec and never yield their private
            // bytes.
            KeyPair keyPair = newEcKeyPair();
            X509Certificate root = root();
            // The spec's certificate subject, serial and validity dates are ignored here, unlike
            // the device.
            X509v3CertificateBuilder leaf = new JcaX509v3CertificateBuilder(root, BigInteger.valueOf(System.nanoTime()), new Date(),
                    new Date(System.currentTimeMillis() + 86_400_000L), new X500Name("CN=Android Keystore Key"),
                    keyPair.getPublic());
            byte[] challenge = spec.getAttestationChallenge();
            // Only the raw challenge octets go in, where a device leaf holds a KeyDescription
            // sequence with the challenge as one of its fields.
            leaf.addExtension(ATTESTATION, false, new DEROctetString(challenge == null ? new byte[0] : challenge));
            X509Certificate leafCertificate = sign(leaf, rootKey);
            KeyStoreStandIn.ENTRIES.put(spec.getKeystoreAlias(),
                    new Object[] {keyPair.getPrivate(), new Certificate[] {leafCertificate, root}, new Date()});
            return keyPair;
        } catch (Exception e) {
            throw new ProviderException("key generation failed", e);
        }
    }

    private static synchronized X509Certificate root() throws Exception {
        if (rootCertificate == null) {
            rootKey = newEcKeyPair();
            X500Name name = new X500Name("CN=Key Attestation Root (stand-in)");
            rootCertificate = sign(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
                    new Date(System.currentTimeMillis() + 365 * 86_400_000L), name, rootKey.getPublic()), rootKey);
        }
        return rootCertificate;
    }

    private static KeyPair newEcKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BOUNCY_CASTLE);
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private static X509Certificate sign(X509v3CertificateBuilder builder, KeyPair signer) throws Exception {
        return new JcaX509CertificateConverter().setProvider(BOUNCY_CASTLE).getCertificate(builder.build(
                new JcaContentSignerBuilder("SHA256withECDSA").setProvider(BOUNCY_CASTLE).build(signer.getPrivate())));
    }
}
