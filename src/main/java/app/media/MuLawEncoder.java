/*
 * Converts 16-bit PCM samples to 8-bit mu-law bytes through a lazily created shared instance.
 */
package app.media;

public class MuLawEncoder {
	public static MuLawEncoder instance;

	private MuLawEncoder() {
	}

	public synchronized static MuLawEncoder getInstance() {
		if (instance == null)
			instance = new MuLawEncoder();
		return instance;
	}

	/**
	 * Input is read from index 0 but output is written from offset; the 132 bias and segment
	 * search give a 3-bit segment and 4-bit mantissa, and XOR with the mask leaves the top bit set
	 * only for non-negative samples, while values past the last segment clip to the maximum code.
	 */
	public int encode(short[] Pcm16Bit, int offset, byte[] MuLaw, int length) {
		int ulaw, p = 0;
		int pcm_val;

		for (int i = offset; i < offset + length; i++) {
			pcm_val = Pcm16Bit[p++];
			int mask;
			if (pcm_val < 0) {
				pcm_val = 132 - pcm_val;
				mask = 0x7F;
			} else {
				pcm_val += 132;
				mask = 0xFF;
			}

			int seg;
			for (seg = 0; seg < 8; seg++) {
				if (pcm_val <= CompandingTables.segmentEnds[seg])
					break;
			}
			if (seg >= 8) {
				ulaw = 0x7F ^ mask;
			} else {
				ulaw = (seg << 4) | ((pcm_val >> (seg + 3)) & 0xF);
				ulaw = ulaw ^ mask;
			}
			MuLaw[i] = (byte) ulaw;
		}
		return length;
	}
}
