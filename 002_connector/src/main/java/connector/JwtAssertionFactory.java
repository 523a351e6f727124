/*
 * Builds the client assertion for the token endpoint: a JWT signed with RS256 by the private key
 * of the SSL certificate, with iss = sub = clientId, aud = tokenUrl, a unique jti, iat and exp, and
 * the certificate in the x5c header.
 */
package connector;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.UUID;

public final class JwtAssertionFactory {

    // Platnost assertion v sekundach
    private static final long VALIDITY = 300;

    public static String createAssertion(String clientId, String tokenUrl, PrivateKey privateKey, X509Certificate certificate) {
        try {
            long now = System.currentTimeMillis() / 1000;
            String header = "{\"alg\":\"RS256\",\"typ\":\"JWT\",\"x5c\":[\"" + Base64.getEncoder().encodeToString(certificate.getEncoded()) + "\"]}";
            String claims = "{\"iss\":\"" + clientId + "\",\"sub\":\"" + clientId + "\",\"aud\":\"" + tokenUrl
                    + "\",\"jti\":\"" + UUID.randomUUID() + "\",\"iat\":" + now + ",\"exp\":" + (now + VALIDITY) + "}";
            Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
            String signingInput = url.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                    + url.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
            return signingInput + "." + url.encodeToString(signature.sign());
        } catch (Exception e) {
            String message = "Failed to create JWT assertion (" + e.getMessage() + ")";
            FullReplyDialog.printSystemError("Chyba vytvoření JWT assertion", message, false);
            throw new RuntimeException(message, e);
        }
    }

    private JwtAssertionFactory() {}
}
