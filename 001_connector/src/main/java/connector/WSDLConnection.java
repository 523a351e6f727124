/*
 * Sends the signed message in a SOAP envelope by HTTPS POST to the broker, trusting the store
 * that SetupConnector.setProperties set, and hands the answer to Reply. When the server can't be
 * reached, the sale is saved through SaveIncome for a later send and a system error is shown.
 */
package connector;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class WSDLConnection {

    public static void sendXML(Identity doctor, String signedXML) {
        String soap = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + signedXML.replaceFirst("^<\\?xml[^>]*\\?>", "") + "</soapenv:Body></soapenv:Envelope>";
        String answer;
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(doctor.getBroker()))
                    .header("Content-Type", "text/xml; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(soap)).build();
            answer = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception ex) {
            SaveIncome.ulozUdajePriVypadkuSpojeni(new XMLMessage(signedXML));
            FullReplyDialog.printSystemError("Nepodařilo se spojit se serverem EET - údaje tržby byly uloženy", ex.toString(), false);
            return;
        }
        new Reply(new XMLMessage(answer));
    }
}
