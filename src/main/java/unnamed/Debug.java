/*
 * Writes debug output to standard out: check logs only when its condition is false, and
 * countActivation counts actors, logging the count while enabled is set.
 */
package unnamed;

/** Debug switches and the count of active actors. */
public class Debug {

	public static boolean enabled = false;
	public static boolean printKeys = false;
	public static int activeActors;

	public static void check(boolean condition, String message) {
		if (!condition) {
			log(message);
		}
	}

	public static void countActivation() {
		activeActors++;
		if (enabled) {
			log(" ++ _active_actors_count " + activeActors);
		}
	}

	public static void log(String message) {
		System.out.println(message);
	}
}
