/*
 * Runs a receiving thread that reads records from a HandshakeSocket supplied through changeSocket,
 * strips the header when one is configured and passes each record to the provider. Timeouts and
 * interrupts only restart the loop. A socket or other failure pauses the thread and closes the
 * socket that failed. While paused, the loop waits on this object's monitor until changeSocket
 * sets a new socket, unpauses, interrupts and notifies.
 */
package app.signalling.recv;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import app.tls.HandshakeSocket;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import app.logging.AppLogger;

public class PtlsRecvThread extends Thread {
	private SIPProvider provider;
	/** true when the thread is paused (waiting) */
	public volatile boolean paused;
	boolean running;
	public volatile HandshakeSocket socket=null;
	String name="";
	public int socketId=-1;

	public PtlsRecvThread(SIPProvider provider, String name,HandshakeSocket socket) {
		super(name);
		this.provider = provider;

		AppLogger.info(" new SIPRecvThreadPTLS() :  %s", name);

		paused = true;
		this.name=name;
		running = true;
	}

	/**
	 * Closing the old socket first makes a readRecord blocked on it fail, and the interrupt and
	 * notify wake a loop that is waiting.
	 */
	public void changeSocket(HandshakeSocket socket,int socketId) {
		AppLogger.info("changeSocket called from :  %s",socketId);
		if(this.socket!=null){
			try {
				this.socket.close();
			}catch (Exception e) {
			}
		}
		try {
			Thread.sleep(5);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.socket=socket;
		this.socketId=socketId;
		try {
			// Sets a 30000 ms read timeout, so a silent connection raises SocketTimeoutException
			// every 30 seconds, which the loop catches and retries.
			this.socket.setSoTimeout(30000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		paused=false;
		interrupt();
		synchronized (this) {
			notify();
		}

	}



	@Override
	public void run() {
		final ByteArray req=new ByteArray(2000);
		while (SIPProvider.active && running) {
			req.reset();
			HandshakeSocket current = null;
			try {
				if(paused || socket==null || socket.isClosed()){
					synchronized (this){
						AppLogger.info(" Socket closed.. going to wait");
						// After waking, continue checks the pause and socket conditions again
						// before any read.
						wait();
					}
					continue;
				}
				current = socket;
				// readRecord fills req.arr and returns the record length, which becomes
				// req.length.
				req.length = current.readRecord(req.arr);

				if (SIPProvider.getStunInfo().getHeaderLength() > 0) {
					provider.stripHeader(req);
				}
				provider.processMessage(req);
				continue;

			} catch (SocketTimeoutException e) {
				AppLogger.info(" SIPRecvThreadTCP->SocketTimeoutException: for Socket: " + socket + " Exception: " + e);
				continue;

			} catch (InterruptedException ex) {
				AppLogger.info(" SIPRecvThreadTCP->InterruptedException: for Socket: " + socket + " Exception: " + ex);
				continue;
			}catch (SocketException e1) {
				AppLogger.warn(" SIPRecvThreadTCP->SocketException: for Socket: " + socket + " Exception: " + e1);
				paused = true;
			} catch (ArrayIndexOutOfBoundsException e2) {

				AppLogger.warn(" SIPRecvThreadTCP->ArrayIndexOutOfBoundsException: for Socket: " + socket + " Exception: " + e2);
				paused = true;
			} catch (Exception e) {
				AppLogger.warn(" SIPRecvThreadTCP->Exception: for Socket: " + socket + " Exception: " + e);
				paused = true;
			}

			// Timeouts and interrupts reach continue before this point, so only a failed or paused
			// read closes the socket here.
			// If changeSocket has replaced the failed socket meanwhile, the new one stays unpaused.
			if (current != socket) {
				paused = false;
			}
			try {
				current.close();
			} catch (Exception e) {
			}
		}

		AppLogger.warn("Closing thread  %s",name);
	}

	/**
	 * Clears running, closes the socket so a blocked read fails, interrupts a waiting loop and
	 * sleeps 100 ms to give the loop time to exit.
	 */
	public void closeSocket(){
		running = false;
		try {
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		interrupt();
		try {
			Thread.sleep(100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



}
