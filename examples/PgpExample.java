// Makes a key pair with gpg in $GNUPGHOME, loads it by user id (its secret key comes from GnuPG),
// prints it, signs and verifies, and encrypts. See the README for how to run it.
import BelmeVo.*;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;

public class PgpExample {
    public static void main(String[] args) throws Exception {
        // Batch mode cannot prompt, so the loopback pinentry takes an empty passphrase. The final
        // "0" makes a key that never expires.
        gpg(null, "--pinentry-mode", "loopback", "--passphrase", "", "--quick-gen-key", "Alice <alice@example.com>", "future-default", "default", "0");
        String publicKey = new String(gpg(null, "--armor", "--export", "alice@example.com"), StandardCharsets.UTF_8);

        // Only the public key is given; the passphrase lets the ring load the secret key from GnuPG.
        PgpKeyRing ring = new PgpKeyRing();
        ring.importFromStrings(publicKey, null, "any", "alice@example.com");
        System.out.print(ring.describe(false, true, true));
        System.out.println("Fingerprint: " + ring.getFingerprint());
        System.out.println("Key id: " + ring.getKeyId());

        byte[] message = "Meet me at noon.".getBytes(StandardCharsets.UTF_8);
        PgpSignature signature = new PgpSignature(message);
        PacketStream signedAndEncrypted = new PacketStream();
        ring.signAndEncrypt(signature, (byte) SymmetricKeyAlgorithmTags.AES_256, null, signedAndEncrypted, 0, true);
        // This checks the signature's own packets against the message it signed.
        System.out.println("Signature verifies: " + ring.verifySignature(signature.getPackets(), "alice", signature));
        PgpSignature changed = new PgpSignature("Meet me at one.".getBytes(StandardCharsets.UTF_8));
        // The packets are the same as above but the text differs, to show what a mismatch prints.
        System.out.println("Changed message verifies: " + ring.verifySignature(signature.getPackets(), "alice", changed));

        EncryptSink encrypted = new EncryptSink(message);
        ring.encryptTo((byte) SymmetricKeyAlgorithmTags.AES_256, encrypted, 0, null);
        System.out.println("Encrypted: " + encrypted.size() + " bytes; gpg decrypts it to: "
                + new String(gpg(encrypted.toByteArray(), "--decrypt"), StandardCharsets.UTF_8));
        System.out.println("Signed and encrypted: " + signedAndEncrypted.size() + " bytes; gpg decrypts it to: "
                + new String(gpg(signedAndEncrypted.toByteArray(), "--decrypt"), StandardCharsets.UTF_8));
        // The gpg calls start a gpg-agent for $GNUPGHOME; stopping it leaves nothing running.
        new ProcessBuilder("gpgconf", "--kill", "gpg-agent").start().waitFor();
    }

    // Runs gpg quietly in batch mode on input; gpg's own messages go to stderr.
    static byte[] gpg(byte[] input, String... args) throws Exception {
        String[] command = new String[args.length + 3];
        command[0] = "gpg";
        command[1] = "--batch";
        command[2] = "--quiet";
        System.arraycopy(args, 0, command, 3, args.length);
        Process gpg = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Stdin is closed even with no input, so gpg sees end of input instead of waiting for
        // more.
        try (var in = gpg.getOutputStream()) {
            if (input != null)
                in.write(input);
        }
        // Output is read before waitFor, since a child that fills the pipe would block and never
        // exit.
        byte[] output = gpg.getInputStream().readAllBytes();
        if (gpg.waitFor() != 0)
            throw new IllegalStateException("gpg failed: " + String.join(" ", command));
        return output;
    }
}
