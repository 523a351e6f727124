/*
 * Base64 coding of the encrypted passwords and of the PDF document sent in a request.
 */
package connector;

import java.util.Base64;

public class Base {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
