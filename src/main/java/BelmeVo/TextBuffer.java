package BelmeVo;

/**
 * A reusable text buffer; null set as empty text.
 */
public class TextBuffer {
    private final StringBuilder text = new StringBuilder();

    public void set(String value) {
        text.setLength(0);
        if (value != null)
            text.append(value);
    }

    public String get() {
        return text.toString();
    }

    public int length() {
        return text.length();
    }

    public void append(String value) {
        text.append(value);
    }

    // Appends the first length characters of value.
    public void appendRange(String value, int length) {
        // length must lie between 0 and value's length, or StringBuilder throws.
        text.append(value, 0, length);
    }

    public void clear() {
        text.setLength(0);
    }

    /**
     * Copies the text, so the two buffers stay independent afterwards.
     */
    public void assignFrom(TextBuffer other) {
        set(other.get());
    }
}
