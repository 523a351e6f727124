/*
 * Sends the message in a SOAP envelope by HTTPS POST to the broker of Connector.SERVICE_TYPE
 * joined with the endpoint suffix, with the doctor's Basic authorization and the client
 * certificate and trust store that SetupConnector.setProperties set, and hands the answer to Reply.
 */
package connector;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class WSDLConnection {

    public static void sendXML(Identity doctor, String endpointSuffix, String xml) {
        String broker = doctor.getBroker();
        if (Connector.SERVICE_TYPE == ServiceType.POUKAZ) {
            broker = doctor.getBrokerPoukaz();
        } else if (Connector.SERVICE_TYPE == ServiceType.OCKOVANI) {
            broker = doctor.getBrokerOckovani();
        }
        String soap = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + xml.replaceFirst("^<\\?xml[^>]*\\?>", "") + "</soapenv:Body></soapenv:Envelope>";
        String answer;
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(broker + endpointSuffix))
                    .header("Content-Type", "text/xml; charset=utf-8")
                    .header("Authorization", doctor.getAuthorization())
                    .POST(HttpRequest.BodyPublishers.ofString(soap)).build();
            answer = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception ex) {
            FullReplyDialog.printSystemError("Nepodařilo se spojit se serverem SÚKL - opakujte akci", ex.toString(), false);
            return;
        }
        new Reply(new XMLMessage(answer));
    }
}
