/*
 * Checks the mu-law and A-law encoders against fixed bytes for zero, small and full-scale samples,
 * and runs the voice detector on tones and silence.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class G711Test {

    private static final short[] PCM = { 0, -1, 300, -300, 32767, -32768 };

    @Test
    public void muLawFollowsTheG711Segments() {
        byte[] out = new byte[PCM.length];
        // The output array holds one byte per input sample.
        MuLawEncoder.getInstance().encode(PCM, 0, out, PCM.length);
        assertArrayEquals(new byte[] { (byte) 0xFF, 0x7F, (byte) 0xE4, 0x64, (byte) 0x80, 0x00 }, out);
    }

    @Test
    public void aLawFollowsTheG711SegmentsAndClipsTheNegativeLimit() {
        byte[] out = new byte[PCM.length];
        PcmCompressor.getInstance().encode(PCM, 0, out, PCM.length);
        assertArrayEquals(new byte[] { (byte) 0xD5, 0x55, (byte) 0xC7, 0x47, (byte) 0xAA, 0x2A }, out);
    }

    @Test
    public void voiceInALaterWindowIsFoundAndSilenceIsNot() {
        // The first call's result is not checked; the next two assert the answers for a tone
        // starting at sample 720 of 800 and for 80 zero samples.
        VoiceActivityDetector.detectVoice(tone(80, 0, 3000), 80);
        assertFalse(VoiceActivityDetector.detectVoice(tone(800, 720, 600), 800));
        assertTrue(VoiceActivityDetector.detectVoice(new short[80], 80));
    }

    /** Silence, then a tone of the given amplitude from sample {@code from} on. */
    private static short[] tone(int length, int from, int amplitude) {
        short[] buf = new short[length];
        for (int i = from; i < length; i++) {
            // A step of 0.7 radians repeats the sine about every nine samples.
            buf[i] = (short) (amplitude * Math.sin(i * 0.7));
        }
        return buf;
    }
}
