/*
 * Static bit mask; hasFlag reports whether any given bit is set.
 */
package app.common;

public class FlagHelper {

    public static int flags = 0;

    public static boolean hasFlag(int flag) {
        return (flags & flag) > 0;
    }
}
