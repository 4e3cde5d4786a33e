package BelmeVo;

/**
 * The default of a select: runs its children when no case matched. It takes no attributes.
 */
public class DefaultCase implements ElementNode {
    static final ChannelType NAMES = new ChannelType("default", "rsb:default", "api:default", "arc:default");

    private final ElementDef element;

    public DefaultCase(ElementDef element) throws TemplateException {
        this.element = element;
        String name = NAMES.resolveName(element);
        // Any attribute is an error that names the first one; <rsb:default x="1"> fails.
        if (!element.attributes.isEmpty())
            throw new TemplateException(name, "Unknown attribute " + element.attributes.get(0).getName() + ".", element);
    }

    @Override
    public void execute(RenderContext context) throws CommandException {
        element.executeChildren(this, context);
    }
}
