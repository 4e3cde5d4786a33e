package BelmeVo;

/**
 * The tag names (with or without a prefix) under which one element is recognised.
 */
public class ChannelType {
    private final String[] names;

    public ChannelType(String... names) {
        this.names = names;
    }

    boolean matches(String tag) {
        for (String name : names)
            if (name.equalsIgnoreCase(tag))
                return true;
        return false;
    }

    // The listed name the element's tag is written as.
    public String resolveName(ElementDef element) throws TemplateException {
        for (String name : names)
            if (name.equalsIgnoreCase(element.tag))
                return name;
        throw new TemplateException(names[0], "Not a " + names[0] + " element: " + element.tag + ".", element);
    }
}
