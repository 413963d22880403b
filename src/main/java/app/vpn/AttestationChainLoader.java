/*
 * Coroutine body that clears the AndroidKeyStore alias neo_device_attest, asks
 * MainActivity.createAttestationKey for a key with the given challenge, and turns that alias's
 * certificate chain into a map. The map holds the Base64 chain under cert_chain, a SHA-256 hex
 * digest of the last certificate under root_sha256, and under chain_valid whether each link
 * verifies against the next. create copies the two captured values into a new instance, and invoke
 * runs that copy at once.
 */
package app.vpn;

import android.util.Base64;

import com.neo.neo_client.MainActivity;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

public final class AttestationChainLoader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final String challenge;

    public AttestationChainLoader(MainActivity mainActivity, String challenge, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
        this.challenge = challenge;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new AttestationChainLoader(this.activity, this.challenge, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        return ((AttestationChainLoader) create(coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            List certificates;
            Object attestation = null;
            // Rethrows if the coroutine was resumed with a failure, before any KeyStore work
            // starts.
            ResultKt.throwOnFailure(result);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance must be loaded before alias queries; null means no
            // stream and no password.
            keyStore.load(null);
            try {
                // Clearing any old entry first means the chain read below cannot be one left from
                // an earlier run. A delete error is wrapped and dropped, so it does not stop the
                // load.
                if (keyStore.containsAlias("neo_device_attest")) {
                    keyStore.deleteEntry("neo_device_attest");
                }
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
            boolean chainValid = false;
            try {
                MainActivity.createAttestationKey(this.challenge, true);
            } catch (Throwable e) {
                try {
                    if (keyStore.containsAlias("neo_device_attest")) {
                        keyStore.deleteEntry("neo_device_attest");
                    }
                } catch (Throwable deleteError) {
                    ResultKt.createFailure(deleteError);
                }
                MainActivity.createAttestationKey(this.challenge, false);
            }
            Certificate[] certificateChain = keyStore.getCertificateChain("neo_device_attest");
            // A missing chain becomes an empty list, and an empty list skips the whole block, so
            // the method returns null instead of a map.
            if (certificateChain == null || (certificates = ArraysKt.asList(certificateChain)) == null) {
                certificates = CollectionsKt.emptyList();
            }
            if (!certificates.isEmpty()) {
                ArrayList encoded = new ArrayList(CollectionsKt.collectionSizeOrDefault(certificates, 10));
                Iterator it = certificates.iterator();
                while (it.hasNext()) {
                    // Each DER certificate becomes one unbroken Base64 line.
                    encoded.add(Base64.encodeToString(((Certificate) it.next()).getEncoded(), Base64.NO_WRAP));
                }
                Pair chainEntry = new Pair("cert_chain", encoded);
                // The last certificate is taken as the root. Its 32-byte digest is written as two
                // lowercase hex digits per byte (-1 gives ff, 10 gives 0a), so root_sha256 has 64
                // characters; the -1 limit means no truncation.
                Certificate certificate = (Certificate) (certificates.isEmpty() ? null : certificates.get(certificates.size() - 1));
                if (certificate != null) {
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
                    Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
                    attestation = ArraysKt.joinToString(digest, "", "", "", -1, "...", (Function1<Byte, CharSequence>) b -> String.format("%02x", b));
                }
                Intrinsics.checkNotNull(attestation);
                Pair rootEntry = new Pair("root_sha256", attestation);
                // A chain with a single certificate skips this check and keeps chain_valid false.
                if (certificates.size() >= 2) {
                    try {
                        // With three certificates, the loop verifies 0 against 1's key and 1
                        // against 2's key; the last certificate's own signature is not checked.
                        // Any verify exception leaves chainValid false instead of failing the
                        // load.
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
                attestation = MapsKt.mapOf(new Pair[]{chainEntry, rootEntry, new Pair("chain_valid", Boolean.valueOf(chainValid))});
            }
            return attestation;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
