package com.elvalio.itelmobiledialer.topup;

import java.net.Socket;
import java.util.Arrays;

import app.logging.AppLogger;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.Md5Hex;

/**
 * Helpers of the top-up protocol: the request hash, the logout packet and byte copying.
 */
public class ProtocolUtils {
    /** Packet that ends a session: 0x301 client id and 0x302 hash; the server then closes. */
    public static final int LOGOUT = 0x111;

    /** Lowercase hex MD5 of the text, as the server computes it from nonce + user + password. */
    public static String hash(String text) {
        ByteArray out = new ByteArray(64);
        Md5Hex.appendMd5Hex(out, new ByteArray(text));
        return out.toString();
    }

    /** Sends the logout packet; a write failure is only logged. */
    public static void send(Socket socket, String clientId, String hash) {
        PacketWriter writer = new PacketWriter(LOGOUT);
        writer.start();
        writer.putString(0x301, clientId);
        writer.putString(0x302, hash);
        try {
            socket.getOutputStream().write(PacketWriter.toBytes(writer.build()));
        } catch (Exception e) {
            AppLogger.log.e("while writing socket closed!!");
        }
    }

    public static byte[] readBytes(byte[] data, int offset, int length) {
        return Arrays.copyOfRange(data, offset, offset + length);
    }
}
