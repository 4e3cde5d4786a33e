/*
 * Declares no members of its own beyond those ServiceExtension provides.
 */
package BelmeVo;

public interface PgpKeyRingProvider extends ServiceExtension {
}
