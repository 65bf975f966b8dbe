/*
 * Runs a receiving thread that reads packets from a socket handed in through changeSocket, strips
 * the header when one is configured and passes non-empty packets to the provider. While paused or
 * without an open socket, the loop waits on this object's monitor. changeSocket, closeReceiver and
 * pauseReceiving close the current socket after clearing socketReady. When the socket being read
 * is still the current one and socketReady holds, the finally block closes it and asks the
 * listener for a new socket.
 */
package app.signalling.recv;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import dns.MediaReader;

import java.net.Socket;
import java.net.SocketTimeoutException;

import app.logging.AppLogger;

public class MqttRecvThread extends Thread {
	private SIPProvider provider;
	/** true when the thread is paused (waiting) */
	public volatile boolean paused;
	volatile boolean running;
	
	public Socket socket = null;
	public int socketId = -1;
	/**
	 * Cleared before a deliberate close, so the resulting read failure does not ask the listener
	 * for a replacement.
	 */
	boolean socketReady = true;
	
	SignallingSocketListener listener = null;
	
	public MqttRecvThread(SIPProvider provider, String name, Socket socket,SignallingSocketListener l,boolean isUdpSocket) {
		super(name);
		this.provider = provider;
		listener = l;
		AppLogger.info(" new SIPRecvThreadMQTT() :  %s", name);
		
		paused = true;
		running = true;
	}
	
	/**
	 * Holds the monitor for the whole swap, so the loop cannot take the field between the close
	 * and the replacement; closing the old socket makes a blocked read on it fail.
	 */
	public void changeSocket(Socket socket,int socketId){
		AppLogger.info("changeSocket called from :  %s",socketId);
		synchronized(this){
		if(this.socket != null && !this.socket.isClosed()){
			socketReady = false;
			try {
				this.socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.socket = null;
		}
		try {
			Thread.sleep(5);
		} catch (Exception e) {
			
		}
		this.socket = socket;
		this.socketId = socketId;
		paused=false;
		
			// Wakes a loop waiting because it was paused or had no open socket.
			notify();
		
		socketReady = true;
		AppLogger.info("notified");
		}
	}
	
	public void closeReceiver() {
		AppLogger.info("closeReceiver()");
		// Clearing running before the close, notify and interrupt means a waiting or reading loop
		// ends its current pass and then leaves the while condition.
		running=false;
		
		if(socket != null && !socket.isClosed()){
			socketReady = false;
			try {
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			socket = null;
		}
		synchronized(this){
			notify(); // closing
		}
		
		interrupt();
	}
	public void pauseReceiving(){
		AppLogger.info("pauseReceiving()");
		// Sends no notify: the loop's next pass sees paused and waits until changeSocket supplies
		// a socket.
		paused=true;
		if(socket != null && !socket.isClosed()){
			socketReady = false;
			try {
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}
	
	@Override
	public void run() {
		final ByteArray req=new ByteArray(2000);
		Socket current = null;
		while (SIPProvider.active && running) {
			req.reset();

			try {
				synchronized (this) {
					if (paused || ((current = socket) == null) || current.isClosed()) {
						AppLogger.debug(" Socket closed.. going to wait");
						wait();
					}
					// Read again after a wait, because changeSocket may have supplied a different
					// socket.
					current = socket;
				}

				AppLogger.debug(" Waiting to receive data");

				// readPacket fills req.arr from req.offset and its return value becomes the packet
				// length.
				req.length = MediaReader.readPacket(current.getInputStream(),req.arr,req.offset);

				socketReady = true;
				
				if(SIPProvider.getStunInfo().getHeaderLength()>0){
					provider.stripHeader(req);
				}
				
				if(req.length>0){
					provider.processMessage(req);
				}

			} catch (SocketTimeoutException e1) {
				// Leaves socketReady true, so the finally block closes the timed-out socket and
				// asks the listener for a new one.
				socketReady = true;

			}catch (ArrayIndexOutOfBoundsException e2) {
				// An oversized packet pauses the loop until changeSocket supplies a socket.
				paused = true;
				socketReady = true;
			} catch (Exception e) {
				e.printStackTrace();
				// If changeSocket has replaced the failed socket meanwhile, the new one stays unpaused.
				if (current == socket) paused = true;
			}finally{
				// A replacement is requested only while socketReady is true. changeSocket,
				// closeReceiver and pauseReceiving set it to false before closing the socket, so
				// a read that fails during a deliberate close requests no new socket.
				if(listener!=null && socketReady && current == socket){
					
					try {
						if(socket!=null && !socket.isClosed()){
							socket.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					AppLogger.warn("Requesting to create new socket");
					
					listener.requestNewSocket(socket,"finally");
					
				}
			}
		}
		

		AppLogger.warn(" OUT OF WHILE ");
	}
}
