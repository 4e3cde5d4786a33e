package BelmeVo;

/**
 * An object kept in a connection's cache that holds something to release when the connection ends.
 */
public interface CloseableResource extends AutoCloseable {
}
