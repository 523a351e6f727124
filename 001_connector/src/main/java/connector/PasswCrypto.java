/*
 * Keeps one random DES key in the JCEKS keystore file ./SystemXML/Store and uses it to encrypt a
 * certificate password into text and decrypt it back. createKeystore writes that file;
 * encryptPassw and decryptPassw each reload the key from it through getKey. All of them read the
 * static KEY_STORE_PASSW, which unlocks both the file and the key entry and must be set before the
 * first call.
 */
package connector;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class PasswCrypto {

    /**
     * Assigned by the caller, in Connector from the command line; a value that differs from the
     * one used in createKeystore makes the keystore load in getKey fail.
     */
    public static String KEY_STORE_PASSW = "";
    private static final String KEY_ALIAS = "passwKey";

    /**
     * vytvori soubor keystore v systemu
     */
    public static void createKeystore() throws Exception {
        try {
            // generate random secret key
            KeyGenerator keyGen = KeyGenerator.getInstance("DES");
            keyGen.init(new SecureRandom());
            SecretKey secretKey = keyGen.generateKey();
            // vytvori keystore
            KeyStore ks = KeyStore.getInstance("JCEKS");
            char[] password = KEY_STORE_PASSW.toCharArray();
            ks.load(null, password);
            KeyStore.SecretKeyEntry skEntry = new KeyStore.SecretKeyEntry(secretKey);
            ks.setEntry(KEY_ALIAS, skEntry, new KeyStore.PasswordProtection(password));
            // ulozi do slozky
            FileOutputStream fos = new FileOutputStream("./SystemXML/Store");
            ks.store(fos, password);
            fos.close();
        } catch (Exception ex) {
            throw new Exception(ex);
        }
    }

    /**
     * sifruje heslo ke certifikatu
     */
    public static String encryptPassw(String passw) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, getKey());
            byte[] stringBytes = passw.getBytes("UTF8");
            // PKCS5 padding fills the input up to the next multiple of the 8-byte DES block: a
            // 5-byte password gives 8 cipher bytes, and an 8-byte one gives 16 because a full pad
            // block is added.
            byte[] raw = cipher.doFinal(stringBytes);
            return Base.encode(raw);
        } catch (Exception ex) {
            throw new Exception(ex);
        }
    }

    /**
     * desifruje heslo ke certifikatu
     */
    public static String decryptPassw(String passw) {
        String deCipherPassw = null;
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, getKey());
            byte[] raw = Base.decode(passw);
            byte[] stringBytes = cipher.doFinal(raw);
            deCipherPassw = new String(stringBytes, "UTF8");
        } catch (Exception ex) {
            // Any failure, such as a wrong keystore password, a missing store file or text that
            // doesn't decrypt, shows this dialog as a final reply, and the method then returns
            // null instead of throwing.
            FullReplyDialog.printSystemError("Špatné heslo lékaře do modulu - jste oprávněný uživatel?", "Opakujte akci.\nPokud problém přetrvává, volejte správce\n" + ex.toString(), false);
        }
        return deCipherPassw;
    }

    private static SecretKey getKey() throws Exception {
        try {
            // get secret key from keystore
            KeyStore ks = KeyStore.getInstance("JCEKS");
            char[] password = KEY_STORE_PASSW.toCharArray();
            FileInputStream fis = new FileInputStream("./SystemXML/Store");
            ks.load(fis, password);
            KeyStore.SecretKeyEntry skEntry = (KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, new KeyStore.PasswordProtection(password));
            return skEntry.getSecretKey();
        } catch (Exception ex) {
            throw new Exception(ex);
        }
    }

}
