/*
 * Trades the client assertion at the token URL for an access token (OAuth 2 client credentials
 * with a JWT client assertion), then sends the JSON body with the given method to the broker URL
 * joined with url, with the bearer token and If-Match when given. A good answer goes to
 * SavePrescription.ulozOdpoved; an error answer to printSUKLFault, a transport error to
 * printSystemError. HTTPS trusts the store that SetupConnector.setProperties set.
 */
package connector;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

public class WSDLConnection {

    public static void sendXML(Identity doctor, String method, String url, String ifMatch, String assertion, String body) {
        try {
            HttpClient client = HttpClient.newHttpClient();
            String form = "grant_type=client_credentials&client_id=" + URLEncoder.encode(doctor.getLoginUID(), StandardCharsets.UTF_8)
                    + "&client_assertion_type=" + URLEncoder.encode("urn:ietf:params:oauth:client-assertion-type:jwt-bearer", StandardCharsets.UTF_8)
                    + "&client_assertion=" + URLEncoder.encode(assertion, StandardCharsets.UTF_8);
            HttpResponse<String> token = client.send(HttpRequest.newBuilder(URI.create(doctor.getBrokerToken()))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
            if (token.statusCode() != 200) {
                FullReplyDialog.printSUKLFault("token", token.body(), String.valueOf(token.statusCode()), token.body());
                return;
            }
            String accessToken = token.body().replaceAll("(?s).*\"access_token\"\\s*:\\s*\"([^\"]*)\".*", "$1");

            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(doctor.getBroker() + url))
                    .header("Authorization", "Bearer " + accessToken)
                    .header("Content-Type", "application/json; charset=utf-8")
                    .method(method, HttpRequest.BodyPublishers.ofString(body));
            if (ifMatch != null) {
                request.header("If-Match", ifMatch);
            }
            HttpResponse<String> answer = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
            if (answer.statusCode() >= 400) {
                FullReplyDialog.printSUKLFault(url, answer.body(), String.valueOf(answer.statusCode()), answer.body());
            } else {
                SavePrescription.ulozOdpoved(answer.body());
            }
        } catch (Exception ex) {
            FullReplyDialog.printSystemError("Nepodařilo se spojit se serverem MZCR - opakujte akci", ex.toString(), false);
        }
    }
}
