/*
 * Stand-in helper for the servers in this folder: an HTTPS server on this machine whose key is
 * made by keytool and kept beside the exported certificate (<cer>.p12), so that a restarted server
 * keeps its certificate in the connector's trust store,
 * plus the XML and signature handling the servers share.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class Https {

    /** Starts an HTTPS server on localhost (port 0: a free one) with the key of cer.p12 (made when missing) and exports its certificate to cer. */
    public static HttpsServer start(int port, File cer, final boolean needClientAuth) throws Exception {
        File store = new File(cer.getPath() + ".p12");
        cer.getAbsoluteFile().getParentFile().mkdirs();
        if (!store.exists()) {
            // The key pair is made only when cer.p12 is missing and is reused after that, so a
            // kept store carries a certificate that expires thirty days after it was made; every
            // keytool call here uses the fixed store password changeit.
            keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", store.getPath());
        }
        // The certificate is exported on every start, so the file at cer always holds the
        // certificate of the key in use, even if that file was deleted or replaced.
        keytool("-exportcert", "-alias", "server", "-keystore", store.getPath(), "-file", cer.getPath());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        // The client certificate is asked for and any one is taken: the stand-in has no CA of its own.
        TrustManager anyClient = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        final SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), new TrustManager[] {anyClient}, null);
        // Only the localhost address is bound. With port 0 the system picks a free port, which
        // getAddress then reports.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = ctx.getDefaultSSLParameters();
                ssl.setNeedClientAuth(needClientAuth);
                params.setSSLParameters(ssl);
            }
        });
        return server;
    }

    private static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 5];
        cmd[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        System.arraycopy(new String[] {"-storetype", "PKCS12", "-storepass", "changeit"}, 0, cmd, args.length + 1, 4);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool: " + out);
        }
    }

    public static X509Certificate certificate(File cer) throws Exception {
        try (InputStream in = new FileInputStream(cer)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    public static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return dbf.newDocumentBuilder().parse(in);
    }

    /** The first element in the SOAP body, or null. */
    public static Element bodyElement(Document soap) {
        Node body = soap.getElementsByTagNameNS("*", "Body").item(0);
        for (Node n = body == null ? null : body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    public static String soap(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    public static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /**
     * Checks the enveloped signature of element, taken into a document of its own. The key is the
     * trusted certificate's when one is given, else the one of the certificate the signature holds.
     */
    public static boolean verify(Element element, final X509Certificate trusted) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(doc.importNode(element, true));
            Node signature = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
            KeySelector keys = new KeySelector() {
                @Override
                public KeySelectorResult select(javax.xml.crypto.dsig.keyinfo.KeyInfo keyInfo, Purpose purpose,
                        javax.xml.crypto.AlgorithmMethod method, javax.xml.crypto.XMLCryptoContext context) throws KeySelectorException {
                    X509Certificate cert = trusted;
                    if (cert == null && keyInfo != null) {
                        for (Object data : keyInfo.getContent()) {
                            if (data instanceof X509Data) {
                                for (Object o : ((X509Data) data).getContent()) {
                                    if (o instanceof X509Certificate) {
                                        cert = (X509Certificate) o;
                                    }
                                }
                            }
                        }
                    }
                    if (cert == null) {
                        throw new KeySelectorException("Podpis neobsahuje certifikát");
                    }
                    final Key key = cert.getPublicKey();
                    return new KeySelectorResult() {
                        public Key getKey() {
                            return key;
                        }
                    };
                }
            };
            DOMValidateContext ctx = new DOMValidateContext(keys, signature);
            return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx);
        } catch (Exception ex) {
            // Any failure gives false instead of an exception. This includes a document with no
            // Signature element, where the DOMValidateContext constructor throws on the null node,
            // and a signature with no certificate. Callers therefore see an unreadable signature
            // the same way as one that does not verify.
            return false;
        }
    }

    public static void reply(HttpExchange exchange, int status, String contentType, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
