package BelmeVo;

/**
 * Base of the OpenPGP key objects (PgpKeyRing, PgpKey).
 */
public abstract class PgpObject {
}
