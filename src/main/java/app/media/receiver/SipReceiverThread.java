package app.media.receiver;

import app.logging.AppLogger;
import app.media.CallStatsHolder;
import app.media.RtpReceiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

/**
 * The UDP member of the media receivers: reads datagrams from the provider's media socket and
 * hands each to RtpReceiver.decodePacket. While paused or without a socket it waits for setSocket.
 */
public class SipReceiverThread extends Thread {
	private static int threadCount = 0;

	private final SIPProvider provider;
	private final CallStatsHolder handler;
	private final RtpReceiver packetSink;
	private volatile DatagramSocket socket;
	private volatile boolean running = true;
	public volatile boolean paused;

	public SipReceiverThread(SIPProvider prov, CallStatsHolder han, RtpReceiver rtpSink, DatagramSocket socket) {
		super("ReceiverThreadUDP_" + ++threadCount);
		this.provider = prov;
		this.handler = han;
		this.packetSink = rtpSink;
		this.socket = socket;
		this.paused = socket == null;
	}

	public void setSocket(DatagramSocket socket) {
		this.socket = socket;
		this.paused = socket == null;
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Ends the thread; the socket is the provider's and stays open.
	 */
	public void shutdown() {
		running = false;
		synchronized (this) {
			notify();
		}
		interrupt();
	}

	@Override
	public void run() {
		byte[] data = new byte[1600];
		DatagramPacket packet = new DatagramPacket(data, data.length);
		while (running) {
			if (provider.mediaSuspended) {
				handler.onMediaSuspended();
				continue;
			}
			DatagramSocket current = socket;
			if (paused || current == null || current.isClosed()) {
				synchronized (this) {
					try {
						wait(500);
					} catch (InterruptedException e) {
						// shutdown or a new socket
					}
				}
				continue;
			}
			try {
				if (current.getSoTimeout() == 0) {
					current.setSoTimeout(1000);
				}
				packet.setData(data, 0, data.length);
				current.receive(packet);
				if (!paused) {
					packetSink.decodePacket(packet);
				}
			} catch (SocketTimeoutException e) {
				// check running and paused again
			} catch (Exception e) {
				if (running && !current.isClosed()) {
					AppLogger.LOG.e("media receive: %s", e);
				}
			}
		}
	}
}
