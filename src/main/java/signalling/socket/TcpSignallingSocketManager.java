/*
 * Keeps a pool of up to three pre-connected TCP sockets to the signalling server and frames
 * outgoing messages onto them. A background connect thread fills a bounded queue. send peeks the
 * head socket, or dials one directly when the queue is empty, and binds it to one of three framed
 * receive threads chosen by sendCounter. It then writes a header plus the Base64-encoded payload
 * and drops the socket from the queue so the connect thread dials a replacement. In EF mode two
 * extra pinging receive threads are started and notified on each send. The connect thread stays
 * parked until resume calls wakeUp, and stop shuts it down along with the receivers and queued
 * sockets.
 */
package signalling.socket;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.Base64Codec;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;

import app.logging.AppLogger;
import app.signalling.recv.FramedTcpRecvThread;
import app.signalling.recv.NetworkStateChecker;
import app.signalling.recv.PingingTcpRecvThread;
import app.signalling.recv.SignallingSocketListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

public class TcpSignallingSocketManager implements SignallingSocketListener {
    /**
     * Sizes both the socket queue and the framed receive thread array; send picks a receive thread
     * by sendCounter mod this value.
     */
    private static final int NUM_CONNECTION = 3;
    /**
     * Number of pinging receive threads created when EF mode is on.
     */
    private static final int NUM_CONNECTION_EF = 2;

    private SIPProvider sipProvider = null;
    private ArrayBlockingQueue<Socket> socketQueue = null;
    private FramedTcpRecvThread[] receiveThreads = null;
    /**
     * Stays 1 from the constructor until resume reloads it from the provider's social packet
     * sending limit; send advances sendCounter each time bypassCounter reaches a multiple of it.
     */
    private int sendingLimit;
    /**
     * Socket id handed to receive threads; only the bypass step at the end of send advances it,
     * and resume resets it to 0.
     */
    private volatile int sendCounter;
    private volatile int bypassCounter;
    private TcpConnectThread connectThread;
    private volatile boolean running;
    /**
     * Stays null unless EF mode is on at construction or at a later send, in which case send
     * creates it lazily.
     */
    private PingingTcpRecvThread[] receiveThreadsEf = null;

    public TcpSignallingSocketManager(SIPProvider sipProvider) {
        this.sipProvider = sipProvider;
        sendingLimit = 1;
        socketQueue = new ArrayBlockingQueue<Socket>(NUM_CONNECTION);
        receiveThreads = new FramedTcpRecvThread[NUM_CONNECTION];
        for (int i = 0; i < NUM_CONNECTION; i++) {
            receiveThreads[i] = new FramedTcpRecvThread(sipProvider, "SIPRecvThreadTCP_" + i, null, this, false);
            receiveThreads[i].start();
        }

        // Creates the pinging threads only if EF mode is already active; otherwise send creates
        // them once EF mode is on.
        startEfThreads();

        sendCounter = 0;
        bypassCounter = 0;
        // The connect thread starts itself but parks until resume calls wakeUp or a send calls
        // resumeWaiting.
        connectThread = new TcpConnectThread();
        running = true;
        AppLogger.instance.debug("TCPSignallingSocketManagerEF: initialized");
    }

    @Override
    public void requestNewSocket(Socket socket, String reason) {

    }

    /**
     * Dials sockets in the background and hands them to send through socketQueue. After wakeUp it
     * loops without waiting while the network is ready, blocking in put once three sockets are
     * queued, so each removal by send lets it dial one more.
     */
    private class TcpConnectThread extends Thread {
        private boolean started = false;
        private boolean idle = true;
        private boolean paused = true;
        int connectCount = 0;
        private int failCount = 0;

        public TcpConnectThread() {
            super("TCPSigSocketProvider");
            started = true;
            idle = true;
            start();
        }

        public void shutdown() {
            started = false;
            interrupt();
        }

        /**
         * Clears paused and notifies; while idle is still set the thread dials once and then waits
         * again. A notify sent while the thread is not waiting is lost.
         */
        public void resumeWaiting() {
            paused = false;
            synchronized (this) {
                notify();
            }
        }

        /**
         * Acts only while idle and paused are both set, as they are from construction; the code
         * never sets either back to true, so only the first call reopens the loop.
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
            Socket socket = null;
            started = true;
            connectCount = 0;

            while (started) {

                // After a wait returns, by notify or interrupt, the thread tries one connect
                // without rechecking these conditions.
                if (idle || paused || !NetworkStateChecker.isNetworkReady() || NetworkLogSharingManager.canShareLogs()) {
                    synchronized (this) {
                        try {
                            this.wait();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }


                try {
                    // A failed or timed-out connect lands in the catch, and the loop tries again
                    // at once unless one of the wait conditions holds.
                    socket = connect(false);
                    if (socket.isConnected()) {
                        // Blocks while the queue already holds three sockets; an interrupt from
                        // shutdown during this call ends up in the catch.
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

    /**
     * Closes every receiver and queued socket and sets each receiver's id to -1 so the next send
     * rebinds it; the connect thread leaves its loop once it next checks started.
     */
    public void stop() {
        running = false;
        for (int i = 0; i < NUM_CONNECTION; i++) {
            if (receiveThreads[i] != null) {
                receiveThreads[i].closeReceiver();
                receiveThreads[i].socketId = -1;
            }
        }

        for (Socket socket : socketQueue) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        socketQueue.clear();


        if (receiveThreadsEf != null) {
            for (PingingTcpRecvThread thr : receiveThreadsEf) {
                if (thr != null) {
                    thr.closeReceiver();
                }
            }
        }

        connectThread.shutdown();
    }

    /**
     * Reloads the sending limit from the provider and restarts its count. The queue is cleared
     * without closing its sockets.
     */
    public void resume() {
        running = true;
        sendCounter = 0;
        bypassCounter = 0;
        sendingLimit = SIPProvider.getStunInfo().socialPacketSendingLimit;
        //empty socket queue here
        socketQueue.clear();
        // The first call starts the connect loop; because receiver ids are now -1, the first send
        // after resuming, with sendCounter 0, rebinds receiver 0.
        connectThread.wakeUp();
        for (int i = 0; i < NUM_CONNECTION; i++) {
            if (receiveThreads[i] != null) {
                receiveThreads[i].socketId = -1;
            }
        }
        AppLogger.instance.info("SocketManager resume time:  %s", System.currentTimeMillis());
    }

    /**
     * Sends nothing while log sharing is active or the network is not ready, returning without an
     * exception.
     */
    public void send(ByteArray tmp) throws IOException {
        if (NetworkLogSharingManager.canShareLogs()) {
            return;
        }
        if (!NetworkStateChecker.isNetworkReady()) {
            return;
        }
        // In EF mode, creates the pinging threads on first use and otherwise wakes each of them
        // with a notify.
        if (NetworkStateChecker.isEfMode()) {
            if (receiveThreadsEf == null) {
                startEfThreads();
            } else {
                for (int i = 0, il = NUM_CONNECTION_EF; i < il; i++) {
                    try {
                        PingingTcpRecvThread t = receiveThreadsEf[i];
                        synchronized (t) {
                            t.notify();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // Peek leaves the socket queued; an empty queue makes send dial directly, and a socket
        // dialled here is never put in the queue.
        Socket socket = socketQueue.peek();
        if (socket == null) {
            socket = connect(false);
        }
        int socketId = sendCounter;


        if (NUM_CONNECTION > 1 && !NetworkLogSharingManager.canShareLogs()) {
            // The slot is sendCounter mod NUM_CONNECTION, so sendCounter 4 picks thread 1. The
            // receiver is rebound only when it is paused, or when it is bound to another id or
            // another socket and the socket is open.
            int threadId = socketId % NUM_CONNECTION;
            if (receiveThreads[threadId] != null && (receiveThreads[threadId].paused ||
                    (receiveThreads[threadId].socketId != socketId || receiveThreads[threadId].socket != socket) && !socket.isClosed())) {
                try {
                    receiveThreads[threadId].pauseReceiving();
                    receiveThreads[threadId].changeSocket(socket, socketId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // A closed socket is dropped and the connect thread prodded; the message is not sent and
        // no exception is thrown.
        if (socket.isClosed()) {
            socketQueue.remove(socket);
            connectThread.resumeWaiting();
            return;
        }
        try {
            // Header: configured prefix padded with random bytes, then the 2-byte payload length
            ByteArray header = new ByteArray(SIPProvider.getStunInfo().getHeaderLength() + 2);
            byte[] headerData = SIPProvider.getTcpHeaderPrefix();
            if (SIPProvider.getStunInfo().getHeaderLength() > 0) {
                // Copies at most getHeaderLength bytes of the prefix, then fills any remaining
                // header bytes with random values. With header length 4 and a 2-byte prefix, bytes
                // 0-1 are the prefix, 2-3 random and 4-5 the length.
                System.arraycopy(headerData, 0, header.arr, 0, headerData.length > SIPProvider.getStunInfo().getHeaderLength() ? SIPProvider.getStunInfo().getHeaderLength() : headerData.length);
                for (int i = headerData.length; i < SIPProvider.getStunInfo().getHeaderLength(); i++) {
                    header.arr[i] = (byte) (AppUtils.randomNonNegativeInt() & 0xFF);
                }
            }

            // Encodes the payload to Base64 in place and keeps the encoded length, so the length
            // field counts encoded bytes: an encoded length of 400 gives 0x01 then 0x90. The field
            // holds 0 to 65535.
            tmp.length = Base64Codec.base64Encode(tmp.arr, tmp.offset, tmp.length);
            header.arr[SIPProvider.getStunInfo().getHeaderLength()] = (byte) ((tmp.length >> 8) & 0xFF);
            header.arr[SIPProvider.getStunInfo().getHeaderLength() + 1] = (byte) (tmp.length & 0xFF);
            header.length = SIPProvider.getStunInfo().getHeaderLength() + 2;
            // The header goes in front of the encoded payload so one write sends the whole frame.
            tmp.prepend(header);

            if (!socket.isClosed()) {
                socket.getOutputStream().write(tmp.arr, tmp.offset, tmp.length);
                socket.getOutputStream().flush();

                if (SIPProvider.getStunInfo().enableSocialBypass == 1 && sendingLimit > 0) {
                    bypassCounter++;
                }
            }
            try {
                // Each queued socket carries a single message: it leaves the queue after the
                // write, and the notify lets the connect thread dial its replacement.
                socketQueue.remove(socket);
            } catch (Exception ex) {

            }
            connectThread.resumeWaiting();
        } catch (Exception ex) {
            // On an encode or write failure the head of the queue is removed and the connect
            // thread prodded before the exception goes back to the caller.
            try {
                socketQueue.remove();
            } catch (Exception ex1) {

            }
            connectThread.resumeWaiting();
            throw ex;
        }

        // With sendingLimit 3 and bypass on, every third successful write resets bypassCounter and
        // advances sendCounter, moving the next send to the next receive thread slot.
        if (bypassCounter > 0 && bypassCounter % sendingLimit == 0) {
            bypassCounter = 0;
            connectThread.resumeWaiting();
            sendCounter++;
            socketQueue.remove(socket);
        }
    }

    private void startEfThreads() {
        if (NetworkStateChecker.isEfMode()) {
            receiveThreadsEf = new PingingTcpRecvThread[NUM_CONNECTION_EF];
            for (int i = 0, il = NUM_CONNECTION_EF; i < il; i++) {
                receiveThreadsEf[i] = new PingingTcpRecvThread(sipProvider, "SIPRecvThreadTCPEF_" + i, this);
                receiveThreadsEf[i].start();
            }
        }
    }

    /**
     * Dials the first address of the current signalling protocol with a 2-second timeout, or for
     * replies the first reply sending address when one exists. Only the non-reply path records
     * SIPProvider.serverAddress. Nagle's algorithm is turned off so each small frame goes out
     * without waiting to be coalesced.
     */
    public Socket connect(boolean reply) throws IOException {
        InetSocketAddress address = ProtocolInfo.getSocketAddress(SIPProvider.getStunInfo().getCurrentSignalingProtocol().getAddressList().get(0));

        Socket socket = new Socket();
        if (!reply) {
            socket.connect(address, 2 * 1000);
            SIPProvider.serverAddress = address;
        } else {
            if (SIPProvider.getStunInfo().signallingReplySendingAddress.size() > 0) {
                socket.connect(SIPProvider.getStunInfo().signallingReplySendingAddress.get(0), 2 * 1000);
            } else {
                socket.connect(address, 2 * 1000);
            }
        }

        if (!socket.getTcpNoDelay()) {
            socket.setTcpNoDelay(true);
        }

        return socket;
    }

    public boolean isRunning() {
        return running;
    }
}
