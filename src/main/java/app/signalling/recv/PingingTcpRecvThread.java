/*
 * Repeatedly opens a TCP signalling connection through TcpSignallingSocketManager, optionally
 * sends a login ping, reads one framed reply and passes it to the SIPProvider, then closes the
 * connection and starts over. It connects only while the network is available and log sharing is
 * off; otherwise it waits on this object's monitor until notified. Outgoing and incoming frames
 * share one layout: header bytes, a two-byte big-endian length and a Base64 body. closeReceiver
 * ends the loop from another thread.
 */
package app.signalling.recv;

import app.logging.AppLogger;
import android.os.Process;
import app.media2.RandomUtils;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.Base64Codec;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;
import signalling.socket.TcpSignallingSocketManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Random;

public class PingingTcpRecvThread extends Thread
{
	Socket socket = null;
	private SIPProvider provider;
	volatile boolean running;
	TcpSignallingSocketManager connectionFactory;
	
	public PingingTcpRecvThread(SIPProvider p, String name, TcpSignallingSocketManager tcpSocketManager)
	{
		super(name);
		provider = p;
		connectionFactory = tcpSocketManager;
		AppLogger.instance.info(" new SIPRecvThreadTCP() :  %s",name);
		running = true;
	}
	
	
	
	
	/**
	 * Builds user, password, owner, version and optional IMEI lines and transforms the text when
	 * getHeaderLength() is above zero. It then Base64-encodes the text and writes it behind a
	 * header and a two-byte length.
	 */
	private void sendPing(Socket socket) throws IOException
	{
		// Ping body: PING2U=<user>\r\nP=<password>\r\nO=<owner>\r\nANDROID\r\nV=<version>\r\n, optionally followed by IMEI=<imei>\r\n
		ByteArray rnd = new ByteArray(1000);
		ByteArray ping = new ByteArray(1400);
		ping.append("PING2U=").append(provider.userName).append("\r\n");
		ping.append("P=").append(provider.password).append("\r\nO=").append(provider.owner)
				.append("\r\n").append("ANDROID\r\n");
		ping.append("V=").append(SIPProvider.getVersion()).append("\r\n");
		if (!provider.imei.isEmpty())
		{
			ping.append("IMEI=").append(provider.imei).append("\r\n");
		}
		
		if (SIPProvider.getStunInfo().useXorEncoding)
		{
			if(SIPProvider.getStunInfo().getHeaderLength()>0)
			{
				int len = 0;
				int pingLen = ping.length;
				byte[] pingBytes = ping.arr;
				int pingOffset = ping.offset;
				
				// When the returned length is below 1400, ping.length becomes that value and any
				// bytes past pingLen are random.
				int paddedLen = RandomUtils.randomInRange(100, pingLen);
				if (paddedLen < 1400)
				{
					len = pingLen;
					while (len < paddedLen)
					{
						pingBytes[pingOffset + len] = (byte) (AppUtils.randomNonNegativeInt() & 0xFF);
						len++;
					}
					ping.length = paddedLen;
				}
				
				rnd.reset();
				
				// randomNonNegativeInt() % 135 + 1 keeps each header byte in 1..135, never zero.
				for (int i=0; i<SIPProvider.getStunInfo().getHeaderLength(); ++i)
					rnd.appendByte(AppUtils.randomNonNegativeInt() % 135 + 1);
				
				ping.prepend(rnd);
				
				// XOR the message with the random header bytes
				int msgOffset = SIPProvider.getStunInfo().getHeaderLength();
				int msgLen = ping.length;
				byte[] msgPtr = ping.arr;
				int baseOffset = ping.offset;
				// Starts after the header, so only the text changes; e.g. with a 4-byte header,
				// byte 9 is XORed with header byte 1.
				for (int i = msgOffset; i< msgLen; i++)
				{
					msgPtr[baseOffset+i] ^= msgPtr[baseOffset+(i%SIPProvider.getStunInfo().getHeaderLength())];
				}
			}
		}
		else
		{
			if(SIPProvider.getStunInfo().getHeaderLength()>0)
			{
				provider.encodeMessage(ping);
				ping.prepend(SIPProvider.getStunInfo().HEADER);
				
				if (SIPProvider.getStunInfo().HEADER.getLength() > 3)
				{
					// nextInt(15) + 0xB0 gives a value from 0xB0 to 0xBE.
					ping.arr[ping.offset + 3] = (byte) ((new Random().nextInt(15)) + 0xB0);
				}
				
				byte[] origPtr = ping.arr;
				int origOffset = ping.offset;
				int origLen = ping.length;
				
				// Adds 0 to 99 random bytes, only when the total stays below 2000.
				int newLen = AppUtils.randomNonNegativeInt() % 100 + origLen;
				if (newLen < 2000)
				{
					for (int i = origLen; i < newLen; i++)
					{
						origPtr[origOffset + i] = (byte) (AppUtils.randomNonNegativeInt() & 0xFF);
					}
					ping.length = newLen;
				}
			}
		}
		ByteArray header = new ByteArray(SIPProvider.getStunInfo().getHeaderLength()+2);
		byte[] headerBytes = SIPProvider.getHeaderBytes();
		if(SIPProvider.getStunInfo().getHeaderLength()>0)
		{
			int headerBytesLen = headerBytes.length;
			int reqLen = SIPProvider.getStunInfo().getHeaderLength();
			int len = headerBytesLen > reqLen ? reqLen : headerBytesLen;
			
			System.arraycopy(headerBytes, 0, header.arr, 0, len);
			// When getHeaderBytes() is shorter than the header length, the rest is random; e.g. 3
			// bytes for a 6-byte header leave bytes 3 to 5 random.
			for (int i = headerBytesLen; i < reqLen; i++)
			{
				header.arr[i] = (byte) (AppUtils.randomNonNegativeInt() & 0xFF);
			}
		}
		
		// The length bytes hold the encoded size, e.g. 300 Base64 bytes give 0x01 0x2C.
		ping.length = Base64Codec.base64Encode(ping.arr, ping.offset, ping.length);
		
		
		header.arr[SIPProvider.getStunInfo().getHeaderLength()] = (byte) ((ping.length >> 8) & 0xFF);
		header.arr[SIPProvider.getStunInfo().getHeaderLength()+1] = (byte) (ping.length & 0xFF);
		header.length = SIPProvider.getStunInfo().getHeaderLength() + 2;
		
		ping.prepend(header);
		socket.getOutputStream().write(ping.arr, ping.offset, ping.length);
		socket.getOutputStream().flush();
		AppLogger.instance.verbose("Ping sent to  %s", socket);
	}
	
	
	
	
	
	/**
	 * Clears running and closes the socket so a blocked read fails; notify and interrupt wake a
	 * thread that is sitting in wait.
	 */
	public void closeReceiver()
	{
		AppLogger.instance.info("closeReceiver()");
		running = false;
		if (socket != null)
		{
			if (!socket.isClosed())
			{
				try {
					socket.close();
				} catch (Exception e)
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

	@Override
	public void run()
	{
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		int length = 0;
		ByteArray msg = new ByteArray(2000);
		
		while (SIPProvider.active && running)
		{
			msg.reset();
			try
			{
				while (true)
				{
					// Connects only while the network is available and log sharing is off;
					// otherwise the thread waits below.
					if (NetworkStateChecker.isNetworkAvailable() && !NetworkLogSharingManager.canShareLogs())
					{
						socket = connectionFactory.connect(true);
						// 90-second read timeout (3 * 30 * 1000 ms); a timeout throws, the catch
						// below prints it, and the loop reconnects.
						socket.setSoTimeout(3 * 30 * 1000);
						// Pings only when no reply-sending address is configured; otherwise the
						// thread just reads.
						if (SIPProvider.getStunInfo().signallingReplySendingAddress.size() == 0)
						{
							sendPing(socket);
						}
						AppLogger.instance.verbose(" Waiting to receive data from :  %s", socket);
						int l = 0;
						// Header bytes are read and then overwritten by the length bytes, so they
						// are dropped.
						while (l < SIPProvider.getStunInfo().getHeaderLength())
						{
							int tmp = socket.getInputStream().read(msg.arr, l, SIPProvider.getStunInfo().getHeaderLength() - l);
							l += tmp;
							if (tmp < 0) throw new IOException("Connection closed by the peer");
						}
						new DataInputStream(socket.getInputStream()).readFully(msg.arr, 0, 2);
						length = ((msg.arr[0] & 0xFF) << 8) | (msg.arr[1] & 0xFF);
						if (length > msg.arr.length)
						{
							throw new IOException("Frame length " + length + " exceeds buffer size " + msg.arr.length);
						}
						msg.reset();
						int totalRead = 0;
						while (totalRead < length)
						{
							int tmp = socket.getInputStream().read(msg.arr, totalRead, length - totalRead);
							totalRead += tmp;
							if (tmp < 0) throw new IOException("Connection closed by the peer");
						}
						msg.length = length;
						msg.length = Base64Codec.base64Decode(msg.arr, msg.offset, length);

						if(SIPProvider.getStunInfo().getHeaderLength()>0)
						{
							provider.stripHeader(msg);
						}

						// One message per connection: break leaves the inner loop, finally closes
						// the socket, and the outer loop connects again.
						provider.processMessage(msg);
						break;
					}
					
					synchronized (this) {
						AppLogger.instance.verbose(" Socket closed.. going to wait");
						// Checked again under the monitor that a send's notify takes, so that notify is not missed.
						if (!NetworkStateChecker.isNetworkAvailable() || NetworkLogSharingManager.canShareLogs())
							wait();
					}
				}
			}
			catch (Exception e)
			{
				// Any failure is only printed; the loop retries unless running or
				// SIPProvider.active was cleared.
				e.printStackTrace();
			}
			finally
			{
				try {
					if (socket != null) {
						if (!socket.isClosed())
						{
							socket.close();
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		AppLogger.instance.warn(" OUT OF WHILE ");
	}

}
