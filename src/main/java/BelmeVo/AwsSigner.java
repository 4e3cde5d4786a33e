package BelmeVo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The parts of AWS Signature Version 4 (AWS4-HMAC-SHA256): scope, encoding, hashes, string to sign
 * and signature, all stamped from one DateStamp.
 */
public class AwsSigner {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    // MSK broker names end in ".kafka.<region>.amazonaws.com" (serverless: ".kafka-serverless."),
    // e.g. b-1.demo.abc123.c2.kafka.us-east-1.amazonaws.com.
    private static final Pattern MSK_HOST = Pattern.compile("\\.kafka(?:-serverless)?\\.([a-z0-9-]+)\\.amazonaws\\.com(?:\\.cn)?$", Pattern.CASE_INSENSITIVE);

    // e.g. "20240101/us-east-1/kafka-cluster/aws4_request"
    public static String credentialScope(String service, DateStamp clock, String region) {
        return clock.format("yyyyMMdd") + "/" + region + "/" + service + "/aws4_request";
    }

    // RFC 3986: unreserved characters stay, every other UTF-8 byte becomes %XX (upper case). A
    // slash stays only when encodeSlash is false, as in a path.
    public static String urlEncode(String value, boolean encodeSlash) {
        StringBuilder sb = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~' || (c == '/' && !encodeSlash))
                sb.append((char) c);
            else
                sb.append(String.format("%%%02X", c));
        }
        return sb.toString();
    }

    public static String sha256Hex(String text) throws CommandException {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            throw ExceptionFactory.wrap(ex);
        }
    }

    public static String stringToSign(String service, DateStamp clock, String region, String canonicalRequestHash) {
        return "AWS4-HMAC-SHA256\n" + clock.format("yyyyMMdd'T'HHmmss'Z'") + "\n"
                + credentialScope(service, clock, region) + "\n" + canonicalRequestHash;
    }

    // The signing key is derived from the secret through date, region, service and "aws4_request".
    public static String signature(String service, String secretKey, DateStamp clock, String region, String stringToSign) throws CommandException {
        byte[] key = ("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8);
        for (String part : new String[] { clock.format("yyyyMMdd"), region, service, "aws4_request" })
            key = hmac(key, part);
        return hex(hmac(key, stringToSign));
    }

    // The region of an MSK broker host name, or null for any other host.
    public static String detectRegion(String host) {
        Matcher m = MSK_HOST.matcher(host);
        return m.find() ? m.group(1).toLowerCase() : null;
    }

    private static byte[] hmac(byte[] key, String data) throws CommandException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw ExceptionFactory.wrap(ex);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(HEX[(b >> 4) & 15]).append(HEX[b & 15]);
        return sb.toString();
    }
}
