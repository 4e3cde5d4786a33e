package BelmeVo;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.util.encoders.Hex;

/**
 * The parts of AWS Signature Version 4 (AWS4-HMAC-SHA256): scope, encoding, hashes, string to sign
 * and signature, all stamped from one DateStamp.
 */
public class AwsSigner {
    // MSK broker names end in ".kafka.<region>.amazonaws.com" (serverless: ".kafka-serverless."),
    // e.g. b-1.demo.abc123.c2.kafka.us-east-1.amazonaws.com.
    private static final Pattern MSK_HOST = Pattern.compile("\\.kafka(?:-serverless)?\\.([a-z0-9-]+)\\.amazonaws\\.com(?:\\.cn)?$", Pattern.CASE_INSENSITIVE);

    // e.g. "20240101/us-east-1/kafka-cluster/aws4_request"
    public static String credentialScope(String service, DateStamp clock, String region) {
        return clock.format("yyyyMMdd") + "/" + region + "/" + service + "/aws4_request";
    }

    // RFC 3986: URLEncoder's form encoding with space, '*' and '~' as SigV4 wants them. A slash
    // stays only when encodeSlash is false, as in a path.
    public static String urlEncode(String value, boolean encodeSlash) {
        // URLEncoder writes a space as "+", which becomes %20 here; a literal plus was already
        // %2B. '~' comes out as %7E and is put back.
        String s = URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        // For example, "a/b c" gives "a%2Fb%20c", or "a/b%20c" with encodeSlash false.
        return encodeSlash ? s : s.replace("%2F", "/");
    }

    public static String sha256Hex(String text) throws CommandException {
        try {
            return Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            throw ExceptionFactory.wrap(ex);
        }
    }

    public static String stringToSign(String service, DateStamp clock, String region, String canonicalRequestHash) {
        // These are four lines joined by \n, with no trailing newline. The timestamp and the scope
        // date come from one clock, so they agree.
        return "AWS4-HMAC-SHA256\n" + clock.format("yyyyMMdd'T'HHmmss'Z'") + "\n"
                + credentialScope(service, clock, region) + "\n" + canonicalRequestHash;
    }

    // The signing key is derived from the secret through date, region, service and "aws4_request".
    public static String signature(String service, String secretKey, DateStamp clock, String region, String stringToSign) throws CommandException {
        byte[] key = ("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8);
        // Each HMAC result keys the next, so the order date, region, service, aws4_request must
        // not change.
        for (String part : new String[] { clock.format("yyyyMMdd"), region, service, "aws4_request" })
            key = hmac(key, part);
        // The hex is lowercase, as SigV4 compares it.
        return Hex.toHexString(hmac(key, stringToSign));
    }

    // The region of an MSK broker host name, or null for any other host.
    public static String detectRegion(String host) {
        Matcher m = MSK_HOST.matcher(host);
        // The match is anchored at the end and may use any case; "US-EAST-1" gives "us-east-1". A
        // ".cn" suffix is allowed.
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
}
