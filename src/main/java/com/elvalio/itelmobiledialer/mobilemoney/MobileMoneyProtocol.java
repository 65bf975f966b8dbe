/*
 * Sends mobile money packets and parses the country list response. parseCountryList reads a
 * big-endian length header and then a run of type-length-value fields, turning name and id fields
 * into Country objects and storing any nonce field. The nonce is static state shared by every
 * caller, and the send methods read it, so it is empty until a parsed response has carried it.
 * sendPacket applies RequestBuilder.encodePacket and writes the result to the socket.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import java.net.Socket;
import java.util.ArrayList;

import app.logging.AppLogger;

public class MobileMoneyProtocol {

    /**
     * Set only by parseCountryList and read by the login and amount requests.
     */
    public static String nonce = "";
    public static String serverKey = "";

    /**
     * Throws ArrayIndexOutOfBoundsException when offset plus length passes the buffer end, so
     * parseCountryList checks the field length first.
     */
    public static byte[] copyBytes(byte[] buffer, int offset, int length) {
        byte[] returnBuffer = new byte[length];
        int i = 0;
        int pos = offset;
        while (i < length) {
            returnBuffer[i] = buffer[pos];
            i++;
            pos++;
        }
        return returnBuffer;
    }

    // Big-endian unsigned 16-bit value at offset
    public static int readUnsignedShort(byte[] inputBuffer, int offset) {
        return ((inputBuffer[offset] & 255) << 8) | (inputBuffer[offset + 1] & 255);
    }

    public static ArrayList<Country> parseCountryList(byte[] inputBuffer) {
        AppLogger.log.w("processCountryListResponse", new Object[0]);
        ArrayList<Country> countries = new ArrayList<>();
        if (inputBuffer == null || inputBuffer.length < 4) {
            return countries;
        }
        // Bytes 2 and 3 hold the data length, counted from the buffer start and capped at the
        // buffer size. For example, 0x01 0x00 gives 256, but with a 100-byte buffer the loop stops
        // at 100.
        int dataLength = Math.min(readUnsignedShort(inputBuffer, 2), inputBuffer.length);
        int ptr = 4;
        String country_name = null;
        int id = 0;
        // Each field needs a 4-byte header: a 16-bit type and then a 16-bit length.
        while (ptr < dataLength && ptr + 4 <= inputBuffer.length) {
            int fieldType = readUnsignedShort(inputBuffer, ptr);
            ptr += 2;
            int fieldLength = readUnsignedShort(inputBuffer, ptr);
            ptr += 2;
            // A field claiming more bytes than remain ends parsing, and the countries already read
            // are kept.
            if (fieldLength > inputBuffer.length - ptr) {
                break;
            }
            switch (fieldType) {
                case 796:
                    country_name = new String(copyBytes(inputBuffer, ptr, fieldLength));
                    AppLogger.log.i(" Country Name :  %s", country_name);
                    break;
                case 799:
                    // A non-numeric id makes Integer.parseInt throw NumberFormatException, which
                    // leaves this method.
                    id = Integer.parseInt(new String(copyBytes(inputBuffer, ptr, fieldLength)));
                    AppLogger.log.i("Country id :  %s", id);
                    break;
                case 1153:
                    nonce = new String(copyBytes(inputBuffer, ptr, fieldLength));
                    AppLogger.log.i("nonce :  %s", nonce);
                    break;
            }
            ptr += fieldLength;
            // A Country is added right after each name field, using the last id seen, so an id
            // must come before its name. For example, id 5 then name X gives Country(5, X), while
            // a name sent first pairs with the previous id, or 0.
            if (country_name != null) {
                countries.add(new Country(id, country_name));
                country_name = null;
            }
        }
        return countries;
    }

    public static void sendDialerLoginRequest(Socket socket, String userName, String appToken) {
        AppLogger.log.w("sendDialerLoginRequest:", new Object[0]);
        byte[] packet = RequestBuilder.dialerLoginRequest(userName, appToken, nonce);
        sendPacket(socket, packet);
    }

    public static void sendAmountRequest(Socket socket, String user, String appToken, String countryId, String transactionType, String accountType, String amount, String notificationNumber) {
        AppLogger.log.w("sendAmountRequest:  %s", nonce);
        byte[] packet = RequestBuilder.amountRequest(user, appToken, nonce, countryId, transactionType, accountType, amount, notificationNumber);
        sendPacket(socket, packet);
    }

    /**
     * The packet is logged as text before encoding. Write failures, including a closed socket, are
     * caught and logged, so callers never learn that a send failed.
     */
    public static void sendPacket(Socket socket, byte[] packet) {
        try {
            AppLogger.log.i(" data: " + new String(packet) + " lenght: " + packet.length, new Object[0]);
            RequestBuilder.encodePacket(packet);
            socket.getOutputStream().write(packet);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.log.e("while writing socket closed!!", new Object[0]);
        }
    }
}
