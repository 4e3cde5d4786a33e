package BelmeVo;

/**
 * What a command sees of the statement it runs: attributes ("connection", "query"), parameters by
 * name, and the fields of the result row it is building.
 */
public interface CommandContext {
    Object getAttribute(String name);

    String getParameter(String name);

    /**
     * Sets a field of the row in progress; pushRow ends that row.
     */
    void setField(String name, String value);

    // The fields set since the last push become one result row.
    void pushRow();

    // A row set by name; commitRow adds it to the result rows.
    Row newRow();

    void commitRow();
}
