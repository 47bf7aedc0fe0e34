/*
 * Holds one static debug switch, false until set.
 */
package app.database;

public class DebugFlags {
	public static boolean enabled;
}
