/*
 * Collects OpenPGP key rings from public and secret key ring data into one entry per primary key
 * id, kept in first-seen order. loadBytes reads the public data, then the secret data. add merges
 * a secret ring into the entry that the matching public ring created, or the reverse. The listener
 * must be set before loading, since each entry receives it only when it is created. find searches
 * the entries in that same order.
 */
package BelmeVo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.openpgp.PGPKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;

/**
 * The key rings read from armored or binary key ring data, one PgpKeyRing per primary key with
 * its public and secret key joined.
 */
public class KeyringStore {
    private final Map<Long, PgpKeyRing> rings = new LinkedHashMap<Long, PgpKeyRing>();

    private KeyListener listener;

    public void setListener(KeyListener keyListener) {
        listener = keyListener;
    }

    // The passphrase makes each ring that holds only its public key loadable from GnuPG.
    public void load(String key, String secretKey, String passphrase) {
        // Null text becomes length 0, which read skips.
        byte[] keyBytes = key == null ? null : key.getBytes(StandardCharsets.UTF_8);
        byte[] secretBytes = secretKey == null ? null : secretKey.getBytes(StandardCharsets.UTF_8);
        loadBytes(keyBytes, keyBytes == null ? 0 : keyBytes.length, secretBytes, secretBytes == null ? 0 : secretBytes.length);
        // Runs after both reads, so only entries with no secret key in either data set get the
        // passphrase.
        for (PgpKeyRing ring : rings.values())
            if (ring.getSecretKey() == null)
                ring.setPassphrase(passphrase);
    }

    public void loadBytes(byte[] keyring, int keyringLength, byte[] secretKeyring, int secretKeyringLength) {
        read(keyring, keyringLength);
        read(secretKeyring, secretKeyringLength);
    }

    // The first ring with a user id that matches.
    public PgpKeyRing find(String userId) {
        for (PgpKeyRing ring : rings.values())
            if (ring.hasPublicUserId(userId))
                return ring;
        return null;
    }

    private void read(byte[] data, int length) {
        if (length == 0)
            return;
        try {
            // getDecoderStream accepts both ASCII-armored and binary input; each object read must
            // be a key ring, or the cast fails.
            BcPGPObjectFactory factory = new BcPGPObjectFactory(PGPUtil.getDecoderStream(new ByteArrayInputStream(data, 0, length)));
            for (Object ring = factory.nextObject(); ring != null; ring = factory.nextObject())
                add((PGPKeyRing) ring);
        } catch (IOException e) {
            throw new PgpException(508, "Cannot read the key ring: " + e.getMessage());
        }
    }

    private void add(PGPKeyRing ring) {
        long id = ring.getPublicKey().getKeyID();
        PgpKeyRing entry = rings.get(id);
        if (entry == null) {
            entry = new PgpKeyRing();
            entry.setListener(listener);
            entry.setKeyId(PgpUtil.keyId(id));
            rings.put(id, entry);
        }
        PgpKey key = new PgpKey(ring);
        // A later ring of the same kind and id replaces the earlier one in the entry.
        if (ring instanceof PGPSecretKeyRing)
            entry.setSecretKey(key);
        else
            entry.setPublicKey(key);
    }
}
