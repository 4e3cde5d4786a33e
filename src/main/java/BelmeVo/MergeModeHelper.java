/*
 * Reads the connection's SchemaMergeMode setting as an enum value, and fetches the schema registry
 * client from a command context's connection attribute.
 */
package BelmeVo;

/**
 * The SchemaMergeMode setting and the connection's schema registry.
 */
public class MergeModeHelper {
    public static SchemaMergeMode getMergeMode(ConnectionContext c) throws CommandException {
        // Falls back to None when the property gives no value.
        String mode = StringUtil.orDefault(c.getProperty("SchemaMergeMode"), "None");
        // Matching ignores case and surrounding spaces, so " none " selects None; text matching no
        // constant throws.
        for (SchemaMergeMode m : SchemaMergeMode.values())
            if (m.name().equalsIgnoreCase(mode.trim()))
                return m;
        throw ExceptionFactory.create(MessageFormatter.message("The specified value: [{0}] is not valid for property: [{1}].", mode, "SchemaMergeMode").build());
    }

    public static SchemaRegistryClient getRegistry(CommandContext ctx) throws CommandException {
        return ((ConnectionContext) ctx.getAttribute("connection")).getRegistry();
    }
}
