package app.vpn;

import android.util.Base64;

import com.neo.neo_client.MainActivity;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Recreates the attestation key, reads its certificate chain and returns cert_chain, root_sha256
 * and chain_valid, or null when the chain is empty.
 */
public final class AttestationChainLoader extends S2.h_2 implements Z2.p {
    public final MainActivity $activity;
    public final String $keyAlias;

    public AttestationChainLoader(MainActivity mainActivity, String keyAlias, Q2.d_2 continuation) {
        super(2, continuation);
        this.$activity = mainActivity;
        this.$keyAlias = keyAlias;
    }

    @Override
    public final Q2.d_2 g(Q2.d_2 continuation, Object value) {
        return new AttestationChainLoader(this.$activity, this.$keyAlias, continuation);
    }

    @Override
    public final Object c(Object scope, Object continuation) {
        i3.v_2 coroutineScope = (i3.v_2) scope;
        return ((AttestationChainLoader) g((Q2.d_2) continuation, coroutineScope)).i(O2.h_2.a);
    }

    @Override
    public final Object i(Object obj) {
        try {
            List certificates;
            Object loadAttestationChain = null;
            android.support.v4.media.session.b_2.y(obj);
            String keyAlias = this.$keyAlias;
            q3.d_2 companion = MainActivity.Companion;
            MainActivity mainActivity = this.$activity;
            mainActivity.getClass();
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded, with a null parameter, before entries can be queried
            // or deleted.
            keyStore.load(null);
            // Clears any earlier entry so the chain read below comes from a newly created key; a
            // failed delete does not stop creation.
            try {
                if (keyStore.containsAlias("neo_device_attest")) {
                    keyStore.deleteEntry("neo_device_attest");
                }
            } catch (Throwable e) {
                android.support.v4.media.session.b_2.h(e);
            }
            boolean chainValid = false;
            // The first attempt passes true; if it throws, the entry is cleared and creation is
            // retried with false, and a second failure propagates.
            try {
                MainActivity.createAttestationKey(keyAlias, true);
            } catch (Throwable e) {
                try {
                    if (keyStore.containsAlias("neo_device_attest")) {
                        keyStore.deleteEntry("neo_device_attest");
                    }
                } catch (Throwable deleteError) {
                    android.support.v4.media.session.b_2.h(deleteError);
                }
                MainActivity.createAttestationKey(keyAlias, false);
            }
            Certificate[] certificateChain = keyStore.getCertificateChain("neo_device_attest");
            // A missing chain becomes an empty list, which makes the method return null.
            if (certificateChain == null || (certificates = P2.h_2.L(certificateChain)) == null) {
                certificates = P2.q_2.f;
            }
            if (!certificates.isEmpty()) {
                ArrayList arrayList = new ArrayList(P2.k_2.q(certificates));
                Iterator it = certificates.iterator();
                while (it.hasNext()) {
                    // Flag 2 is NO_WRAP, so each DER certificate becomes one unbroken Base64 line.
                    arrayList.add(Base64.encodeToString(((Certificate) it.next()).getEncoded(), 2));
                }
                O2.c_2 chainEntry = new O2.c_2("cert_chain", arrayList);
                // The digest is taken over the last certificate in the chain.
                Certificate certificate = (Certificate) (certificates.isEmpty() ? null : certificates.get(certificates.size() - 1));
                if (certificate != null) {
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
                    a3.g.d(digest, "digest(...)");
                    loadAttestationChain = P2.h_2.K(digest, "", new g3.f_2(1), 30);
                }
                a3.g.b(loadAttestationChain);
                O2.c_2 rootEntry = new O2.c_2("root_sha256", loadAttestationChain);
                // A single-certificate chain is never checked and always reports chain_valid
                // false.
                if (certificates.size() >= 2) {
                    try {
                        int size = certificates.size() - 1;
                        int index = 0;
                        // Each certificate must be signed by the next one in the chain.
                        while (index < size) {
                            Certificate current = (Certificate) certificates.get(index);
                            index++;
                            current.verify(((Certificate) certificates.get(index)).getPublicKey());
                        }
                        chainValid = true;
                    } catch (Exception e) {
                    }
                }
                loadAttestationChain = P2.t_2.R(new O2.c_2[]{chainEntry, rootEntry, new O2.c_2("chain_valid", Boolean.valueOf(chainValid))});
            }
            return loadAttestationChain;
        } catch (Throwable e) {
            // Keystore and digest exceptions reach the caller unchanged, without being wrapped.
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
