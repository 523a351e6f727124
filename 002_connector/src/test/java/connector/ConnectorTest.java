/*
 * Runs the connector end to end against an HTTPS server that is started once for the class and
 * uses mzcr.cer. startServer builds the shared Work directory and configures it through setUp.
 * Tests that rewrite the setup build their own Work and call setUp again. send runs one command,
 * requires empty output, and parses the saved <name>_resp.xml as JSON. The server must be running
 * before setUp is called, because url() reads the server's actual port.
 */
package connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsServer;

import stubs.EZadankyServer;
import stubs.Https;

public class ConnectorTest {
    /**
     * Every command call below passes this as its last argument.
     */
    static final String PASSW = Identity.HARD_CODED_PASSW;
    static HttpsServer server;
    /**
     * Shared by tests that only read the setup; tests that change setup.xml or keys use a fresh
     * Work so the others keep klient.pfx and the original URLs.
     */
    static Work work;

    @BeforeClass
    public static void startServer() throws Exception {
        work = new Work();
        // Port 0 lets the system pick a free port; url() later reads the port actually bound.
        server = EZadankyServer.start(0, work.file("mzcr.cer"));
        setUp(work);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    static String url(String path) {
        return "https://localhost:" + server.getAddress().getPort() + path;
    }

    /** setEZadanky through the form: the client key in klient.pfx, the broker at the stand-in. */
    static void setUp(Work w) throws Exception {
        // The token tests later read klient.pfx.cer from this same directory to check signatures.
        w.pfx("klient.pfx", "heslo-ssl");
        // The server certificate is always taken from the shared work, even when w is a fresh
        // directory.
        Files.copy(work.file("mzcr.cer").toPath(), w.file("cert/GeoTrust.cer").toPath());
        for (String name : new String[] {"zadanka.xml", "zadanka-pdf.xml", "zadanka-pdf.pdf"}) {
            // The example messages go to the root of w, which the form below names as the
            // communication directory (".").
            Files.copy(new File("example/" + name).toPath(), w.file(".\\" + name).toPath());
        }
        // The field=value pairs are separated by semicolons and end with @Uložit, the save
        // button's label; the broker and token URLs point at the running server.
        String out = w.drive("loginTextField=ordinace-42;nazevProgramuTextField=Ambulance;komunikacniSouborTextField=."
                + ";nameSSLCertTextField=klient.pfx;passwSSLCertTextField=heslo-ssl;cestaSSLCertTextField=."
                + ";brokerTextField=" + url("/api/") + ";brokerTokenTextField=" + url("/connect/token") + ";@Uložit", "setEZadanky");
        // Any DIALOG text in the output means saving failed; passing out as the message shows it.
        assertFalse(out, out.contains("DIALOG"));
    }

    /**
     * The next-to-last argument is the message name and the last is the password, so "zadanka" is
     * answered in zadanka_resp.xml.
     */
    static JSONObject send(Work w, String... args) throws Exception {
        String out = w.drive("", args);
        // A successful call prints nothing.
        assertEquals("", out.trim());
        return new JSONObject(w.read(args[args.length - 2] + "_resp.xml"));
    }

    @Test
    public void setupIsWrittenAndChanged() throws Exception {
        Work w = new Work();
        setUp(w);
        String setup = w.read("SystemXML/setup.xml");
        assertTrue(setup, setup.contains("<loginUID>ordinace-42</loginUID>") && setup.contains("<nameSSLCert>klient.pfx</nameSSLCert>"));
        // The client key password must not appear in setup.xml in readable form.
        assertFalse(setup, setup.contains("heslo-ssl"));
        assertTrue(w.file("SystemXML/Store").exists());
        // Only the program name is set, so the check below confirms that brokerUrl kept its old
        // value.
        w.drive("nazevProgramuTextField=Ambulance 2;@Uložit", "changeEZadanky", PASSW);
        setup = w.read("SystemXML/setup.xml");
        assertTrue(setup, setup.contains("<nameSW>Ambulance 2</nameSW>") && setup.contains("<brokerUrl>" + url("/api/") + "</brokerUrl>"));
        assertEquals("zadanky", send(w, "sendJSON", "POST", "zadanky", "zadanka", PASSW).getString("druh"));
    }

    @Test
    public void getTokenWritesVerifiableAssertion() throws Exception {
        work.drive("", "getToken", PASSW);
        assertAssertion(work, work.file("klient.pfx.cer"));
    }

    static void assertAssertion(Work w, File cer) throws Exception {
        // Splits the JWT into its header, claims and signature parts.
        String[] jwt = w.read("token.txt").split("\\.");
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8));
        assertEquals("ordinace-42", claims.getString("iss"));
        assertEquals(url("/connect/token"), claims.getString("aud"));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(Https.certificate(cer));
        // The signed bytes are "header.claims" in ASCII, which is verified with the public key
        // from the given certificate.
        signature.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
        assertTrue(signature.verify(Base64.getUrlDecoder().decode(jwt[2])));
    }

    @Test
    public void sendJSONSavesAnswer() throws Exception {
        JSONObject answer = send(work, "sendJSON", "POST", "zadanky", "zadanka", PASSW);
        assertEquals("I10", answer.getString("diagnoza"));
        assertEquals(1, answer.getInt("verze"));
        // The plain message carries no PDF, so no dokument field is added.
        assertFalse(answer.has("dokument"));
    }

    @Test
    public void documentIsInsertedWithHash() throws Exception {
        JSONObject answer = send(work, "sendJSON", "POST", "zadanky", "zadanka-pdf", PASSW);
        byte[] pdf = Files.readAllBytes(new File("example/zadanka-pdf.pdf").toPath());
        // The connector must embed the PDF as standard Base64 and add its SHA-256 as lowercase
        // hex.
        assertEquals(Base64.getEncoder().encodeToString(pdf), answer.getString("dokument"));
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(pdf)) {
            // Each byte becomes two lowercase hex digits, for example 0x0A as "0a" and -1 as "ff".
            hash.append(String.format("%02x", b));
        }
        assertEquals(hash.toString(), answer.getString("hash"));
    }

    @Test
    public void errorAnswerIsShown() throws Exception {
        String id = send(work, "sendJSON", "POST", "zadanky", "zadanka", PASSW).getString("id");
        // The first PUT sends version "1" and raises verze to 2; repeating it with the old version
        // must then fail with 412.
        assertEquals(2, send(work, "sendJSON", "PUT", "zadanky/" + id, "\"1\"", "zadanka", PASSW).getInt("verze"));
        String out = work.drive("", "sendJSON", "PUT", "zadanky/" + id, "\"1\"", "zadanka", PASSW);
        assertTrue(out, out.contains("DIALOG MZCR: Požadavek nebyl vyřízen | Kód chyby: 412"));
    }

    @Test
    public void refusedTokenIsShown() throws Exception {
        Work w = new Work();
        setUp(w);
        // Matching "/connect/token<" changes only the end of the token URL element, so the
        // assertion's aud no longer equals the server's URL and the server answers 401 naming aud.
        w.write("SystemXML/setup.xml", w.read("SystemXML/setup.xml").replace("/connect/token<", "/connect/token/<"));
        String out = w.drive("", "sendJSON", "POST", "zadanky", "zadanka", PASSW);
        assertTrue(out, out.contains("DIALOG MZCR: Požadavek nebyl vyřízen | Kód chyby: 401") && out.contains("aud"));
    }

    @Test
    public void setCertSSLChangesClientKey() throws Exception {
        Work w = new Work();
        setUp(w);
        w.pfx("novy.pfx", "heslo-novy");
        w.drive("nameSSLCertTextField=novy.pfx;passwSSLCertTextField=heslo-novy;@Uložit", "setCertSSL", PASSW);
        String setup = w.read("SystemXML/setup.xml");
        assertTrue(setup, setup.contains("<nameSSLCert>novy.pfx</nameSSLCert>") && !setup.contains("heslo-novy"));
        w.drive("", "getToken", PASSW);
        // The token must now verify with the new key's certificate, which proves setCertSSL
        // replaced klient.pfx.
        assertAssertion(w, w.file("novy.pfx.cer"));
    }

    @Test
    public void wrongCallsAreRefused() throws Exception {
        // The first call leaves out the message name, the second names an unknown function, and
        // the third runs in a directory that has no setup.
        assertTrue(work.drive("", "sendJSON", "POST", "zadanky", PASSW).contains("DIALOG Špatné volání aplikace | Chybný počet argumentů"));
        assertTrue(work.drive("", "foo").contains("DIALOG Daná funkce neexistuje"));
        assertTrue(new Work().drive("", "getToken", PASSW).contains("DIALOG Aplikace není nastavena"));
    }
}
