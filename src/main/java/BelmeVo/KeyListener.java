package BelmeVo;

/**
 * Handed in by the caller (PgpKeyRing.setListener): takes over user id selection and hears the
 * key ring's messages (117: the GnuPG secret key did not load).
 */
public interface KeyListener {
    /**
     * Gets the user id as given; nothing is returned to the key ring.
     */
    void selectUser(String userId);

    void onMessage(int code, String message);
}
