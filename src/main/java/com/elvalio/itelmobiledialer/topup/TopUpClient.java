/*
 * Keeps one shared TCP connection to a top-up server and turns its replies into parsed fields plus
 * broadcasts. connect opens the socket and starts a ResponseReader thread that loops readPacket
 * then handleMessage. handleMessage parses by packet type into countryList, operatorList,
 * amountDetails, topUpStatus or topUpStatuses, then sends an Intent so receivers can read those
 * fields from the instance. setServer must run before connect, and getInstance supplies the
 * Context used for broadcasts. A login challenge is answered on the reader thread, and read
 * errors, unknown types and a top-up result all end in disconnect.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

import app.logging.AppLogger;

public class TopUpClient {
    /**
     * Single shared client, created by getInstance and checked by isConnected.
     */
    private static TopUpClient instance;
    private Socket socket = null;
    /**
     * Loop flag for ResponseReader. It is cleared by disconnect, read errors and unknown packets,
     * and set again by connect so that a new reader thread does not exit at once.
     */
    private boolean running = true;

    /**
     * Connection settings shared by all callers and set only by setServer; connect uses whatever
     * they hold at call time.
     */
    private static String serverHost = "";
    private static int serverPort = 0;
    /**
     * Joined as password + clientId + secretKey and passed to ProtocolUtils.hash for every request
     * and login reply.
     */
    public static String clientId = "";
    public static String secretKey = "";
    /**
     * Latest parsed responses. Each parse builds a fresh object and assigns it only after its loop
     * ends, replacing the previous one.
     */
    public CountryList countryList = null;
    public OperatorList operatorList = null;
    public AmountDetails amountDetails = null;
    public TopUpStatus topUpStatus = null;
    /**
     * Set from the login challenge, then overwritten by the country list's 0x302 value, and
     * becomes empty if that list carries none.
     */
    public String password = null;
    public ArrayList<TopUpStatus> topUpStatuses = null;

    /**
     * Shared dialog that the listeners replace in onPreExecute and that the client dismisses on
     * failure; it is first created by getInstance.
     */
    public static ProgressDialog progressDialog;

    /**
     * Replaced on every getInstance call; handleMessage broadcasts through its application
     * context.
     */
    private Context context = null;

    /**
     * Reader started by connect; disconnect interrupts it.
     */
    ResponseReader listenerThread = null;

    /**
     * Stops the reader and closes the socket. running is cleared before the interrupt and close,
     * so the reader loop, whose blocked read fails once the socket closes, does not read again. A
     * call with no open socket only logs a warning, which is what the reader's own error path hits
     * after a disconnect has already run.
     */
    public void disconnect() {
        if (socket == null || socket.isClosed()) {
            AppLogger.log.w("Connection already closed.. Nothing to do..");
            return;
        }
        AppLogger.log.d("Clossing Connection " + serverHost + " on " + serverPort + "...");
        try {
            running = false;
            listenerThread.interrupt();
            socket.close();
            // Nulling the socket makes later disconnect calls return early and isConnected report
            // false.
            socket = null;
            AppLogger.log.i("Connection Closed");
        } catch (Exception e) {
            AppLogger.log.e("Connection not Closed");
            e.printStackTrace();
        }
    }

    /**
     * Opens a new socket and reader thread unless already connected. new Socket blocks, so callers
     * run this inside doInBackground. On IOException the socket field is left unchanged, so
     * callers must recheck isConnected, as both listeners do.
     */
    public void connect() {
        try {
            if (isConnected()) {
                AppLogger.log.w("Already connected.. Doing nothing..");
                return;
            }
            AppLogger.log.d("Connecting to " + serverHost + " on " + serverPort + "...");
            socket = new Socket(serverHost, serverPort);
            // Reset here because an earlier disconnect or read error left it false, which would
            // stop the new reader immediately.
            running = true;
            listenerThread = new ResponseReader();
            listenerThread.start();

            AppLogger.log.i("Connected");
        } catch (IOException e) {
            AppLogger.log.e("Not Connected");
            e.printStackTrace();
        }
    }

    /**
     * Reads one frame: two type bytes, two length bytes, then length bytes of body. It returns
     * them joined, so parsers find the type at 0, the body length at 2 and fields from 4. Example:
     * a header declaring length 10 yields a 14-byte array.
     */
    public byte[] readPacket() throws IOException {
        byte[] type = new byte[2];
        new DataInputStream(socket.getInputStream()).readFully(type, 0, 2);
        AppLogger.log.v("ReadData: Type :  %s", PacketWriter.readShort(type, 0));

        byte[] lengthBuff = new byte[2];
        new DataInputStream(socket.getInputStream()).readFully(lengthBuff, 0, 2);
        int length = PacketWriter.readShort(lengthBuff, 0);

        byte[] data = new byte[length];
        int read = 0;
        // read may return fewer bytes than asked, so the loop repeats until the body is complete;
        // -1 means the stream ended mid-packet.
        while (read < length) {
            int n = socket.getInputStream().read(data, read, length - read);
            if (n < 0) {
                throw new EOFException("Stream closed while reading packet");
            }
            read += n;
        }

        byte[] buffer = new byte[4 + length];
        System.arraycopy(type, 0, buffer, 0, 2);
        System.arraycopy(lengthBuff, 0, buffer, 2, 2);
        System.arraycopy(data, 0, buffer, 4, length);

        AppLogger.log.v("ReadData: Returnig :  %s", new String(buffer));

        return buffer;
    }


    /**
     * Runs on the reader thread. Each case parses before it broadcasts, so a receiver reacting to
     * the Intent finds the new field values already assigned.
     */
    public void handleMessage(byte[] data) {

        int type = PacketWriter.readShort(data, 0);
        Intent intent = new Intent();
        AppLogger.log.d("Message Type:  %s", Integer.toHexString(type));
        String action = "";

        switch (type) {
            // A login challenge gets a reply packet but no broadcast.
            case 0x10F:
                processLoginChallengeRequest(data);
                break;
            // Login failure dismisses the dialog and broadcasts without parsing anything.
            case 0x202: {
                progressDialog.dismiss();
                AppLogger.log.d("Login Failed");
                intent.setAction("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED");
                context.getApplicationContext().sendBroadcast(intent);
                AppLogger.log.d("Login Failed broadcast Message Sent");
                break;

            }

            case 0x20A:
                processTopupCountryListResponse(data);
                action = "com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST";
                intent.setAction(action);
                context.getApplicationContext().sendBroadcast(intent);
                break;

            case 0x20B:
                processTopupOperatorListResponse(data);
                action = "com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST";
                intent.setAction(action);
                context.getApplicationContext().sendBroadcast(intent);
                break;

            case 0x20C:
                processTopupAmountResponse(data);
                action = "com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT";
                intent.setAction(action);
                context.getApplicationContext().sendBroadcast(intent);
                break;

            // After the broadcast, a top-up result ends the connection: the client sends through
            // ProtocolUtils.send if the socket still passes isConnected, then disconnects.
            case 0x20D:
                processDialerTopupResponse(data);
                action = "com.elvalio.itelmobiledialer.topup.TOP_UP";
                intent.setAction(action);
                context.getApplicationContext().sendBroadcast(intent);
                // Checking connection
                if (isConnected())
                    ProtocolUtils.send(socket, clientId, ProtocolUtils.hash(password + clientId + secretKey));

                disconnect();
                break;

            case 0x20E:
                processCheckTopupStatusResponse(data);
                action = "com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS";
                intent.setAction(action);
                context.getApplicationContext().sendBroadcast(intent);
                break;

            // Any other type stops the reader loop, does the same send-and-close as a top-up
            // result, and dismisses the dialog.
            default:
                AppLogger.log.w("Unknown Response :  %s", Integer.toHexString(type));

                this.running = false;
                // Checking connection
                if (isConnected())
                    ProtocolUtils.send(socket, clientId, ProtocolUtils.hash(password + clientId + secretKey));

                disconnect();
                progressDialog.dismiss();
                break;

        }
    }


    /**
     * Walks tag-length-value fields after the 4-byte header. count is the body length, so the loop
     * stops at count + 4 or at the first field whose header or value would run past the array.
     * Example: a body of length 10 holding a 4-byte field header and a 6-byte value moves i from 4
     * to 8; the value fits in bytes 8 to 14, i becomes 14 and the loop ends. Only tag 0x302 is
     * kept.
     */
    private void processLoginChallengeRequest(byte[] data) {
        AppLogger.log.i("processLoginChallengeRequest");
        String challengeString = "";
        int tag = 0;
        int length = 0;
        int i = 4;
        int count = PacketWriter.readShort(data, 2);
        while (i < count + 4 && fieldFits(data, i, 4)) {
            tag = PacketWriter.readShort(data, i);
            i += 2;
            length = PacketWriter.readShort(data, i);
            i += 2;
            if (!fieldFits(data, i, length)) {
                break;
            }

            if (tag == 0x302) {
                challengeString = new String(ProtocolUtils.readBytes(data, i, length));
                AppLogger.log.i("Password :  %s", challengeString);
            }
            i += length;
        }
        // The stored challenge is reused by later request hashes until the country list replaces
        // it.
        password = challengeString;

        AppLogger.log.d("Login challenge password:  %s", challengeString);

        sendLoginChallengeResponse(ProtocolUtils.hash(password + clientId + secretKey));
    }

    /**
     * Same field walk as the login challenge. Each 0x307 field packs a two-byte id followed by the
     * name in the remaining length - 2 bytes, and shorter fields are skipped. Countries keep
     * server order, which the position-based lookup in OperatorSpinnerListener relies on.
     */
    private void processTopupCountryListResponse(byte[] data) {
        AppLogger.log.i("processTopupCountryListResponse");
        int tag = 0;
        int length = 0;
        int i = 4;
        CountryList countryList = new CountryList();

        int count = PacketWriter.readShort(data, 2);
        while (i < count + 4 && fieldFits(data, i, 4)) {
            tag = PacketWriter.readShort(data, i);
            i += 2;
            length = PacketWriter.readShort(data, i);
            i += 2;
            if (!fieldFits(data, i, length)) {
                break;
            }
            if (tag == 0x302) {
                countryList.password = new String(ProtocolUtils.readBytes(data, i, length));
                AppLogger.log.d("Password :  %s", countryList.password);
            } else if (tag == 0x307 && length >= 2) {
                int countryId = PacketWriter.readShort(data, i);
                String countryName = new String(ProtocolUtils.readBytes(data, i + 2, (length - 2)));
                AppLogger.log.d("Country id : " + countryId + " <-> Country Name : " + countryName);
                countryList.countries.add(new NamedItem(countryId, countryName));
            }
            i += length;
        }

        this.countryList = countryList;
        // The list's password replaces the one from the login challenge, so every later hash uses
        // it.
        this.password = countryList.password;
    }

    /**
     * Operators (0x304) and their top-up products (0x313) are parallel: each operator adds a fresh
     * list to services, and products that follow go into that operator's list, so services.get(i)
     * belongs to operators.get(i).
     */
    private void processTopupOperatorListResponse(byte[] data) {
        // A 0x313 product arriving before any 0x304 operator goes into the initial tempList, which
        // is never added to services, so it is dropped. A 0x308 field sets the currency, and a
        // later one overwrites it.
        AppLogger.log.i("processTopupOperatorListResponse");
        int tag = 0;
        int length = 0;
        int i = 4;
        OperatorList operatorList = new OperatorList();
        ArrayList<NamedItem> tempList = new ArrayList<>();

        int count = PacketWriter.readShort(data, 2);
        while (i < count + 4 && fieldFits(data, i, 4)) {
            tag = PacketWriter.readShort(data, i);
            i += 2;
            length = PacketWriter.readShort(data, i);
            i += 2;
            if (!fieldFits(data, i, length)) {
                break;
            }
            if (tag == 0x308) {
                operatorList.currency = new String(ProtocolUtils.readBytes(data, i, length));
                AppLogger.log.i("Currency :  %s", operatorList.currency);
            } else if (tag == 0x304 && length >= 2) {
                // A fresh list for each operator. Because this same object is added to services,
                // products appended to tempList afterwards appear there.
                tempList = new ArrayList<>();

                int operatorId = PacketWriter.readShort(data, i);
                String operatorName = new String(ProtocolUtils.readBytes(data, i + 2, (length - 2)));
                AppLogger.log.i("Operator Name :  %s", operatorName);
                operatorList.operators.add(new NamedItem(operatorId, operatorName));
                operatorList.services.add(tempList);
            } else if (tag == 0x313 && length >= 2) {
                int topupId = PacketWriter.readShort(data, i);
                String topupName = new String(ProtocolUtils.readBytes(data, i + 2, (length - 2)));
                AppLogger.log.i("TopUp Name :  %s", topupName);
                tempList.add(new NamedItem(topupId, topupName));
            }
            i += length;
        }

        this.operatorList = operatorList;
    }

    /**
     * Copies five known tags into an AmountDetails as raw strings. Unknown tags are skipped, and
     * missing ones keep whatever AmountDetails starts with.
     */
    private void processTopupAmountResponse(byte[] data) {
        int i = 4;
        int tag = 0;
        int length = 0;
        AmountDetails amountDetails = new AmountDetails();
        AppLogger.log.i("processTopupAmountResponse");
        int count = PacketWriter.readShort(data, 2);
        while (i < count + 4 && fieldFits(data, i, 4)) {
            tag = PacketWriter.readShort(data, i);
            i += 2;
            length = PacketWriter.readShort(data, i);
            i += 2;
            if (!fieldFits(data, i, length)) {
                break;
            }
            if (tag == 0x320) {
                amountDetails.balanceStatus = new String(ProtocolUtils.readBytes(data, i, length));
                AppLogger.log.i("Balance Status :  %s", amountDetails.balanceStatus);
            } else if (tag == 0x31B) {
                amountDetails.statusMessage = new String(ProtocolUtils.readBytes(data, i, length));
                AppLogger.log.i("Status Message :  %s", amountDetails.statusMessage);

            } else if (tag == 0x30A) {
                amountDetails.orgCost = new String(ProtocolUtils.readBytes(data, i, length));
                AppLogger.log.i("Org cost :  %s", amountDetails.orgCost);
            } else if (tag == 0x306) {
                amountDetails.topUpAmount = new String(ProtocolUtils.readBytes(data, i, length));
                AppLogger.log.i("Top up Amount :  %s", amountDetails.topUpAmount);
            } else if (tag == 0x324) {
                amountDetails.systemCurrency = new String(ProtocolUtils.readBytes(data, i, length));
                AppLogger.log.i("System Currency :  %s", amountDetails.systemCurrency);
            }
            i += length;
        }

        this.amountDetails = amountDetails;
    }

    /**
     * Fills a single TopUpStatus, and 0x31E is only logged. A repeated tag overwrites the earlier
     * value.
     */
    private void processDialerTopupResponse(byte[] data) {
        int i = 4;
        int tag = 0;
        int length = 0;
        TopUpStatus status = new TopUpStatus();
        AppLogger.log.i("processDialerTopupResponse");
        int count = PacketWriter.readShort(data, 2);
        while (i < count + 4 && fieldFits(data, i, 4)) {
            tag = PacketWriter.readShort(data, i);
            i += 2;
            length = PacketWriter.readShort(data, i);
            i += 2;
            if (!fieldFits(data, i, length)) {
                break;
            }
            if (tag == 0x310) {
                status.topUpId = new String(ProtocolUtils.readBytes(data, i, length));
                AppLogger.log.i("Top up ID :  %s", status.topUpId);
            } else if (tag == 0x317) {
                status.statusId = new String(ProtocolUtils.readBytes(data, i, length));
                AppLogger.log.i("Status id :  %s", status.statusId);
            } else if (tag == 0x31E) {
                AppLogger.log.i("Status Type :  %s", new String(ProtocolUtils.readBytes(data, i, length)));
            } else if (tag == 0x31B) {
                status.statusMessage = new String(ProtocolUtils.readBytes(data, i, length));
                AppLogger.log.i("Status Message :  %s", status.statusMessage);

            }
            i += length;
        }

        this.topUpStatus = status;
    }

    /**
     * Builds one TopUpStatus per record: 0x310 starts a new record, and 0x31B both sets the
     * message and appends the record. A record without 0x31B is never listed, a second 0x31B adds
     * the same object again, and fields before any 0x310 fill the initial object.
     */
    private void processCheckTopupStatusResponse(byte[] data) {
        int i = 4;
        int tag = 0;
        int length = 0;
        ArrayList<TopUpStatus> statuses = new ArrayList<>();
        TopUpStatus status = new TopUpStatus();
        AppLogger.log.i("processCheckTopupStatusResponse");

        int count = PacketWriter.readShort(data, 2);
        while (i < count + 4 && fieldFits(data, i, 4)) {
            tag = PacketWriter.readShort(data, i);
            i += 2;
            length = PacketWriter.readShort(data, i);
            i += 2;
            if (!fieldFits(data, i, length)) {
                break;
            }

            if (tag == 0x310) {
                status = new TopUpStatus();

                status.topUpId = new String(ProtocolUtils.readBytes(data, i, length));
                AppLogger.log.i("Top up ID :  %s", status.topUpId);
            } else if (tag == 0x317) {
                status.statusId = new String(ProtocolUtils.readBytes(data, i, length));
                AppLogger.log.i("Status id :  %s", status.statusId);
            } else if (tag == 0x31E) {
                AppLogger.log.i("Status Type :  %s", new String(ProtocolUtils.readBytes(data, i, length)));
            } else if (tag == 0x31B) {
                status.statusMessage = new String(ProtocolUtils.readBytes(data, i, length));
                AppLogger.log.i("Status Message :  %s", status.statusMessage);
                statuses.add(status);
            }
            i += length;
        }

        this.topUpStatuses = statuses;
    }

    /**
     * Checks offset + length <= data.length without computing the sum, so large values cannot
     * overflow int; negative offsets or lengths are rejected. Example: with 14 bytes and offset 8,
     * length 6 fits and length 7 does not.
     */
    private static boolean fieldFits(byte[] data, int offset, int length) {
        return offset >= 0 && length >= 0 && offset <= data.length && length <= data.length - offset;
    }

    /**
     * Replies with packet type 0x20F carrying the hash under tag 0x302; a write failure is only
     * logged.
     */
    private void sendLoginChallengeResponse(String passwordHash) {
        AppLogger.log.i("sendLoginChallengeResponse ");
        Socket currentSocket = socket;

        PacketWriter packetWriter = new PacketWriter(0x20F);
        packetWriter.start();
        packetWriter.putString(0x302, passwordHash);

        try {
            currentSocket.getOutputStream().write(PacketWriter.toBytes(packetWriter.build()));
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.log.e("while writing socket closed!!");
        }
    }


    /**
     * Private, so getInstance is the only way to obtain the client.
     */
    private TopUpClient() {

    }

    /**
     * Creates the client and the dialog on the first call only. Each call re-points context, so
     * broadcasts go through the latest caller's application context, while the dialog stays bound
     * to the first caller until a listener replaces it.
     */
    public static TopUpClient getInstance(Context context) {
        if (instance == null) {
            instance = new TopUpClient();
            progressDialog = new ProgressDialog(context);
        }
        instance.context = context;

        return instance;
    }


    /**
     * Takes effect on the next connect; an open socket stays on its current server.
     */
    public static void setServer(String newId, String newKey, String newHost, int newPort) {
        clientId = newId;
        secretKey = newKey;
        serverHost = newHost;
        serverPort = newPort;
    }

    public Socket getSocket() {
        return this.socket;
    }

    /**
     * True only when the shared instance exists and this socket is open and connected with neither
     * direction shut down. These checks reflect local socket state, so a peer close shows up only
     * when a read fails.
     */
    public boolean isConnected() {
        if (instance == null || this.socket == null || this.socket.isClosed() || !this.socket.isConnected() || this.socket.isInputShutdown() || this.socket.isOutputShutdown()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reader loop started by connect. Any exception, including the one raised when disconnect
     * closes the socket, ends it after a send-and-close and a dialog dismiss.
     */
    private class ResponseReader extends Thread {
        @Override
        public void run() {
            while (running && isConnected()) {
                try {
                    //wait for data here. this is a blocking call.
                    AppLogger.log.v("waiting");
                    byte[] resposneData = instance.readPacket();
                    // Handle response
                    handleMessage(resposneData);
                } catch (Exception e) {
                    e.printStackTrace();
                    running = false;

                    // Checking connection
                    if (isConnected()) {
                        // Sends only if the socket still passes isConnected; disconnect then runs
                        // either way.
                        ProtocolUtils.send(socket, clientId, ProtocolUtils.hash(password + clientId + secretKey));
                    }
                    disconnect();
                    progressDialog.dismiss();
                    break;
                }
            }
        }
    }
}
