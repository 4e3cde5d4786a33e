package BelmeVo;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Text to bytes for the template streams, and Base64 for captured output.
 */
public class Base64Codec {
    public static String encode(byte[] data) {
        // Uses the standard alphabet, with padding and no line breaks.
        return Base64.getEncoder().encodeToString(data);
    }

    // UTF-8, whatever the platform's charset.
    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    // The platform's charset, as System.out writes text.
    public static byte[] toPlainBytes(String text) {
        // On a platform charset other than UTF-8, non-ASCII text gives other bytes than toBytes.
        return text.getBytes(Charset.defaultCharset());
    }
}
