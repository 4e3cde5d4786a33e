package BelmeVo;

/**
 * Marker for extensions that the program looks up by type.
 */
public interface ServiceExtension {
}
