/*
 * Maintains one HandshakeSocket signalling connection for SIPProvider and serves it to a single
 * PtlsRecvThread receiver. TlsConnectThread calls connect, which targets SWITCH_IP on a port
 * chosen by useXorEncoding and completes the handshake, then places the socket in a one-slot
 * queue. send peeks the slot and hands the socket to the receiver when the receiver is paused,
 * socketless, closed or on another generation. It then writes the data as one record. A closed
 * socket or a failed write removes the queued socket and signals the connect thread for a
 * replacement.
 */
package signalling.socket;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import app.logging.AppLogger;
import app.signalling.recv.PtlsRecvThread;
import app.signalling.recv.SignallingSocketListener;
import app.tls.HandshakeSocket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

public class TlsSocketManager implements SignallingSocketListener
{
	private SIPProvider sipProvider = null;
	private ArrayBlockingQueue<HandshakeSocket> socketQueue = null;
	private PtlsRecvThread[] receivers = null;
    private volatile int generation = 0;
	private TlsConnectThread connectThread = null;
	private volatile boolean running = false;

	public TlsSocketManager(SIPProvider p)
	{
		this.sipProvider = p;
		socketQueue = new ArrayBlockingQueue<>(1);

		// There is one receiver only, so generation % 1 in send always selects index 0.
		receivers = new PtlsRecvThread[1];
		for (int i = 0; i < 1; i++)
		{
			receivers[i] = new PtlsRecvThread(p, "SIPRecvThreadPTLS_" + i, null);
			receivers[i].start();
		}
		this.generation = 0;
		connectThread = new TlsConnectThread();
		running = true;
	}

	public void resume()
	{
		running = true;
		this.generation = 0;
		connectThread.wakeUp();
		socketQueue.clear();
		for (int i = 0; i < 1; i++)
		{
			if (receivers[i] != null)
			{
				receivers[i].socketId = -1;
			}
		}
		AppLogger.log.info("SocketManager resume time:  %s", System.currentTimeMillis());
	}

	public void close()
	{
		running = false;

		for (int i = 0; i < 1; i++)
		{
			if (receivers[i] != null)
			{
				receivers[i].closeSocket();
				receivers[i].socketId = -1;
			}
		}
		for (HandshakeSocket socket : socketQueue)
		{
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		socketQueue.clear();
		connectThread.shutdown();

	}

	public void send(ByteArray data) throws IOException
	{
		HandshakeSocket socket = socketQueue.peek();

		int targetThread = generation % 1;
		// Unlike the TCP manager, the queued socket must also report isConnected before the
		// receiver is rebound.
		boolean rebindReceiver = receivers[targetThread] != null
				&& socket != null
				&& socket.isConnected()
				&& (receivers[targetThread].socketId != generation && !socket.isClosed() || receivers[targetThread].paused || null==receivers[targetThread].socket || receivers[targetThread].socket.isClosed());

		if (rebindReceiver)
		{
			try
			{
				// Pause the receiver before handing it the new socket
				AppLogger.log.debug("pauseReceiving()");
				// The receiver is paused by setting its flag directly, then given the socket with
				// the current generation as its id.
				receivers[targetThread].paused = true;
				receivers[targetThread].changeSocket(socket, this.generation);

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}



		if (socket != null)
		{
			if (socket.isClosed())
			{
				socketQueue.remove(socket);
				connectThread.signal();
				return;
			}

			try
			{
				if (!socket.isClosed())
				{
					// writeRecord takes the payload slice as it is; no in-place encoding step runs
					// first.
					socket.writeRecord(data.arr, data.offset, data.length);
				}
				else
				{
					try
					{
						socketQueue.remove(socket);
					}
					catch (Exception e)
					{

					}
					connectThread.signal();
				}
			}
			catch (Exception e)
			{
				try
				{
					// remove() with no argument takes the queue head, which is the socket peeked
					// above unless the slot changed in between.
					socketQueue.remove();
				}
				catch (Exception ex)
				{

				}
				connectThread.signal();
				throw e;
			}
		}
		else
		{
			connectThread.signal();
		}
	}



	@Override
	public void requestNewSocket(Socket socket, String reason)
	{

	}

	private class TlsConnectThread extends Thread
	{
		private boolean running = false;
		private boolean paused = true;
		private boolean suspended = true;
		int connectCount = 0;
		private int failCount = 0;

		public TlsConnectThread()
		{
			super("RTMPSocketProvider");
			this.running = true;
			this.paused = true;
			start();

		}

		public void shutdown()
		{
			this.running = false;
			this.interrupt();
		}

		public void signal()
		{
			suspended = false;
			synchronized (this)
			{
				this.notify();
			}
		}

		public void wakeUp()
		{
			if (this.paused && this.suspended)
			{
				this.paused = false;
				this.suspended = false;
				failCount = 0;
				connectCount = 0;
				synchronized (this)
				{
					this.notify();
				}
			}
		}

		public void run()
		{
			this.running = true;
			connectCount = 0;

			while (this.running)
			{
				// Besides the flags, the thread also waits while the slot is full, so it does not
				// open a connection it could not queue right away.
				if (this.paused || this.suspended || socketQueue.remainingCapacity() == 0)
				{
					synchronized (this)
					{
						try
						{
							this.wait();
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
				try
				{
					HandshakeSocket socket = connect();

					// connect returns only after connectAndHandshake completes, and only a socket
					// that then reports connected is queued.
					if (socket.isConnected())
					{
						socketQueue.put(socket);

						connectCount++;
						failCount++;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					failCount++;
				}
			}
		}
	}

	public HandshakeSocket connect() throws IOException
	{
		// The port depends on useXorEncoding: SWITCH_PORT+22 when set, SWITCH_PORT+1 otherwise.
		// For example, a SWITCH_PORT of 5060 gives 5082 or 5061.
		InetSocketAddress socketAddr = SIPProvider.getStunInfo().useXorEncoding
				? new InetSocketAddress(SIPProvider.getStunInfo().SWITCH_IP.toString(), SIPProvider.getStunInfo().SWITCH_PORT+22)
				: new InetSocketAddress(SIPProvider.getStunInfo().SWITCH_IP.toString(), SIPProvider.getStunInfo().SWITCH_PORT+1);

		SIPProvider.serverAddress = socketAddr;

		HandshakeSocket sock = new HandshakeSocket();

		// The 5000 ms timeout covers connect and handshake. Failure throws IOException to the
		// connect loop, which counts it and tries again.
		sock.connectAndHandshake(SIPProvider.serverAddress, 5000);

		if (!sock.getTcpNoDelay())
		{
			sock.setTcpNoDelay(true);
		}

		return sock;
	}


	public boolean isRunning()
	{
		return this.running;
	}
}
