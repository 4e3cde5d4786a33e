package BelmeVo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPKeyRing;

/**
 * Error texts, algorithm names, key ids and ASCII armor for the key ring.
 */
public class PgpUtil {
    public static String errorMessage(int code) {
        switch (code) {
        case 114:
            return "No key matches the user id.";
        case 508:
            return "No key is loaded.";
        default:
            return "OpenPGP error " + code + ".";
        }
    }

    // Appends "/" and the name of an OpenPGP public-key algorithm.
    public static void appendAlgorithm(TextBuffer buffer, int algorithm) {
        String name;
        switch (algorithm) {
        case PublicKeyAlgorithmTags.RSA_GENERAL:
        case PublicKeyAlgorithmTags.RSA_ENCRYPT:
        case PublicKeyAlgorithmTags.RSA_SIGN:
            name = "RSA";
            break;
        case PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT:
        case PublicKeyAlgorithmTags.ELGAMAL_GENERAL:
            name = "ElGamal";
            break;
        case PublicKeyAlgorithmTags.DSA:
            name = "DSA";
            break;
        case PublicKeyAlgorithmTags.ECDH:
            name = "ECDH";
            break;
        case PublicKeyAlgorithmTags.ECDSA:
            name = "ECDSA";
            break;
        case PublicKeyAlgorithmTags.EDDSA_LEGACY:
            name = "EdDSA";
            break;
        default:
            name = String.valueOf(algorithm);
        }
        buffer.append("/" + name);
    }

    // What GnuPG exports for a secret key.
    public static boolean isValidKeyData(String data) {
        return data.contains("-----BEGIN PGP PRIVATE KEY BLOCK-----");
    }

    static String keyId(long id) {
        return String.format("%016X", id);
    }

    static void armor(PGPKeyRing ring, TextBuffer buffer) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ArmoredOutputStream armored = new ArmoredOutputStream(bytes)) {
            ring.encode(armored);
        } catch (IOException e) {
            throw new PgpException(508, e.getMessage());
        }
        buffer.append(new String(bytes.toByteArray(), StandardCharsets.US_ASCII));
    }
}
