/*
 * Keeps one TCP signalling connection for SIPProvider and feeds it to a fixed pool of four
 * MqttRecvThread receivers. A private TcpConnectThread opens sockets, runs MediaReader.handshake
 * on each and puts the result into a one-slot queue. send peeks that slot and rebinds the receiver
 * chosen by generation when that receiver needs a socket. It then writes the MediaReader-encoded
 * bytes. A closed socket or a failed write drops the queued socket and signals the connect thread
 * to build another.
 */
package signalling.socket;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import dns.MediaReader;
import app.logging.AppLogger;
import app.signalling.recv.MqttRecvThread;
import app.signalling.recv.SignallingSocketListener;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

public class TcpSocketManager implements SignallingSocketListener
{
	private SIPProvider sipProvider = null;
	/**
	 * Capacity one means at most one ready socket is held, and the connect thread's put blocks
	 * until send removes the current one.
	 */
	private ArrayBlockingQueue<Socket> socketQueue = null;
	private MqttRecvThread[] receivers = null;
    private volatile int generation = 0;
	private TcpConnectThread connectThread = null;
	private volatile boolean running = false;

	public TcpSocketManager(SIPProvider p)
	{
		this.sipProvider = p;
		socketQueue = new ArrayBlockingQueue<>(1);

		// Four receivers are started here, and send picks among them with generation % 4, so the
		// array length and that modulus must change together.
		receivers = new MqttRecvThread[4];
		for (int i = 0; i < 4; i++)
		{
			receivers[i] = new MqttRecvThread(p, "SIPRecvThreadMQTT_" + i, null, null, false);
			receivers[i].start();
		}
		this.generation = 0;
		connectThread = new TcpConnectThread();
		running = true;
	}

	public void resume()
	{
		running = true;
		this.generation = 0;
		connectThread.wakeUp();
		// Clearing the slot lets a blocked put go ahead. Resetting each socketId to -1 makes the
		// next send see a mismatch and rebind its receiver.
		socketQueue.clear();
		for (int i = 0; i < 4; i++)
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

		for (int i = 0; i < 4; i++)
		{
			if (receivers[i] != null)
			{
				receivers[i].closeReceiver();
				receivers[i].socketId = -1;
			}
		}
		// Only a socket still in the slot is closed here; one already handed to a receiver is
		// closed by closeReceiver above.
		for (Socket socket : socketQueue)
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
		// peek leaves the socket queued so later sends reuse it; it is removed only when found
		// closed or when a write throws.
		Socket socket = socketQueue.peek();

		int targetThread = generation % 4;
		// Rebinding needs a queued socket and a receiver that is paused, has no socket, has a
		// closed one, or has a socketId other than generation while the new socket is open. For
		// example, after resume sets socketId to -1 and generation to 0, the first send hands the
		// queued socket to receiver 0.
		boolean rebindReceiver = receivers[targetThread] != null
				&& socket != null
				&& (receivers[targetThread].paused || receivers[targetThread].socket == null || receivers[targetThread].socket.isClosed() || receivers[targetThread].socketId != generation && !socket.isClosed());

		if (rebindReceiver)
		{
			try
			{
				receivers[targetThread].pauseReceiving();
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
					// MediaReader.encode rewrites the payload in place and returns the new length,
					// which replaces data.length before the write.
					data.length = MediaReader.encode(data);

					socket.getOutputStream().write(data.arr, data.offset, data.length);

					socket.getOutputStream().flush();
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
				// The failed socket is removed and a new connection is requested before the
				// exception is rethrown to the caller.
				try
				{
					socketQueue.remove(socket);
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
			// With no socket yet, this payload is not sent; the call only asks for a connection.
			connectThread.signal();
		}
	}


	@Override
	public void requestNewSocket(Socket socket, String reason)
	{

	}

	private class TcpConnectThread extends Thread
	{
		private boolean running = false;
		private boolean paused = true;
		private boolean suspended = true;
		int connectCount = 0;
		private int failCount = 0;

		public TcpConnectThread()
		{
			super("TCPSocketProvider");
			this.running = true;
			this.paused = true;
			start();

		}

		public void shutdown()
		{
			this.running = false;
			this.interrupt();
		}

		/**
		 * Clearing suspended before notify lets the loop skip its wait on a later pass. notify
		 * needs this object's monitor, hence the synchronized block.
		 */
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
				// The loop waits once per pass; after any notify or interrupt it attempts a
				// connection without rechecking the flags.
				if (this.paused || this.suspended)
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
				Socket socket = null;
				try
				{
					SIPProvider.serverAddress=ProtocolInfo.getSocketAddress(SIPProvider.getStunInfo().getCurrentSignalingProtocol().getAddressList().get(0));
					socket = new Socket();

					// The connect timeout is 2000 ms. A timeout or refusal lands in the catch, and
					// the loop tries again.
					socket.connect(SIPProvider.serverAddress, 2000);

					if (!socket.getTcpNoDelay())
					{
						socket.setTcpNoDelay(true);
					}

					if (socket.isConnected() && MediaReader.handshake(socket))
					{
						socketQueue.put(socket);

						connectCount++;
						failCount++;
					}
					else
					{
						socket.close();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					failCount++;
					// a socket that was not queued is closed here: a failed handshake or an interrupted put
					if (socket != null)
					{
						try
						{
							socket.close();
						}
						catch (Exception ex)
						{
						}
					}
				}
			}
		}
	}

	public boolean isRunning()
	{
		return this.running;
	}
}
