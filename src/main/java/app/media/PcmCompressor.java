/*
 * Stateless singleton encoder that maps each 16-bit PCM sample to one byte. It finds the first
 * CompandingTables.segmentEnds bound that the sample's magnitude fits, packs that index with four
 * shifted bits, and XORs the result with a sign mask.
 */
package app.media;

public class PcmCompressor {

	public static PcmCompressor instance;

	private PcmCompressor() {
	}

	public synchronized static PcmCompressor getInstance() {
		if (PcmCompressor.instance == null) {
			PcmCompressor.instance = new PcmCompressor();
		}
		return PcmCompressor.instance;
	}

	public int encode(short pcmSamples[], int offset, byte encodedData[], int length) {
		int encodedPos = 0;
		for (int i = offset; i < offset + length; i++) {
			int sample = pcmSamples[encodedPos++];
			int mask = 0xD5; // mask for non-negative samples
			if (sample < 0) {
				sample = -sample;
				mask = 0xd5 & 0x7f; // mask for negative samples
			}

			int numBits;
			for (numBits = 0; numBits < 8; numBits++) {
				if (sample <= CompandingTables.segmentEnds[numBits])
					break;
			}

			// Magnitudes beyond every bound, such as 32768 from negating -32768, get the saturated
			// code.
			if (numBits >= 8) {
				encodedData[i] = (byte) (0x7F ^ mask);
				continue;
			}
			// Example: a sample of 336 fits segment 1 (0x1ff), giving 0x10. It is shifted right by
			// 4 to give 21, whose low nibble is 5, so the value is 0x15. XOR with 0xD5 gives 0xC0.
			int segmentIndex = numBits << 4;
			if (numBits > 0)
				numBits += 3;
			else
				numBits = 4;
			segmentIndex |= (sample >> numBits) & 0xf;
			encodedData[i] = (byte) (segmentIndex ^ mask);
		}

		return length;
	}
}
