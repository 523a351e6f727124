/*
 * Stand-in for the Windows certificate store provider, which only Windows has: a JCA provider
 * named SunMSCAPI whose "Windows-MY" key store reads the PKCS#12 file named by the system property
 * mscapi.store (password mscapi.password). Registered by the start command, e.g.
 * -Djava.security.properties=stubs/mscapi.security with stubs.jar on the class path.
 */
package stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public class SunMSCAPI extends Provider {

    public SunMSCAPI() {
        super("SunMSCAPI", "1.0", "Windows-MY z PKCS#12 souboru (zastupce)");
        put("KeyStore.Windows-MY", WindowsMy.class.getName());
    }

    public static class WindowsMy extends KeyStoreSpi {
        private final KeyStore store;

        public WindowsMy() throws KeyStoreException {
            store = KeyStore.getInstance("PKCS12");
        }

        private static char[] passw() {
            return System.getProperty("mscapi.password", "").toCharArray();
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws java.io.IOException {
            // The stream and password passed in are ignored, and the PKCS#12 file is read instead.
            // The Windows provider reads the user's certificate store. If the mscapi.store
            // property is not set, FileInputStream throws NullPointerException.
            try (InputStream in = new FileInputStream(System.getProperty("mscapi.store"))) {
                store.load(in, passw());
            } catch (java.security.GeneralSecurityException ex) {
                throw new java.io.IOException(ex);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) throws java.security.NoSuchAlgorithmException, java.security.UnrecoverableKeyException {
            try {
                return store.getKey(alias, passw());
            } catch (KeyStoreException ex) {
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> store.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> store.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> store.getCreationDate(alias));
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(() -> store.aliases());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> store.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(() -> store.size());
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> store.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> store.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> store.getCertificateAlias(cert));
        }

        // The connector only reads the store: writing is not offered.
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // Every write is refused here. The Windows provider can add and delete entries in the
            // user's store.
            throw new KeyStoreException("Windows-MY: jen pro čtení");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Windows-MY: jen pro čtení");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Windows-MY: jen pro čtení");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("Windows-MY: jen pro čtení");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Windows-MY: jen pro čtení");
        }

        private interface Read<T> {
            T get() throws KeyStoreException;
        }

        private static <T> T call(Read<T> read) {
            try {
                return read.get();
            } catch (KeyStoreException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
