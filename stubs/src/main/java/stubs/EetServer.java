/*
 * Stand-in for the EET sales registration server, which can't be had here: an HTTPS server on
 * this machine. A readable request whose Trzba signature verifies gets a Potvrzeni with a fik it
 * makes, echoing the request's uuid and bkp; any other request gets a Chyba. Given a signer
 * certificate, it takes only signatures made with that certificate's key.
 *
 * java -cp stubs/target/stubs.jar stubs.EetServer <port> <work>/cert/DigiCert.cer [signer.cer]
 */
package stubs;

import java.io.File;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.util.UUID;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpsServer;

public class EetServer {

    public static HttpsServer start(int port, File cer, final X509Certificate signer) throws Exception {
        HttpsServer server = Https.start(port, cer, false);
        final SecureRandom random = new SecureRandom();
        server.createContext("/", exchange -> {
            String now = OffsetDateTime.now().withNano(0).toString();
            String answer;
            try {
                Element trzba = Https.bodyElement(Https.parse(exchange.getRequestBody()));
                Element hlavicka = (Element) trzba.getElementsByTagNameNS("*", "Hlavicka").item(0);
                String bkp = trzba.getElementsByTagNameNS("*", "bkp").item(0).getTextContent();
                String head = "<Hlavicka uuid_zpravy=\"" + Https.escape(hlavicka.getAttribute("uuid_zpravy"))
                        + "\" bkp=\"" + Https.escape(bkp) + "\" dat_prij=\"" + now + "\"/>";
                if (Https.verify(trzba, signer)) {
                    String fik = UUID.randomUUID() + "-" + String.format("%02x", random.nextInt(256));
                    answer = "<Odpoved>" + head + "<Potvrzeni fik=\"" + fik + "\" test=\"true\"/></Odpoved>";
                } else {
                    answer = fault(now, "4", "Neplatny podpis SOAP zpravy");
                }
            } catch (Exception ex) {
                answer = fault(now, "3", "XML zprava nevyhovela kontrole XML schematu");
            }
            Https.reply(exchange, 200, "text/xml; charset=utf-8", Https.soap(answer));
        });
        server.start();
        return server;
    }

    private static String fault(String now, String kod, String text) {
        return "<Odpoved><Hlavicka dat_odmit=\"" + now + "\"/><Chyba Kod=\"" + kod + "\">" + text + "</Chyba></Odpoved>";
    }

    public static void main(String[] args) throws Exception {
        X509Certificate signer = args.length > 2 ? Https.certificate(new File(args[2])) : null;
        HttpsServer server = start(Integer.parseInt(args[0]), new File(args[1]), signer);
        System.out.println("EET: https://localhost:" + server.getAddress().getPort() + "/");
    }
}
