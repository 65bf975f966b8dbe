/*
 * Receives signalling frames on a socket supplied through changeSocket, using a StreamBuffer to
 * cut the byte stream into frames and handing each non-empty frame to the SIPProvider. The thread
 * starts paused and waits on its own monitor until changeSocket installs a socket and notifies it.
 * pauseReceiving and closeReceiver close the socket from other threads so that a blocked read
 * ends. The loop begins after a 200 ms delay.
 */
package app.signalling.recv;

import app.logging.AppLogger;
import com.elvalio.itelmobiledialer.protocol.builder.StreamBuffer;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.Socket;

public class TcpRecvThread2 extends Thread
{
	public Socket socket = null;

	// id passed by the caller of changeSocket
	public int socketId = -1;
	/**
	 * Kept for the thread's lifetime and reused across sockets.
	 */
	StreamBuffer frameReader;
	private SIPProvider provider;
	volatile boolean running;
	public volatile boolean paused;
	boolean socketValid = true;
	SignallingSocketListener listener;

	public TcpRecvThread2(SIPProvider p, String name,
			Socket s, SignallingSocketListener l, boolean forTLS)
	{
		super(name);
		provider = p;
		listener = null;
		AppLogger.instance.info(" new SIPRecvThreadTCP() :  %s", name);
		paused = true;
		running = true;
		frameReader = new StreamBuffer();
	}

	/**
	 * Closes the open socket, installs s, clears paused and notifies run, all under the monitor
	 * that run takes to pick up the socket.
	 */
	public void changeSocket(Socket s, int socketId)
	{
		synchronized (this) {
			AppLogger.instance.info("changeSocket called from :  %s", socketId);
			if (socket != null) {
				if (!socket.isClosed()) {
					socketValid = false;
					try {
						socket.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					socket = null;
				}
			}
			try {
				Thread.sleep(5);
			} catch (Exception e) {
			}
			socket = s;
			this.socketId = socketId;
			paused = false;
			synchronized (this) {
				notify();
			}
			socketValid = true;
			AppLogger.instance.info("notified");

		}
	}

	public void closeReceiver()
	{
		AppLogger.instance.info("closeReceiver()");
		running = false;
		if (socket != null)
		{
			if (!socket.isClosed())
			{
				socketValid = false;
				try {
					socket.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				socket = null;
			}
		}
		synchronized (this) {
			notify();
		}
		interrupt();

	}

	/**
	 * Closing the socket ends a blocked read; with socketValid false the finally block skips the
	 * listener request and the loop waits.
	 */
	public void pauseReceiving()
	{
		AppLogger.instance.info("pauseReceiving()");
		paused = true;
		if (socket != null)
		{
			if (!socket.isClosed())
			{
				socketValid = false;
				try {
					socket.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				socket = null;
			}
		}

	}

	@Override
	public void run()
	{
		int length = 0;
		ByteArray msg = new ByteArray(2000);
		try {
			// An interrupt during this 200 ms delay is printed and the loop still starts, ending
			// at once if closeReceiver cleared running.
			Thread.sleep(200);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		while (SIPProvider.active && running)
		{
			msg.reset();
			Socket current = null;
			try {
				synchronized (this) {
					if (paused == true || socket==null || socket.isClosed()) {
						AppLogger.instance.verbose(" Socket closed.. going to wait");
						wait();
					}
					current = socket;
				}


				AppLogger.instance.verbose(" Waiting to receive data");

				msg.reset();
				// readFrame returns the frame length, used as both msg.length and the empty-frame
				// test below.
				length = msg.length = frameReader.readFrame(current.getInputStream(), msg.arr);
				socketValid = true;
				if(SIPProvider.getStunInfo().getHeaderLength()>0)
				{
					provider.stripHeader(msg);
				}

				if (length > 0) {
					provider.processMessage(msg);
				}
			} catch (java.net.SocketTimeoutException e) {
				socketValid = true;
			} catch (java.lang.ArrayIndexOutOfBoundsException e) {
				// An index error pauses the loop until the next changeSocket.
				paused = true;
				socketValid = true;

			} catch (Exception e) {
				e.printStackTrace();
				// If changeSocket has replaced the failed socket meanwhile, the new one stays unpaused.
				if (current == socket) paused = true;
			} finally {
				// Runs after every iteration; socketValid false after a deliberate close skips the
				// request.
				if (listener != null && socketValid) {
					try {
						if (socket != null) {
							if (!socket.isClosed()) {
								socket.close();
							}
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					AppLogger.instance.warn("Requesting to create new socket");
					listener.requestNewSocket(socket, "finally");
				}
			}
		}
		AppLogger.instance.warn(" OUT OF WHILE ");
	}

}
