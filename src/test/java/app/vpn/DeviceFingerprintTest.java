/*
 * Tests the com.neo/device_fingerprint method channel: the Android ID, key attestation and Play
 * Integrity tokens. Every call goes through call(), which invokes the method and blocks until the
 * reply completes, so assertions never read an unfinished reply. Integrity availability is a
 * static test switch that one test turns off, so it is restored after every test. Key attestation
 * only succeeds while the test keystore provider is registered, and that registration is undone in
 * a finally block.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.util.Base64;

import com.google.android.play.core.integrity.IntegrityManager;
import com.neo.neo_client.AppHarness;

import device.keystore.AndroidKeyStoreProvider;

import dispatch.PendingReply;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import kotlinx.coroutines.CoroutineScopeKt;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceFingerprintTest extends AppHarness {

    @After
    public void resetIntegrity() {
        // The switch is static and outlives the test. Restoring it keeps one test's "unavailable"
        // from leaking into later ones.
        IntegrityManager.setAvailableForTest(true);
    }

    private PendingReply call(String method, Object arguments) throws InterruptedException {
        PendingReply reply = dart.invokeMethod("com.neo/device_fingerprint", method, arguments);
        // The handler may answer after invokeMethod returns, so the reply's fields are only read
        // after waitFor.
        waitFor(reply);
        return reply;
    }

    @Test
    public void androidIdOrUnavailable() throws InterruptedException {
        // With no ANDROID_ID in the secure settings the call fails with UNAVAILABLE. Once one is
        // written, the value is returned unchanged.
        assertEquals("UNAVAILABLE", call("android_id", null).errorCode);
        Settings.Secure.putString(controller.get().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", call("android_id", null).result);
    }

    @Test
    public void keyAttestationRepliesAValidChainCarryingTheChallenge() throws Exception {
        // An empty challenge is BAD_ARGS. A non-empty one fails with ATTESTATION_FAILED while no
        // AndroidKeyStore provider is registered.
        assertEquals("BAD_ARGS", call("key_attestation", "").errorCode);
        assertEquals("ATTESTATION_FAILED", call("key_attestation", "c").errorCode);

        // The provider is removed in finally, so a failing assertion cannot leave it registered
        // for other tests.
        Security.addProvider(new AndroidKeyStoreProvider());
        try {
            Map result = (Map) call("key_attestation", "challenge-7").result;

            List<String> chain = (List<String>) result.get("cert_chain");
            assertEquals(2, chain.size());
            assertEquals(Boolean.TRUE, result.get("chain_valid"));
            // root_sha256 must be the lowercase hex SHA-256 of the DER bytes of the second (root)
            // certificate, recomputed here. Each byte becomes two digits through %02x, so 0x0a
            // gives "0a".
            byte[] root = Base64.decode(chain.get(1), Base64.NO_WRAP);
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(root)) {
                hex.append(String.format("%02x", b));
            }
            assertEquals(hex.toString(), result.get("root_sha256"));
            X509Certificate leaf = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.decode(chain.get(0), Base64.NO_WRAP)));
            // The leaf certificate's extension under this OID must contain the challenge text that
            // was passed in.
            assertTrue(new String(leaf.getExtensionValue("1.3.6.1.4.1.11129.2.1.17")).contains("challenge-7"));
        } finally {
            Security.removeProvider("AndroidKeyStore");
        }
    }

    @Test
    public void playIntegrityTokenCarriesTheRequestOrReportsUnavailable() throws Exception {
        // Three rejected inputs: a cloud project number of 0, a missing requestHash, and a
        // 501-character hash.
        assertEquals("BAD_ARGS", call("play_integrity", Map.of("requestHash", "h", "cloudProjectNumber", 0)).errorCode);
        assertEquals("BAD_ARGS", call("play_integrity", Map.of("cloudProjectNumber", 5)).errorCode);
        assertEquals("BAD_ARGS", call("play_integrity", Map.of("requestHash", "x".repeat(501), "cloudProjectNumber", 5L)).errorCode);

        // The returned token is URL-safe Base64 JSON. Its nonce is the request hash, and it echoes
        // the project number as a long.
        String token = (String) call("play_integrity", Map.of("requestHash", "hash-1", "cloudProjectNumber", 42)).result;
        JSONObject payload = new JSONObject(new String(Base64.decode(token, Base64.URL_SAFE)));
        assertEquals("hash-1", payload.getString("nonce"));
        assertEquals(42L, payload.getLong("cloudProjectNumber"));

        // Once the call has failed as unavailable, the session's client keeps answering
        // UNAVAILABLE even after the switch is turned back on.
        IntegrityManager.setAvailableForTest(false);
        assertEquals("UNAVAILABLE", call("play_integrity", Map.of("requestHash", "hash-2", "cloudProjectNumber", 42)).errorCode);
        IntegrityManager.setAvailableForTest(true);
        assertEquals("UNAVAILABLE", call("play_integrity", Map.of("requestHash", "hash-3", "cloudProjectNumber", 42)).errorCode);
        PlayIntegrityClient client = controller.get().playSession;
        assertTrue(client.unavailable);
        // Destroying the activity closes the session client and cancels its coroutine scope.
        controller.destroy();
        assertTrue(client.closed);
        assertFalse(CoroutineScopeKt.isActive(client.scope));
    }
}
