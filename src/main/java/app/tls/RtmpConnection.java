package app.tls;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * The RTMP-looking transport: after connecting it sends the one-byte version 3 and the label,
 * then carries length-prefixed messages (writeMessage / readRecord).
 */
public class RtmpConnection extends HandshakeSocket {

    public void connect(SocketAddress address, int timeout, String label) throws IOException {
        connect(address, timeout);
        byte[] l = label.getBytes("ISO-8859-1");
        byte[] hello = new byte[l.length + 1];
        hello[0] = 3;
        System.arraycopy(l, 0, hello, 1, l.length);
        writeRecord(hello, 0, hello.length);
    }

    public void writeMessage(byte[] buf, int off, int len) throws IOException {
        writeRecord(buf, off, len);
    }
}
