package BelmeVo;

/**
 * Handed in by the caller (PgpKeyRing.setSigner): resolves the passphrase that unlocks a secret
 * key. passphrase[0] holds the key id as the default and receives the passphrase.
 */
public interface Gpg2Agent {
    /**
     * The answer is written into passphrase[0]. If it is left unchanged, the key id stays there as
     * the default.
     */
    void resolvePassphrase(String subkeyIds, String keyData, String publicKey, String[] passphrase);
}
