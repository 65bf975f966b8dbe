package app.tls;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A stream socket that carries records: the frame header prefix (SIPProvider's header length),
 * a 2-byte big-endian length, then the payload, as the TLS signalling manager writes them.
 */
public class RecordSocket extends Socket {

    /** Reads one record's payload into buf; returns its length, or -1 at the end of the stream. */
    public int readRecord(byte[] buf) throws IOException {
        return readRecord(buf, SIPProvider.getStunInfo().getHeaderLength());
    }

    /** Reads one record whose length comes after skip header bytes. */
    protected int readRecord(byte[] buf, int skip) throws IOException {
        DataInputStream in = new DataInputStream(getInputStream());
        try {
            in.readFully(new byte[skip]);
            int len = in.readUnsignedShort();
            if (len > buf.length) {
                throw new IOException("record of " + len + " bytes");
            }
            in.readFully(buf, 0, len);
            return len;
        } catch (java.io.EOFException e) {
            return -1;
        }
    }

    /** Writes one record: a 2-byte length and the payload. */
    public void writeRecord(byte[] buf, int off, int len) throws IOException {
        OutputStream out = getOutputStream();
        byte[] frame = new byte[len + 2];
        frame[0] = (byte) (len >> 8);
        frame[1] = (byte) len;
        System.arraycopy(buf, off, frame, 2, len);
        out.write(frame);
        out.flush();
    }

    /** Raw bytes, no framing. */
    public void write2(byte[] buf, int off, int len) throws IOException {
        getOutputStream().write(buf, off, len);
        getOutputStream().flush();
    }

    public int read2(byte[] buf, int off, int len) throws IOException {
        return getInputStream().read(buf, off, len);
    }
}
