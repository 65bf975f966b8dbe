package app.media2;

import java.util.concurrent.ThreadLocalRandom;

public final class RandomUtils {
	private RandomUtils() {
	}

	/**
	 * A random value from base to base + range, both included: the padded length of a message of
	 * base bytes.
	 */
	public static int randomInRange(int range, int base) {
		return base + ThreadLocalRandom.current().nextInt(Math.max(range, 0) + 1);
	}
}
