package com.elvalio.itelmobiledialer.media;

import org.jitsi.impl.neomedia.codec.audio.g729.JavaDecoder;
import org.jitsi.impl.neomedia.codec.audio.g729.JavaEncoder;

import java.util.Collections;

import javax.media.Buffer;
import javax.media.format.AudioFormat;

/**
 * G.729 for the call's media: 80 samples (10 ms at 8 kHz) to one 10-byte frame and back. The codec
 * is libjitsi's pure-Java G.729; it has no Annex B, so a 2-byte SID frame decodes to silence.
 */
public class AudioInterface {
	public static final int FRAME_SAMPLES = 80;
	public static final int FRAME_BYTES = 10;

	private static AudioInterface instance;

	private final JavaEncoder encoder = new JavaEncoder();
	private final JavaDecoder decoder = new JavaDecoder();
	private final Buffer encIn = new Buffer(), encOut = new Buffer();
	private final Buffer decIn = new Buffer(), decOut = new Buffer();
	private final byte[] pcmBytes = new byte[FRAME_SAMPLES * 2];

	public synchronized static AudioInterface getInstance() {
		if (instance == null) {
			instance = new AudioInterface();
		}
		return instance;
	}

	private AudioInterface() {
		AudioFormat linear = new AudioFormat(AudioFormat.LINEAR, 8000, 16, 1, AudioFormat.LITTLE_ENDIAN,
				AudioFormat.SIGNED);
		AudioFormat g729 = new AudioFormat(AudioFormat.G729_RTP, 8000, AudioFormat.NOT_SPECIFIED, 1);
		try {
			encoder.setInputFormat(linear);
			encoder.setOutputFormat(g729);
			// one frame per call instead of the encoder's default two
			encoder.setAdvancedAttributes(Collections.singletonMap("ptime", "10"));
			encoder.open();
			decoder.setInputFormat(g729);
			decoder.setOutputFormat(linear);
			decoder.open();
		} catch (Exception e) {
			throw new IllegalStateException("G.729 codec", e);
		}
	}

	/**
	 * Decodes one frame at in[inOff]: 10 bytes give 80 samples at out[outOff]; a shorter (SID)
	 * frame gives 80 samples of silence.
	 */
	public void decode(byte[] in, int inOff, int inLen, short[] out, int outOff) {
		if (inLen < FRAME_BYTES) {
			java.util.Arrays.fill(out, outOff, outOff + FRAME_SAMPLES, (short) 0);
			return;
		}
		synchronized (decoder) {
			decIn.setData(in);
			decIn.setOffset(inOff);
			decIn.setLength(FRAME_BYTES);
			decIn.setFlags(0);
			decOut.setLength(0);
			decoder.process(decIn, decOut);
			byte[] pcm = (byte[]) decOut.getData();
			int off = decOut.getOffset();
			for (int i = 0; i < FRAME_SAMPLES; i++) {
				out[outOff + i] = (short) ((pcm[off + 2 * i] & 0xff) | (pcm[off + 2 * i + 1] << 8));
			}
		}
	}

	/**
	 * Encodes 80 samples from pcm[pcmOff] into one 10-byte frame at out[outOff]; returns 10.
	 */
	public int encode(short[] pcm, int pcmOff, byte[] out, int outOff) {
		synchronized (encoder) {
			for (int i = 0; i < FRAME_SAMPLES; i++) {
				pcmBytes[2 * i] = (byte) pcm[pcmOff + i];
				pcmBytes[2 * i + 1] = (byte) (pcm[pcmOff + i] >> 8);
			}
			encIn.setData(pcmBytes);
			encIn.setOffset(0);
			encIn.setLength(pcmBytes.length);
			encIn.setFlags(0);
			encOut.setLength(0);
			encOut.setOffset(0);
			encoder.process(encIn, encOut);
			System.arraycopy((byte[]) encOut.getData(), encOut.getOffset(), out, outOff, FRAME_BYTES);
			return FRAME_BYTES;
		}
	}
}
