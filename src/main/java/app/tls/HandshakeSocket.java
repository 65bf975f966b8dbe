package app.tls;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.SocketAddress;

/**
 * The pseudo-TLS transport: after connecting it sends a hello record and waits for the peer's
 * hello record, then carries records (writeRecord / readRecord).
 */
public class HandshakeSocket extends RecordSocket {
    static final byte[] HELLO = {0x16, 0x03, 0x01, 0x00, 0x00};

    public void connectAndHandshake(SocketAddress address, int timeout) throws IOException {
        connect(address, timeout);
        setSoTimeout(timeout);
        write2(HELLO, 0, HELLO.length);
        byte[] reply = new byte[HELLO.length];
        new DataInputStream(getInputStream()).readFully(reply);
        if (reply[0] != HELLO[0]) {
            close();
            throw new IOException("no handshake");
        }
        setSoTimeout(0);
    }

    @Override
    public int readRecord(byte[] buf) throws IOException {
        return readRecord(buf, 0); // records after the hello have no header prefix
    }
}
