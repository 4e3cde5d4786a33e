package BelmeVo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Keys are made with gpg in GNUPGHOME (a short temp path set in the pom: gpg-agent keeps its socket there): Alice has no
// passphrase, Bob's is "p1" (cheaply protected, for speed).
class PgpKeyRingTest {
    static final byte[] MESSAGE = "Meet me at noon.".getBytes(StandardCharsets.UTF_8);
    static String alicePublic, aliceSecret, bobPublic;

    @BeforeAll
    static void makeKeys() throws Exception {
        File home = new File(System.getenv("GNUPGHOME"));
        new ProcessBuilder("rm", "-rf", home.getPath()).start().waitFor();
        home.mkdirs();
        java.nio.file.Files.writeString(new File(home, "gpg-agent.conf").toPath(), "s2k-count 65536\n");
        gpg(null, "--passphrase", "", "--quick-gen-key", "Alice <alice@example.com>", "future-default", "default", "0");
        gpg(null, "--passphrase", "p1", "--quick-gen-key", "Bob <bob@example.com>", "future-default", "default", "0");
        alicePublic = text(gpg(null, "--armor", "--export", "alice"));
        aliceSecret = text(gpg(null, "--passphrase", "", "--armor", "--export-secret-keys", "alice"));
        bobPublic = text(gpg(null, "--armor", "--export", "bob"));
    }

    @AfterAll
    static void stopAgent() throws Exception {
        new ProcessBuilder("gpgconf", "--kill", "gpg-agent").start().waitFor();
    }

    @Test
    void importsByUserIdFromTextOrBytes() throws Exception {
        PgpKeyRing ring = new PgpKeyRing(text(gpg(null, "--armor", "--export")), "BOB@example");
        String fingerprint = text(gpg(null, "--with-colons", "--fingerprint", "bob")).split("fpr:::::::::")[1].substring(0, 40);
        assertEquals(fingerprint, ring.getFingerprint());
        assertEquals(fingerprint.substring(24), ring.getKeyId());
        assertEquals(1, ring.getSubkeyCount());
        byte[] binary = gpg(null, "--export", "alice");
        assertTrue(new PgpKeyRing(binary, null, "alice").hasPublicKey());
        assertEquals(114, assertThrows(PgpException.class, () -> new PgpKeyRing(alicePublic, "carol")).getCode());
    }

    @Test
    void describesSecretAndPublicKeys() {
        PgpKeyRing ring = new PgpKeyRing();
        ring.importFromStrings(alicePublic, aliceSecret, null, "alice");
        String id = ring.getKeyId();
        assertTrue(ring.describe(false, true, true).matches("(?s)\\[KeyId: " + id + "/EdDSA]\r\n>Secret Key:\r\n  Key " + id
                + ".*User Id: Alice <alice@example.com>.*Subkey .*>Public Key:\r\n  Key .*"), ring.describe(false, true, true));
        assertTrue(ring.toString().contains("Signature: certification by " + id), ring.toString());
        assertTrue(new PgpKeyRing(alicePublic, "alice").describe(false, false, true).endsWith(">No Secret Key\r\n"));
    }

    @Test
    void signedDataVerifiesAndChangedDataFails() {
        PgpKeyRing ring = new PgpKeyRing();
        ring.importFromStrings(alicePublic, aliceSecret, null, "alice");
        DataPacket packet = new DataPacket(MESSAGE);
        ring.sign(packet);
        PgpKeyRing publicOnly = new PgpKeyRing(alicePublic, "alice");
        publicOnly.verify(packet, 0, 0);
        assertTrue(packet.isVerified());
        DataPacket changed = new DataPacket("Meet me at one.".getBytes(StandardCharsets.UTF_8));
        changed.getPackets().writeBytes(packet.getPackets().toByteArray());
        publicOnly.verify(changed, 0, 0);
        assertFalse(changed.isVerified());
        DataPacket unsigned = new DataPacket(MESSAGE);
        publicOnly.verify(unsigned, 0, 0);
        assertFalse(unsigned.isVerified());
        assertFalse(new PgpKeyRing(bobPublic, "bob").verifySignature(packet.getPackets(), "*", packet));
    }

    @Test
    void encryptsForGpg() throws Exception {
        EncryptSink sink = new EncryptSink(MESSAGE);
        new PgpKeyRing(aliceSecret, "alice").encryptTo((byte) SymmetricKeyAlgorithmTags.AES_256, sink, 0, null);
        assertArrayEquals(MESSAGE, gpg(sink.toByteArray(), "--decrypt"));
        // Carol's only encryption subkey is revoked: nothing to encrypt to.
        gpg(null, "--passphrase", "", "--quick-gen-key", "Carol <carol@example.com>", "future-default", "default", "0");
        gpg("key 1\nrevkey\ny\n0\n\ny\nsave\n".getBytes(), "--passphrase", "", "--command-fd", "0", "--edit-key", "carol");
        PgpKeyRing carol = new PgpKeyRing(text(gpg(null, "--passphrase", "", "--armor", "--export-secret-keys", "carol")), "carol");
        assertEquals(508, assertThrows(PgpException.class, () -> carol.encryptTo((byte) SymmetricKeyAlgorithmTags.AES_256, new EncryptSink(MESSAGE), 0, null)).getCode());
    }

    @Test
    void loadsTheSecretKeyFromGpgWhenAPassphraseIsGiven() {
        PgpKeyRing ring = new PgpKeyRing();
        ring.importFromStrings(alicePublic, null, "any", "alice");
        assertTrue(ring.hasSecretKey());
        PgpSignature signature = new PgpSignature(MESSAGE);
        ring.signAndEncrypt(signature, (byte) SymmetricKeyAlgorithmTags.AES_256, null, new PacketStream(), 0, false);
        assertTrue(ring.verifySignature(signature.getPackets(), "alice", signature));
        assertFalse(new PgpKeyRing(alicePublic, "alice").hasSecretKey());

        List<String> messages = new ArrayList<>();
        PgpKeyRing bob = new PgpKeyRing();
        bob.setListener(new KeyListener() {
            public void selectUser(String userId) {
            }

            public void onMessage(int code, String message) {
                messages.add(code + " " + message);
            }
        });
        bob.importFromStrings(bobPublic, null, "wrong", "bob");
        assertFalse(bob.hasSecretKey());
        assertTrue(messages.get(0).startsWith("117 Failed to load GPG2 private key \"" + bob.getFingerprint()), messages.toString());
        // Loaded with its passphrase, Bob's key unlocks only through an agent: alone, the key id is tried.
        bob.importFromStrings(bobPublic, null, "p1", "bob");
        assertEquals(508, assertThrows(PgpException.class, () -> bob.sign(new DataPacket(MESSAGE))).getCode());
        bob.setSigner((ids, data, publicKey, passphrase) -> passphrase[0] = "p1");
        DataPacket packet = new DataPacket(MESSAGE);
        bob.sign(packet);
        bob.verify(packet, 99, PublicKeyAlgorithmTags.EDDSA_LEGACY);
        assertTrue(packet.isVerified());
    }

    static byte[] gpg(byte[] input, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("gpg", "--batch", "--quiet", "--pinentry-mode", "loopback"));
        command.addAll(List.of(args));
        Process gpg = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (var in = gpg.getOutputStream()) {
            if (input != null)
                in.write(input);
        }
        byte[] output = gpg.getInputStream().readAllBytes();
        assertEquals(0, gpg.waitFor(), String.join(" ", command));
        return output;
    }

    static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
