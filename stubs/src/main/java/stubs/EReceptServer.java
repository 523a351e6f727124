/*
 * Stand-in for the eRecept, ePoukaz and eOckovani SOAP servers, which can't be had here: an HTTPS
 * server on this machine that asks for the client certificate and checks the Basic authorization
 * against the login it is started with. It verifies the signature where one is present and
 * answers each request with its ...Odpoved root: a create (Zalozeni...) gets an ID_Dokladu it
 * assigns, with a Varovani when Pocet is over 5; a cancel (Zruseni...) or change (Zmena...) must
 * name a known ID_Dokladu; an unknown id, a bad signature or login gets a Chyba.
 *
 * java -cp stubs/target/stubs.jar stubs.EReceptServer <port> <work>/cert/GeoTrust.cer <login> <password>
 */
package stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpsServer;

public class EReceptServer {

    public static HttpsServer start(int port, File cer, String login, String password) throws Exception {
        HttpsServer server = Https.start(port, cer, true);
        final String authorization = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
        final Set<String> documents = ConcurrentHashMap.newKeySet();
        server.createContext("/", exchange -> {
            String root = "Zprava";
            String content;
            try {
                Element request = Https.bodyElement(Https.parse(exchange.getRequestBody()));
                root = request.getLocalName();
                Node idNode = request.getElementsByTagNameNS("*", "ID_Dokladu").item(0);
                String id = idNode == null ? "" : idNode.getTextContent().trim();
                Node pocet = request.getElementsByTagNameNS("*", "Pocet").item(0);
                if (!authorization.equalsIgnoreCase(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")))) {
                    content = fault("1", "Neplatne prihlasovaci udaje");
                } else if (request.getElementsByTagNameNS("*", "Signature").getLength() > 0 && !Https.verify(request, null)) {
                    content = fault("2", "Neplatny elektronicky podpis");
                } else if (root.startsWith("Zalozeni")) {
                    id = UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
                    documents.add(id);
                    content = "<ID_Dokladu>" + id + "</ID_Dokladu>";
                    if (pocet != null && Integer.parseInt(pocet.getTextContent().trim()) > 5) {
                        content += "<Varovani Kod=\"10\">Predepsane mnozstvi prekracuje obvyklou davku</Varovani>";
                    }
                } else if ((root.startsWith("Zruseni") || root.startsWith("Zmena")) && !documents.contains(id)) {
                    content = fault("3", "Doklad " + Https.escape(id) + " neexistuje");
                } else {
                    if (root.startsWith("Zruseni")) {
                        documents.remove(id);
                    }
                    content = "<ID_Dokladu>" + Https.escape(id) + "</ID_Dokladu>";
                }
            } catch (Exception ex) {
                content = fault("4", "Necitelna zprava");
            }
            content = "<" + root + "Odpoved><Prijato>" + OffsetDateTime.now().withNano(0) + "</Prijato>" + content + "</" + root + "Odpoved>";
            Https.reply(exchange, 200, "text/xml; charset=utf-8", Https.soap(content));
        });
        server.start();
        return server;
    }

    private static String fault(String kod, String text) {
        return "<Chyba Kod=\"" + kod + "\">" + text + "</Chyba>";
    }

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        System.out.println("eRecept: https://localhost:" + server.getAddress().getPort() + "/");
    }
}
