/*
 * Sends signalling datagrams through one DatagramSocket held in a single-slot queue and keeps a
 * single UDP receive thread bound to it. A background thread creates the socket; send peeks it,
 * rebinds the receiver when needed, sends the packet to the caller's address and wakes the
 * receiver. With social bypass on, the socket is removed from the queue after every sendingLimit
 * sends and sendCounter advances. The connect thread then creates a fresh socket, and the receiver
 * is rebound to it under the new id. stop and resume both reset the receiver's id, and only stop
 * closes the queued socket.
 */
package signalling.socket;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;

import app.logging.AppLogger;
import app.signalling.recv.SignallingSocketListener;
import app.signalling.recv.UdpRecvThread;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

public class UdpSignallingSocketManager implements SignallingSocketListener {
    private SIPProvider sipProvider = null;
    private ArrayBlockingQueue<DatagramSocket> socketQueue = null;
    private UdpRecvThread receiveThread = null;
    /**
     * Read once in the constructor from the signalling packet sending limit; resume does not
     * reload it.
     */
    private int sendingLimit;
    private volatile int sendCounter;
    private volatile int bypassCounter;
    private UdpConnectThread connectThread;
    private volatile boolean running;

    @Override
    public void requestNewSocket(Socket socket, String reason) {

    }

    /**
     * Creates unconnected datagram sockets, each bound by the no-argument constructor to an
     * ephemeral local port, and queues them. It waits while idle, paused, the slot is full or logs
     * are being shared; a notify from send still yields one creation attempt even while idle.
     */
    private class UdpConnectThread extends Thread {
        private boolean started = false;
        private boolean idle = true;
        private boolean paused = true;
        int connectCount = 0;
        private int failCount = 0;

        public UdpConnectThread() {
            super("UDPSocketProvider");
            started = true;
            idle = true;
            start();
        }

        public void shutdown() {
            started = false;
            interrupt();
        }

        public void resumeWaiting() {
            paused = false;
            synchronized (this) {
                notify();
            }
        }

        /**
         * Takes effect only on its first call, since idle and paused start true and nothing resets
         * them.
         */
        public void wakeUp() {
            if (idle && paused) {
                idle = false;
                paused = false;
                failCount = 0;
                connectCount = 0;
                synchronized (this) {
                    notify();
                }
            }
        }

        public void run() {
            DatagramSocket socket = null;
            started = true;
            connectCount = 0;
            while (started) {
                if (idle || paused || socketQueue.remainingCapacity() == 0 || NetworkLogSharingManager.canShareLogs()) {
                    synchronized (this) {
                        try {
                            wait();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                try {
                    socket = new DatagramSocket();
                    socketQueue.put(socket);
                    connectCount++;
                    failCount++;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    failCount++;
                }

            }
        }
    }

    /**
     * Pauses the receiver rather than closing it and sets its id to -1, so the next send rebinds
     * it; the queued socket is closed before the queue is cleared.
     */
    public void stop() {
        running = false;
        if (receiveThread != null) {
            receiveThread.paused = true;
            receiveThread.socketId = -1;
        }

        for (DatagramSocket socket : socketQueue) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        socketQueue.clear();
        connectThread.shutdown();
    }

    /**
     * Does not reload sendingLimit, reset bypassCounter or clear the queue; an already queued
     * socket is reused, and the receiver, paused with id -1, is rebound by the next send.
     */
    public void resume() {
        running = true;
        sendCounter = 0;
        connectThread.wakeUp();
        if (receiveThread != null) {
            receiveThread.paused = true;
            receiveThread.socketId = -1;
        }
        AppLogger.instance.info("SocketManager resume time:  %s", System.currentTimeMillis());
    }

    public void send(ByteArray tmp, InetSocketAddress serverAddress) throws IOException {
        if (NetworkLogSharingManager.canShareLogs()) {
            return;
        }
        DatagramSocket socket = socketQueue.peek();
        //Peek isn't removing the Socket from Queue !!!
        int socketId = sendCounter;
        if (!NetworkLogSharingManager.canShareLogs()) {
            // There is only one receiver. The receiver is rebound when it
            // is paused, has no socket or a closed one, or is bound to another id while this
            // socket is open.
            if (receiveThread != null && socket != null) {
                if (receiveThread.paused || receiveThread.socket == null || receiveThread.socket.isClosed() ||
                        ((receiveThread.socketId != socketId) && !socket.isClosed())) {
                    try {
                        receiveThread.paused = true;
                        receiveThread.changeSocket(socket, socketId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // With no socket yet, nothing is sent and no exception is thrown; the connect thread is
        // prodded to create one.
        if (socket == null) {
            connectThread.resumeWaiting();
        } else if (socket.isClosed()) {
            socketQueue.remove(socket);
            connectThread.resumeWaiting();
            return;
        } else {
            try {
                if (!socket.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(tmp.arr, tmp.offset, tmp.length);
                    AppLogger.instance.info("server address  %s", serverAddress);
                    packet.setSocketAddress(serverAddress);
                    socket.send(packet);

                    // Wakes the receiver bound to this socket after each datagram goes out.
                    receiveThread.wakeUp();

                    if (SIPProvider.getStunInfo().enableSocialBypass == 1 && sendingLimit > 0) {
                        bypassCounter++;
                    }
                } else {
                    try {
                        socketQueue.remove(socket);
                    } catch (Exception ex) {

                    }
                    connectThread.resumeWaiting();
                }
            } catch (Exception ex) {
                try {
                    // Removes the queue head and prods the connect thread before rethrowing to the
                    // caller.
                    socketQueue.remove();
                } catch (Exception ex1) {

                }
                connectThread.resumeWaiting();
                throw ex;
            }
        }

        // With sendingLimit 3, sends 1 and 2 keep the socket. The third resets bypassCounter,
        // moves sendCounter from 0 to 1 and removes the socket, so the next send uses a new socket
        // and rebinds the receiver, whose id 0 no longer matches.
        if (bypassCounter > 0 && bypassCounter % sendingLimit == 0) {
            bypassCounter = 0;
            connectThread.resumeWaiting();
            sendCounter++;
            if (socket != null) {
                socketQueue.remove(socket);
            }
        }
    }

    /**
     * The receive thread starts before any socket exists; send binds it once the connect thread,
     * woken by resume or a send, has queued one.
     */
    public UdpSignallingSocketManager(SIPProvider sipProvider) {
        this.sipProvider = sipProvider;
        sendingLimit = SIPProvider.getStunInfo().signallingPacketSendingLimit;
        socketQueue = new ArrayBlockingQueue<DatagramSocket>(1);

        receiveThread = new UdpRecvThread(sipProvider, "SIPRecvThreadDU", null, true);
        receiveThread.start();

        sendCounter = 0;
        bypassCounter = 0;
        connectThread = new UdpConnectThread();
        running = true;
    }

    public boolean isRunning() {
        return running;
    }
}
