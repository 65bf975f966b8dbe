package com.elvalio.itelmobiledialer.mobilemoney;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds the requests of the mobile money protocol. They mirror the replies that
 * {@link MobileMoneyClient} parses: a 2-byte message type and a 2-byte length (of the whole
 * message, header included), then fields of a 2-byte tag, a 2-byte length and a text value, all
 * big-endian. Each reply's type is its request's type plus one. The password goes as the lowercase
 * hex MD5 of nonce + user name + password, the nonce being the one the server gave last.
 */
public class RequestBuilder {

    public static final int COUNTRY_LIST_REQUEST = 266;
    public static final int STATUS_REQUEST = 270;
    public static final int LOGIN_REQUEST = 1154;
    public static final int SERVICE_TYPE_REQUEST = 1156;
    public static final int AMOUNT_REQUEST = 1158;
    public static final int TRANSACTION_REQUEST = 1160;

    public static final int LOGIN_FAILED = 514;
    public static final int COUNTRY_LIST_RESPONSE = 522;
    public static final int STATUS_RESPONSE = 526;
    public static final int LOGIN_RESPONSE = 1155;
    public static final int SERVICE_TYPE_RESPONSE = 1157;
    public static final int AMOUNT_RESPONSE = 1159;
    public static final int TRANSACTION_RESPONSE = 1161;

    public static final int TAG_USER = 769;
    public static final int TAG_PASSWORD = 770;
    public static final int TAG_ACCOUNT_NUMBER = 773;
    public static final int TAG_AMOUNT = 774;
    public static final int TAG_CURRENCY = 776;
    public static final int TAG_NOTIFICATION_NUMBER = 777;
    public static final int TAG_TOTAL_COST = 778;
    public static final int TAG_SMS_COST = 780;
    public static final int TAG_CODE = 791;
    public static final int TAG_MESSAGE = 795;
    public static final int TAG_COUNTRY_NAME = 796;
    public static final int TAG_COUNTRY_ID = 799;
    public static final int TAG_ACCOUNT_TYPE = 611;
    public static final int TAG_TRANSACTION_TYPE = 1100;
    public static final int TAG_LOGIN_STATUS = 1103;
    public static final int TAG_NONCE = 1153;
    public static final int TAG_TRANSACTION_ID = 1165;

    public static byte[] dialerLoginRequest(String user, String appToken, String nonce) {
        return message(LOGIN_REQUEST, TAG_USER, user, TAG_PASSWORD, hash(nonce, user, appToken), TAG_NONCE, nonce);
    }

    public static byte[] countryListRequest(String user) {
        return message(COUNTRY_LIST_REQUEST, TAG_USER, user);
    }

    public static byte[] checkMobileMoneyStatusRequest(String[] transactionIds, String user, String appToken, String nonce) {
        Object[] fields = new Object[6 + 2 * transactionIds.length];
        Object[] head = {TAG_USER, user, TAG_PASSWORD, hash(nonce, user, appToken), TAG_NONCE, nonce};
        System.arraycopy(head, 0, fields, 0, head.length);
        for (int i = 0; i < transactionIds.length; i++) {
            fields[6 + 2 * i] = TAG_TRANSACTION_ID;
            fields[7 + 2 * i] = transactionIds[i];
        }
        return message(STATUS_REQUEST, fields);
    }

    public static byte[] buildServiceTypeRequest(String user, String appToken, String nonce, String countryId) {
        return message(SERVICE_TYPE_REQUEST, TAG_USER, user, TAG_PASSWORD, hash(nonce, user, appToken), TAG_NONCE, nonce,
                TAG_COUNTRY_ID, countryId);
    }

    public static byte[] amountRequest(String user, String appToken, String nonce, String countryId, String transactionType,
                                       String accountType, String amount, String notificationNumber) {
        return message(AMOUNT_REQUEST, TAG_USER, user, TAG_PASSWORD, hash(nonce, user, appToken), TAG_NONCE, nonce,
                TAG_COUNTRY_ID, countryId, TAG_TRANSACTION_TYPE, transactionType, TAG_ACCOUNT_TYPE, accountType,
                TAG_AMOUNT, amount, TAG_NOTIFICATION_NUMBER, notificationNumber);
    }

    /** The transaction carries the key of the amount reply in place of the login nonce. */
    public static byte[] buildTransactionRequest(String user, String appToken, String serverKey, String countryId,
                                                 String transactionType, String accountType, String transactionNumber,
                                                 String amount, String notificationNumber) {
        return message(TRANSACTION_REQUEST, TAG_USER, user, TAG_PASSWORD, hash(serverKey, user, appToken), TAG_NONCE, serverKey,
                TAG_COUNTRY_ID, countryId, TAG_TRANSACTION_TYPE, transactionType, TAG_ACCOUNT_TYPE, accountType,
                TAG_ACCOUNT_NUMBER, transactionNumber, TAG_AMOUNT, amount, TAG_NOTIFICATION_NUMBER, notificationNumber);
    }

    /**
     * A message of the given type from tag and value pairs (Integer tag, String value; null is sent
     * empty). The length is left 0 for {@link #encodePacket} to fill.
     */
    public static byte[] message(int type, Object... tagsAndValues) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeShort(out, type);
        writeShort(out, 0);
        for (int i = 0; i + 1 < tagsAndValues.length; i += 2) {
            Object value = tagsAndValues[i + 1];
            byte[] bytes = (value == null ? "" : value.toString()).getBytes(StandardCharsets.UTF_8);
            writeShort(out, (Integer) tagsAndValues[i]);
            writeShort(out, bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    /** Writes the message's length into its header, in place. */
    public static void encodePacket(byte[] packet) {
        packet[2] = (byte) (packet.length >> 8);
        packet[3] = (byte) packet.length;
    }

    public static String hash(String nonce, String user, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(("" + nonce + user + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 255));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }
}
