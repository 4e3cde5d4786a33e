package BelmeVo;

/**
 * One name="value" attribute of a template element, in the order written.
 */
public class AttributeEntry {
    private final String name;
    private final String value;

    /**
     * The value is kept as text; CaseTag evaluates it as an expression.
     */
    public AttributeEntry(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
