/*
 * Sends SIP signalling as QUIC-framed UDP datagrams through one DatagramSocket and a single
 * UdpRecvThread. The constructor opens a socket, binds it to the receiver and puts it into a
 * one-slot queue. send sends a client hello from QuicPacketBuilder once per socket, then wraps
 * each payload with pack and sends it to the given server address. When enableSocialBypass is 1,
 * send also counts packets; after each sendingLimit packets it drops the socket, bumps
 * socketGeneration and signals UdpProbeThread to queue a fresh DatagramSocket.
 */
package signalling.socket;

import com.elvalio.itelmobiledialer.protocol.builder.QuicPacketBuilder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.ByteArray;
import app.logging.AppLogger;
import app.signalling.recv.SignallingSocketListener;
import app.signalling.recv.UdpRecvThread;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

public class QuicSocketManager implements SignallingSocketListener
{
	private SIPProvider sipProvider = null;
	private ArrayBlockingQueue<DatagramSocket> socketQueue = null;
	private UdpRecvThread receiver = null;
	/**
	 * Reset to false whenever a socket is taken from the queue, so each socket starts with its own
	 * client hello.
	 */
	private boolean quicHelloSent = false;
	private int sendingLimit;
	private volatile int socketGeneration;
	private volatile int bypassCount;
	private UdpProbeThread connectThread = null;
	private QuicPacketBuilder quicBuilder;
	/**
	 * This 4096-byte buffer is where writeHeader builds the client hello.
	 */
	private byte[] quicData;

	/**
	 * The socket in use; send reloads it from the queue when it is null or, when enableSocialBypass
	 * is 1, when the queue holds another socket.
	 */
	private DatagramSocket socket = null;

	public QuicSocketManager(SIPProvider p)
	{
		this.sipProvider = p;
		sendingLimit=SIPProvider.getStunInfo().signallingPacketSendingLimit;
		socketQueue = new ArrayBlockingQueue<DatagramSocket>(1);
		receiver = new UdpRecvThread(p, "SIPRecvThreadQUIC", null);
		receiver.start();
		this.socketGeneration = 0;
		bypassCount = 0;
		connectThread = new UdpProbeThread();
		quicBuilder = new QuicPacketBuilder();
		quicBuilder.reset();
		quicData = new byte[4096];
		try
		{

			socket = new DatagramSocket();

			attachSocket(socket, this.socketGeneration);

			socketQueue.put(socket);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void attachSocket(DatagramSocket socket, int gen)
	{
		if (receiver != null && socket != null)
		{
			// Rebinding happens when the receiver is paused, has no socket or a closed one, or
			// carries another id while the new socket is open. This is how the constructor's call
			// with gen 0 binds the first socket.
			boolean rebindReceiver = receiver.paused || receiver.socket == null || receiver.socket.isClosed() || (receiver.socketId != gen && !socket.isClosed());

			if (rebindReceiver)
			{
				try
				{
					receiver.paused = true;
					receiver.changeSocket(socket, gen);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public void close()
	{
		if (receiver != null)
		{
			receiver.paused = true;
			receiver.socketId = -1;
		}
		for (DatagramSocket socket : socketQueue)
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

	public void send(ByteArray data, InetSocketAddress serverAddr) throws IOException
	{
		// currentSocket keeps the socket used in this call, so the rotation step at the end
		// removes that socket and not a newer one.
		DatagramSocket currentSocket = socket;
		DatagramSocket socket = this.socket;

		if ((socket == null) || SIPProvider.getStunInfo().enableSocialBypass == 1 && socket != socketQueue.peek())
		{
			// If peek returns null, attachSocket does nothing and no hello datagram goes out in
			// this call.
			socket = socketQueue.peek();

			this.socket = socket;
			currentSocket = socket;

			attachSocket(socket, this.socketGeneration);

			quicBuilder.reset();
			quicHelloSent = false;
		}

		if (!quicHelloSent)
		{
			// Prepare client hello
			int len = quicBuilder.writeHeader(quicData);

			// Send client hello packet
			if (socket != null)
			{
				try
				{
					if (!socket.isClosed())
					{
						DatagramPacket packet = new DatagramPacket(quicData, 0, len);

						AppLogger.log.info("server address  %s", serverAddr);
						packet.setSocketAddress(serverAddr);

						socket.send(packet);
					}
				}
				catch (Exception e)
				{
					AppLogger.log.error("Error in sending client hello using QUIC:  %s", e);
				}
			}

			AppLogger.log.info("QUIC Client Hello sent");

			quicHelloSent = true;
		}

		if (socket != null)
		{
			if (socket.isClosed())
			{
				socketQueue.remove(socket);
				connectThread.signal();
				return;
			}

			AppLogger.log.info("Before quic:  %s", AppUtils.toHexString(data.arr, data.length));

			// pack writes the QUIC framing into data.arr and returns the total framed length,
			// which replaces data.length.
			data.length = quicBuilder.pack(data.arr, data.offset, data.length);

			AppLogger.log.info("After quic:  %s", AppUtils.toHexString(data.arr, data.length));

			try
			{
				if (!socket.isClosed())
				{
					DatagramPacket packet = new DatagramPacket(data.arr, data.offset, data.length);

					AppLogger.log.info("server address  %s", serverAddr);
					packet.setSocketAddress(serverAddr);

					socket.send(packet);

					// The receiver is woken after each datagram so it can read replies on this
					// socket.
					receiver.wakeUp();

					// Packets are counted only when enableSocialBypass is 1 and sendingLimit is
					// positive.
					int limit = (SIPProvider.getStunInfo().enableSocialBypass == 1) ? sendingLimit : 0;

					if (limit > 0)
					{
						// socket switch logic
						bypassCount++;
					}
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

		// Drop the current socket after every sendingLimit packets so a fresh one is used
		if (bypassCount > 0 && (bypassCount % sendingLimit) == 0)
		{
			// For example, with sendingLimit 5 the fifth counted send makes bypassCount 5, and 5 %
			// 5 is 0. The count resets, the generation becomes 1 and the used socket leaves the
			// queue. The next send then peeks whatever socket the probe thread has queued, rebinds
			// the receiver because its id differs, and sends a new hello.
			bypassCount = 0;
			connectThread.signal();
			this.socketGeneration++;

			if (currentSocket != null)
			{
				socketQueue.remove(currentSocket);
			}
		}
	}

	@Override
	public void requestNewSocket(Socket socket, String reason)
	{

	}

	private class UdpProbeThread extends Thread
	{
		private boolean running = false;
		private boolean paused = true;
		private boolean suspended = true;
		int connectCount = 0;
		private int failCount = 0;

		public UdpProbeThread()
		{
			super("UDPSocketProvider");
			this.running = true;
			this.paused = true;
			this.start();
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

		public void run()
		{
			this.running = true;
			connectCount = 0;

			while (this.running)
			{
				// paused is never cleared in this class, so the thread waits on every pass, and
				// each signal or interrupt allows one pass.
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
					// A new DatagramSocket is queued only when enableSocialBypass is 1; otherwise
					// the pass just counts and loops back to wait.
					boolean bypass = SIPProvider.getStunInfo().enableSocialBypass == 1;
					if (bypass)
					{
						DatagramSocket socket = new DatagramSocket();

						socketQueue.put(socket);

						connectCount++;
					}
					failCount++;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					failCount++;
				}
			}
		}
	}
}
