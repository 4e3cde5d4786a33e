package BelmeVo;

/**
 * Gives a passphrase; in encryption it lets the message be opened with that passphrase too.
 */
public interface PassphraseSource {
    /**
     * Must not return null: encryption calls toCharArray on the result.
     */
    String getPassphrase();
}
