/*
 * Runs the connector against the eRecept stub server over HTTPS, as a user would through its form
 * and service calls, and checks the dialogs it reports and the files it leaves. One stub server
 * and one configured work directory are shared by most tests, so documents created in one test
 * stay known to the server in the next. Tests that change the setup or the keys build their own
 * Work with setUp so that the shared one stays as configured. Every test that sends a cancel first
 * rewrites zruseni.xml, so the tests do not rely on their order.
 */
package connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsServer;

import stubs.EReceptServer;

public class ConnectorTest {
    /**
     * Passed as the last argument of each service call that needs it.
     */
    static final String PASSW = Identity.HARD_CODED_PASSW;
    static HttpsServer server;
    static Work work;

    @BeforeClass
    public static void startServer() throws Exception {
        work = new Work();
        // Port 0 lets the system choose a free port, which setUp reads back for the broker URLs.
        // The login and password must match the form values in setUp, or the stub answers every
        // request with Chyba Kod 1.
        server = EReceptServer.start(0, work.file("sukl.cer"), "lekar-7", "heslo-uctu");
        // setUp copies sukl.cer from the static work and reads the static server's port, so both
        // must be assigned before it runs.
        setUp(work);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** The Windows-MY stand-in reads the signing keys from store. */
    static void windowsMy(Work w, String store, String passw) {
        // Cleared first so that a second call replaces the earlier store settings instead of
        // adding to them.
        w.jvm.clear();
        w.jvm.add("-Djava.security.properties=" + new File("../stubs/mscapi.security").getAbsolutePath());
        w.jvm.add("-Dmscapi.store=" + w.file(store));
        w.jvm.add("-Dmscapi.password=" + passw);
    }

    /** setERecept through the form: the signing key chosen from Windows-MY, the client key in .\klient.pfx. */
    static void setUp(Work w) throws Exception {
        // Two stores with different passwords: podpis.pfx is offered for signing through
        // Windows-MY, klient.pfx is the HTTPS client key.
        w.pfx("podpis.pfx", "heslo-ca");
        w.pfx(".\\klient.pfx", "heslo-ssl");
        windowsMy(w, "podpis.pfx", "heslo-ca");
        Files.copy(work.file("sukl.cer").toPath(), w.file("cert/GeoTrust.cer").toPath());
        for (String name : new String[] {"zalozeni.xml", "zruseni.xml"}) {
            Files.copy(new File("example/" + name).toPath(), w.file(".\\" + name).toPath());
        }
        String url = "https://localhost:" + server.getAddress().getPort() + "/";
        // Field=value pairs and @-prefixed button names, separated by semicolons. All three broker
        // fields name the same stub, so eRecept, ePoukaz and eOckovani requests all reach it.
        String out = w.drive("kodPracovisteTextField=00000000199;loginTextField=lekar-7;passwordTextField=heslo-uctu"
                + ";nazevProgramuTextField=Ambulance;komunikacniSouborTextField=.;@Vybrat;certTable=0;@Vybrat"
                + ";nameSSLCertTextField=klient.pfx;passwSSLCertTextField=heslo-ssl;cestaSSLCertTextField=."
                + ";brokerTextField=" + url + ";brokerPoukazTextField=" + url + ";brokerOckovaniTextField=" + url + ";@Uložit", "setERecept");
        // A successful setup shows no dialog and must not time out.
        assertFalse(out, out.contains("DIALOG") || out.contains("TIMEOUT"));
    }

    /** Sends a create and returns the id of the document saved from the answer. */
    static String create(Work w, String... service) throws Exception {
        // With no arguments given, an eRecept create of zalozeni.xml is sent.
        String out = w.drive("", service.length > 0 ? service : new String[] {"sendXML", "erecept", "zalozeni", PASSW});
        assertTrue(out, out.contains("DIALOG Doklad byl úspěšně založen"));
        File[] saved = w.file("doklady").listFiles();
        // The regex keeps only the ID_Dokladu text. The stub makes each id from the first 12
        // characters of a UUID with the dashes removed, hence the length check.
        String id = w.read("doklady/" + saved[saved.length - 1].getName()).replaceAll(".*<ID_Dokladu>([^<]*)<.*", "$1");
        assertEquals(12, id.length());
        return id;
    }

    static void cancel(Work w, String id) throws Exception {
        // Puts the id into the cancel request so that the next zruseni send names that document.
        w.write(".\\zruseni.xml", w.read(".\\zruseni.xml").replaceAll("<ID_Dokladu>[^<]*<", "<ID_Dokladu>" + id + "<"));
    }

    @Test
    public void setupIsWrittenAndChanged() throws Exception {
        Work w = new Work();
        setUp(w);
        String setup = w.read("SystemXML/setup.xml");
        assertTrue(setup, setup.contains("<loginUID>lekar-7</loginUID>") && setup.contains("<nameSSLCert>klient.pfx</nameSSLCert>"));
        // Neither password (every one contains heslo) nor the signing store name may be written to
        // setup.xml.
        assertFalse(setup, setup.contains("heslo") || setup.contains("podpis.pfx"));
        assertTrue(w.file("SystemXML/Store").exists());
        // Changing one field must keep the others, as the login check below shows.
        w.drive("nazevProgramuTextField=Ambulance 2;@Uložit", "changeERecept", PASSW);
        setup = w.read("SystemXML/setup.xml");
        assertTrue(setup, setup.contains("<nameSW>Ambulance 2</nameSW>") && setup.contains("<loginUID>lekar-7</loginUID>"));
        // A second setERecept on a configured directory is refused and must leave setup.xml as it
        // was.
        String out = w.drive("@Uložit", "setERecept");
        assertTrue(out, out.contains("DIALOG Chyba nastavení aplikace"));
        assertEquals(setup, w.read("SystemXML/setup.xml"));
        create(w);
    }

    @Test
    public void sendXMLCreatesThenCancels() throws Exception {
        String id = create(work);
        cancel(work, id);
        String out = work.drive("", "sendXML", "erecept", "zruseni", PASSW);
        assertTrue(out, out.contains("DIALOG Doklad byl úspěšně zrušen"));
        // A successful cancel also deletes the saved copy of the document.
        assertFalse(work.file("doklady/" + id + ".xml").exists());
    }

    @Test
    public void vypisZalozeneDokladyListsCreated() throws Exception {
        // The ePoukaz call takes one more argument than eRecept before the message name.
        String id = create(work, "sendXML", "epoukaz", "Lekar", "zalozeni", PASSW);
        String out = work.drive("", "vypisZalozeneDoklady", PASSW);
        assertTrue(out, out.contains("DIALOG Požadavek byl úspěšně vyřízen") && out.contains("ID_Dokladu: " + id + "\nZprava: zalozeni"));
    }

    @Test
    public void setCertCAChoosesSigningKey() throws Exception {
        Work w = new Work();
        setUp(w);
        w.pfx("novy.pfx", "heslo-novy");
        windowsMy(w, "novy.pfx", "heslo-novy");
        // After the Windows-MY store is swapped for novy.pfx, signing fails until setCertCA
        // chooses the new key.
        assertTrue(w.drive("", "sendXML", "erecept", "zalozeni", PASSW).contains("DIALOG Elektornický podpis neni v pořádku"));
        w.drive("certTable=0;@Vybrat", "setCertCA", PASSW);
        create(w);
    }

    @Test
    public void setCertSSLChangesClientKey() throws Exception {
        Work w = new Work();
        setUp(w);
        w.pfx(".\\novy.pfx", "heslo-novy");
        w.drive("nameSSLCertTextField=novy.pfx;passwSSLCertTextField=heslo-novy;@Uložit", "setCertSSL", PASSW);
        String setup = w.read("SystemXML/setup.xml");
        assertTrue(setup, setup.contains("<nameSSLCert>novy.pfx</nameSSLCert>") && !setup.contains("heslo-novy"));
        // With the old client key deleted, the create can only succeed with the new one.
        Files.delete(w.file(".\\klient.pfx").toPath());
        create(w);
    }

    @Test
    public void faultAndWarningAreShownAndSaved() throws Exception {
        // NEZNAMY is never issued by the stub, so the cancel gets Chyba Kod 3, and the answer is
        // still saved as zruseni_resp.xml.
        cancel(work, "NEZNAMY");
        String out = work.drive("", "sendXML", "erecept", "zruseni", PASSW);
        assertTrue(out, out.contains("DIALOG SÚKL: Požadavek nebyl vyřízen | Kód chyby: 3"));
        assertTrue(work.read("zruseni_resp.xml").contains("<Chyba Kod=\"3\">"));
        // Pocet 6 is over the stub's limit of 5, so the create gets Varovani Kod 10, yet the
        // document is still saved.
        work.write(".\\varovani.xml", work.read(".\\zalozeni.xml").replace("<Pocet>1<", "<Pocet>6<"));
        out = work.drive("", "sendXML", "erecept", "varovani", PASSW);
        assertTrue(out, out.contains("DIALOG SÚKL: Požadavek byl vyřízen s varováním | Kód chyby: 10"));
        String id = work.read("varovani_resp.xml").replaceAll(".*<ID_Dokladu>([^<]*)<.*", "$1");
        assertTrue(work.file("doklady/" + id + ".xml").exists());
    }

    @Test
    public void wrongCallsAreRefused() throws Exception {
        assertTrue(work.drive("", "sendXML", "erecepty", "zalozeni", PASSW).contains("DIALOG Špatné volání aplikace | Neznámý typ služby"));
        assertTrue(work.drive("", "sendXML", "erecept", PASSW).contains("DIALOG Špatné volání aplikace | Chybný počet argumentů"));
        assertTrue(work.drive("", "foo").contains("DIALOG Daná funkce neexistuje"));
        // A fresh Work has no setup, so any service call is refused before anything is sent.
        assertTrue(new Work().drive("", "setCertCA", PASSW).contains("DIALOG Aplikace není nastavena"));
    }
}
