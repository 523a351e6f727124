/*
 * Stand-in for the ministry's token and eZadanky API servers, which can't be had here: an HTTPS
 * server on this machine.
 * - POST /connect/token trades a client assertion (an RS256 JWT) for an access token when its
 *   signature verifies with the certificate in its x5c header, its aud is this endpoint's URL
 *   https://localhost:<port>/connect/token and it has not expired.
 * - /api/<kind>[/<id>] takes a known bearer token only. POST stores the JSON object it gets under
 *   an id and version it assigns; GET returns it; PUT and PATCH merge the fields in and raise the
 *   version, refused with 412 when If-Match doesn't name the current version; DELETE removes it.
 *
 * java -cp stubs/target/stubs.jar stubs.EZadankyServer <port> <work>/cert/GeoTrust.cer
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

public class EZadankyServer {

    public static HttpsServer start(int port, File cer) throws Exception {
        final HttpsServer server = Https.start(port, cer, false);
        final Set<String> tokens = ConcurrentHashMap.newKeySet();
        final Map<String, JSONObject> documents = new ConcurrentHashMap<>();
        server.createContext("/connect/token", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String audience = "https://localhost:" + server.getAddress().getPort() + "/connect/token";
            String refusal = checkAssertion(form.get("client_assertion"), audience);
            if (refusal == null && "client_credentials".equals(form.get("grant_type"))) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                // The token set is never pruned, so a token keeps working past the 300 seconds it
                // reports, for as long as the server runs.
                send(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 300));
            } else {
                send(exchange, 401, new JSONObject().put("error", "invalid_client").put("error_description", String.valueOf(refusal)));
            }
        });
        server.createContext("/api/", exchange -> {
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                send(exchange, 401, new JSONObject().put("chyba", "Chybějící nebo neznámý token"));
                return;
            }
            String[] path = exchange.getRequestURI().getPath().substring(5).split("/");
            String method = exchange.getRequestMethod();
            String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
            JSONObject stored = path.length > 1 ? documents.get(path[1]) : null;
            try {
                if (path.length == 1 && method.equals("POST")) {
                    JSONObject document = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    document.put("id", UUID.randomUUID().toString()).put("verze", 1).put("druh", path[0]);
                    documents.put(document.getString("id"), document);
                    send(exchange, 201, document);
                } else if (stored == null) {
                    send(exchange, 404, new JSONObject().put("chyba", "Doklad neexistuje"));
                } else if (method.equals("GET")) {
                    send(exchange, 200, stored);
                } else if (ifMatch != null && !ifMatch.replace("\"", "").equals(String.valueOf(stored.getInt("verze")))) {
                    send(exchange, 412, new JSONObject().put("chyba", "Verze dokladu nesouhlasí s If-Match").put("verze", stored.getInt("verze")));
                } else if (method.equals("DELETE")) {
                    documents.remove(path[1]);
                    send(exchange, 200, stored.put("stav", "zrušeno"));
                } else if (method.equals("PUT") || method.equals("PATCH")) {
                    JSONObject changes = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    // PUT merges the sent fields into the stored object just as PATCH does,
                    // whereas an HTTP PUT replaces the whole representation; fields left out of
                    // the body keep their old values here.
                    for (String key : changes.keySet()) {
                        stored.put(key, changes.get(key));
                    }
                    stored.put("id", path[1]).put("verze", stored.getInt("verze") + 1);
                    send(exchange, 200, stored);
                } else {
                    send(exchange, 405, new JSONObject().put("chyba", "Metoda není podporována"));
                }
            } catch (org.json.JSONException ex) {
                send(exchange, 400, new JSONObject().put("chyba", "Tělo požadavku není JSON objekt: " + ex.getMessage()));
            }
        });
        server.start();
        return server;
    }

    /** Returns why the assertion is refused, or null when it is good. */
    private static String checkAssertion(String assertion, String audience) {
        try {
            String[] parts = assertion.split("\\.");
            Base64.Decoder url = Base64.getUrlDecoder();
            JSONObject header = new JSONObject(new String(url.decode(parts[0]), StandardCharsets.UTF_8));
            JSONObject claims = new JSONObject(new String(url.decode(parts[1]), StandardCharsets.UTF_8));
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getDecoder().decode(header.getJSONArray("x5c").getString(0))));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(cert.getPublicKey());
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!"RS256".equals(header.getString("alg")) || !signature.verify(url.decode(parts[2]))) {
                return "Podpis assertion neodpovídá certifikátu";
            }
            if (!audience.equals(claims.getString("aud"))) {
                return "aud není " + audience;
            }
            if (claims.getLong("exp") < System.currentTimeMillis() / 1000 || !claims.getString("iss").equals(claims.getString("sub"))) {
                return "Assertion vypršela nebo iss a sub nesouhlasí";
            }
            return null;
        } catch (Exception ex) {
            return "Nečitelná assertion: " + ex;
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws java.io.IOException {
        if (body.has("verze")) {
            exchange.getResponseHeaders().set("ETag", "\"" + body.getInt("verze") + "\"");
        }
        Https.reply(exchange, status, "application/json; charset=utf-8", body.toString());
    }

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("eZadanky: https://localhost:" + server.getAddress().getPort() + "/api/ a /connect/token");
    }
}
