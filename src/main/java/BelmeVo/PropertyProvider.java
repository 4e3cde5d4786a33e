package BelmeVo;

import java.util.Vector;

/**
 * Supplies the values of the names in one template namespace, such as "_query".
 */
public interface PropertyProvider {
    Vector getValues(String name) throws CommandException;

    String getMetadata(String name, String namespace) throws CommandException;

    String[] getNames();

    String getNamespace();
}
