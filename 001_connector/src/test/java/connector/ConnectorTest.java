/*
 * Runs the connector end to end against two HTTPS servers started once from EetServer, driving
 * program functions through Work.drive and checking the DIALOG text in its output and the files
 * left behind. The shared work directory is set up once in startServers. Tests that change
 * settings others rely on build their own Work with setUp. The rest reuse work and first rewrite
 * its broker with broker(), since JUnit does not fix the order of tests. Signing with podpis.pfx
 * is expected to fail at strict with a signature fault and succeed at eet. After switching to
 * novy.pfx, strict is expected to accept the message.
 */
package connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsServer;

import stubs.EetServer;
import stubs.Https;

public class ConnectorTest {
    static final String PASSW = "heslo-lekare";
    /**
     * eet is started with no certificate argument, strict with the certificate read from
     * novy.pfx.cer.
     */
    static HttpsServer eet, strict;
    /**
     * Both server certificates back to back; setUp writes them as cert/DigiCert.cer, so the
     * connector can reach either server.
     */
    static byte[] trusted;
    static Work work;

    @BeforeClass
    public static void startServers() throws Exception {
        work = new Work();
        // novy.pfx has to exist before strict starts, because strict is given novy.pfx.cer.
        work.pfx("novy.pfx", "heslo-novy");
        eet = EetServer.start(0, work.file("eet.cer"), null);
        // url() reads the bound port from the server, so the 0 passed here never has to be known
        // by the tests.
        strict = EetServer.start(0, work.file("strict.cer"), Https.certificate(work.file("novy.pfx.cer")));
        // Reads eet.cer and strict.cer, so it must come after both servers are started.
        trusted = concat(Files.readAllBytes(work.file("eet.cer").toPath()), Files.readAllBytes(work.file("strict.cer").toPath()));
        // Runs last because it writes trusted, which is filled only on the line above.
        setUp(work);
    }

    @AfterClass
    public static void stopServers() {
        eet.stop(0);
        strict.stop(0);
    }

    static byte[] concat(byte[] a, byte[] b) {
        // For a of length 3 and b of length 2, all has length 5 and b starts at index 3.
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** setEET through the form: the doctor's key in podpis.pfx, the broker at the stand-in. */
    static void setUp(Work w) throws Exception {
        w.pfx("podpis.pfx", "heslo-ca");
        Files.write(w.file("cert/DigiCert.cer").toPath(), trusted);
        Files.copy(new File("SystemXML/schema1.xsd").toPath(), w.file("SystemXML/schema1.xsd").toPath());
        Files.copy(new File("example/trzba.xml").toPath(), w.file(".\\trzba.xml").toPath());
        // Fields are set as name=value pairs separated by semicolons, and the script ends with the
        // save button's label. With cestaCACertTextField set to ., the key is read from podpis.pfx
        // in the work directory.
        String out = w.drive("nazevProgramuTextField=Pokladna;komunikacniSouborTextField=.;hesloLekareTextField=" + PASSW
                + ";nameCACertTextField=podpis.pfx;passwCACertTextField=heslo-ca;cestaCACertTextField=."
                + ";brokerTextField=" + url(eet) + ";@Uložit", "setEET");
        // Any DIALOG text would mean the form reported an error instead of saving.
        assertFalse(out, out.contains("DIALOG"));
    }

    static String url(HttpsServer server) {
        return "https://localhost:" + server.getAddress().getPort() + "/";
    }

    static void broker(Work w, String url) throws Exception {
        // The pattern [^<]* swallows the whole old broker text, so only that element changes. The
        // URLs used here contain no $ or backslash, which replaceAll would treat specially.
        w.write("SystemXML/setup.xml", w.read("SystemXML/setup.xml").replaceAll("<broker>[^<]*</broker>", "<broker>" + url + "</broker>"));
    }

    @Test
    public void setEETWritesSetupWithEncryptedPasswords() throws Exception {
        String setup = work.read("SystemXML/setup.xml");
        assertTrue(setup, setup.contains("<nameSW>Pokladna</nameSW>") && setup.contains("<nameCACert>podpis.pfx</nameCACert>"));
        // Encryption is only checked as the absence of both plain passwords.
        assertFalse(setup, setup.contains(PASSW) || setup.contains("heslo-ca"));
        assertTrue(work.file("SystemXML/Store").exists());
    }

    @Test
    public void changeEETKeepsOtherSettings() throws Exception {
        Work w = new Work();
        setUp(w);
        // Only the program name is given; the broker check below shows the prefilled fields were
        // kept.
        String out = w.drive("nazevProgramuTextField=Pokladna 2;@Uložit", "changeEET", PASSW);
        String setup = w.read("SystemXML/setup.xml");
        assertTrue(out + setup, setup.contains("<nameSW>Pokladna 2</nameSW>") && setup.contains("<broker>" + url(eet) + "</broker>"));
        // This save must be refused with the settings error, and setup.xml must stay byte for byte
        // equal to setup. The send after it still works with the old password.
        out = w.drive("hesloLekareTextField=heslíčko;@Uložit", "changeEET", PASSW);
        assertTrue(out, out.contains("DIALOG Chyba nastavení aplikace"));
        assertEquals(setup, w.read("SystemXML/setup.xml"));
        assertTrue(w.drive("", "sendXML", "trzba", PASSW).contains("Tržba byla úspěšně založena"));
    }

    @Test
    public void sendXMLSavesFik() throws Exception {
        broker(work, url(eet));
        String out = work.drive("", "sendXML", "trzba", PASSW);
        assertTrue(out, out.contains("DIALOG Tržba byla úspěšně založena"));
        String saved = work.read("trzba_u.xml");
        // Fik is 36 hex-and-dash characters, a dash and two hex digits. Bkp is five groups of
        // eight uppercase hex digits joined by dashes.
        assertTrue(saved, saved.matches(".*<Fik>[0-9a-f-]{36}-[0-9a-f]{2}</Fik><Bkp>[0-9A-F]{8}(-[0-9A-F]{8}){4}</Bkp>.*"));
    }

    @Test
    public void setCertChangesSigningKey() throws Exception {
        Work w = new Work();
        setUp(w);
        // The key file has to lie in this Work's own directory, since cestaCACert is . there.
        Files.copy(work.file("novy.pfx").toPath(), w.file("novy.pfx").toPath());
        broker(w, url(strict));
        String out = w.drive("nameCACertTextField=novy.pfx;passwCACertTextField=heslo-novy;@Uložit", "setCert", PASSW);
        String setup = w.read("SystemXML/setup.xml");
        assertTrue(out + setup, setup.contains("<nameCACert>novy.pfx</nameCACert>") && !setup.contains("heslo-novy"));
        out = w.drive("", "sendXML", "trzba", PASSW);
        assertTrue(out, out.contains("DIALOG Tržba byla úspěšně založena"));
    }

    @Test
    public void faultAnswerIsShown() throws Exception {
        broker(work, url(strict));
        String out = work.drive("", "sendXML", "trzba", PASSW);
        assertTrue(out, out.contains("DIALOG EET: Požadavek nebyl vyřízen | Kód chyby: 4\nPopis chyby: \nNeplatny podpis SOAP zpravy"));
    }

    @Test
    public void connectionFailureSavesPkpAndBkp() throws Exception {
        // No server is expected on this port, so the send must fail to connect and save the sale.
        broker(work, "https://localhost:1/");
        String out = work.drive("", "sendXML", "trzba", PASSW);
        assertTrue(out, out.contains("DIALOG Nepodařilo se spojit se serverem EET"));
        String saved = work.read("trzba_u!.xml");
        // The .* around the group only spans the text if it has no line breaks, since . does not
        // match them.
        String pkp = saved.replaceAll(".*<Pkp>([^<]*)</Pkp>.*", "$1");
        String bkp = saved.replaceAll(".*<Bkp>([^<]*)</Bkp>.*", "$1");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(Https.certificate(work.file("podpis.pfx.cer")));
        // The Pkp must verify as a SHA256withRSA signature over this fixed text, checked with the
        // podpis.pfx certificate.
        signature.update("CZ1212121218|273|/5546/RO24|0/6460/ZQ42|2026-12-24T09:59:00+01:00|34113.00".getBytes("UTF-8"));
        assertTrue(saved, signature.verify(Base64.getDecoder().decode(pkp)));
        StringBuilder sha1 = new StringBuilder();
        // Bkp is the SHA-1 of the decoded Pkp bytes in uppercase hex: 20 bytes give 40 characters.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(Base64.getDecoder().decode(pkp))) {
            sha1.append(String.format("%02X", b));
        }
        // A dash goes after every eight characters except at the end: 40 characters give five
        // groups and four dashes.
        assertEquals(sha1.toString().replaceAll("(.{8})(?!$)", "$1-"), bkp);
    }

    @Test
    public void wrongPasswordAndCallsAreRefused() throws Exception {
        assertTrue(work.drive("", "sendXML", "trzba", "spatne").contains("DIALOG Špatné heslo lékaře do modulu"));
        assertTrue(work.drive("", "sendXML", "trzba").contains("DIALOG Špatné volání aplikace | Chybný počet argumentů"));
        assertTrue(work.drive("", "foo").contains("DIALOG Daná funkce neexistuje"));
        // A fresh Work has no setup.xml, so setCert must be refused before any form opens.
        assertTrue(new Work().drive("", "setCert", PASSW).contains("DIALOG Aplikace není nastavena"));
    }
}
