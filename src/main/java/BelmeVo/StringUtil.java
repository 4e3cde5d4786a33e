/*
 * Null-tolerant static helpers for text: emptiness checks and defaults, case-insensitive
 * comparisons, reading numbers and booleans, splitting, and JSON escaping. toBoolean and toInt
 * call the matching parse method and return the default when it throws, while toLong parses on its
 * own in the same way. The class keeps no state.
 */
package BelmeVo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * String helpers. The to* forms are lenient and give the default for anything they cannot read;
 * the parse* forms give the default only for null or empty text and throw for text that is not a
 * value of their type.
 */
public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String orDefault(String s, String def) {
        return isEmpty(s) ? def : s;
    }

    public static String firstNonEmpty(String... values) {
        for (String v : values)
            if (!isEmpty(v))
                return v;
        return null;
    }

    /**
     * Two nulls count as equal; a null and a non-null never do.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        // A prefix longer than s gives false, because regionMatches reports a region out of range
        // as no match.
        return s != null && s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    /**
     * With suffix "#TEMP" and ignoreCase, "orders#temp" matches and "#TEM" does not.
     */
    public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
        return s != null && s.length() >= suffix.length()
                && s.regionMatches(ignoreCase, s.length() - suffix.length(), suffix, 0, suffix.length());
    }

    public static String normalize(String s) {
        return s == null ? null : s.trim();
    }

    public static boolean toBoolean(String s, boolean def) {
        try {
            return parseBoolean(s, def);
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    public static int toInt(String s, int def) {
        try {
            // The text is trimmed first, so " 42 " gives 42, while "4x" gives def.
            return parseInt(s, def);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long toLong(String s, long def) {
        try {
            return isEmpty(s) ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean parseBoolean(String s, boolean def) {
        if (isEmpty(s))
            return def;
        String v = s.trim();
        // Words match ignoring case after trimming, so " Yes " is true, and "2" reaches the throw.
        if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equals("1"))
            return true;
        if (v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no") || v.equals("0"))
            return false;
        throw new IllegalArgumentException("Not a boolean: " + s);
    }

    public static int parseInt(String s, int def) {
        return isEmpty(s) ? def : Integer.parseInt(s.trim());
    }

    public static double parseDouble(String s, double def) {
        return isEmpty(s) ? def : Double.parseDouble(s.trim());
    }

    public static String[] split(String s, String separator) {
        // Only the first character of separator is used, so a separator of "ab" splits at each
        // 'a'.
        return split(s, false, separator.charAt(0), false, false);
    }

    public static String[] split(String s, char separator) {
        return split(s, false, separator, false, false);
    }

    /**
     * Splits at each separator; trim trims the parts and dropEmpty leaves out empty ones. The
     * fourth flag is part of the callers' form and changes nothing here.
     */
    public static String[] split(String s, boolean trim, char separator, boolean unused, boolean dropEmpty) {
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0;
        // The loop runs to i == s.length() so the last part is emitted; "a,,b" gives a, "", b, and
        // split(" a , ,b", true, ',', false, true) gives a, b.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == separator) {
                String part = s.substring(start, i);
                if (trim)
                    part = part.trim();
                if (!dropEmpty || part.length() > 0)
                    parts.add(part);
                start = i + 1;
            }
        }
        return parts.toArray(new String[0]);
    }

    public static String messageOf(Throwable t) {
        // Falls back to the exception's class name when the message is null or empty.
        return isEmpty(t.getMessage()) ? t.getClass().getName() : t.getMessage();
    }

    public static String bytesToString(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    public static String toDisplayString(byte[] b) {
        // Unlike bytesToString, a null array gives the text "null".
        return b == null ? "null" : bytesToString(b);
    }

    // Escapes s for a JSON string; quote adds the surrounding quotes.
    public static String escape(String s, boolean quote) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\')
                sb.append('\\').append(ch);
            else if (ch < 0x20)
                sb.append(String.format("\\u%04x", (int) ch));
            else
                sb.append(ch);
        }
        return quote ? "\"" + sb + "\"" : sb.toString();
    }
}
