package dns;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The MQTT-looking stream framing (MQTT 3.1.1 fixed header): a CONNECT / CONNACK handshake, then
 * each message as a PUBLISH packet (type byte 0x30, the remaining length as a varint, then the
 * payload).
 */
public class MediaReader {
    private static final byte[] CONNECT = {0x10, 0x10, 0x00, 0x04, 'M', 'Q', 'T', 'T', 0x04, 0x02, 0x00, 0x3C,
            0x00, 0x04, 'd', 'i', 'a', 'l'};

    /** Sends CONNECT and waits for CONNACK accepted; false when the peer refuses. */
    public static boolean handshake(Socket socket) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(CONNECT);
        out.flush();
        byte[] ack = new byte[4];
        new DataInputStream(socket.getInputStream()).readFully(ack);
        return ack[0] == 0x20 && ack[3] == 0;
    }

    /** Puts the PUBLISH fixed header in front of data in place; returns the new length. */
    public static int encode(ByteArray data) {
        ByteArray header = new ByteArray(5);
        header.appendByte(0x30);
        int len = data.length;
        do {
            int b = len % 128;
            len /= 128;
            header.appendByte(len > 0 ? b | 0x80 : b);
        } while (len > 0);
        data.prepend(header);
        return data.length;
    }

    /** Reads one PUBLISH packet's payload into buf at off; returns its length, or -1 at the end. */
    public static int readPacket(InputStream in, byte[] buf, int off) throws IOException {
        int type = in.read();
        if (type < 0) {
            return -1;
        }
        int len = 0;
        int shift = 0;
        int b;
        do {
            b = in.read();
            if (b < 0) {
                return -1;
            }
            len |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0 && shift < 28);
        if (len > buf.length - off) {
            throw new IOException("packet of " + len + " bytes");
        }
        new DataInputStream(in).readFully(buf, off, len);
        return (type & 0xF0) == 0x30 ? len : 0;
    }

    /** Media "507": the same framing. */
    public static int readBytes(InputStream in, byte[] buf, int off) throws IOException {
        return readPacket(in, buf, off);
    }
}
