package BelmeVo;

import java.util.Hashtable;

/**
 * Objects kept for the life of a connection, by name.
 */
public class ObjectCache extends Hashtable<String, Object> {
}
