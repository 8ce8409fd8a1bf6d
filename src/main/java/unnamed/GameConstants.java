/*
 * Holds static values shared across the program: a long key, two level numbers and an int palette.
 */
package unnamed;

public final class GameConstants {
	public static long saveKey = 5517840L;
	public static int startLevel = 6;
	public static int maxLevel = 7;
	public static final int[] paletteColors = new int[] {16711680, 65280, 1522947, 0, 16777215};
}
