/*
 * Wraps one public key and/or one secret key, chosen by user id from a KeyringStore. The import
 * methods build a fresh store, load key data into it, look up the entry for the identity, and copy
 * that entry's keys, state, passphrase and key id into this object. Read accessors pick a key
 * through selectKey and return neutral values when both keys are absent. Signing, encryption and
 * verification refresh both keys first and unlock the secret key, through a Gpg2Agent when one is
 * set. A secret key can also be loaded on demand from GPG, driven by the state field that
 * setPassphrase arms.
 */
package BelmeVo;

import java.util.Vector;

public class PgpKeyRing extends PgpObject {
    public PgpKeyRing() {
        publicKey = null;
        secretKey = null;
        keyring = null;
        listener = null;
        signer = null;
        state = StateNone;
    }

    public PgpKeyRing(String keyBlob) {
        // "*" is the same identity that getUserIdFilter passes when no single user is selected.
        this(keyBlob, "*");
    }

    public PgpKeyRing(String keyBlob, String identity) {
        importFromStrings(keyBlob, null, null, identity);
    }

    public PgpKeyRing(byte[] keyringData, byte[] secretKeyringData, String identity) {
        // A null array becomes length 0, so either the public or the secret keyring data may be
        // left out.
        importFromBytes(keyringData, keyringData == null ? 0 : keyringData.length,
                secretKeyringData, secretKeyringData == null ? 0 : secretKeyringData.length,
                identity);
    }

    public void importFromStrings(String keyringText, String secretKeyringText, String passphrase, String identity) {
        // The identity is stored before the lookup, so it stays set even when no entry matches and
        // 114 is thrown.
        userId.set(identity);
        // A store must exist first, because addKeyringEntry and findKeyring throw 508 while
        // keyring is null.
        resetKeyring();
        addKeyringEntry(keyringText, secretKeyringText, passphrase);
        PgpKeyRing key = findKeyring(identity);
        if (key == null)
            throw new PgpException(114, PgpUtil.errorMessage(114));
        // The found entry's key objects are assigned by reference, so this object and the entry
        // share them.
        copyFrom(key);
    }

    public void importFromBytes(byte[] keyringBytes, int keyringLength, byte[] secretKeyringBytes, int secretKeyringLength, String identity) {
        userId.set(identity);
        resetKeyring();
        addKeyringBytes(keyringBytes, keyringLength, secretKeyringBytes, secretKeyringLength);
        PgpKeyRing key = findKeyring(identity);
        if (key == null)
            throw new PgpException(114, PgpUtil.errorMessage(114));
        copyFrom(key);
    }

    public String getUserId() {
        return userId.get();
    }

    public Vector getSubkeys() {
        // An isEmpty guard like this one makes an empty key ring return an empty or zero value
        // instead of selectKey's 508.
        if (isEmpty())
            return new Vector();
        return selectKey(true).getSubkeys();
    }

    public void writePublicKey(TextBuffer buffer) {
        if (isEmpty())
            return;
        selectKey(true).writePublicKey(buffer);
    }

    public void exportKey(TextBuffer buffer) {
        if (isEmpty())
            return;
        // The key id and algorithm are written to a scratch buffer first, then appended to the
        // caller's buffer as one range.
        TextBuffer temp = new TextBuffer();
        PgpKey selected = selectKey(true);
        selected.writeKeyId(temp, true);
        PgpUtil.appendAlgorithm(temp, selected.getAlgorithm());
        buffer.appendRange(temp.get(), temp.length());
    }

    public String getKeyId() {
        return keyId.get();
    }

    public void setKeyId(String keyId) {
        this.keyId.set(keyId);
    }

    public String getFingerprint() {
        if (isEmpty())
            return "";
        return selectKey(true).getFingerprint();
    }

    public int getKeyLength() {
        if (isEmpty())
            return 0;
        return selectKey(true).getKeyLength();
    }

    public boolean hasSecretKey() {
        // getSecretKey may first attempt the pending GPG load, so this check, and isEmpty, can
        // change state.
        return getSecretKey() != null;
    }

    public boolean hasPublicKey() {
        return publicKey != null;
    }

    public int getAlgorithm() {
        // An empty key ring reports the fixed value 4 rather than throwing.
        if (isEmpty())
            return 4;
        PgpKey pk = selectKey(true);
        return pk.getAlgorithm();
    }

    public int getSubkeyCount() {
        if (isEmpty())
            return 0;
        PgpKey selected = selectKey(true);
        return selected.getSubkeyCount(false);
    }

    public int getUserIdCount() {
        if (isEmpty())
            return 0;
        // The user id count, signature count, primary key and user attribute methods prefer the
        // public key; the other accessors prefer the secret key.
        PgpKey selected = selectKey(false);
        return selected.getUserIdCount();
    }

    public void writeSubkeyIds(TextBuffer buffer) {
        if (isEmpty())
            return;
        PgpKey selected = selectKey(true);
        selected.writeSubkeyIds(buffer);
    }

    public void setUserId(String value) {
        setUserIdText(value);
    }

    public void writeRevocations(TextBuffer buffer) {
        // Unlike the guarded accessors, these four writers call selectKey directly and throw 508
        // on an empty key ring.
        PgpKey selected = selectKey(true);
        selected.writeRevocations(buffer);
    }

    public void writeSignatures(TextBuffer buffer) {
        PgpKey selected = selectKey(true);
        selected.writeSignatures(buffer);
    }

    public void writeKeyPackets(TextBuffer buffer) {
        PgpKey selected = selectKey(true);
        selected.writeKeyPackets(buffer);
    }

    public void writeIdentities(TextBuffer buffer) {
        PgpKey selected = selectKey(true);
        selected.writeIdentities(buffer);
    }

    public String getPublicKeyText() {
        TextBuffer buffer = new TextBuffer();
        writePrimaryKey(buffer);
        return buffer.get();
    }

    public void writePrimaryKey(TextBuffer buffer) {
        if (isEmpty())
            return;
        PgpKey selected = selectKey(false);
        selected.writePublicKey(buffer);
    }

    public int getSignatureCount() {
        if (isEmpty())
            return 0;
        PgpKey pk = selectKey(false);
        return pk.getSignatureCount();
    }

    /**
     * Returns the text that writeUserAttributes produces, which is empty for an empty key ring.
     */
    public String getSecretKeyText() {
        TextBuffer buffer = new TextBuffer();
        writeUserAttributes(buffer);
        return buffer.get();
    }

    public void writeUserAttributes(TextBuffer buffer) {
        if (isEmpty())
            return;
        PgpKey selected = selectKey(false);
        selected.writeUserAttributes(buffer);
    }

    public boolean isEmpty() {
        return getSecretKey() == null && publicKey == null;
    }

    public void encryptTo(byte symmetricAlgorithm, EncryptSink sink, int userIdMode, PassphraseSource passphrase) {
        // Requires the secret key; when it is missing, 114 is thrown after the refresh.
        refreshKeys();
        if (!hasSecretKey()) {
            throw new PgpException(114, "The secret key is not available in the current key.");
        } else {
            getSecretKey().encryptTo(symmetricAlgorithm, sink, getUserIdFilter(userIdMode), userIdMode, passphrase);
            return;
        }
    }

    public void signAndEncrypt(PgpSignature signature, byte symmetricAlgorithm, PassphraseSource passphrase, PacketStream sink, int userIdMode,
                               boolean lengthSpecified) {
        refreshKeys();
        // A null signature is a silent no-op, though the keys are still refreshed first.
        if (signature == null)
            return;
        if (!hasSecretKey())
            throw new PgpException(114, "The secret key is not available in the current key.");
        // writeSecretKeyBlob unlocks the secret key, and the passphrase it resolved is passed
        // along too.
        TextBuffer unlockPassphrase = new TextBuffer();
        writeSecretKeyBlob(unlockPassphrase);
        getSecretKey().signAndEncrypt(signature, symmetricAlgorithm, passphrase, unlockPassphrase.get(), sink, getUserIdFilter(userIdMode), userIdMode, lengthSpecified);
    }

    public boolean verifySignature(PacketStream signaturePackets, String identity, PgpSignature signature) {
        refreshKeys();
        if (signaturePackets == null || signature == null)
            return false;
        // Either key is enough: ensurePublicKey derives a public key from the secret key when only
        // that one is present.
        if (!hasPublicKey() && !hasSecretKey())
            throw new PgpException(114, "The public key is not available in the current key.");
        return ensurePublicKey().verifySignature(signaturePackets, identity, signature);
    }

    PgpKeyRing findKey(String userId) {
        // Returns null when no store exists, where findKeyring would throw 508.
        if (keyring == null)
            return null;
        else
            return findKeyring(userId);
    }

    void sign(DataPacket sink) {
        refreshKeys();
        if (sink == null)
            return;
        if (!hasSecretKey())
            throw new PgpException(114, "The secret key is not available in the current key.");
        TextBuffer unlockPassphrase = new TextBuffer();
        writeSecretKeyBlob(unlockPassphrase);
        getSecretKey().sign(sink, unlockPassphrase.get());
    }

    void verify(DataPacket source, int mode, int encryptionAlgorithm) {
        refreshKeys();
        if (source == null)
            return;
        if (!hasPublicKey() && !hasSecretKey())
            throw new PgpException(114, "The public key is not available in the current key.");
        ensurePublicKey().verify(source, getUserIdFilter(mode), mode, encryptionAlgorithm);
    }

    void writeSecretKeyBlob(TextBuffer buffer) throws PgpException {
        refreshKeys();
        // With an agent, the key id seeds a one-element array that resolvePassphrase may
        // overwrite. The agent receives the subkey ids, the exported key id and algorithm with the
        // algorithm appended once more, and the public key text. The final array value unlocks the
        // key and is left in buffer for the caller.
        if (signer != null) {
            buffer.set(getKeyId());
            String unlockPassphrase[] = {buffer.get()};
            TextBuffer publicKeyText = new TextBuffer();
            TextBuffer data = new TextBuffer();
            TextBuffer ids = new TextBuffer();
            writePublicKey(publicKeyText);
            writeSubkeyIds(ids);
            exportKey(data);
            PgpUtil.appendAlgorithm(data, getAlgorithm());
            signer.resolvePassphrase(ids.get(), data.get(), publicKeyText.get(), unlockPassphrase);
            getSecretKey().unlock(unlockPassphrase[0]);
            buffer.set(unlockPassphrase[0]);
        } else {
            // Without an agent, the key id text itself is the unlock value.
            getSecretKey().unlock(getKeyId());
            buffer.set(getKeyId());
        }
    }

    PgpKey ensurePublicKey() {
        // The derived public key is kept in publicKey, so the extraction happens at most once
        // while that field stays set.
        if (publicKey == null && hasSecretKey()) {
            publicKey = new PgpKey();
            getSecretKey().extractPublicKey(publicKey);
        }
        return publicKey;
    }

    void setPublicKey(PgpKey value) {
        publicKey = value;
    }

    void setPassphrase(String value) {
        passphrase.set(value);
        // A non-empty passphrase arms the GPG load for the next getSecretKey call; an empty one
        // disarms a load that has not run yet.
        if (passphrase.length() > 0)
            state = StateLoadable;
        else
            state = StateNone;
    }

    PgpKey getSecretKey() {
        loadGpgSecretKey();
        return secretKey;
    }

    void setSecretKey(PgpKey value) {
        secretKey = value;
    }

    void setListener(KeyListener keyListener) {
        listener = keyListener;
    }

    void setSigner(Gpg2Agent gpg2) {
        signer = gpg2;
    }

    boolean hasPublicUserId(String userId) {
        // Either key may carry the user id; the secret key is checked first.
        if (secretKey != null && secretKey.matchesPublicUserId(userId))
            return true;
        if (publicKey != null && publicKey.matchesPublicUserId(userId))
            return true;
        else
            return false;
    }

    boolean hasSecretUserId(String userId) {
        if (secretKey != null && secretKey.matchesSecretUserId(userId))
            return true;
        if (publicKey != null && publicKey.matchesSecretUserId(userId))
            return true;
        else
            return false;
    }

    /**
     * preferSecret true prefers the secret key, and false prefers the public key. Either way the
     * other key is the fallback, and 508 is thrown when neither exists.
     */
    private PgpKey selectKey(boolean preferSecret) throws PgpException {
        if (preferSecret && secretKey != null)
            return secretKey;
        if (publicKey != null)
            return publicKey;
        if (secretKey != null)
            return secretKey;
        throw new PgpException(508, "No PGPKey.");
    }

    private String getUserIdFilter(int mode) {
        // Mode 99 limits the operation to the stored user id; any other mode passes "*".
        if (mode == 99)
            return getUserId();
        else
            return "*";
    }

    private void copyFrom(PgpKeyRing other) {
        // Only the keys, state, passphrase and key id come from the entry; the store, listener,
        // signer and user id stay this object's own.
        setSecretKey(other.secretKey);
        setPublicKey(other.publicKey);
        state = other.state;
        passphrase.assignFrom(other.passphrase);
        keyId.assignFrom(other.keyId);
    }

    private void refreshKeys() {
        if (publicKey != null)
            publicKey.refresh();
        if (secretKey != null)
            secretKey.refresh();
    }

    private void setUserIdText(String value) {
        // A listener takes over user selection entirely. Without one, the key is reselected from
        // the store, and with neither a listener nor a store nothing changes.
        if (listener != null) {
            listener.selectUser(value);
            return;
        }
        if (keyring != null) {
            userId.set(value);
            PgpKeyRing key = findKeyring(value);
            if (key == null)
                throw new PgpException(114, PgpUtil.errorMessage(114));
            copyFrom(key);
        }
    }

    private void loadGpgSecretKey() {
        // Runs only in StateLoadable, and every outcome leaves that state, so each armed
        // passphrase leads to one load attempt.
        if (state != StateLoadable)
            return;
        TextBuffer result = new TextBuffer();
        try {
            publicKey.readGpgSecretKey(passphrase.get(), result);
            // Valid data becomes the secret key, built against the public key; data that fails the
            // check sets StateLoadFailForPub.
            if (PgpUtil.isValidKeyData(result.get())) {
                secretKey = new PgpKey();
                secretKey.loadSecretKey(publicKey, result.get(), passphrase.get());
                state = StateLoaded;
            } else {
                state = StateLoadFailForPub;
            }
        } catch (PgpException e) {
            // The PgpException is swallowed: secretKey keeps its previous value, a listener (if
            // set) gets message 117 with the partial result and the error text, and state becomes
            // StateLoadFailForPriv.
            if (listener != null) {
                TextBuffer message = new TextBuffer();
                message.set("Failed to load GPG2 private key \"");
                message.append(result.get());
                message.append("\". Error: ");
                message.append(PgpException.messageOf(e));
                listener.onMessage(117, message.get());
            }
            state = StateLoadFailForPriv;
        }
    }

    void resetKeyring() {
        // The current listener is handed to the new store, so it must be set before an import for
        // the store to receive it.
        keyring = new KeyringStore();
        keyring.setListener(listener);
    }

    void addKeyringEntry(String key, String secretKey, String passphrase) {
        if (keyring == null)
            throw new PgpException(508, "keyring is null.");
        else
            keyring.load(key, secretKey, passphrase);
    }

    void addKeyringBytes(byte keyring[], int keyringLength, byte secretKeyring[], int secretKeyringLength) {
        if (this.keyring == null)
            throw new PgpException(508, "keyring is null.");
        else
            this.keyring.loadBytes(keyring, keyringLength, secretKeyring, secretKeyringLength);
    }

    PgpKeyRing findKeyring(String userId) {
        if (this.keyring == null)
            throw new PgpException(508, "keyring is null.");
        else
            return this.keyring.find(userId);
    }

    public String describe(boolean full, boolean publicKeys, boolean secretKeys) {
        // The text is built in the outBuffer field, which is cleared at the start of each call.
        outBuffer.clear();
        // The header holds the key id and algorithm from exportKey, left blank for an empty key
        // ring. Each requested section reports a missing key instead of being skipped.
        outBuffer.append("[KeyId: ");
        exportKey(outBuffer);
        outBuffer.append("]\r\n");
        if (secretKeys) {
            if (secretKey != null) {
                outBuffer.append(">Secret Key:\r\n");
                Vector packets = new Vector();
                PgpKey.collectPackets(secretKey, false, packets);
                KeyPrinter.print(outBuffer, packets, full);
            } else {
                outBuffer.append(">No Secret Key\r\n");
            }
        }
        if (publicKeys) {
            if ((publicKey != null && publicKeys)) {
                outBuffer.append(">Public Key:\r\n");
                Vector packets = new Vector();
                PgpKey.collectPackets(publicKey, false, packets);
                KeyPrinter.print(outBuffer, packets, full);
            } else {
                outBuffer.append(">No Public Key\r\n");
            }
        }
        return outBuffer.get();
    }

    @Override
    public String toString() {
        return describe(true, true, true);
    }

    /**
     * Load states for the GPG secret key; the code compares state only against StateLoadable.
     */
    private static final int StateNone = 0;

    private static final int StateLoadable = 1;

    private static final int StateLoaded = 2;

    private static final int StateLoadFailForPub = 4;

    private static final int StateLoadFailForPriv = 8;

    private TextBuffer keyId = new TextBuffer();

    private PgpKey publicKey;

    private PgpKey secretKey;

    private KeyringStore keyring;

    private KeyListener listener;

    private Gpg2Agent signer;

    private TextBuffer userId = new TextBuffer();

    private TextBuffer outBuffer = new TextBuffer();

    private TextBuffer passphrase = new TextBuffer();

    private int state;
}
