/*
 * Runs a receive loop that reads framed signalling messages from a TCP socket and hands each one
 * to the SIPProvider. The thread starts paused and waits on its own monitor until changeSocket
 * installs a socket and calls notify. pauseReceiving and closeReceiver close the socket from other
 * threads, which ends a blocked read. The framing of each message is chosen from the current STUN
 * info. The finally block of every iteration may close the socket and ask the listener for a new
 * one.
 */
package app.signalling.recv;

import app.logging.AppLogger;
import com.elvalio.itelmobiledialer.protocol.builder.StreamReader;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Base64Codec;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

public class FramedTcpRecvThread extends Thread
{
	public Socket socket = null;
	public int socketId = -1;
	private SIPProvider provider;
	volatile boolean running;
	public volatile boolean paused;
	/**
	 * Cleared just before another thread closes the socket on purpose, so the finally block in run
	 * skips the listener request for that close; set again after each read and after changeSocket.
	 */
	boolean socketValid = true;
	SignallingSocketListener listener;

	/**
	 * Starts paused with no socket, so run waits until changeSocket supplies one.
	 */
	public FramedTcpRecvThread(SIPProvider p, String name,
							   Socket s, SignallingSocketListener l, boolean forTLS)
	{
		super(name);
		provider = p;
		listener = l;
		AppLogger.instance.info(" new SIPRecvThreadTCP() :  %s", name);
		paused = true;
		running = true;
	}

	/**
	 * Holds the monitor for the whole swap, and run takes the same monitor to pick up the socket,
	 * so the loop never sees the field between the close and the new socket.
	 */
	public void changeSocket(Socket s, int socketId)
	{
		synchronized (this) {
			AppLogger.instance.info("changeSocket called from :  %s", socketId);
			if (socket != null)
			{
				if (!socket.isClosed())
				{
					socketValid = false;
					try
					{
						socket.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					socket = null;
				}
			}
			try
			{
				Thread.sleep(5);
			}
			catch (Exception e)
			{
			}
			socket = s;
			this.socketId = socketId;
			paused = false;
			synchronized (this)
			{
				notify();
			}
			socketValid = true;
			AppLogger.instance.info("notified");

		}
	}

	/**
	 * Clears running and closes the socket so a blocked read throws; notify and interrupt make a
	 * thread sitting in wait return as well.
	 */
	public void closeReceiver()
	{
		AppLogger.instance.info("closeReceiver()");
		running = false;
		if (socket != null)
		{
			if (!socket.isClosed())
			{
				socketValid = false;
				try
				{
					socket.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				socket = null;
			}
		}
		synchronized (this)
		{
			notify();
		}
		interrupt();

	}

	/**
	 * After this close the failed read finds current differing from socket and socketValid false,
	 * so no new socket is requested and the loop just waits for changeSocket.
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
				try
				{
					socket.close();
				}
				catch (Exception e)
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
		
		while (SIPProvider.active && running)
		{
			msg.reset();
			Socket current = null;
			try
			{
				synchronized (this)
				{
					if (paused == true || socket == null || socket.isClosed())
					{
						AppLogger.instance.verbose(" Socket closed.. going to wait");
						wait();
					}
					current = socket;
				}


				AppLogger.instance.verbose(" Waiting to receive data");
				// The "504" extension reads through StreamReader; any other value uses the header,
				// two-byte length and Base64 body read below.
				if (SIPProvider.getStunInfo().getCurrentSignalingExtension().equals("504"))
				{
					length = StreamReader.readMessage(current.getInputStream(),msg.arr);
					msg.length = length;
				}
				else
				{
					// skip the header, then read a two byte big-endian length and the body
					int l = 0;
					while (l < SIPProvider.getStunInfo().getHeaderLength())
					{
						int tmp = current.getInputStream().read(msg.arr, l, SIPProvider.getStunInfo().getHeaderLength() - l);
						l += tmp;
						if (tmp < 0) throw new IOException("Connection closed by the peer");
					}
					new DataInputStream(current.getInputStream()).readFully(msg.arr, 0, 2);
					// Big-endian, e.g. bytes 0x01 0x2C give 300; the header bytes read just before
					// are overwritten here, so they are dropped.
					length = ((msg.arr[0] & 0xFF) << 8) | (msg.arr[1] & 0xFF);
					if (length > msg.arr.length)
					{
						throw new IOException("Frame length " + length + " exceeds buffer size " + msg.arr.length);
					}
					msg.reset();
					int totalRead = 0;
					// read can return fewer bytes than asked, so it loops until all length bytes
					// are in the buffer.
					while (totalRead < length)
					{
						int tmp = current.getInputStream().read(msg.arr, totalRead, length - totalRead);
						totalRead += tmp;
						if (tmp < 0) throw new IOException("Connection closed by the peer");
					}

					msg.length = length;
					msg.length = Base64Codec.base64Decode(msg.arr, msg.offset, msg.length);
				}
				socketValid = true;
				if(SIPProvider.getStunInfo().getHeaderLength()>0)
				{
					provider.stripHeader(msg);
				}

				if (length > 0)
				{
					provider.processMessage(msg);
				}
			}
			catch (java.net.SocketTimeoutException e)
			{
				// socketValid stays true, so the finally block still closes this socket and
				// requests a new one.
				socketValid = true;
			}
			catch (java.lang.ArrayIndexOutOfBoundsException e)
			{
				paused = true;
				socketValid = true;

			}
			catch (Exception e)
			{
				e.printStackTrace();
				// If changeSocket has replaced the failed socket meanwhile, the new one stays unpaused.
				if (current == socket) paused = true;
			}
			finally
			{
				// Runs after every iteration, including a successful one; the current == socket
				// test skips the request when changeSocket swapped sockets during the read.
				if (listener != null && socketValid && current == socket)
				{
					try
					{
						if (socket != null)
						{
							if (!socket.isClosed())
							{
								socket.close();
							}
						}
					}
					catch (Exception e1)
					{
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
