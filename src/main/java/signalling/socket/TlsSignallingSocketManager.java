/*
 * Holds one TLS connection to the signalling server in a single-slot queue and frames outgoing
 * messages onto it. A background connect thread opens the connection, binds it to one of two TLS
 * receive threads through dispatchSocket, and queues it. send writes each framed message to that
 * queued connection and keeps reusing it until it is found closed or a write fails; then it is
 * dropped and the connect thread is prodded to open another. The connect thread waits while it is
 * idle, paused or the slot is full. stop closes the receivers and the queued connection and shuts
 * the connect thread down, while resume wakes it and resets receiver ids.
 */
package signalling.socket;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.ByteArray;

import app.logging.AppLogger;
import app.signalling.recv.SignallingSocketListener;
import app.signalling.recv.TlsReceiveThread;
import app.tls.SslConnection;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

public class TlsSignallingSocketManager implements SignallingSocketListener {

    private SIPProvider sipProvider = null;
    /**
     * Capacity 1: at most one ready connection, shared by every send.
     */
    private ArrayBlockingQueue<SslConnection> socketQueue = null;
    /**
     * Two slots; dispatchSocket may replace a dead thread in its slot with a new one.
     */
    private TlsReceiveThread receiveThreads[] = null;
    /**
     * Advanced only when send drops a connection that is closed or not connected; resume resets it
     * to 0.
     */
    private volatile int sendCounter;
    private TlsConnectThread connectThread;
    private volatile boolean running;

    /**
     * Binds a connection to receive thread socketId mod 2. Because the caller passes failCount,
     * the id rises on every connect attempt, including failed ones.
     */
    static void dispatchSocket(TlsSignallingSocketManager manager, SslConnection connection, int socketId) {
        int slot = socketId % 2;
        // Nothing happens unless the slot has a thread and the new connection is connected.
        // Example: a socketId of 5 picks slot 1.
        if (manager.receiveThreads[slot] != null && connection.isConnected()) {
            // Keep the current receiver if it already serves a live connection for this socket
            if ((manager.receiveThreads[slot].socketId == socketId || connection.isClosed()) && !manager.receiveThreads[slot].paused) {
                if (manager.receiveThreads[slot].running && manager.receiveThreads[slot].socket != null && !manager.receiveThreads[slot].socket.isClosed()) {
                    return;
                }
            }
            try {
                // A live thread is marked paused and switched to the new connection; a dead one is
                // replaced by a fresh thread, which is started and then bound.
                if (manager.receiveThreads[slot].isAlive()) {
                    AppLogger.instance.verbose("pauseReceiving()");
                    manager.receiveThreads[slot].paused = true;
                    manager.receiveThreads[slot].changeSocket(connection, socketId);
                } else {
                    manager.receiveThreads[slot] = new TlsReceiveThread(manager.sipProvider, "SIPRecvThreadTLS_" + slot, null);
                    manager.receiveThreads[slot].start();
                    manager.receiveThreads[slot].changeSocket(connection, socketId);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    public TlsSignallingSocketManager(SIPProvider sipProvider) {
        this.sipProvider = sipProvider;
        // With one slot, every send works on the same connection until it is removed.
        socketQueue = new ArrayBlockingQueue<SslConnection>(1);
        receiveThreads = new TlsReceiveThread[2];
        for (int i = 0; i < 2; i++) {
            receiveThreads[i] = new TlsReceiveThread(sipProvider, "SIPRecvThreadTLS_" + i, null);
            receiveThreads[i].start();
        }

        sendCounter = 0;
        connectThread = new TlsConnectThread();
        running = true;
    }

    @Override
    public void requestNewSocket(Socket socket, String reason) {

    }

    /**
     * Receivers are closed and their ids set to -1; since socket ids come from failCount and start
     * at 0, no later id matches and dispatchSocket rebinds them.
     */
    public void stop() {
        running = false;
        for (int i = 0; i < 2; i++) {
            if (receiveThreads[i] != null) {
                receiveThreads[i].closeReceiver();
                receiveThreads[i].socketId = -1;
            }
        }
        for (SslConnection socket : socketQueue) {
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
     * Clears the queue without closing the connection in it, and calls wakeUp before clearing, so
     * the connect thread may already be dialing when the slot empties.
     */
    public void resume() {
        running = true;
        sendCounter = 0;
        connectThread.wakeUp();
        socketQueue.clear();
        for (int i = 0; i < 2; i++) {
            if (receiveThreads[i] != null) {
                receiveThreads[i].socketId = -1;
            }
        }
        AppLogger.instance.info("SocketManager resume time:  %s", System.currentTimeMillis());
    }

    /**
     * With no queued connection nothing is sent and the connect thread is prodded; no exception is
     * thrown.
     */
    public void send(ByteArray tmp) throws IOException {
        SslConnection socket = socketQueue.peek();
        if (socket != null) {
            if (socket.isClosed()) {
                socketQueue.remove(socket);
                connectThread.resumeWaiting();
                return;
            }
            try {
                // Header: configured prefix padded with random bytes, then the 2-byte payload length
                ByteArray header = new ByteArray(SIPProvider.getStunInfo().getHeaderLength() + 2);
                byte[] headerData = SIPProvider.getTlsHeaderPrefix();
                if (SIPProvider.getStunInfo().getHeaderLength() > 0) {
                    // Copies at most getHeaderLength prefix bytes and fills the rest with random
                    // bytes. The payload is framed as is, so a 120-byte message gets length bytes
                    // 0x00 then 0x78.
                    System.arraycopy(headerData, 0, header.arr, 0,
                            headerData.length > SIPProvider.getStunInfo().getHeaderLength() ? SIPProvider.getStunInfo().getHeaderLength() : headerData.length);
                    for (int i = headerData.length; i < SIPProvider.getStunInfo().getHeaderLength(); i++) {
                        header.arr[i] = (byte) (AppUtils.randomNonNegativeInt() & 0xFF);
                    }
                }


                header.arr[SIPProvider.getStunInfo().getHeaderLength()] = (byte) ((tmp.length >> 8) & 0xFF);
                header.arr[SIPProvider.getStunInfo().getHeaderLength() + 1] = (byte) (tmp.length & 0xFF);
                header.length = SIPProvider.getStunInfo().getHeaderLength() + 2;
                tmp.prepend(header);

                if (!socket.isClosed()) {
                    // On success the connection stays queued for the next send.
                    socket.write2(tmp.arr, tmp.offset, tmp.length);
                } else {
                    try {
                        socketQueue.remove(socket);
                    } catch (Exception ex) {

                    }
                    connectThread.resumeWaiting();
                }
            } catch (Exception ex) {
                try {
                    // On failure the queue head is removed and the connect thread prodded before
                    // the exception reaches the caller.
                    socketQueue.remove();
                } catch (Exception ex1) {

                }
                connectThread.resumeWaiting();
                throw ex;
            }
        } else {
            connectThread.resumeWaiting();
        }
        // A connection that has ended up closed or not connected is dropped after the send, and
        // sendCounter advances.
        if (socket != null && (!socket.isConnected() || socket.isClosed())) {
            connectThread.resumeWaiting();
            sendCounter++;
            if (socket != null) {
                socketQueue.remove(socket);
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Opens connections with a 5-second timeout to the first address of the current signalling
     * protocol, recording it in SIPProvider.serverAddress. Its wakeUp acts only while idle and
     * paused are both set, which holds only until the first call.
     */
    private class TlsConnectThread extends Thread {

        private boolean started = false;
        private boolean idle = true;
        private boolean paused = true;
        int connectCount = 0;
        private int failCount = 0;

        public TlsConnectThread() {
            super("TLSSocketProvider");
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
            SslConnection socket = null;
            started = true;
            connectCount = 0;
            while (started) {
                // After any wait returns, whether notified or interrupted, one connect attempt
                // follows without rechecking these conditions.
                if (idle || paused || socketQueue.remainingCapacity() == 0) {
                    synchronized (this) {
                        try {
                            wait();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                try {
                    SIPProvider.serverAddress = ProtocolInfo.getSocketAddress(SIPProvider.getStunInfo().getCurrentSignalingProtocol().getAddressList().get(0));

                    socket = new SslConnection();
                    socket.connect(SIPProvider.serverAddress, 5000);
                    if (socket.isConnected()) {

                        // Binding comes before put, so the receiver is attached before send can
                        // take the connection; put then blocks if the slot is still full.
                        dispatchSocket(TlsSignallingSocketManager.this, socket, failCount);
                        socketQueue.put(socket);
                        connectCount++;
                        failCount++;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    failCount++;
                }
            }
        }

    }
}
