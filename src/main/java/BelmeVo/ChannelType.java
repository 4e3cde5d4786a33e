package BelmeVo;

/**
 * The tag names (with or without a prefix) under which one element is recognised.
 */
public class ChannelType {
    private final String[] names;

    public ChannelType(String... names) {
        this.names = names;
    }

    /**
     * The match ignores case, so "API:CASE" matches "api:case".
     */
    boolean matches(String tag) {
        for (String name : names)
            if (name.equalsIgnoreCase(tag))
                return true;
        return false;
    }

    // The listed name the element's tag is written as; a handler is made only for a listed tag.
    public String resolveName(ElementDef element) {
        for (String name : names)
            if (name.equalsIgnoreCase(element.tag))
                return name;
        // Any other tag is returned as written.
        return element.tag;
    }
}
