/*
 * Gives the rest of the program bounded random numbers from one shared Random, percentage rolls,
 * call-count triggers and an integer power. Both tick methods keep static counters, so every
 * caller shares them.
 */
package unnamed;

import java.util.Random;

/**
 * 随机数生成和概率触发工具类。
 * 提供绝对值随机数、范围随机数、有符号随机数、百分比概率判定、
 * 每N次触发判定，以及幂运算等基本工具方法。
 * 静态初始化块中构造两张数值表，但未被使用。
 */
public final class RandomUtil {
    private static Random random = new Random();
    private static int everyCounter = 0;
    private static int fiftyCounter = 0;
    private static final int[] levelThresholds = {64, 173, 472, 1285, 3494};

    static {
        short[] stepTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10,
                11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
                21, 22, 23, 25, 26, 27, 28, 29, 30, 31,
                32, 32, 33, 34, 35, 36, 37, 38, 39, 40,
                41, 41, 42, 43, 44, 45, 46, 46, 47, 48,
                49, 49, 50, 51, 51, 52, 53, 53, 54, 54,
                55, 55, 56, 57, 57, 58, 58, 58, 59, 59,
                60, 60, 60, 61, 61, 61, 62, 62, 62, 62,
                63, 63, 63, 63, 63, 63, 63, 63, 63, 63,
                64};
        int[] growthTable = {0, 0, 1, 2, 3, 5, 6, 7, 8, 9,
                10, 11, 13, 14, 15, 16, 17, 18, 20, 21,
                22, 23, 25, 26, 27, 29, 30, 31, 33, 34,
                36, 37, 39, 40, 42, 43, 45, 47, 49, 50,
                52, 54, 56, 58, 60, 62, 65, 67, 69, 72,
                74, 77, 80, 83, 86, 89, 93, 96, 100, 104,
                108, 113, 117, 122, 128, 134, 140, 147, 154, 162,
                171, 180, 191, 202, 216, 230, 247, 266, 288, 314,
                345, 382, 428, 486, 561, 664, 813, 1046, 1465, 2444,
                7333, 33554431};
    }

    public static int nextAbsInt(int range) {
        // The remainder lies in -(range-1)..range-1 and abs folds it into 0..range-1; range 100
        // and a draw of -257 give 57. range must not be 0.
        return Math.abs(random.nextInt() % range);
    }

    public static int randomInRange(int min, int max) {
        // Inclusive at both ends: min 3 and max 5 use modulus 3, giving 3, 4 or 5.
        return min + Math.abs(random.nextInt() % (max + 1 - min));
    }

    public static int randomSigned(int magnitude) {
        // The zero guard avoids a division by zero; otherwise the result keeps the sign of the
        // draw, in -(magnitude-1)..magnitude-1.
        if (magnitude == 0) {
            return 0;
        }
        return random.nextInt() % magnitude;
    }

    public static boolean rollPercent(int percentage) {
        // Percentages of 100 or more always pass, and 0 or less never do.
        return nextAbsInt(100) < percentage;
    }

    public static boolean tickEvery(int n) {
        // One counter serves every n, so true comes on the n-th call since the last true from any
        // caller; n = 3 gives false, false, true.
        everyCounter++;
        if (everyCounter >= n) {
            everyCounter = 0;
            return true;
        }
        return false;
    }

    public static boolean tickFifty(int n) {
        // The period is fixed at 50 calls on a separate counter, whatever n is passed.
        fiftyCounter++;
        if (fiftyCounter >= 50) {
            fiftyCounter = 0;
            return true;
        }
        return false;
    }

    public static final int power(int base, int exponent) {
        // Recurses once per exponent step; exponents of 0 or below give 1 and overflow wraps
        // silently, e.g. power(3, 4) = 81.
        if (exponent > 0) {
            return base * power(base, exponent - 1);
        }
        return 1;
    }
}
