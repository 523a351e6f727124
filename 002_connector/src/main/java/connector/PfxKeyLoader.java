/*
 * Opens a PKCS#12 file with one password for both the file and the key, picks the first alias that
 * holds a key entry, and returns that alias's private key and X.509 certificate together. Each
 * failure shows the certificate-loading error dialog and then throws, so callers never get a
 * partial result.
 */
package connector;

import java.io.FileInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Loads the signing private key + certificate from the locally
 * configured PKCS#12 file.
 */
public final class PfxKeyLoader {

    /**
     * Pairs the key and certificate taken from the same alias, so the certificate belongs to the
     * signing key.
     */
    public static final class KeyMaterial {
        public final PrivateKey privateKey;
        public final X509Certificate certificate;

        public KeyMaterial(PrivateKey privateKey, X509Certificate certificate) {
            this.privateKey = privateKey;
            this.certificate = certificate;
        }
    }

    public static KeyMaterial load(String pfxPath, String pfxPassword) {
        // A missing file or a null password, such as one that failed to decrypt in Identity, fails
        // inside this try and lands in the catch below.
        try (FileInputStream fis = new FileInputStream(pfxPath)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(fis, pfxPassword.toCharArray());

            String alias = firstKeyEntryAlias(ks);
            if (alias == null) {
                String message = "No private key entry found in PKCS#12 : " + pfxPath;
                FullReplyDialog.printSystemError("Chyba načítání certifikátu", message, false);
                // The catch below also catches this exception and tries a second dialog; the first
                // one already set the reply flag, so only the first message is shown, and a
                // RuntimeException wrapping this one is thrown.
                throw new IllegalStateException("No private key entry found in PKCS#12: " + pfxPath);
            }

            Key key = ks.getKey(alias, pfxPassword.toCharArray());
            if (!(key instanceof PrivateKey)) {
                String message = "Key under alias is not a PrivateKey: " + alias;
                FullReplyDialog.printSystemError("Chyba načítání certifikátu", message, false);
                throw new IllegalStateException(message);
            }

            X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
            if (cert == null) {
                String message = "No certificate found under alias: " + alias;
                FullReplyDialog.printSystemError("Chyba načítání certifikátu", message, false);
                throw new IllegalStateException(message);
            }

            return new KeyMaterial((PrivateKey) key, cert);
        } catch (Exception e) {
            String message = "Failed to load PKCS#12: " + pfxPath + " (" + e.getMessage() + ")";
            FullReplyDialog.printSystemError("Chyba načítání certifikátu", message, false);
            throw new RuntimeException(message, e);
        }
    }

    private static String firstKeyEntryAlias(KeyStore ks) throws Exception {
        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Aliases come in the keystore's enumeration order, and entries holding only a trusted
            // certificate are skipped.
            if (ks.isKeyEntry(alias)) {
                return alias;
            }
        }
        return null;
    }

    private PfxKeyLoader() {}
}
