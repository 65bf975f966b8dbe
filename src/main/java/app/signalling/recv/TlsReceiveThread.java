/*
 * Reads records from its current RecordSocket on its own thread, strips the header prefix when one
 * is configured, and passes each record to provider.processMessage. It starts paused and waits
 * until changeSocket hands it a socket, closes any previous one and wakes it; a failed read pauses
 * it again and closes the failed socket.
 */
package app.signalling.recv;

import app.logging.AppLogger;
import app.tls.RecordSocket;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.SocketTimeoutException;

public class TlsReceiveThread extends Thread
{
	public volatile RecordSocket socket = null;
	public boolean running;
	private SIPProvider provider;
	public volatile boolean paused;
	String threadName = "";
	public int socketId = -1;

	public TlsReceiveThread(SIPProvider p, String name, RecordSocket s)
	{
		super(name);
		provider = p;
		AppLogger.instance.info(" new SIPRecvThreadSSL() :  %s", name);
		paused = true;
		threadName = name;
		running = true;
	}

	public void changeSocket(RecordSocket s, int socketId)
	{
		AppLogger.instance.info("changeSocket called from :  %s", socketId);
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (Exception e) { }
		}
		try {
			Thread.sleep(5);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		socket = s;
		this.socketId = socketId;
		try {
			// A read that is idle for 30 seconds throws SocketTimeoutException, which is only
			// logged, so the loop rechecks running and SIPProvider.active at least that often.
			socket.setSoTimeout(30 * 1000);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		paused = false;
		// Both wakes are needed: notify reaches a thread already in wait(), while the interrupt
		// flag makes a wait entered just after this call throw at once instead of missing the
		// notify.
		this.interrupt();
		synchronized (this) {
			this.notify();
		}
	}


	@Override
	public void run()
	{
		ByteArray msg = new ByteArray(2000);

		while (SIPProvider.active && running)
		{
			msg.reset();
			RecordSocket current = null;
			try
			{
				if (paused == true || (socket==null || socket.isClosed()) )
				{
					synchronized (this) {
						AppLogger.instance.info(" Socket closed.. going to wait");

						// No timeout, so only changeSocket or closeReceiver wakes it.
						wait();
					}
					continue;
				}

				current = socket;
				msg.length = current.readRecord(msg.arr);
				if(SIPProvider.getStunInfo().getHeaderLength()>0)
					provider.stripHeader(msg);

				provider.processMessage(msg);
			}
			catch (SocketTimeoutException e)
			{
				AppLogger.instance.info(" SIPRecvThreadSSL->SocketTimeoutException: for Socket: " + socket + " Exception: " + e);
			}
			catch (InterruptedException e)
			{
				AppLogger.instance.info(" SIPRecvThreadSSL->InterruptedException: for Socket: " + socket + " Exception: " + e);

			}
			catch (Exception e)
			{
				AppLogger.instance.warn(" SIPRecvThreadSSL->Exception: for Socket: " + socket + " Exception: " + e);
				paused = true;
				// If changeSocket has replaced the failed socket meanwhile, the new one stays unpaused.
				if (current != socket) paused = false;
				try {
					// Closes the socket that failed, not the field, which may already hold the
					// replacement.
					current.close();
				} catch (Exception e1) {
					e.printStackTrace();
				}
			}
		}
		AppLogger.instance.warn("Closing thread  %s", threadName);
	}

	public void closeReceiver()
	{
		running = false;
		try
		{
			socket.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		this.interrupt();
		try {
			Thread.sleep(100);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
