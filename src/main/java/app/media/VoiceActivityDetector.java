package app.media;

/**
 * All state is static: every caller shares one peak and floor history, and the first window seeds
 * it.
 */
public class VoiceActivityDetector {
	private static double peak_level;
	private static double floor_running_avg;
	private static double scale = 1.0001;
	private static boolean firstRun = true;
	private static double hysteresisConstantMaxMin = 0.95;

	/**
	 * Analyzes the signal in windows of 80 samples
	 * 
	 * @param buf
	 *            incoming signal in shorts
	 * @param len
	 *            length of input buffer
	 * @return false as soon as a window rises above the threshold, true otherwise
	 */
	public static boolean detectVoice(short[] buf, int len) {
		int windowSize = 80;

		// Each window reads 80 samples even past len, so buf must hold len rounded up to a
		// multiple of 80.
		for (int i = 0; i < len;) {

			double intermediate_sum = 0.0;
			int windowEnd = (i + windowSize);

			// 1. Compute Window RMS
			for (; i < windowEnd;) {
				float windowSizeRecip = (float) 1.0 / (float) windowSize;
				double windowSample = buf[i];
				// may have subject to loss in precision
				intermediate_sum += (long) (((long) (windowSample * windowSample)) * windowSizeRecip);

				i++;
			}
			long rms = (long) Math.pow(intermediate_sum, 0.5);

			// 2-4. Compute New Peak & Floor Values
			if (firstRun) {
				peak_level = rms;
				floor_running_avg = 100;
				firstRun = false;
			}

			// 2. Compute New Peak Value
			if (rms > peak_level) {
				peak_level = rms;
			}

			// 3. Compute New Floor Value
			if (rms < floor_running_avg) {
				// A zero RMS resets the floor to 100, not 0.
				if ((int) rms == 0) {
					floor_running_avg = 100;
				} else {
					floor_running_avg = rms;
				}
				scale = 1.0001;
			} else {
				// Each window without a new minimum compounds the factor by 0.01%, so the floor
				// creeps upward until a quieter window resets it.
				scale = (scale * 1.0001);
			}

			// 4. Adapt New Hysteresis Value; this window's threshold still uses the previous one
			double previousHysteresis = hysteresisConstantMaxMin;
			// While peak_level is 0 this is -Infinity; double division does not throw.
			hysteresisConstantMaxMin = (peak_level - floor_running_avg)
					/ peak_level;
			// 5. Threshold Value
			long threshold = (long) (floor_running_avg
					* previousHysteresis + peak_level
					* (1 - previousHysteresis));
			boolean aboveThreshold = rms > threshold;
			floor_running_avg = (floor_running_avg * scale);
			if (aboveThreshold) {
				// 6. Return Value
				return false;
			}

		} // 7. Stop
		return true;
	}
}
