/*
 * Carries SIP signalling over an RtmpConnection and a single TcpRecvThread receiver.
 * RtmpConnectThread calls connect, which uses the first address of the current signalling
 * protocol, and queues the connection in a one-slot queue. send peeks that slot and rebinds the
 * receiver when it is paused, socketless, closed or on another generation. It then writes the
 * payload as one message. A closed connection or a failed write empties the slot and signals the
 * connect thread, so a new connection is built on demand.
 */
package signalling.socket;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import app.logging.AppLogger;
import app.signalling.recv.SignallingSocketListener;
import app.signalling.recv.TcpRecvThread;
import app.tls.RtmpConnection;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

public class RtmpSocketManager implements SignallingSocketListener
{
	private SIPProvider sipProvider = null;
	private ArrayBlockingQueue<RtmpConnection> socketQueue = null;
	private TcpRecvThread[] receivers = null;
    private volatile int generation = 0;
	private RtmpConnectThread connectThread = null;
	private volatile boolean running = false;

	public RtmpSocketManager(SIPProvider p)
	{
		this.sipProvider = p;
		// With one slot, the connect thread waits while it is full, so only one spare connection
		// exists at a time.
		socketQueue = new ArrayBlockingQueue<>(1);

		receivers = new TcpRecvThread[1];
		for (int i = 0; i < 1; i++)
		{
			receivers[i] = new TcpRecvThread(p, "SIPRecvThreadRTMP_" + i, null);
			receivers[i].start();
		}
		this.generation = 0;
		connectThread = new RtmpConnectThread();
		running = true;
	}

	public void resume()
	{
		running = true;
		this.generation = 0;
		connectThread.wakeUp();
		// Clearing the slot after wakeUp frees it for the connect thread, and socketId -1 forces
		// the next send to rebind receiver 0.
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
		AppLogger.log.info("closeReceivers()");

		running = false;

		for (int i = 0; i < 1; i++)
		{
			if (receivers[i] != null)
			{
				// The receiver closes its own socket here; the loop below closes any connection
				// still waiting in the slot.
				receivers[i].closeSocket();
				receivers[i].socketId = -1;
			}
		}
		for (RtmpConnection socket : socketQueue)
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
		RtmpConnection socket = socketQueue.peek();

		int targetThread = generation % 1;
		// The condition matches the TCP manager's: rebinding needs a queued connection and a
		// receiver that is paused, has no socket, has a closed one, or has another generation
		// while the connection is open.
		boolean rebindReceiver = receivers[targetThread] != null
				&& socket != null
				&& (receivers[targetThread].paused || receivers[targetThread].socket == null || receivers[targetThread].socket.isClosed() || receivers[targetThread].socketId != generation && !socket.isClosed());

		if (rebindReceiver)
		{
			try
			{
				// Pause the receiver before handing it the new socket
				AppLogger.log.debug("pauseReceiving()");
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
					// writeMessage does its own framing, so data.length is passed unchanged.
					socket.writeMessage(data.arr, data.offset, data.length);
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
					// The head of the queue is dropped and the connect thread signalled before the
					// exception reaches the caller.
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
			// With no queued connection nothing is sent; the call only asks for one.
			connectThread.signal();
		}
	}



	@Override
	public void requestNewSocket(Socket socket, String reason)
	{

	}

	private class RtmpConnectThread extends Thread
	{
		private boolean running = false;
		private boolean paused = true;
		private boolean suspended = true;
		int connectCount = 0;
		private int failCount = 0;

		public RtmpConnectThread()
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
			// This only acts from the initial state, where both flags are set. Once signal has
			// cleared suspended, a later call does nothing.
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
				// The loop waits once per pass. After a notify it tries a connection even if the
				// slot is still full, and put then blocks until the slot empties.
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
					RtmpConnection socket = connect();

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

	public RtmpConnection connect() throws IOException
	{
		// When useXorEncoding is set, the first address is parsed with the extra argument 1. The
		// result is shared through SIPProvider.serverAddress.
		SIPProvider.serverAddress= SIPProvider.getStunInfo().useXorEncoding
        ? ProtocolInfo.getSocketAddress(SIPProvider.getStunInfo().getCurrentSignalingProtocol().getAddressList().get(0), 1)
        : ProtocolInfo.getSocketAddress(SIPProvider.getStunInfo().getCurrentSignalingProtocol().getAddressList().get(0));

		RtmpConnection sock = new RtmpConnection();
		// The connect timeout is 2000 ms, and the label string is passed through to
		// RtmpConnection.
		sock.connect(SIPProvider.serverAddress, 2000, "RTMPSignallingSocketManager");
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
