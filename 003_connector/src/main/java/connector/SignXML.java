/*
 * Signs a message with the doctor's key from the Windows certificate store ("Windows-MY"), chosen
 * by its alias aliasCACert: an enveloped XML signature in the message's root element. It returns
 * the text false on any failure.
 */
package connector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collections;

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

public class SignXML {

    public static String sign(String xml, Identity doctor) {
        try {
            // Podpisovy certifikat lekare z uloziste Windows pod vybranym aliasem
            KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
            // With null arguments, the Windows store is read from the operating system rather than
            // from a file.
            ks.load(null, null);
            // The key is found by alias without a password. If the alias does not exist, the key
            // is null, creating DOMSignContext throws, and the result is "false".
            PrivateKey privateKey = (PrivateKey) ks.getKey(doctor.getAliasCACert(), null);
            Certificate certificate = ks.getCertificate(doctor.getAliasCACert());
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for the signature code to handle the DOM correctly.
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().parse(new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8"))));

            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
            // The URI "" references the whole document, and the enveloped transform leaves the
            // Signature element itself out of the SHA-256 digest.
            Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
                    Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
            SignedInfo si = fac.newSignedInfo(
                    fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                    fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref));
            KeyInfoFactory kif = fac.getKeyInfoFactory();
            // The X509 certificate is embedded in KeyInfo so the receiver can check the signature
            // without any local store.
            KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(certificate))));
            // The Signature element is appended as the last child of the root element.
            fac.newXMLSignature(si, ki).sign(new DOMSignContext(privateKey, doc.getDocumentElement()));

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(os));
            return os.toString("UTF-8");
        } catch (Exception ex) {
            // Callers must compare the result with the text "false"; the exception details are
            // discarded.
            return "false";
        }
    }
}
