/*
 * Keeps one process-wide TCP connection to the mobile money server and turns each server reply
 * into a broadcast intent. setConnectionParams stores the login and address, and connect opens the
 * socket and starts a ResponseReader thread. That thread loops on readResponse then handleMessage
 * until a read fails or the connection closes. handleMessage parses the reply's type-length-value
 * fields into the public result fields, then broadcasts an action string so screens know which
 * field to read. The nonce and server key live in MobileMoneyProtocol; connect resets them, and
 * login and amount replies update them.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

import app.logging.AppLogger;

public class MobileMoneyClient {

   /**
    * The single shared client created by getInstance; the reader thread reads through it too.
    */
   private static MobileMoneyClient instance = null;
   /**
    * Credentials are kept so the login reply handler can resend the login request on its own.
    */
   public static String loginName = "";
   public static String loginPassword = "";

   /**
    * The server address that connect uses and the log lines print. Only setConnectionParams sets
    * it, so that call must come before connect.
    */
   private static String host = "";
   private static int port = 0;

   private Socket socket = null;
   /**
    * The context of the most recent getInstance caller; its application context sends every
    * broadcast.
    */
   private Context context = null;

   /**
    * handleMessage writes these results before the matching broadcast goes out, so receivers read
    * them from here. Each new reply of the same type replaces the previous value.
    */
   public ArrayList<Country> countryList = null;
   public ReportData bankList = null;
   public AmountResponse balanceResponse = null;
   public TransferStatus transactionResult = null;
   public ArrayList<TransferStatus> checkStatusList = null;
   /**
    * Loop flag for ResponseReader. It is set true on each connect and false when a read fails or
    * an unknown message type arrives.
    */
   private boolean connected = true;
   /**
    * Created once, with the first context passed to getInstance. It is dismissed on a read
    * failure, on an unknown message type and on a 514 reply.
    */
   public static ProgressDialog progressDialog;

   /**
    * Background thread that reads one whole message at a time and dispatches it, so handleMessage
    * and its broadcasts run off the UI thread.
    */
   private class ResponseReader extends Thread {
      @Override
      public void run() {
         // Stops once connected is cleared or the socket no longer reports open, for example after
         // closeConnection sets it to null.
         while (connected && isSocketOpen()) {
            try {
               AppLogger.print("waiting");
               handleMessage(instance.readResponse());
            } catch (Exception ex) {
               ex.printStackTrace();
               connected = false;
               closeConnection();
               if (progressDialog != null) {
                  if (progressDialog.isShowing()) {
                     progressDialog.dismiss();
                  }
               }
               return;
            }
         }

      }
   }

   /**
    * Closing the socket also unblocks a reader waiting in readResponse; that read then fails and
    * the reader stops. When socket is already null, the exception is caught and only "Connection
    * not Closed" is logged, so a second call throws nothing.
    */
   public void closeConnection() {
      AppLogger.log("Clossing Connection " + host + " on " + port + "...");
      try {
         socket.close();
         socket = null;
         AppLogger.log("Connection Closed");
      } catch (Exception e) {
         AppLogger.log("Connection not Closed");
         e.printStackTrace();
      }
   }

   public void connect() {
      AppLogger.log("Connecting to " + host + " on " + port + "...");
      try {
         // Clears the previous session's nonce and server key before opening a new socket, so a
         // fresh login starts without them.
         MobileMoneyProtocol.nonce = "";
         MobileMoneyProtocol.serverKey = "";
         System.setProperty("http.keepAlive", "false");
         // Blocks until the socket connects. On an IOException, socket and connected keep their
         // old values and no reader thread starts.
         this.socket = new Socket(host, port);
         connected = true;
         // The reader starts only after socket is assigned, because its loop checks isSocketOpen
         // at once.
         new ResponseReader().start();
         AppLogger.log("Connected");
      } catch (IOException ex) {
         AppLogger.log("Not Connected");
         ex.printStackTrace();
      }
   }

   /**
    * Reads one framed message: a 4-byte header, then the rest, whose size is the length field at
    * offset 2 minus those 4 bytes. For a length of 20, bytes 0 to 3 are read first and 16 more
    * fill offsets 4 to 19. The whole 8192-byte buffer is returned, so parsers stop at that length
    * field rather than at the array's end.
    */
   public byte[] readResponse() throws IOException {
      byte[] buffer = new byte[8192];
      DataInputStream in = new DataInputStream(socket.getInputStream());
      in.readFully(buffer, 0, 4);
      in.readFully(buffer, 4, MobileMoneyProtocol.readUnsignedShort(buffer, 2) - 4);
      AppLogger.print("Returnig :  %s", new String(buffer));
      return buffer;
   }

   /**
    * Dispatches on the message type at offset 0. Handlers that broadcast on their own return
    * early. The ones that break (514, 1159 and one path of 1155) fall through to the shared
    * broadcast at the end with the action chosen in the switch.
    */
   public void handleMessage(byte[] data) {
      int messageType = MobileMoneyProtocol.readUnsignedShort(data, 0);
      String action = null;
      Intent intent = new Intent();
      AppLogger.debug("Message Type:  %s", Integer.toHexString(messageType));

      switch (messageType) {
         // Login rejected: the progress dialog is hidden and login_failed_action is broadcast at
         // the end.
         case 514:
            progressDialog.dismiss();
            action = "login_failed_action";
            break;

         case 522:
            // The list is stored before the broadcast so receivers find it filled in.
            countryList = MobileMoneyProtocol.parseCountryList(data);
            action = "counrty_list_action";
            intent.setAction(action);
            context.getApplicationContext().sendBroadcast(intent);
            AppLogger.log("COUNTRY_LIST_RESPONSE");
            return;

         case 526:
            AppLogger.log("processCheckTransactionStatusResponse");

            ArrayList<TransferStatus> statusList = new ArrayList<TransferStatus>();
            TransferStatus currentStatus = new TransferStatus();

            // each field is a 2-byte type and a 2-byte length followed by the value
            int totalMessageOffset = MobileMoneyProtocol.readUnsignedShort(data, 2);
            int filedType = 0;
            int fieldLength = 0;

            // Parsing stops at the message length, or when fewer than 4 bytes remain for a field
            // header. A field whose length runs past the buffer ends parsing with what was
            // collected so far. For example, a type 791 field of length 1 at offset 4 spans bytes
            // 4 to 8, and the next header starts at 9.
            for (int fieldOffset = 4; fieldOffset < totalMessageOffset && fieldOffset + 4 <= data.length; ) {
               filedType = MobileMoneyProtocol.readUnsignedShort(data, fieldOffset);
               fieldOffset += 2;
               fieldLength = MobileMoneyProtocol.readUnsignedShort(data, fieldOffset);
               fieldOffset += 2;
               if (fieldLength > data.length - fieldOffset) {
                  break;
               }
               switch (filedType) {
                  // An id field starts a new record. A status or message that comes before the
                  // first id goes into the initial placeholder object.
                  case 1165:
                     currentStatus = new TransferStatus();

                     currentStatus.transactionId = new String(MobileMoneyProtocol.copyBytes(data, fieldOffset, fieldLength));
                     AppLogger.log("Top up ID :  %s", currentStatus.transactionId);
                     break;
                  case 791:
                     currentStatus.status = new String(MobileMoneyProtocol.copyBytes(data, fieldOffset, fieldLength));
                     AppLogger.log("Status id :  %s", currentStatus.status);
                     break;
                  case 795:
                     currentStatus.statusMessage = new String(MobileMoneyProtocol.copyBytes(data, fieldOffset, fieldLength));
                     AppLogger.log("Status Message :  %s", currentStatus.statusMessage);
                     // A record joins the list only when its message field arrives. A group
                     // without one is dropped, and a second message for the same id adds the same
                     // object twice.
                     statusList.add(currentStatus);
                     break;
                  default:
                     break;
               }
               fieldOffset += fieldLength;
            }
            // Replaced even when the reply holds no records, which leaves an empty list.
            checkStatusList = statusList;
            action = "check_status_action";
            intent.setAction(action);
            context.getApplicationContext().sendBroadcast(intent);
            AppLogger.log("CHECK_STATUS_RESPONSE");
            return;

         // Amount reply: fills an AmountResponse and may replace the server key, then broadcasts
         // amount_action through the shared broadcast at the end.
         case 1159:
            AppLogger.log("processTopupAmountResponse");
            AmountResponse amountResponse = new AmountResponse();

            totalMessageOffset = MobileMoneyProtocol.readUnsignedShort(data, 2);
            filedType = 0;
            fieldLength = 0;

            for (int fieldOffset = 4; fieldOffset < totalMessageOffset && fieldOffset + 4 <= data.length; ) {
               filedType = MobileMoneyProtocol.readUnsignedShort(data, fieldOffset);
               fieldOffset += 2;
               fieldLength = MobileMoneyProtocol.readUnsignedShort(data, fieldOffset);
               fieldOffset += 2;
               if (fieldLength > data.length - fieldOffset) {
                  break;
               }

               switch (filedType) {
                  case 791:
                     amountResponse.code = new String(MobileMoneyProtocol.copyBytes(data, fieldOffset, fieldLength));
                     AppLogger.log("Balance Status :  %s", amountResponse.code);
                     break;
                  case 795:
                     amountResponse.message = new String(MobileMoneyProtocol.copyBytes(data, fieldOffset, fieldLength));
                     AppLogger.log("Status Message :  %s", amountResponse.message);
                     break;
                  case 780:
                     amountResponse.smsCost = new String(MobileMoneyProtocol.copyBytes(data, fieldOffset, fieldLength));
                     AppLogger.log("Sms cost :  %s", amountResponse.smsCost);
                     break;
                  case 778:
                     amountResponse.totalCost = new String(MobileMoneyProtocol.copyBytes(data, fieldOffset, fieldLength));
                     AppLogger.log("Org cost :  %s", amountResponse.totalCost);
                     break;
                  case 1153:
                     // Overwrites the shared MobileMoneyProtocol.serverKey that connect cleared.
                     MobileMoneyProtocol.serverKey = new String(MobileMoneyProtocol.copyBytes(data, fieldOffset, fieldLength));
                     AppLogger.log(" Nonce :  %s", MobileMoneyProtocol.serverKey);
                     break;
                  default:
                     break;
               }
               fieldOffset += fieldLength;
            }
            balanceResponse = amountResponse;
            action = "amount_action";
            break;

         // Bank list reply: each 1100 field opens a new header and an empty row, and every 611
         // field after it is appended to that row.
         case 1157:
            AppLogger.log("processBankTypeListResponse");
            ReportData list = new ReportData();
            ArrayList<String> row = new ArrayList<String>();

            totalMessageOffset = MobileMoneyProtocol.readUnsignedShort(data, 2);
            filedType = 0;
            fieldLength = 0;

            for (int fieldOffset = 4; fieldOffset < totalMessageOffset && fieldOffset + 4 <= data.length; ) {
               filedType = MobileMoneyProtocol.readUnsignedShort(data, fieldOffset);
               fieldOffset += 2;
               fieldLength = MobileMoneyProtocol.readUnsignedShort(data, fieldOffset);
               fieldOffset += 2;
               if (fieldLength > data.length - fieldOffset) {
                  break;
               }

               switch (filedType) {
                  case 776:
                     list.summary = new String(MobileMoneyProtocol.copyBytes(data, fieldOffset, fieldLength));
                     AppLogger.log("Currency :  %s", list.summary);
                     break;
                  case 1100:
                     // rows holds this list by reference, so names appended later land in it. 611
                     // fields that arrive before any 1100 go into the first row, which is never
                     // stored.
                     row = new ArrayList<String>();
                     String operatorName = new String(MobileMoneyProtocol.copyBytes(data, fieldOffset, fieldLength));
                     AppLogger.log("Operator Name :  %s", operatorName);
                     list.headers.add(operatorName);
                     list.rows.add(row);
                     break;
                  case 611:
                     String topupName = new String(MobileMoneyProtocol.copyBytes(data, fieldOffset, fieldLength));
                     AppLogger.log("TopUp Name :  %s", topupName);
                     row.add(topupName);
                     break;
                  default:
                     break;
               }
               fieldOffset += fieldLength;
            }
            bankList = list;
            action = "bank_list_action";
            intent.setAction(action);
            context.getApplicationContext().sendBroadcast(intent);
            AppLogger.log("BANK_LIST_ACTION");
            return;

         // Transaction reply: a single TransferStatus, where a later field of the same type
         // overwrites an earlier one.
         case 1161:
            AppLogger.log("processTransactionResponse");
            TransferStatus transferStatus = new TransferStatus();

            totalMessageOffset = MobileMoneyProtocol.readUnsignedShort(data, 2);
            filedType = 0;
            fieldLength = 0;

            for (int fieldOffset = 4; fieldOffset < totalMessageOffset && fieldOffset + 4 <= data.length; ) {
               filedType = MobileMoneyProtocol.readUnsignedShort(data, fieldOffset);
               fieldOffset += 2;
               fieldLength = MobileMoneyProtocol.readUnsignedShort(data, fieldOffset);
               fieldOffset += 2;
               if (fieldLength > data.length - fieldOffset) {
                  break;
               }

               switch (filedType) {
                  case 1165:
                     transferStatus.transactionId = new String(MobileMoneyProtocol.copyBytes(data, fieldOffset, fieldLength));
                     AppLogger.log("Transaction ID :  %s", transferStatus.transactionId);
                     break;
                  case 791:
                     transferStatus.status = new String(MobileMoneyProtocol.copyBytes(data, fieldOffset, fieldLength));
                     AppLogger.log("Status id :  %s", transferStatus.status);
                     break;
                  case 795:
                     transferStatus.statusMessage = new String(MobileMoneyProtocol.copyBytes(data, fieldOffset, fieldLength));
                     AppLogger.log("Status Message :  %s", transferStatus.statusMessage);
                     break;
                  default:
                     break;
               }
               fieldOffset += fieldLength;
            }
            transactionResult = transferStatus;
            action = "money_transfer_action";
            intent.setAction(action);
            context.getApplicationContext().sendBroadcast(intent);
            AppLogger.log("MONEY_TRANSFER_RESPONSE");
            return;

         case 1155:
            // Login reply: a 1153 field updates MobileMoneyProtocol.nonce, and the 1103 status
            // field decides the next step.
            AppLogger.log("processDialerLoginResponse");
            String responseStatus = null;
            totalMessageOffset = MobileMoneyProtocol.readUnsignedShort(data, 2);
            filedType = 0;
            fieldLength = 0;

            for (int fieldOffset = 4; fieldOffset < totalMessageOffset && fieldOffset + 4 <= data.length; ) {
               filedType = MobileMoneyProtocol.readUnsignedShort(data, fieldOffset);
               fieldOffset += 2;
               fieldLength = MobileMoneyProtocol.readUnsignedShort(data, fieldOffset);
               fieldOffset += 2;
               if (fieldLength > data.length - fieldOffset) {
                  break;
               }

               switch (filedType) {
                  case 1153:
                     MobileMoneyProtocol.nonce = new String(MobileMoneyProtocol.copyBytes(data, fieldOffset, fieldLength));
                     AppLogger.debug("login response nonce :  %s", MobileMoneyProtocol.nonce);
                     break;
                  case 1103:
                     responseStatus = new String(MobileMoneyProtocol.copyBytes(data, fieldOffset, fieldLength));
                     AppLogger.debug("response status :  %s", responseStatus);
                     break;
                  default:
                     break;
               }
               fieldOffset += fieldLength;
            }

            // Status 1 branches on two fragment flags. With no reload pending and no request in
            // flight, the country list is parsed and counrty_list_action is sent. With a request
            // in flight and no reload pending, only retry_amount_request_action is sent. With a
            // reload pending, the list is parsed and login_success_action is sent.
            if ("1".equals(responseStatus)) {
               if (!MoneyTransferLogFragment.reloadPending && !MoneyTransferInputFragment.requestInFlight) {
                  countryList = MobileMoneyProtocol.parseCountryList(data);
                  action = "counrty_list_action";
                  intent.setAction(action);
                  context.getApplicationContext().sendBroadcast(intent);
                  AppLogger.log("1-if");
               }
               else if (!MoneyTransferLogFragment.reloadPending && MoneyTransferInputFragment.requestInFlight) {
                  action = "retry_amount_request_action";
                  intent.setAction(action);
                  context.getApplicationContext().sendBroadcast(intent);
                  AppLogger.log("1-else if");
               }
               else {
                  countryList = MobileMoneyProtocol.parseCountryList(data);
                  action = "login_success_action";
                  intent.setAction(action);
                  context.getApplicationContext().sendBroadcast(intent);
                  AppLogger.log("1-else");
               }
               return;
            } else if ("0".equals(responseStatus)) {
               // Status 0 wipes the nonce and server key and resends the login on the same socket
               // with the stored credentials, without broadcasting anything.
               MobileMoneyProtocol.nonce = "";
               MobileMoneyProtocol.serverKey = "";
               MobileMoneyProtocol.sendDialerLoginRequest(socket, loginName, loginPassword);
               AppLogger.log("0");
               return;
            } else if ("6".equals(responseStatus)) {
               // Status 6 resends the login unless a reload is pending. If one is pending, the
               // country list is parsed and login_success_action goes out through the shared
               // broadcast at the end.
               if (!MoneyTransferLogFragment.reloadPending) {
                  AppLogger.log("6-if");
                  MobileMoneyProtocol.sendDialerLoginRequest(socket, loginName, loginPassword);
                  return;
               }
               else {
                  AppLogger.log("6-else");
                  countryList = MobileMoneyProtocol.parseCountryList(data);
                  action = "login_success_action";
               }
            } else {
               // Any other status, or a reply with no status field, is ignored and nothing is
               // broadcast.
               return;
            }

            break;

         default:
            // An unknown type clears the loop flag and closes the socket, so the reader thread
            // exits once this call returns.
            AppLogger.print(Integer.toHexString(messageType));
            connected = false;
            closeConnection();
            progressDialog.dismiss();
            return;
      }

      // Reached only through a break, and every such path has already set action.
      intent.setAction(action);
      context.getApplicationContext().sendBroadcast(intent);
   }

   private MobileMoneyClient() {
   }

   /**
    * Creates the singleton and its progress dialog on the first call only. Every call after that
    * still swaps in the new context that broadcasts use.
    */
   public static MobileMoneyClient getInstance(Context newContext) {
      if (instance == null) {
         instance = new MobileMoneyClient();
         progressDialog = new ProgressDialog(newContext);
      }
      instance.context = newContext;
      return instance;
   }

   public static void setConnectionParams(String newLoginName, String newLoginPassword, String newHost, int newPort) {
      loginName = newLoginName;
      loginPassword = newLoginPassword;
      host = newHost;
      port = newPort;
   }

   public Socket getSocket() {
      return this.socket;
   }

   public boolean isSocketOpen() {
      // The socket counts as open only when the singleton exists and the socket is non-null, not
      // closed, connected, and has neither input nor output shut down. After closeConnection,
      // socket is null, so this is false.
      if (instance != null && socket != null && !socket.isClosed() && socket.isConnected() && !socket.isInputShutdown() && !socket.isOutputShutdown()) {
         return true;
      }

      return false;
   }
}
