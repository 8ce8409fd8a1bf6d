package unnamed;

/**
 * Level rewards. index combines the life rank and the time rank (each 0 to 2) into the grade the
 * result screen shows: 0 普通, 1 达人, 2 完美. table[level][grade] holds (type, amount) pairs; type
 * 0 adds experience and type 1 adds coins. The shipped amounts are not in the code, so every
 * level uses the same plain stand-in values.
 */
public final class LevelTable {
    public static int[][][] table = new int[10][][];

    static {
        for (int level = 0; level < table.length; level++) {
            table[level] = new int[][]{{0, 1}, {0, 2, 1, 1}, {0, 3, 1, 2}};
        }
    }

    /**
     * The weaker rank decides the grade.
     */
    public static int index(int lifeRank, int timeRank) {
        return Math.min(lifeRank, timeRank);
    }
}
