package app.media2;

import java.util.Random;

/** Random numbers for padding. */
public class RandomUtils {
    private static final Random random = new Random();

    /** A random value between the two bounds, inclusive, in either order. */
    public static int randomInRange(int a, int b) {
        int lo = Math.min(a, b);
        int hi = Math.max(a, b);
        return lo + random.nextInt(hi - lo + 1);
    }
}
