package itool.ads.util;

import java.util.Random;

/**
 * Stand-in for the itool.ads ad SDK, which no registry serves: the random start index of the
 * shuffle buttons.
 */
public class RandomUtil {
    private static final Random random = new Random();

    /** Returns a random index from min (inclusive) to max (exclusive). */
    public static int randomIndex(int min, int max) {
        return min + random.nextInt(max - min);
    }
}
