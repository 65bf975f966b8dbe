/*
 * Plays received voice packets on its own thread. getInstance creates one player, whose
 * constructor builds an 8 kHz mono 16-bit AudioTrack and a PriorityPacketQueue and then starts
 * run(). Receivers push packets with enqueue; run() dequeues them, drops stale sequences, splits
 * each payload into chunks and passes every chunk to playFrame. playFrame decodes, optionally
 * amplifies, writes to the track, feeds the echo canceller and dumps both streams to files.
 * startPlayback and stopPlayback bracket a call and swap the audio mode, onMediaSuspended plays
 * the looping ringback asset, and release stops the loop and clears the singleton.
 */
package app.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import app.logging.AppLogger;

import com.elvalio.itelmobiledialer.media.AudioInterface;
import com.elvalio.itelmobiledialer.media.PriorityPacketQueue;
import com.elvalio.itelmobiledialer.media.WebRTCEchoCanceller;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressLint("NewApi")
public class CallStatsHolder extends Thread {
	private AudioTrack audioTrack;
	/**
	 * Decode target; playFrame, amplify and the dump only use its first FRAME_SAMPLES entries.
	 */
	private short pcmBuffer[] = new short[480];
	private int decodeOffset = 0;
	/**
	 * Number of chunks counted for the last played packet; run() passes it to RtpReceiver.addBytes
	 * when the next sequence shows a gap.
	 */
	private int chunkCount;
	private SIPProvider provider;
	private WebRTCEchoCanceller echoCanceller;
	private float maxVolume;
	/**
	 * Volatile because release() clears it from another thread while run() tests it on every loop
	 * pass.
	 */
	private volatile boolean running = false;
	private static CallStatsHolder instance;
	private PriorityPacketQueue packetQueue;
	private AudioInterface audioInterface;
	private AudioManager audioManager;
	byte[] decodeBuffer = new byte[800];
	private int jitterBufferLength;
	/**
	 * Counts consecutive out-of-order sequences and drops back to 0 on the first in-order packet.
	 */
	private int gapCount = 0;
	/**
	 * -1 means nothing has played yet; otherwise it holds the sequence of the last fully played
	 * packet.
	 */
	public static volatile int lastPlayedSeq = -1;

	/**
	 * Set by the constructor to 20 or 30 and passed to every PriorityPacketQueue that is created,
	 * including the one in init().
	 */
	private static int framesPerPacket = 100;

	/**
	 * Incremented by amplify() once for each sample it saturates.
	 */
	public static int clippedSamples;

	// Stashing variables for Ringback Tone
	byte[] ringbackTone;
	/**
	 * Read position in ringbackTone; playRingbackChunk advances it by FRAME_BYTES and wraps it to
	 * 0.
	 */
	private int ringbackOffset = 0;
	private int ringbackLength = 0;
	/**
	 * Audio mode captured by startPlayback and restored by stopPlayback.
	 */
	private int savedAudioMode;

	// File Dump
	private File playedToneFile = null;
	private File receivedToneFile = null;
	/**
	 * Dump streams opened at the start of run() and closed after its loop ends; while null, the
	 * dumps are skipped.
	 */
	private OutputStream playedOutput = null;
	private OutputStream receivedOutput = null;
	/**
	 * Holds one frame of played PCM, 80 samples times 2 bytes, for the file dump.
	 */
	byte[] playedBytes = new byte[160];

	/**
	 * Synchronized on the class, as release() is, so the singleton is not built twice or cleared
	 * while it is being built. A provider passed after the first call is ignored.
	 */
	public synchronized static CallStatsHolder getInstance(SIPProvider provider) {
		if (CallStatsHolder.instance == null) {
			CallStatsHolder.instance = new CallStatsHolder(provider);
		}
		return CallStatsHolder.instance;
	}

	private CallStatsHolder(SIPProvider provider) {

		super("MediaDataPlayer");
		this.provider = provider;

		// The provider's context must be set before this point, because it supplies both the
		// AudioManager and, later, the assets and files directory.
		audioManager = (AudioManager) provider.context.getSystemService(Context.AUDIO_SERVICE);
		int outgoingFramePerPacket = SIPProvider.getStunInfo().OUTGOING_FRAME_PER_PACKET;

		echoCanceller = WebRTCEchoCanceller.getInstance(audioManager);
		audioInterface = AudioInterface.getInstance();
		// 8000 Hz, mono, 16-bit PCM stream with a buffer twice the platform minimum.
		audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2,
				AudioTrack.MODE_STREAM);

		maxVolume = AudioTrack.getMaxVolume();
		audioTrack.setStereoVolume(maxVolume, maxVolume);
		jitterBufferLength = SIPProvider.getStunInfo().jitterBufferLength;

		// 20 when mediaEncodeExtension is non-empty, otherwise 30 (null or empty string).
		framesPerPacket = SIPProvider.getStunInfo().mediaEncodeExtension != null && !SIPProvider.getStunInfo()
				.mediaEncodeExtension.isEmpty() ? 20 : 30;
		packetQueue = new PriorityPacketQueue(framesPerPacket, 800, jitterBufferLength);

		// Started last, so run() sees every field set above.
		start();
	}

	/**
	 * Plays one length-byte chunk from frame[offset]. Every chunk is dumped before the ringing
	 * check, so chunks are recorded even when they are not played.
	 */
	private void playFrame(byte[] frame, int offset, int length) {
		AppLogger.LOG.i("Codec Type: " + SIPProvider.codecType + " length: " + length);
		// The copy into decodeBuffer happens only when the chunk fits both arrays; the dump and
		// decode below read from frame directly.
		if (length <= decodeBuffer.length && (length + offset) <= frame.length) {
			System.arraycopy(frame, offset, decodeBuffer, 0, length);
		}
		try {
			if (receivedOutput != null) {
				// FileDump
				receivedOutput.write(frame, offset, length);
				receivedOutput.flush();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// While ringing, received chunks are dumped but not decoded or played, and decodeOffset is
		// left untouched.
		if (CallAlert.ringing) {
			return;
		}

		try {
			// Counts each chunk that gets past the ringing check, even when decoding then fails.
			RtpReceiver.incrementPacketCount();

			// Decode the input PCM Data; codecs without a decoder here fail and skip playback
			if (SIPProvider.codecType == 120) {
				throw new NullPointerException();
			} else if (SIPProvider.codecType == 18) {
				// G729 audio.
				audioInterface.decode(frame, offset, length, pcmBuffer, decodeOffset);
			} else if (SIPProvider.codecType == 8) {
				throw new NullPointerException();
			} else if (SIPProvider.codecType == 0) {
				throw new NullPointerException();
			} else if (length == AudioInterface.FRAME_BYTES) {
				audioInterface.decode(frame, offset, length, pcmBuffer, decodeOffset);
			} else if (SIPProvider.codecType == 9818) {
				throw new NullPointerException();
			} else if (SIPProvider.codecType == 9018) {
				throw new NullPointerException();
			}

			// Play the Decoded Data
			decodeOffset++;
			// Gain is applied in place only when above 1; a gain of 1 or less leaves the samples
			// unchanged.
			if (SIPProvider.getStunInfo().orgVoiceGain > 1) {
				amplify(pcmBuffer, 0, AudioInterface.FRAME_SAMPLES, SIPProvider.getStunInfo().orgVoiceGain);
			}

			// Samples are written only while the track is playing. A paused track gets this chunk
			// decoded but dropped; play() is then called at the end, so the next chunk is heard.
			if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				audioTrack.write(pcmBuffer, 0, AudioInterface.FRAME_SAMPLES);
				echoCanceller.feedPlayerDataPJ(pcmBuffer, 1);
				try {
					if (playedOutput != null) {
						// The dump is written little-endian: 80 shorts become the 160 bytes of
						// playedBytes.
						ByteBuffer dst = ByteBuffer.wrap(playedBytes).order(ByteOrder.LITTLE_ENDIAN);
						dst.asShortBuffer().put(pcmBuffer, 0, AudioInterface.FRAME_SAMPLES);
						playedOutput.write(playedBytes);
						playedOutput.flush();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// Checked after every chunk, so setting playbackPaused pauses the track within one
			// chunk.
			if (provider.playbackPaused) {
				audioTrack.pause();
			} else if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
				audioTrack.play();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Reset outside the try, so decodeOffset is 0 again even after a failed decode; every
		// decode call therefore receives offset 0.
		decodeOffset = 0;
	}

	/**
	 * Recreates the track if it is missing or uninitialized, flushes stale data and starts
	 * playing. It reloads the ringback asset and saves the current audio mode. It switches to
	 * MODE_IN_COMMUNICATION only when not ringing.
	 */
	public void startPlayback() {
		decodeOffset = 0;
		if (audioTrack == null || audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
			audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2,
					AudioTrack.MODE_STREAM);
		}
		if (audioTrack != null) {
			audioTrack.flush();
			audioTrack.play();
			// load the ringback tone from the assets
			byte[] tone;
			try {
				InputStream stream = provider.context.getAssets().open("rbt.g729");
				// The array size comes from available(), and a single read() fills it. An
				// IOException leaves ringbackTone null, which makes playRingbackChunk return at
				// once.
				tone = new byte[ringbackLength = stream.available()];
				stream.read(tone);
			} catch (IOException ex) {
				ex.printStackTrace();
				tone = null;
			}
			ringbackTone = tone;
			savedAudioMode = audioManager.getMode();
			AppLogger.LOG.i("jdoe testing here first  %s", new Object[] { savedAudioMode });
			if (!CallAlert.ringing) {
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
		}
	}

	/**
	 * Resetting lastPlayedSeq to -1 keeps the next call's first packet from being treated as a gap
	 * or an old packet. The saved mode is restored only when the track is initialized, and the
	 * queue is cleared either way.
	 */
	public void stopPlayback() {
		try {
			CallStatsHolder.lastPlayedSeq = -1;
			if (audioTrack != null) {
				if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
					audioTrack.pause();
					audioManager.setMode(savedAudioMode);
				}
			}
			packetQueue.reset();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * stop then flush discards whatever the track holds, and play restarts it empty. The queue is
	 * cleared too.
	 */
	public void resetPlayback() {
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.flush();
			audioTrack.play();
		}
		packetQueue.reset();
	}

	/**
	 * Raises the thread to urgent-audio priority, then opens the two dump files in the app files
	 * directory. FileOutputStream truncates them, so each player thread starts fresh dumps. A
	 * failure there only disables the dumps.
	 */
	@Override
	public void run() {
		running = true;

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		try {
			File dumpDir = provider.context.getFilesDir();
			playedToneFile = new File(dumpDir, "audio_played.pcm");
			receivedToneFile = new File(dumpDir, "audio_received.g729");
			playedOutput = new FileOutputStream(playedToneFile);
			receivedOutput = new FileOutputStream(receivedToneFile);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		while (running) {
			PacketBuffer packetBuffer = null;
			int sequence = 0;
			int payloadOffset = 0;
			int ptr = 0;
			int payloadLength = 0;
			try {
				// A null or failed dequeue just retries, and the loop condition rechecks running
				// each time.
				packetBuffer = packetQueue.dequeue();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (packetBuffer == null) {
				continue;
			}
			sequence = packetBuffer.getSequence();
			payloadOffset = packetBuffer.getDataOffset();
			ptr = packetBuffer.getOffset();
			payloadLength = packetBuffer.getLength();

			// Codec 120 plays the whole remaining payload as one chunk, and only when at least one
			// byte remains.
			if (SIPProvider.codecType == 120) {
				int dataLength = payloadLength - ptr;
				try {
					SIPProvider.receivedBytes += dataLength;
					if (dataLength > 0) {
						playFrame(packetBuffer.getBuffer(), payloadOffset + ptr, dataLength);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			} else {
				// Any sequence other than last+1 counts as a gap and passes the previous
				// packet's chunkCount to RtpReceiver.addBytes.
				if ((CallStatsHolder.lastPlayedSeq != -1) && (sequence != (CallStatsHolder.lastPlayedSeq + 1))) {
					RtpReceiver.addBytes(chunkCount);
					gapCount++;
				} else {
					gapCount = 0;
				}
				// A sequence equal to the last played one or up to 9 below it is dropped as a
				// replay. Example: with last 50, sequences 41 to 50 are skipped, while 40 or lower
				// plays.
				if (sequence <= CallStatsHolder.lastPlayedSeq && (sequence > (CallStatsHolder.lastPlayedSeq - 10))) {
					String StrSeq = "Going to play old packet : last Played seq: " + CallStatsHolder.lastPlayedSeq
							+ " Current seq: " + sequence;
					AppLogger.LOG.e(StrSeq);
					continue;
				}
				chunkCount = 0;
				SIPProvider.receivedBytes += (payloadLength - ptr);
				// Codecs other than 18 take 80-byte chunks while 80 bytes remain, then 10-byte
				// frames while 10 remain, then 2-byte pieces while 2 remain. Example: codec 18
				// with a 22-byte payload plays 10, 10 and 2 bytes, so chunkCount is 3. 80-byte
				// chunks continue before the increment, so they are not counted.
				while (true) {
					if (SIPProvider.codecType == 120) {
						continue;
					} else if ((ptr + 79) < payloadLength && (SIPProvider.codecType != 18)) {
						playFrame(packetBuffer.getBuffer(), payloadOffset + ptr, 80);
						ptr += 80;
						continue;
					} else if ((ptr + 9) < payloadLength) {
						playFrame(packetBuffer.getBuffer(), payloadOffset + ptr, AudioInterface.FRAME_BYTES);
						ptr += AudioInterface.FRAME_BYTES;
					} else if ((ptr + 1) < payloadLength) {
						playFrame(packetBuffer.getBuffer(), payloadOffset + ptr, 2);
						ptr += 2;
					} else {
						// The sequence is recorded only after the whole payload has been played.
						CallStatsHolder.lastPlayedSeq = packetBuffer.getSequence();
						break;
					}

					++chunkCount;
				}
			}
		}

		// Runs once the loop ends through release(), closing both dumps.
		try {
			if (playedOutput != null) {
				playedOutput.flush();
				playedOutput.close();
			}
			if (receivedOutput != null) {
				receivedOutput.flush();
				receivedOutput.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * apply pre-amplification on pcm audio binary
	 */
	public static void amplify(short[] data, int offset, int len, double amp) {

		final double MAX_16_BIT = 32767; // maximum value for 16 bit audio
		final double MIN_16_BIT = -32768;
		final short MAX_16_BIT_ = 32767; // maximum value for 16 bit audio
		final short MIN_16_BIT_ = -32768;
		// The limits are divided by amp, so out-of-range samples are caught before multiplying and
		// the short never overflows. Example: with amp 2, max is 16383.5, so 20000 becomes 32767
		// (and counts as clipped) while 1000 becomes 2000. It processes len samples starting at
		// offset.
		double min = MIN_16_BIT / amp;
		double max = MAX_16_BIT / amp;
		for (int i = 0; i < len; i++) {
			if (data[i + offset] > max) {
				clippedSamples++;
				data[i + offset] = MAX_16_BIT_;
			} else if (data[i + offset] < min) {
				clippedSamples++;
				data[i + offset] = MIN_16_BIT_;
			} else {
				data[i + offset] = (short) (data[i + offset] * amp);
			}
		}
	}

	/**
	 * Hands a packet to the queue that run() drains on the player thread.
	 */
	public void enqueue(PacketBuffer packetBuffer) {
		packetQueue.enqueue(packetBuffer);
	}

	public boolean isUniqueSequence(int seq) {
		return packetQueue.isUniqueSequence(seq);
	}

	/**
	 * Decodes 10 tone bytes, one 80-sample frame, and writes it.
	 */
	public void playRingbackChunk() {
		if (ringbackTone == null) {
			return;
		}
		audioInterface.decode(ringbackTone, ringbackOffset, AudioInterface.FRAME_BYTES, pcmBuffer, decodeOffset);
		audioTrack.write(pcmBuffer, 0, AudioInterface.FRAME_SAMPLES);
		echoCanceller.feedPlayerDataPJ(pcmBuffer, 1);
		// Wraps once the offset reaches the last whole frame. Example: with length 100, offset 80
		// advances to 90, and after the frame at 90 plays it returns to 0.
		ringbackOffset = ringbackOffset < (ringbackLength - AudioInterface.FRAME_BYTES) ? ringbackOffset + AudioInterface.FRAME_BYTES : 0;
		decodeOffset = 0;

		// the call's end may release the track while the receiver is in the write above
		if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
			audioTrack.play();
		}
	}

	public void clearQueue() {
		packetQueue.reset();
	}

	/**
	 * Re-reads the jitter buffer length and starts an empty queue with it.
	 */
	public void init() {
		// Replaces the queue, so packets still held in the old queue are dropped.
		jitterBufferLength = SIPProvider.getStunInfo().jitterBufferLength;
		packetQueue = new PriorityPacketQueue(framesPerPacket, 800, jitterBufferLength);
	}

	public void pause() {
		if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			audioTrack.pause();
		}
		packetQueue.reset();
	}

	/**
	 * Lets the track play out what it holds and drops what is still queued.
	 */
	public void drain() {
		if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			audioTrack.stop();
		}
		packetQueue.reset();
	}

	/**
	 * Ends the player thread and frees the track; the next getInstance makes a new player.
	 */
	public void release() {
		// Same lock as getInstance, so the singleton is cleared atomically. Only the current
		// instance clears it.
		synchronized (CallStatsHolder.class) {
			running = false;
			if (instance == this) {
				instance = null;
			}
		}
		// interrupt() can end a blocking wait in run(). The loop catches any exception from
		// dequeue, rechecks running and exits before the track is reused.
		interrupt();
		if (audioTrack != null) {
			audioTrack.release();
		}
	}

	/**
	 * Called by the receivers while the media is suspended (call set up, no media yet): plays the
	 * ringback, whose blocking write paces their loop.
	 */
	public void onMediaSuspended() {
		playRingbackChunk();
	}

	/**
	 * SCO is started before routing is switched on, and switched off before it is stopped.
	 */
	public void enableBluetoothSco() {
		audioManager.startBluetoothSco();
		audioManager.setBluetoothScoOn(true);
	}

	/**
	 * The echo canceller is reset after every speaker change, here and in disableSpeaker.
	 */
	public void enableSpeaker() {
		audioManager.setSpeakerphoneOn(true);
		if (echoCanceller != null) {
			echoCanceller.resetEchoCancellerPJ();
		}
	}

	public void disableBluetoothSco() {
		audioManager.setBluetoothScoOn(false);
		audioManager.stopBluetoothSco();
	}

	public void disableSpeaker() {
		audioManager.setSpeakerphoneOn(false);
		if (echoCanceller != null) {
			echoCanceller.resetEchoCancellerPJ();
		}
	}

}
