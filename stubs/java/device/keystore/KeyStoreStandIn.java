package device.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the device's "AndroidKeyStore": the store of generated keys and their chains. */
public final class KeyStoreStandIn extends KeyStoreSpi {
    /**
     * Entries live only in this process's memory and are lost on exit, unlike the device store,
     * which keeps keys across restarts.
     */
    static final Map<String, Object[]> ENTRIES = new ConcurrentHashMap<>();

    @Override
    public Key engineGetKey(String alias, char[] password) {
        Object[] entry = ENTRIES.get(alias);
        return entry == null ? null : (PrivateKey) entry[0];
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Object[] entry = ENTRIES.get(alias);
        return entry == null ? null : ((Certificate[]) entry[1]).clone();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        Certificate[] chain = engineGetCertificateChain(alias);
        return chain == null ? null : chain[0];
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        Object[] entry = ENTRIES.get(alias);
        return entry == null ? null : (Date) entry[2];
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        ENTRIES.put(alias, new Object[] {key, chain, new Date()});
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException("encoded keys are not imported");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        // The device store accepts trusted certificate entries; this stub refuses them.
        throw new UnsupportedOperationException("certificate entries are not kept");
    }

    @Override
    public void engineDeleteEntry(String alias) {
        ENTRIES.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(ENTRIES.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return ENTRIES.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return ENTRIES.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return ENTRIES.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (Map.Entry<String, Object[]> entry : ENTRIES.entrySet()) {
            if (((Certificate[]) entry.getValue()[1])[0].equals(cert)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("the device store is not exported");
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }
}
