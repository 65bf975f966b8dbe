package dns;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The "MQTT" stream framing (signalling and media extension 507): the connection opens with an MQTT
 * 3.1.1 CONNECT / CONNACK exchange, and each message travels as the payload of a QoS 0 PUBLISH.
 */
public final class MediaReader {
	private static final byte[] TOPIC = { 'm' };

	private MediaReader() {
	}

	/** Sends CONNECT and reads the CONNACK; true when the server accepted the connection. */
	public static boolean handshake(Socket socket) throws IOException {
		byte[] clientId = "dialer".getBytes("US-ASCII");
		byte[] body = new byte[10 + 2 + clientId.length];
		byte[] head = { 0, 4, 'M', 'Q', 'T', 'T', 4, 0x02, 0, 60 };
		System.arraycopy(head, 0, body, 0, head.length);
		body[10] = 0;
		body[11] = (byte) clientId.length;
		System.arraycopy(clientId, 0, body, 12, clientId.length);
		OutputStream out = socket.getOutputStream();
		out.write(0x10);
		out.write(remainingLength(body.length));
		out.write(body);
		out.flush();
		int timeout = socket.getSoTimeout();
		socket.setSoTimeout(5000);
		try {
			byte[] ack = new byte[4];
			new DataInputStream(socket.getInputStream()).readFully(ack);
			return (ack[0] & 0xF0) == 0x20 && ack[3] == 0;
		} finally {
			socket.setSoTimeout(timeout);
		}
	}

	/** Wraps data as a PUBLISH in place (its array needs room for the 6-byte head); the new length. */
	public static int encode(ByteArray data) {
		byte[] length = remainingLength(2 + TOPIC.length + data.length);
		int head = 1 + length.length + 2 + TOPIC.length;
		System.arraycopy(data.arr, data.offset, data.arr, data.offset + head, data.length);
		int p = data.offset;
		data.arr[p++] = 0x30;
		for (byte b : length) {
			data.arr[p++] = b;
		}
		data.arr[p++] = 0;
		data.arr[p++] = (byte) TOPIC.length;
		System.arraycopy(TOPIC, 0, data.arr, p, TOPIC.length);
		return head + data.length;
	}

	/**
	 * Reads one packet and puts a PUBLISH's payload at buf[off]; returns its length, or 0 for any
	 * other packet or a payload larger than buf. The end of the stream throws EOFException.
	 */
	public static int readPacket(InputStream in, byte[] buf, int off) throws IOException {
		DataInputStream data = new DataInputStream(in);
		int type = data.readUnsignedByte();
		int remaining = 0;
		for (int shift = 0;; shift += 7) {
			int b = data.readUnsignedByte();
			remaining |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0 || shift >= 21) {
				break;
			}
		}
		if ((type & 0xF0) != 0x30) {
			data.skipBytes(remaining);
			return 0;
		}
		int topic = data.readUnsignedShort();
		data.skipBytes(topic);
		remaining -= 2 + topic;
		if ((type & 0x06) != 0) {
			data.skipBytes(2);
			remaining -= 2;
		}
		if (remaining < 0 || remaining > buf.length - off) {
			data.skipBytes(Math.max(remaining, 0));
			return 0;
		}
		data.readFully(buf, off, remaining);
		return remaining;
	}

	/** The same as readPacket (the media receiver's name for it). */
	public static int readBytes(InputStream in, byte[] buf, int off) throws IOException {
		return readPacket(in, buf, off);
	}

	private static byte[] remainingLength(int length) {
		byte[] out = new byte[4];
		int n = 0;
		do {
			int b = length & 0x7F;
			length >>>= 7;
			out[n++] = (byte) (length > 0 ? b | 0x80 : b);
		} while (length > 0);
		return java.util.Arrays.copyOf(out, n);
	}
}
