package BelmeVo;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.*;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.*;
import org.bouncycastle.util.encoders.Hex;

/**
 * One OpenPGP key, public or secret, on BouncyCastle: its facts and packets, sign, verify and
 * encrypt, and the load of its secret key from GnuPG. The primary key signs; the first unrevoked
 * subkey that can encrypt (else the primary key) is encrypted to.
 */
public class PgpKey extends PgpObject {
    /**
     * For a secret key this holds the secret ring's public keys, so the public methods work for
     * both.
     */
    private PGPPublicKeyRing publicRing;

    /**
     * null for a public key; unlock and the secret match need it.
     */
    private PGPSecretKeyRing secretRing;

    /**
     * Set by unlock and cleared by refresh; signer reuses it rather than unlocking again.
     */
    private PGPPrivateKey privateKey;

    /**
     * Leaves publicRing null until loadSecretKey or extractPublicKey fills it; most methods need
     * it.
     */
    PgpKey() {
    }

    PgpKey(PGPKeyRing ring) {
        if (ring instanceof PGPSecretKeyRing)
            setSecretRing((PGPSecretKeyRing) ring);
        else
            publicRing = (PGPPublicKeyRing) ring;
    }

    private void setSecretRing(PGPSecretKeyRing ring) {
        secretRing = ring;
        List<PGPPublicKey> keys = new ArrayList<PGPPublicKey>();
        ring.getPublicKeys().forEachRemaining(keys::add);
        publicRing = new PGPPublicKeyRing(keys);
    }

    private PGPPublicKey primary() {
        // The ring's first key is taken as the primary.
        return publicRing.getPublicKey();
    }

    String getFingerprint() {
        // Upper-case hex; readGpgSecretKey hands this same string to gpg.
        return Hex.toHexString(primary().getFingerprint()).toUpperCase();
    }

    int getAlgorithm() {
        return primary().getAlgorithm();
    }

    int getKeyLength() {
        return primary().getBitStrength();
    }

    // The 16-digit key id (callers all pass longId true).
    void writeKeyId(TextBuffer buffer, boolean longId) {
        buffer.append(PgpUtil.keyId(primary().getKeyID()));
    }

    Vector getSubkeys() {
        Vector subkeys = new Vector();
        // isMasterKey leaves out the primary; revoked subkeys are included here.
        for (PGPPublicKey key : publicRing)
            if (!key.isMasterKey())
                subkeys.add(key);
        return subkeys;
    }

    // Subkeys not revoked (callers all pass false).
    int getSubkeyCount(boolean includeRevoked) {
        int count = 0;
        for (Object key : getSubkeys())
            if (!((PGPPublicKey) key).hasRevocation())
                count++;
        return count;
    }

    // The subkey ids, comma separated.
    void writeSubkeyIds(TextBuffer buffer) {
        StringJoiner ids = new StringJoiner(",");
        for (Object key : getSubkeys())
            ids.add(PgpUtil.keyId(((PGPPublicKey) key).getKeyID()));
        buffer.append(ids.toString());
    }

    int getUserIdCount() {
        int count = 0;
        // Only the primary key's user ids are counted.
        for (Iterator<String> ids = primary().getUserIDs(); ids.hasNext(); ids.next())
            count++;
        return count;
    }

    void writeIdentities(TextBuffer buffer) {
        // Every id, the last included, ends in CRLF.
        primary().getUserIDs().forEachRemaining(id -> buffer.append(id + "\r\n"));
    }

    void writeUserAttributes(TextBuffer buffer) {
        for (Iterator<PGPUserAttributeSubpacketVector> it = primary().getUserAttributes(); it.hasNext();) {
            PGPUserAttributeSubpacketVector attribute = it.next();
            // An attribute with no image is written as "attribute" alone.
            buffer.append(attribute.getImageAttribute() == null ? "attribute\r\n"
                    : "image, " + attribute.getImageAttribute().getImageData().length + " bytes\r\n");
        }
    }

    int getSignatureCount() {
        int count = 0;
        // Counts signatures on every key of the ring, subkeys included.
        for (PGPPublicKey key : publicRing)
            for (Iterator<PGPSignature> it = key.getSignatures(); it.hasNext(); it.next())
                count++;
        return count;
    }

    void writeSignatures(TextBuffer buffer) {
        writeSignatures(buffer, false);
    }

    void writeRevocations(TextBuffer buffer) {
        writeSignatures(buffer, true);
    }

    // One line per signature on a key: the key id, then what KeyPrinter tells of it.
    private void writeSignatures(TextBuffer buffer, boolean revocations) {
        for (PGPPublicKey key : publicRing)
            for (Iterator<PGPSignature> it = key.getSignatures(); it.hasNext();) {
                PGPSignature sig = it.next();
                int type = sig.getSignatureType();
                // With revocations false every signature is written; true keeps only the three
                // revocation types.
                if (!revocations || type == PGPSignature.KEY_REVOCATION || type == PGPSignature.SUBKEY_REVOCATION
                        || type == PGPSignature.CERTIFICATION_REVOCATION)
                    buffer.append(PgpUtil.keyId(key.getKeyID()) + " " + KeyPrinter.signatureLine(sig) + "\r\n");
            }
    }

    // The armored secret key when this key has one, else the armored public key.
    void writeKeyPackets(TextBuffer buffer) {
        PgpUtil.armor(secretRing != null ? secretRing : publicRing, buffer);
    }

    void writePublicKey(TextBuffer buffer) {
        PgpUtil.armor(publicRing, buffer);
    }

    // Each key, its key signatures, user ids and their signatures (callers all pass primaryOnly false).
    static void collectPackets(PgpKey key, boolean primaryOnly, Vector packets) {
        // Per key: the key, its own signatures, then each user id followed by the signatures on
        // it.
        for (PGPPublicKey k : key.publicRing) {
            packets.add(k);
            k.getKeySignatures().forEachRemaining(packets::add);
            for (Iterator<String> ids = k.getUserIDs(); ids.hasNext();) {
                String id = ids.next();
                packets.add(id);
                k.getSignaturesForID(id).forEachRemaining(packets::add);
            }
        }
    }

    // "*" or no user id matches any key; else a user id must contain it, ignoring case.
    boolean matchesPublicUserId(String userId) {
        if (StringUtil.isEmpty(userId) || userId.equals("*"))
            return true;
        // Only primary user ids are searched, as a substring, so "ex" matches "Example".
        for (Iterator<String> ids = primary().getUserIDs(); ids.hasNext();)
            if (ids.next().toLowerCase().contains(userId.toLowerCase()))
                return true;
        return false;
    }

    boolean matchesSecretUserId(String userId) {
        return secretRing != null && matchesPublicUserId(userId);
    }

    // The unlocked private key is kept for one operation only.
    void refresh() {
        privateKey = null;
    }

    PGPPrivateKey unlock(String passphrase) {
        try {
            // Unlocks the primary secret key; secretRing must be set, and a wrong passphrase
            // becomes code 508.
            privateKey = secretRing.getSecretKey().extractPrivateKey(
                    new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(passphrase.toCharArray()));
            return privateKey;
        } catch (PGPException e) {
            throw new PgpException(508, "Cannot unlock the secret key: " + e.getMessage());
        }
    }

    void extractPublicKey(PgpKey target) {
        // target shares this ring object and gets no secret ring.
        target.publicRing = publicRing;
    }

    // Exports the secret key of this key's fingerprint from GnuPG (GNUPGHOME as inherited); result
    // holds the fingerprint until the export gives the armored key.
    void readGpgSecretKey(String passphrase, TextBuffer result) {
        // The fingerprint picks the key for gpg and stays in result when the export fails.
        result.set(getFingerprint());
        try {
            Process gpg = new ProcessBuilder("gpg", "--batch", "--pinentry-mode", "loopback", "--passphrase-fd", "0",
                    "--armor", "--export-secret-keys", result.get()).start();
            try (OutputStream in = gpg.getOutputStream()) {
                // Loopback pinentry with --passphrase-fd 0 has gpg read one line of stdin, hence
                // the newline; closing stdin ends its input.
                in.write((passphrase + "\n").getBytes(StandardCharsets.UTF_8));
            }
            String key = new String(gpg.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            String errors = new String(gpg.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            // On a non-zero exit, gpg's error output becomes the message.
            if (gpg.waitFor() != 0)
                throw new PgpException(508, errors.trim());
            result.set(key);
        } catch (IOException | InterruptedException e) {
            throw new PgpException(508, "Cannot run gpg: " + e.getMessage());
        }
    }

    // Takes the secret key GnuPG exported for publicKey; the passphrase must unlock it.
    void loadSecretKey(PgpKey publicKey, String data, String passphrase) {
        try {
            // getDecoderStream takes armored or binary data.
            setSecretRing(new PGPSecretKeyRing(PGPUtil.getDecoderStream(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8))),
                    new BcKeyFingerprintCalculator()));
        } catch (IOException | PGPException e) {
            throw new PgpException(508, "Cannot read the GnuPG secret key: " + e.getMessage());
        }
        // Unlocked at once, so a wrong passphrase fails here, and the key stays unlocked until
        // refresh.
        unlock(passphrase);
    }

    void sign(DataPacket sink, String passphrase) {
        try {
            // Detached: only the signature goes to the packets, not the data.
            signer(passphrase, sink.getData()).generate().encode(sink.getPackets());
        } catch (IOException | PGPException e) {
            throw new PgpException(508, e.getMessage());
        }
    }

    void verify(DataPacket source, String userIdFilter, int mode, int encryptionAlgorithm) {
        // The result is stored on the source, not returned.
        source.setVerified(check(source.getPackets(), source.getData(), userIdFilter, encryptionAlgorithm));
    }

    boolean verifySignature(PacketStream signaturePackets, String identity, PgpSignature signature) {
        // Algorithm 0 accepts any.
        return check(signaturePackets, signature.getData(), identity, 0);
    }

    // Signs the data (the signature also goes to the PgpSignature), then encrypts the signed message.
    void signAndEncrypt(PgpSignature signature, byte symmetricAlgorithm, PassphraseSource passphrase, String unlockPassphrase,
                        PacketStream sink, String userIdFilter, int userIdMode, boolean lengthSpecified) {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        try {
            PGPSignatureGenerator generator = signer(unlockPassphrase, signature.getData());
            PGPSignature sig = generator.generate();
            // The same signature is also kept detached in the PgpSignature.
            sig.encode(signature.getPackets());
            // One-pass header, literal data, then the signature: the order a one-pass signed
            // message is read in.
            generator.generateOnePassVersion(false).encode(message);
            message.writeBytes(literal(signature.getData(), lengthSpecified));
            sig.encode(message);
            encrypt(message.toByteArray(), symmetricAlgorithm, sink, passphrase, lengthSpecified);
        } catch (IOException | PGPException e) {
            throw new PgpException(508, e.getMessage());
        }
    }

    void encryptTo(byte symmetricAlgorithm, EncryptSink sink, String userIdFilter, int userIdMode, PassphraseSource passphrase) {
        try {
            // Always written with a definite length here.
            encrypt(literal(sink.getData(), true), symmetricAlgorithm, sink, passphrase, true);
        } catch (IOException | PGPException e) {
            throw new PgpException(508, e.getMessage());
        }
    }

    // A generator fed with data, by the key unlocked for this operation (else unlocked now).
    private PGPSignatureGenerator signer(String passphrase, byte[] data) throws PGPException {
        // A key left unlocked by an earlier call is used and the passphrase ignored.
        PGPPrivateKey key = privateKey != null ? privateKey : unlock(passphrase);
        PGPSignatureGenerator generator = new PGPSignatureGenerator(
                new BcPGPContentSignerBuilder(key.getPublicKeyPacket().getAlgorithm(), HashAlgorithmTags.SHA256));
        generator.init(PGPSignature.BINARY_DOCUMENT, key);
        generator.update(data);
        return generator;
    }

    // A detached signature by this key over data (none: false); the filter must match the key's
    // user ids and a non-zero algorithm the signature's public-key algorithm.
    private boolean check(PacketStream packets, byte[] data, String userIdFilter, int algorithm) {
        try {
            // Only the first object is read; anything but a signature list counts as unverified.
            Object list = new BcPGPObjectFactory(packets.toByteArray()).nextObject();
            if (!(list instanceof PGPSignatureList))
                return false;
            // Only the first signature in the list is checked.
            PGPSignature sig = ((PGPSignatureList) list).get(0);
            // Finds any key of the ring, subkeys included.
            PGPPublicKey key = publicRing.getPublicKey(sig.getKeyID());
            // The filter is matched against the primary's user ids, whichever key signed.
            if (key == null || !matchesPublicUserId(userIdFilter) || (algorithm != 0 && sig.getKeyAlgorithm() != algorithm))
                return false;
            sig.init(new BcPGPContentVerifierBuilderProvider(), key);
            sig.update(data);
            return sig.verify();
        } catch (IOException | PGPException e) {
            throw new PgpException(508, "Cannot verify the signature: " + e.getMessage());
        }
    }

    private static byte[] literal(byte[] data, boolean lengthSpecified) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PGPLiteralDataGenerator generator = new PGPLiteralDataGenerator();
        // Empty file name and the current time; with no length, partial lengths through a
        // 4096-byte buffer.
        try (OutputStream literal = lengthSpecified ? generator.open(out, PGPLiteralData.BINARY, "", data.length, new Date())
                : generator.open(out, PGPLiteralData.BINARY, "", new Date(), new byte[4096])) {
            literal.write(data);
        }
        return out.toByteArray();
    }

    // Encrypts to this key's encryption key and, when given, to a passphrase; lengthSpecified
    // writes a definite length instead of partial lengths.
    private void encrypt(byte[] content, byte symmetricAlgorithm, OutputStream out, PassphraseSource passphrase,
                         boolean lengthSpecified) throws IOException, PGPException {
        PGPPublicKey target = null;
        // The first usable subkey wins; the primary is held only until one replaces it, e.g.
        // primary plus two encrypting subkeys gives the first subkey.
        for (PGPPublicKey key : publicRing)
            if (key.isEncryptionKey() && !key.hasRevocation() && (target == null || target.isMasterKey()))
                target = key;
        if (target == null)
            throw new PgpException(508, "The key cannot encrypt.");
        // Integrity packet on, with a fresh SecureRandom for each message.
        PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(
                new BcPGPDataEncryptorBuilder(symmetricAlgorithm).setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()));
        generator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(target));
        // With a passphrase, either it or the key opens the message.
        if (passphrase != null)
            generator.addMethod(new BcPBEKeyEncryptionMethodGenerator(passphrase.getPassphrase().toCharArray()));
        // Closing the stream finishes the encrypted packet; with no length, partial lengths
        // through a 4096-byte buffer.
        try (OutputStream encrypted = lengthSpecified ? generator.open(out, content.length) : generator.open(out, new byte[4096])) {
            encrypted.write(content);
        }
    }
}
