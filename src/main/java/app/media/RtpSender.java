package app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.logging.AppLogger;

import com.elvalio.itelmobiledialer.media.AudioInterface;
import com.elvalio.itelmobiledialer.media.WebRTCEchoCanceller;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.util.Random;

/**
 * The send half of the call's media, the mirror of RtpReceiver: captures 8 kHz mono 16-bit audio
 * in 80-sample frames, drops it while muted, applies terVoiceGain, encodes it with the codec of
 * SIPProvider.codecType (18 G.729, 0 PCMU, 8 PCMA) and sends OUTGOING_FRAME_PER_PACKET frames a
 * packet, built as the receive side reads them: plain RTP, or the byteSaver form with a trailing
 * sequence, with the XOR, duplicate and random-length options. Packets go out on the provider's
 * media socket, or with the TCP/TLS framing [header][length BE16][packet] on a stream.
 */
public class RtpSender extends Thread {
	private static final String CALL_COMMANDS = "com.elvalio.itelmobiledialer.dialerguiintent";

	private final SIPProvider provider;
	private final Random random = new Random();
	private final int ssrc = random.nextInt();
	private final BroadcastReceiver muteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String command = intent.getStringExtra("from_call");
			if ("start_mute".equals(command)) {
				muted = true;
			} else if ("stop_mute".equals(command)) {
				muted = false;
			}
		}
	};
	private volatile boolean running = true;
	public volatile boolean muted;
	private volatile OutputStream stream;
	private int sequence = random.nextInt(0x10000);
	private int timestamp = random.nextInt();

	public RtpSender(SIPProvider provider) {
		super("MediaDataSender");
		this.provider = provider;
		LocalBroadcastManager.getInstance(provider.context).registerReceiver(muteReceiver,
				new IntentFilter(CALL_COMMANDS));
	}

	/** Sends on this TCP or TLS stream instead of the provider's media socket. */
	public void setStream(OutputStream stream) {
		this.stream = stream;
	}

	public void shutdown() {
		running = false;
		LocalBroadcastManager.getInstance(provider.context).unregisterReceiver(muteReceiver);
		interrupt();
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), 80 * 2 * 10);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		WebRTCEchoCanceller echoCanceller = WebRTCEchoCanceller.getInstance(
				(AudioManager) provider.context.getSystemService(Context.AUDIO_SERVICE));
		echoCanceller.attachRecordSession(record.getAudioSessionId());
		short[] pcm = new short[80];
		byte[] payload = new byte[80 * 20];
		int frames = 0;
		int payloadLength = 0;
		long due = System.currentTimeMillis();
		try {
			record.startRecording();
			while (running) {
				// 10 ms a frame: a source that answers faster than the microphone is held to it
				due += 10;
				long ahead = due - System.currentTimeMillis();
				if (ahead > 20) {
					Thread.sleep(ahead);
				}
				int read = 0;
				while (read < pcm.length && running) {
					int n = record.read(pcm, read, pcm.length - read);
					if (n <= 0) {
						break;
					}
					read += n;
				}
				if (read < pcm.length) {
					Thread.sleep(10);
					continue;
				}
				if (muted) {
					frames = 0;
					payloadLength = 0;
					continue;
				}
				int gain = SIPProvider.getSettings().terVoiceGain;
				if (gain > 1) {
					CallStatsHolder.amplify(pcm, 0, 80, gain);
				}
				payloadLength += encode(pcm, payload, payloadLength);
				int perPacket = Math.min(Math.max(SIPProvider.getSettings().OUTGOING_FRAME_PER_PACKET, 1), 20);
				if (++frames >= perPacket) {
					send(payload, payloadLength, frames);
					frames = 0;
					payloadLength = 0;
				}
			}
		} catch (InterruptedException e) {
			// shutdown
		} catch (Exception e) {
			AppLogger.LOG.e("media send: %s", e);
		} finally {
			record.release();
			echoCanceller.release();
		}
	}

	/** Encodes one frame at out[offset] and returns its length. */
	private int encode(short[] pcm, byte[] out, int offset) {
		if (SIPProvider.codecType == 0) {
			return MuLawEncoder.getInstance().encode(pcm, offset, out, 80);
		} else if (SIPProvider.codecType == 8) {
			return PcmCompressor.getInstance().encode(pcm, offset, out, 80);
		}
		return AudioInterface.getInstance().encode(pcm, 0, out, offset);
	}

	/**
	 * Builds one packet of frames as the receive side reads it and sends it, twice when
	 * duplicateOutgoingPacket is set.
	 */
	void send(byte[] payload, int payloadLength, int frames) throws Exception {
		int header = SIPProvider.getSettings().getRtpHeaderLength();
		boolean byteSaver = SIPProvider.getSettings().byteSaver > 0;
		byte[] packet = new byte[header + 12 + payloadLength + 2 + 4 + SIPProvider.getSettings().dialerMaxRandomLength + 8];
		for (int i = 0; i < header; i++) {
			packet[i] = (byte) (1 + random.nextInt(255));
		}
		int length = header;
		if (byteSaver) {
			System.arraycopy(payload, 0, packet, length, payloadLength);
			length += payloadLength;
			packet[length++] = (byte) sequence;
			if (SIPProvider.getSettings().useOneByteSequence == 0) {
				packet[length++] = (byte) (sequence >> 8);
			}
			// in random-length mode the receiver reads the packet before its XOR step
			if (SIPProvider.getSettings().useXorRTP != 0 && !randomLengthOn()) {
				for (int i = 1; i < length; i++) {
					packet[i] ^= packet[0];
				}
			}
			length = randomLength(packet, header, length);
		} else {
			packet[length++] = (byte) 0x80;
			packet[length++] = (byte) (SIPProvider.codecType & 0x7f);
			packet[length++] = (byte) (sequence >> 8);
			packet[length++] = (byte) sequence;
			for (int shift = 24; shift >= 0; shift -= 8) {
				packet[length++] = (byte) (timestamp >> shift);
			}
			for (int shift = 24; shift >= 0; shift -= 8) {
				packet[length++] = (byte) (ssrc >> shift);
			}
			System.arraycopy(payload, 0, packet, length, payloadLength);
			length += payloadLength;
		}
		sequence = (sequence + 1) & 0xffff;
		timestamp += frames * 80;
		write(packet, header, length);
		if (SIPProvider.getSettings().duplicateOutgoingPacket != 0) {
			if (byteSaver && !randomLengthOn()) {
				// the receiver strips a descending FF FE trailer before it reads the sequence
				packet[length++] = (byte) 0xFF;
				packet[length++] = (byte) 0xFE;
			}
			write(packet, header, length);
		}
	}

	private boolean randomLengthOn() {
		return SIPProvider.getSettings().dialerMaxRandomLength > 0
				&& SIPProvider.getSettings().dialerMaxRandomLength - SIPProvider.getSettings().dialerMinRandomLength > 0
				&& (SIPProvider.getSettings().useFixedPortMedia != 1 || SIPProvider.getSettings().randomOutgoingPacket);
	}

	/**
	 * In random-length mode the packet after the header becomes [K][x][padLen BE16][body][padding],
	 * XORed with the key K from the third byte on.
	 */
	private int randomLength(byte[] packet, int header, int length) {
		if (!randomLengthOn()) {
			return length;
		}
		int min = SIPProvider.getSettings().dialerMinRandomLength;
		int padding = min + random.nextInt(SIPProvider.getSettings().dialerMaxRandomLength - min + 1);
		int body = length - header;
		System.arraycopy(packet, header, packet, header + 4, body);
		byte key = (byte) (1 + random.nextInt(255));
		packet[header] = key;
		packet[header + 1] = (byte) random.nextInt(256);
		packet[header + 2] = (byte) (padding >> 8);
		packet[header + 3] = (byte) padding;
		int end = header + 4 + body;
		for (int i = 0; i < padding; i++) {
			packet[end + i] = (byte) random.nextInt(256);
		}
		end += padding;
		for (int i = header + 2; i < end; i++) {
			packet[i] ^= key;
		}
		return end;
	}

	private void write(byte[] packet, int header, int length) throws Exception {
		OutputStream out = stream;
		if (out != null) {
			int body = length - header;
			byte[] framed = new byte[length + 2];
			System.arraycopy(packet, 0, framed, 0, header);
			framed[header] = (byte) (body >> 8);
			framed[header + 1] = (byte) body;
			System.arraycopy(packet, header, framed, header + 2, body);
			synchronized (out) {
				out.write(framed);
				out.flush();
			}
		} else if (provider.remoteMediaAddress != null && provider.mediaSocket != null) {
			provider.mediaSocket.send(new DatagramPacket(packet, 0, length, provider.remoteMediaAddress));
		}
	}
}
