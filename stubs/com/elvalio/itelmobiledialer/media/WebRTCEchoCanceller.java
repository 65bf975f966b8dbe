package com.elvalio.itelmobiledialer.media;

import android.media.AudioManager;
import android.media.audiofx.AcousticEchoCanceler;

/**
 * Stand-in for the native WebRTC echo canceller (no served package offers one for Android). It
 * keeps the far-end reference that the player feeds it and passes the captured audio through
 * unchanged; the echo is removed by the platform AcousticEchoCanceler on the record session, where
 * the device has one.
 */
public class WebRTCEchoCanceller {
	private static WebRTCEchoCanceller instance;

	private final short[] farEnd = new short[80 * 50];
	private int farEndPos = 0;
	private AcousticEchoCanceler platformCanceller;

	public synchronized static WebRTCEchoCanceller getInstance(AudioManager audioManager) {
		if (instance == null) {
			instance = new WebRTCEchoCanceller();
		}
		return instance;
	}

	/** Keeps frames * 80 played samples as the far-end reference. */
	public synchronized void feedPlayerDataPJ(short[] pcm, int frames) {
		for (int i = 0; i < frames * 80; i++) {
			farEnd[farEndPos] = pcm[i];
			farEndPos = (farEndPos + 1) % farEnd.length;
		}
	}

	public synchronized void resetEchoCancellerPJ() {
		java.util.Arrays.fill(farEnd, (short) 0);
		farEndPos = 0;
	}

	/** Turns the platform canceller on for the record session, where one is present. */
	public synchronized void attachRecordSession(int audioSessionId) {
		release();
		if (AcousticEchoCanceler.isAvailable()) {
			platformCanceller = AcousticEchoCanceler.create(audioSessionId);
			if (platformCanceller != null) {
				platformCanceller.setEnabled(true);
			}
		}
	}

	public synchronized void release() {
		if (platformCanceller != null) {
			platformCanceller.release();
			platformCanceller = null;
		}
	}
}
