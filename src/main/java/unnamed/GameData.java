/*
 * Holds the game's lookup tables as public static fields that other code reads by index. The class
 * has no methods, only a static initializer. Some tables are filled where they are declared and
 * the rest in the static block. npcAnimations, npcFrames, npcAttackBoxes, npcBodyBoxes, stageData
 * and taskTexts start as null, so indexing them fails until something assigns them. Unit reads
 * speeds, levelIndex, animTable, damageCurves and npcAnimations, indexing most of them by its kind
 * value 0..7.
 */
package unnamed;

public final class GameData {
    /**
     * Indexed by Unit.kind. A walking Unit moves this many units per tick along X and one fewer
     * along Y, so kind 7 moves 10 horizontally and 9 vertically.
     */
    public static byte[] speeds = new byte[]{5, 5, 4, 5, 4, 5, 5, 10};
    public static String[] menuTexts = new String[]{"\u65b0\u7684\u5f00\u59cb", "\u7ee7\u3000\u3000\u7eed", "\u6e38\u620f\u8bbe\u7f6e", "\u5e2e\u3000\u3000\u52a9", "\u5173\u3000\u3000\u4e8e", "\u9000\u3000\u3000\u51fa"};
    /**
     * Indexed [kind][state][frame]. Element [1] of a frame is the tick count that Unit loads into
     * frameTimer, and the number of frames in a state decides when Unit switches to its queued
     * state.
     */
    public static short[][][][] npcAnimations = null;
    public static short[][][][] npcFrames = null;
    public static byte[][] npcAttackBoxes = null;
    public static byte[][] npcBodyBoxes = null;
    public static short[][][] stageData = null;
    /**
     * A flattened 8-by-9 table read at kind * 9 + state, giving 72 entries for kinds 0..7 and
     * states 0..8. A value is a row of damageCurves, or -1 for no curve. For example, kind 0 in
     * state 4 reads index 4, which is 2, so that state uses damageCurves[2] = {0, 0, 2}.
     */
    public static byte[] animTable = new byte[]{-1, -1, -1, -1, 2, 0, 1, -1, -1, -1, -1, -1, -1, -1, 0, 1, -1, -1, -1, -1, -1, -1, -1, 3, 4, -1, -1, -1, -1, -1, -1, -1, 5, 6, -1, -1, -1, -1, -1, -1, -1, 7, 8, -1, -1, -1, -1, 11, -1, 12, 9, 10, -1, -1, -1, -1, -1, -1, -1, 0, 1, -1, -1, -1, -1, -1, -1, -1, 0, 1, -1, -1};
    /**
     * Per-step X offsets that Unit adds in its default movement branch, multiplied by facingSign.
     * Steps past the end of a row add 0. For example, row 1 with facing 1 (sign -1) pushes +4 at
     * step 1 and +10 at step 2.
     */
    public static byte[][] damageCurves = new byte[][]{{0, -3, -1}, {0, -4, -10, -8, -7, -6, -5, -4, -4, -3, -2, -1}, {0, 0, 2}, {0, -3, -1}, {0, -12, -10, -8, -6, -4, -4, -3, -2, -2, -1, -1}, {0, -3, -1}, {0, -14, -10, -8, -6, -4, -4, -3, -2, -2, -1, -1}, {0, -3, -1}, {0, -10, -9, -8, -8, -7, -7, -6, -6, -5, -5, -3, -1, -1}, {0, -3, -1}, {0, -8, -8, -7, -7, -6, -6, -5, -5, -3, -2, -1, -1}, {0, 0, 0, 0, 0, 0, 0, -1}, {0, 0, 0, 0, 0, 0, -8}};
    public static String[] npcNames = new String[]{"0_0", "0_1", "1_0", "2_0", "3_0", "6_0", "0_2", "0_3"};
    /**
     * Unit.spawn copies entry kindIndex into level. Level 0 gives a 50-tick reload time and allows
     * a direct switch from state 0 to state 1. Level 3 makes state 3 move by stepTable.
     */
    public static byte[] levelIndex = new byte[]{0, 0, 1, 2, 3, 4};
    public static String[] starLabels = new String[]{"1\u661f", "2\u661f", "3\u661f", "4\u661f", "5\u661f", "6\u661f", "7\u661f"};
    /**
     * Has 56 entries in seven groups of eight. Every eighth entry (indices 7, 15, ..., 55) is 1
     * and the rest are 0.
     */
    public static final byte[] stageTypes = new byte[]{0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1};
    /**
     * Read as repeating groups of four values. In the groups listed here, the first and third
     * values are 0, the second is 1 or 2, and the fourth varies.
     */
    public static short[] stageInfo = new short[]{0, 1, 0, 100, 0, 1, 0, 50, 0, 1, 0, 120, 0, 1, 0, 200, 0, 1, 0, 250, 0, 1, 0, 400, 0, 1, 0, 300, 0, 1, 0, 450, 0, 1, 0, 50, 0, 1, 0, 50, 0, 1, 0, 260, 0, 1, 0, 220, 0, 1, 0, 310, 0, 1, 0, 550, 0, 1, 0, 300, 0, 2, 0, 750, 0, 1, 0, 100, 0, 1, 0, 200, 0, 1, 0, 100, 0, 1, 0, 150, 0, 1, 0, 220, 0, 1, 0, 360, 0, 1, 0, 340, 0, 2, 0, 780, 0, 1, 0, 200, 0, 1, 0, 420, 0, 1, 0, 480, 0, 1, 0, 500, 0, 1, 0, 560, 0, 1, 0, 620, 0, 1, 0, 450, 0, 2, 0, 5000, 0, 1, 0, 320, 0, 1, 0, 380, 0, 1, 0, 320, 0, 1, 0, 460, 0, 1, 0, 480, 0, 1, 0, 260, 0, 1, 0, 560, 0, 1, 0, 700, 0, 1, 0, 150, 0, 1, 0, 150, 0, 2, 0, 700, 0, 2, 0, 720, 0, 2, 0, 540, 0, 2, 0, 600, 0, 2, 0, 680, 0, 2, 0, 1000, 0, 1, 0, 120, 0, 1, 0, 120, 0, 2, 0, 620, 0, 2, 0, 870, 0, 2, 0, 560, 0, 2, 0, 960, 0, 2, 0, 610, 0, 2, 0, 1000};
    public static String[] taskTexts = null;
    /**
     * Holds four sequences of two-byte pairs whose second value is always 1. The first values run
     * from 0 to 11 across the sequences, and 2 and 6 are reused.
     */
    public static byte[][][] effectAnimations = new byte[][][]{{{0, 1}, {1, 1}, {2, 1}}, {{3, 1}, {4, 1}, {2, 1}}, {{5, 1}, {6, 1}, {7, 1}, {6, 1}}, {{8, 1}, {9, 1}, {10, 1}, {11, 1}}};
    public static short[] hpStats;
    public static short[][] attackStats;
    public static short[] rewardStats;
    public static short[] extraStats;
    public static String[] messages;
    public static String[] categories;
    public static String[] statusLabels;
    public static int[] colors;
    public static String[] tips;
    public static short[][] stageGrid;
    /**
     * A blank final, so the static block must assign it exactly once. The same holds for
     * depositRates.
     */
    public static final int[] rewardRates;
    public static final int[] depositRates;
    public static short[] tabX;
    public static short[] hitEffectOffsets;

    static {
        String[] pauseMenuTexts = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u67e5\u770b\u5e2e\u52a9", "\u56de\u4e3b\u9009\u5355"};
        byte[][][] rawSkills = new byte[][][]{{{15, 0, -3, -31, 7}}, {{14, 0, -4, -33, 7}}, {{9, 0, 0, -29, 7}}, {{16, 0, -8, -26, 7}, {15, 0, -3, -31, 7}}, {{16, 0, -14, -26, 7}, {14, 0, -4, -33, 7}}, {{19, 0, 0, 0, 6}}, {{19, 0, 0, 2, 6}}, {{19, 0, 0, 4, 6}}, {{24, 0, 0, 0, 6}}, {{24, 0, 0, -3, 6}}, {{24, 0, 0, -6, 6}}, {{24, 0, 0, -9, 6}}};
        // Has twelve entries, fixed here in the static initializer rather than at the declaration.
        hpStats = new short[]{1000, 1000, 800, 100, 700, 80, 600, 50, 2400, 100, 6000, 1000};
        // Has eight rows of four values each.
        attackStats = new short[][]{{4, 20, 30, 70}, {2, 30, 50, 100}, {20, 30, 30, 30}, {20, 60, 0, 0}, {20, 90, 0, 0}, {50, 200, 300, 300}, {3, 60, 70, 120}, {4, 100, 100, 100}};
        rewardStats = new short[]{0, 0, 10, 6, 8, 4, 5, 2, 1200, 0};
        extraStats = new short[]{0, 0, 5, 2, 4, 2, 4, 2, 200, 0};
        messages = new String[]{"\u529f\u80fd\u672a\u5f00\u542f\uff01", "\u5f39\u836f\u4e0d\u8db3\uff01", "\u52a0\u6ee1\u5f39\u836f\uff01", "\u4efb\u52a1\u5b8c\u6210\uff01", "\u4efb\u52a1\u5931\u8d25\uff01", "\u4efb\u52a1\u5f00\u59cb\uff01", "\u5df2\u653e\u5f03\u4efb\u52a1\uff01", "\u5df2\u63a5\u53d7\u4efb\u52a1\uff01", "\u901a\u7f09\u503c\u6e05\u7a7a\uff01", "\u6e38\u620f\u5df2\u4fdd\u5b58\uff01", "\u83b7\u5f97\u91d1\u94b1:", "\u83b7\u5f97\u58f0\u671b:", "\u79bb\u5f00\u4f63\u5175\u533a\uff01", "\u6211\u53ef\u6ca1\u505a\u4ec0\u4e48\uff01", "\u6062\u590d\u5c11\u91cf\u751f\u547d", "\u5df2\u5b8c\u6210\u5168\u90e8\u4e3b\u7ebf\uff01", "\u8bf7\u8fd4\u56de\u57fa\u5730", "\u8bf7\u8fd4\u56de\u57fa\u5730", "\u8bad\u7ec3\u5f00\u59cb\uff01", "\u8bad\u7ec3\u5b8c\u6210\uff01", "\u653e\u5f03\u8bad\u7ec3\uff01", "\u8bad\u7ec3\u5c1a\u672a\u5168\u90e8\u5b8c\u6210\uff01", "\u91d1\u94b1\u4e0d\u8db3", "", "\u65b0\u7684\u4efb\u52a1\u5f00\u542f\uff01", "\u8bf7\u5347\u7ea7\u6280\u80fd!", "\u8840\u91cf\u5df2\u6ee1", "\u4f53\u529b\u5df2\u6ee1", "\u8bf7\u4e0e\u6559\u5b98\u5bf9\u8bdd\uff01", "\u4efb\u52a1\u672a\u5f00\u542f"};
        categories = new String[]{"\u5c5e\u6027", "\u6280\u80fd", "\u4efb\u52a1"};
        statusLabels = new String[]{"\u4efb\u52a1\u63a5\u5f85", "\u5347\u7ea7\u63a5\u5f85", "\u6062\u590d\u63a5\u5f85", "", ""};
        // Each value fits in 24 bits, the packed 0xRRGGBB form. The last two are 0, in the same
        // positions where the last two statusLabels entries are empty.
        colors = new int[]{11927318, 16768373, 10585790, 0, 0};
        String[][] hintTexts = new String[][]{{"\u5411\u4e0a\u79fb\u52a8", "\u5411\u4e0b\u79fb\u52a8", "\u5411\u5de6\u79fb\u52a8", "\u5411\u53f3\u79fb\u52a8", "\u653b\u51fb"}, {"\u63099\u5207\u6362\u624b\u67aa"}, {"\u5bfb\u627e\u996e\u6599"}, {"\u5de6\u952e\u67e5\u770b\u5c5e\u6027"}, {"\u8bf7\u6309\u5de6\u952e"}};
        tips = new String[]{"\u4f18\u5148\u6d88\u706d\u7528\u67aa\u7684\u654c\u4eba", "\u53ca\u65f6\u6446\u8131\u88ab\u56f4\u653b\u5c40\u9762", "\u5c1d\u8bd5\u5e76\u719f\u6089\u5404\u79cd\u6b66\u5668", "\u6253\u4e0d\u8fc7\u5c31\u6362\u79cd\u6b66\u5668\u6253", "\u6d88\u706d\u654c\u4eba\u83b7\u5f97\u91d1\u94b1\u548c\u58f0\u671b", "\u4e3b\u7ebf\u4efb\u52a1\u53ea\u80fd\u505a\u4e00\u6b21", "\u652f\u7ebf\u4efb\u52a1\u53ef\u53cd\u590d\u5b8c\u6210", "\u5148\u505a\u652f\u7ebf\u4efb\u52a1\u540e\u63a5\u4e3b\u7ebf\u4efb\u52a1", "\u90e8\u5206\u4efb\u52a1\u56f0\u96be\u6a21\u5f0f\u4f1a\u83b7\u5f97\u52cb\u7ae0", "\u52cb\u7ae0\u7528\u5728\u9ad8\u7b49\u7ea7\u5f3a\u5316", "\u5de6\u8f6f\u952e\u53ef\u67e5\u770b\u5c5e\u6027", "\u5347\u7ea7\u4f1a\u8ba9\u81ea\u5df1\u66f4\u5f3a", "\u67aa\u6218\u4efb\u52a1\u5b50\u5f39\u65e0\u9650"};
        // A 7-by-8 grid where entry [r][c] equals 24 * r + 3 * c. For example, [2][5] is 48 + 15 =
        // 63.
        stageGrid = new short[][]{{0, 3, 6, 9, 12, 15, 18, 21}, {24, 27, 30, 33, 36, 39, 42, 45}, {48, 51, 54, 57, 60, 63, 66, 69}, {72, 75, 78, 81, 84, 87, 90, 93}, {96, 99, 102, 105, 108, 111, 114, 117}, {120, 123, 126, 129, 132, 135, 138, 141}, {144, 147, 150, 153, 156, 159, 162, 165}};
        // rewardRates and depositRates line up by position, so each is three values read with the
        // same index 0..2.
        rewardRates = new int[]{100, 150, 200};
        depositRates = new int[]{10, 20, 30};
        tabX = new short[]{32, 64, 96};
        hitEffectOffsets = new short[]{3, 22, 88, 22};
    }
}
