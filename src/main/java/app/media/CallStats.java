package app.media;

/**
 * Call statistics defaults read when the call screen opens.
 */
public final class CallStats {
	public static int defaultValue = 0;

	private CallStats() {
	}
}
