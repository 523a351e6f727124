/*
 * Base64 coding of the encrypted passwords and of the Basic authorization.
 */
package connector;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static String encode(String text) {
        return encode(text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
