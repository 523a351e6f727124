/*
 * Signs with the private key of the PKCS#12 file that setup.xml names (fileCACert, nameCACert,
 * passwCACert): signPKP gives the SHA-256 with RSA signature of the pkp source in Base64, sign
 * adds an enveloped XML signature to the message and returns the text false on any failure.
 */
package connector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Collections;
import java.util.Enumeration;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Each public call loads the key file anew; nothing is cached between calls.
 */
public class SignXML {

    // Nacte prvni soukromy klic s certifikatem ze souboru CA certifikatu
    private static KeyStore.PrivateKeyEntry loadKey(Identity doctor) throws Exception {
        // The one password opens both the PKCS#12 file and its key entry.
        char[] passw = doctor.getPasswCACert().toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The path is the directory, the platform separator and the file name: fileCACert . and
        // nameCACert podpis.pfx give ./podpis.pfx on Unix. The stream is closed even when load
        // fails on a wrong password.
        try (FileInputStream fis = new FileInputStream(doctor.getFileCACert() + File.separator + doctor.getNameCACert())) {
            ks.load(fis, passw);
        }
        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // The first alias holding a key wins, and certificate-only entries are skipped; the
            // order is whatever the key store enumerates.
            if (ks.isKeyEntry(alias)) {
                return (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(passw));
            }
        }
        throw new Exception("Certifikát neobsahuje soukromý klíč");
    }

    public static String signPKP(String pkpSource, Identity doctor) throws Exception {
        // Unlike sign, this method lets every failure, such as a missing key, reach the caller as
        // an exception.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(loadKey(doctor).getPrivateKey());
        // The text is signed as UTF-8 bytes, so a verifier must encode it the same way.
        signature.update(pkpSource.getBytes("utf-8"));
        return Base.encode(signature.sign());
    }

    public static String sign(String xml, Identity doctor) {
        try {
            KeyStore.PrivateKeyEntry key = loadKey(doctor);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // The XML signature DOM API needs a namespace-aware tree.
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().parse(new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8"))));

            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
            // The empty URI references the whole document. The enveloped transform leaves the
            // Signature element out of the digest, so adding it does not change what was digested.
            Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
                    Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
            SignedInfo si = fac.newSignedInfo(
                    fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                    fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref));
            KeyInfoFactory kif = fac.getKeyInfoFactory();
            // KeyInfo carries the single certificate of the key entry as X509Data.
            KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(key.getCertificate()))));
            // With the root as parent, the Signature element is appended as the root's last child.
            fac.newXMLSignature(si, ki).sign(new DOMSignContext(key.getPrivateKey(), doc.getDocumentElement()));

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(os));
            return os.toString("UTF-8");
        } catch (Exception ex) {
            // Any failure, from the key file to serialization, becomes the text false, which
            // callers must test for since no exception reaches them.
            return "false";
        }
    }
}
