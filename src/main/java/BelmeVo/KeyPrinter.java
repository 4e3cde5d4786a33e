/*
 * Writes a readable listing of OpenPGP packets to a TextBuffer, one CRLF-ended line per packet.
 * print dispatches on the packet's type: public keys show id, algorithm, bit strength, UTC
 * creation date and revocation, strings are user ids, and any other packet is formatted by
 * signatureLine. With full false, fingerprints are left out and signatures are skipped.
 */
package BelmeVo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.util.encoders.Hex;

/**
 * Prints the packets PgpKey.collectPackets gathers: keys, user ids and, when full, fingerprints
 * and signatures.
 */
public class KeyPrinter {
    public static void print(TextBuffer out, Vector packets, boolean full) {
        for (Object packet : packets) {
            if (packet instanceof PGPPublicKey) {
                PGPPublicKey key = (PGPPublicKey) packet;
                out.append((key.isMasterKey() ? "  Key " : "  Subkey ") + PgpUtil.keyId(key.getKeyID()));
                PgpUtil.appendAlgorithm(out, key.getAlgorithm());
                out.append(" " + key.getBitStrength() + " bits, created " + date(key.getCreationTime()));
                if (key.hasRevocation())
                    out.append(", revoked");
                // The fingerprint goes on its own indented line, before the closing CRLF of the
                // key's entry.
                if (full)
                    out.append("\r\n   Fingerprint: " + Hex.toHexString(key.getFingerprint()).toUpperCase());
            } else if (packet instanceof String) {
                out.append("   User Id: " + packet);
            } else if (full) {
                out.append("   Signature: " + signatureLine((PGPSignature) packet));
            } else {
                // Skips the CRLF too, so a hidden signature leaves no blank line.
                continue;
            }
            out.append("\r\n");
        }
    }

    static String signatureLine(PGPSignature sig) {
        String type;
        // isCertification covers every user id certification type, so all of them print as
        // certification.
        switch (sig.isCertification() ? PGPSignature.DEFAULT_CERTIFICATION : sig.getSignatureType()) {
        case PGPSignature.DEFAULT_CERTIFICATION:
            type = "certification";
            break;
        case PGPSignature.SUBKEY_BINDING:
            type = "subkey binding";
            break;
        case PGPSignature.DIRECT_KEY:
            type = "direct key";
            break;
        case PGPSignature.KEY_REVOCATION:
            type = "key revocation";
            break;
        case PGPSignature.SUBKEY_REVOCATION:
            type = "subkey revocation";
            break;
        case PGPSignature.CERTIFICATION_REVOCATION:
            type = "certification revocation";
            break;
        // An unlisted type prints as "type " followed by its number.
        default:
            type = "type " + sig.getSignatureType();
        }
        return type + " by " + PgpUtil.keyId(sig.getKeyID()) + " on " + date(sig.getCreationTime());
    }

    private static String date(Date date) {
        // SimpleDateFormat is not thread-safe, so each call builds its own; the zone is UTC to
        // match the literal suffix.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
