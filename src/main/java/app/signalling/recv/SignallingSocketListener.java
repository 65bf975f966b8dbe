package app.signalling.recv;

import java.net.Socket;

/**
 * A socket manager that its receivers ask for a fresh socket when theirs ends.
 */
public interface SignallingSocketListener {
    void requestNewSocket(Socket socket, String reason);
}
