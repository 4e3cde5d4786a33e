package BelmeVo;

/**
 * Formats values for a property provider; the providers here only hold it.
 */
public interface ValueFormatter {
}
