package app.media;

import android.content.Context;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallNotificationManager;

import app.logging.AppLogger;
import app.media.receiver.TcpReceiverThread;

import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What a call's state changes start and stop on the media side: the ringing and the call
 * notifications, from ringing on the receive path (RtpReceiver and its player, which plays the
 * ringback while the media is suspended), and, while the call is connected, the send path
 * (RtpSender). When the server info's enableSocialBypass is 1 the media goes over a TCP stream
 * to the address the SDP gives instead of the UDP media socket: frames of [header][length BE16]
 * [packet] both ways, read by a TcpReceiverThread that runs from ringing on (it plays the
 * ringback while the media is suspended) and is given the stream when the call is answered.
 * The work runs in order on one thread of its own, so the signalling thread that reports the
 * change goes on at once.
 */
public final class CallMedia {
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();
	private static CallAlert alert;
	private static RtpReceiver receiver;
	private static RtpSender sender;
	private static TcpReceiverThread streamReceiver;

	private CallMedia() {
	}

	/** An incoming call: rings and shows the incoming-call notification. */
	public static void onIncoming(Context context, String number) {
		worker.execute(() -> {
			alert = new CallAlert(context);
			alert.startRinging();
			CallNotificationManager.getInstance(context).showIncomingCallNotification(number);
		});
	}

	/**
	 * The call is connected: the ringing stops, the running-call notification replaces the
	 * incoming one, and the audio flows both ways on the provider's media socket, or on its
	 * stream.
	 */
	public static void start(SIPProvider provider) {
		String number = provider.getCallNumber();
		worker.execute(() -> {
			if (alert != null) {
				alert.stopRinging(true);
				alert = null;
			}
			CallNotificationManager notifications = CallNotificationManager.getInstance(provider.context);
			notifications.cancelIncomingCallNotification();
			notifications.showRunningCallNotification(number);
			startReceiver(provider);
			sender = new RtpSender(provider);
			if (streamReceiver != null) {
				Socket stream = new Socket();
				try {
					stream.setTcpNoDelay(true);
					stream.connect(provider.remoteMediaAddress, 2000);
					streamReceiver.attach(stream, 0);
					sender.setStream(stream.getOutputStream());
				} catch (Exception e) {
					AppLogger.LOG.e("media stream to %s: %s", provider.remoteMediaAddress, e);
					try {
						stream.close();
					} catch (java.io.IOException ignored) {
					}
				}
			}
			sender.start();
		});
	}

	/**
	 * An outgoing call rings (180) or has early media (183): the receive path starts, and while
	 * the provider's media is suspended its receiver plays the ringback.
	 */
	public static void startEarly(SIPProvider provider) {
		worker.execute(() -> startReceiver(provider));
	}

	private static void startReceiver(SIPProvider provider) {
		if (receiver == null) {
			receiver = new RtpReceiver(provider);
			receiver.reconfigure();
			receiver.startJitterBuffer();
			if (SIPProvider.getStunInfo().enableSocialBypass == 1) {
				streamReceiver = new TcpReceiverThread(provider, CallStatsHolder.getInstance(provider), receiver, null);
				streamReceiver.start();
			}
		}
	}

	/** The media of the call stops. */
	public static void stop() {
		worker.execute(() -> {
			if (sender != null) {
				sender.shutdown();
				sender = null;
			}
			if (streamReceiver != null) {
				streamReceiver.stopReceiving(); // closes the stream
				streamReceiver = null;
			}
			if (receiver != null) {
				receiver.stopWorker();
				receiver.stopJitterBuffer();
				// the next call gets a player of its own, bound to its provider
				receiver.releaseJitterBuffer();
				receiver = null;
			}
		});
	}

	/** The call is over: the ringing stops, its notifications go, and a missed call is noted. */
	public static void onEnded(Context context, String number, boolean missed) {
		worker.execute(() -> {
			if (alert != null) {
				alert.stopRinging(false);
				alert = null;
			}
			CallNotificationManager notifications = CallNotificationManager.getInstance(context);
			notifications.cancelIncomingCallNotification();
			notifications.cancelRunningCallNotification();
			if (missed) {
				notifications.showMissedCallNotification(number);
			}
		});
	}
}
