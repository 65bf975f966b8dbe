/*
 * Runs a receiving thread that takes UDP datagrams from a socket supplied through changeSocket,
 * unpacks QUIC framing unless created as plain, and passes each payload with its sender address to
 * the provider. The thread starts paused without a socket, and waits on its own monitor while
 * paused or without an open socket. changeSocket closes any old socket, installs the new one with
 * a 30-second timeout, unpauses and notifies. Every exception is swallowed and the loop tries
 * again.
 */
package app.signalling.recv;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.protocol.builder.PacketCodec2;
import app.logging.AppLogger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class UdpRecvThread extends Thread {
	private SIPProvider provider;
	/** true when the thread is paused (waiting) */
	public volatile boolean paused;
	volatile boolean running;

	public volatile DatagramSocket socket=null;
	final Object lock=new Object();
	public int socketId=-1;
	private PacketCodec2 codec;
	/** Plain UDP: the datagrams carry no QUIC framing to unpack. */
	private boolean plain;

	public UdpRecvThread(SIPProvider provider, String name, DatagramSocket socket, boolean plain) {
		this(provider, name, socket);
		this.plain = plain;
	}

	public UdpRecvThread(SIPProvider provider, String name, DatagramSocket socket) {
		super(name);
		this.provider = provider;
		// The socket argument is not stored: the thread stays paused without a socket until
		// changeSocket supplies one.
		this.socket = null;
				paused = true;
		running=true;
		codec = new PacketCodec2();
		codec.reset();
	}

	public void changeSocket(DatagramSocket socket,int socketId){
		if(this.socket!=null){
			try {
				this.socket.close();
			}catch (Exception e) {
			}
			this.socket=null;
		}
		try {
			Thread.sleep(5);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.socket=socket;
		this.socketId=socketId;
		try {
			this.socket.setSoTimeout(30000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		paused=false;
		synchronized (this) {
				notify();
		}
		synchronized (lock) {
			lock.notify();
		}
	}
	
	@Override
	public void run() {
		final ByteArray rec=new ByteArray(2000);
		// The packet wraps rec.arr, so datagrams are received straight into the reusable buffer.
		final DatagramPacket pkt=new DatagramPacket(rec.arr, 2000);

		while (SIPProvider.active && running) {
			rec.reset();
			try { 
				if (paused || socket==null || socket.isClosed()){
					synchronized (this){
						wait();
					}
				}
				// Resets the length before each receive, because receive shrinks it to the size of
				// the previous datagram.
				pkt.setLength(2000);
				socket.receive(pkt);
				rec.length = pkt.getLength();

				AppLogger.debug("Before decoding QUIC:  %s", AppUtils.toHexString(pkt.getData(),pkt.getLength()));
                // unpack returns the unframed length, which becomes the packet length for the
                // logging and copying below.
                if (!plain) pkt.setLength(codec.unpack(pkt.getData(), 0, pkt.getLength()));


				AppLogger.debug("After decoding QUIC:  %s", AppUtils.toHexString(pkt.getData(),pkt.getLength()));
				rec.copy(pkt.getData());
				rec.length = pkt.getLength();

					// The sender's address travels with the payload, since one datagram socket can
					// receive from several peers.
					provider.processPacket(rec,(InetSocketAddress) pkt.getSocketAddress());

			} catch (Exception e) {}
		}
	}

	public void wakeUp(){
		synchronized (lock){
			lock.notify();
		}
	}


}
