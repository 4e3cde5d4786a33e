package BelmeVo;

/**
 * A table name as written, possibly qualified with dots and quoted with [] or "".
 */
public class TableName {
    private final String name;

    private TableName(String name) {
        this.name = name;
    }

    public static TableName parse(String text) {
        int start = 0;
        char close = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (close != 0) {
                if (c == close)
                    close = 0;
            } else if (c == '[' || c == '"') {
                close = c == '[' ? ']' : '"';
            } else if (c == '.') {
                start = i + 1;
            }
        }
        String last = text.substring(start).trim();
        if (last.length() > 1 && (last.charAt(0) == '[' || last.charAt(0) == '"'))
            last = last.substring(1, last.length() - 1);
        return new TableName(last);
    }

    // The last part, unquoted.
    public String getName() {
        return name;
    }
}
