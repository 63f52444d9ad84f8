/**
 * Holds constant integer tables with no logic, so each array means only what the code that indexes
 * it makes of it. Entries are read by position, and editing one changes behaviour wherever that
 * position is used.
 */
public final class Tables {

    /**
     * 252 entries with no separators, so any record stride is fixed by the indexing code.
     */
    public static final int glyphTable[] = {
        7, 2, 2, 0, 0, 2, 3, 1, 2, 10, 
        5, 30, 31, 1, 2, 1, 0, 0, 8, 1, 
        2, 0, 0, 0, 1, 1, 2, 10, 5, 28, 
        29, 0, 3, 0, 0, 0, 9, 5, 2, 1, 
        1, 6, 7, 1, 2, 10, 5, 34, 35, 8, 
        5, 8, 0, 1, 10, 4, 2, 1, 1, 4, 
        5, 1, 2, 10, 5, 32, 33, 6, 5, 6, 
        0, 1, 11, 3, 2, 2, 2, 8, 9, 1, 
        2, 10, 5, 37, 37, 9, 6, 9, 0, 2, 
        12, 0, 2, 2, 2, 10, 11, 1, 2, 10, 
        5, 39, 39, 5, 6, 5, 0, 2, 13, 7, 
        2, 3, 3, 12, 13, 1, 2, 10, 5, 40, 
        41, 3, 7, 3, 0, 3, 14, 6, 2, 3, 
        3, 14, 15, 1, 2, 10, 5, 42, 43, 2, 
        7, 2, 0, 3, 15, 11, 2, 4, 4, 18, 
        19, 1, 2, 10, 5, 46, 47, 10, 8, 10, 
        0, 4, 16, 10, 2, 4, 4, 16, 17, 1, 
        2, 10, 5, 44, 45, 4, 8, 4, 0, 4, 
        17, 9, 2, 5, 5, 20, 21, 1, 2, 10, 
        5, 48, 49, 11, 9, 11, 0, 5, 18, 8, 
        2, 5, 5, 22, 23, 1, 2, 10, 5, 50, 
        51, 7, 9, 7, 0, 5, 19, 13, 2, 6, 
        6, 26, 27, 1, 2, 10, 5, 54, 55, 13, 
        4, 13, 0, 6, 20, 12, 2, 6, 6, 24, 
        25, 1, 2, 10, 5, 52, 53, 12, 4, 12, 
        0, 6
    };

    /**
     * Nine groups of four. The third value of each group counts 0 to 8 and the fourth is always 0.
     */
    public static final int keyMap[] = {
        26, 54, 0, 0, 27, 55, 1, 0, 28, 56, 
        2, 0, 29, 52, 3, 0, 30, 48, 4, 0, 
        31, 49, 5, 0, 32, 53, 6, 0, 33, 51, 
        7, 0, 34, 50, 8, 0
    };

    /**
     * Fourteen records of eight, with first values 39 to 52. Unlike the other tables this array is
     * not final, so the reference itself can be reassigned.
     */
    public static int itemDefaults[] = {
        39, 5, 6, 10, 10, 10, 100, 80, 40, 4, 
        6, 10, 10, 10, 100, 80, 41, 1, 6, 10, 
        10, 10, 100, 80, 42, 0, 6, 10, 10, 10, 
        100, 80, 43, 3, 6, 8, 8, 10, 100, 75, 
        44, 2, 6, 8, 8, 10, 100, 75, 45, 7, 
        6, 10, 10, 10, 100, 80, 46, 6, 6, 8, 
        8, 10, 100, 75, 47, 11, 6, 6, 6, 10, 
        100, 70, 48, 10, 6, 6, 6, 10, 100, 70, 
        49, 9, 6, 6, 6, 10, 100, 70, 50, 8, 
        6, 6, 6, 10, 100, 70, 51, 13, 6, 8, 
        8, 10, 100, 75, 52, 12, 6, 6, 6, 10, 
        100, 70
    };

    /**
     * Three ascending values.
     */
    public static final int thresholds[] = {
        145, 155, 160
    };

    public static final int colors[] = {
        50, 70, 1000
    };

    public static final int timings[] = {
        37639, 14733332, 10820352, 16488710
    };

    /**
     * Each entry is smaller than the entry at the same index in delayLimits, for example 10
     * against 20.
     */
    public static final int delays[] = {
        10, 30, 60
    };

    public static final int delayLimits[] = {
        20, 50, 120
    };
}
