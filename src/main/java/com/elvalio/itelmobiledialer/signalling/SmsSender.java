/*
 * Sends SMS messages as a binary TLV packet through SIPProvider and matches the server's replies
 * to them. sendSms starts one SmsSendThread per message; the thread joins the shared pending
 * queue, builds the packet and sends it up to three times. handleResponse parses a reply, takes
 * the matching send out of pending and logs its result with a toast. Whichever of the reply or the
 * thread's timeout removes a send from pending first records the outcome, because the queue's
 * remove succeeds only once.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.text.Html;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import db.SmsLogRecord;

public class SmsSender {
    private SIPProvider provider;
    /**
     * The last reply handled; an identical reply right after it is dropped, and sendSms clears it
     * so a new send can get the same bytes back.
     */
    private ByteArray lastResponse = new ByteArray();
    // Sends waiting for a reply, oldest first
    private final Queue<SmsSendThread> pending = new ConcurrentLinkedQueue<>();

    public void handleResponse(ByteArray ba){
        // Ignore duplicates and responses nobody is waiting for
        if(ba.equals(lastResponse) || pending.isEmpty())
            return;

        lastResponse.copy(ba);

        if (ba.length < 2)
            return;

        // Big-endian status from the first two bytes; 1025 (0x0401) means sent and 1026 (0x0402)
        // not sent.
        int sipResponseCode = ((ba.charAt(0) & 0xFF) << 8)
                | (ba.charAt(1) & 0xFF);

        int tlvIndex = 2;

        String sipResponseSegment = "";
        int tlvTypCode = 0;
        String tlvValue = "";

        String number = "";

        // Each TLV is a 2-byte type, a 2-byte big-endian length and the value; e.g. 01 02 00 03
        // '1' '2' '3' yields number "123". Parsing stops when fewer than four bytes remain or a
        // length runs past the end.
        while (tlvIndex + 4 <= ba.length) {
            tlvValue = "";
            tlvTypCode = (((ba.charAt(tlvIndex++) & 0xFF) << 8) | (ba
                    .charAt(tlvIndex++) & 0xFF));
            int tlvLen = (((ba.charAt(tlvIndex++) & 0xFF) << 8) | (ba
                    .charAt(tlvIndex++) & 0xFF));
            if (tlvLen > ba.length - tlvIndex)
                break;
            tlvValue = new String(ba.arr, ba.offset + tlvIndex,
                    tlvLen);
            tlvIndex += tlvLen;

            // Only type 0x0102, the same code the request uses for the number, is kept; a later
            // one overwrites an earlier one.
            switch (tlvTypCode) {
                case 0x0403: {
                    break;
                }
                case 0x0102: {
                    number = tlvValue;
                    break;
                }
            }
        }

        // The reply answers the oldest pending send to its number (or the oldest one, when it
        // names none); taken out of pending, that send stops resending.
        SmsSendThread sms = null;
        for (SmsSendThread t : pending) {
            if ((number.length() == 0 || number.equals(t.number)) && pending.remove(t)) {
                sms = t;
                break;
            }
        }
        if (sms == null)
            return;
        SmsLogRecord smsResult = sms.smsResult;

        String toastText = "";

        // Any other code has still taken the send out of pending, so no log entry is written and
        // the toast carries no status text.
        switch (sipResponseCode) {
            case 1025: {//SMS status: OK
                sipResponseSegment = "SMS Successfully sent";
                smsResult.type = 0;
                smsResult.number = number;
                provider.database.addSmsLog(smsResult);
                break;
            }
            case 1026: {
                sipResponseSegment = "SMS Could not be sent";
                smsResult.type = 1;
                smsResult.number = number;
                provider.database.addSmsLog(smsResult);
                break;
            }
        }

        if(number.length()>0){
            toastText = sipResponseSegment + " to " + number;
        } else{
            toastText = sipResponseSegment;
        }

        provider.service.showToast(toastText);
    }

    public SmsSender(SIPProvider provider) {
        this.provider = provider;
    }

    private class SmsSendThread extends Thread {

        private String message;
        private String number;
        // This send's own log entry, which its reply or its timeout completes
        private volatile SmsLogRecord smsResult;

        public SmsSendThread(String nmbr, String msg){
            // Registered in the caller's thread before start, so a fast reply finds it pending.
            pending.add(this);

            number = nmbr;
            message = msg;
        }

        @Override
        public void run(){

            smsResult = new SmsLogRecord();
            smsResult.number = number;
            smsResult.date = System.currentTimeMillis();
            smsResult.content = message;

            // The packet starts with 0x01 0x01 and a two-byte total length; each field after it is
            // a type written as 0x01 plus a code, then a big-endian two-byte length and the bytes.
            ByteArray ba = new ByteArray(2000);
            ba.appendByte(0x01).appendByte(0x01);
            // Total length placeholder, filled in below
            ba.appendByte(0x00).appendByte(0x00);

            int tlvLen = 0;
            int tlvTypCode = 0;

            // Putting SIP Username in To Header
            tlvLen = provider.toUser.length;
            tlvTypCode = 0x04;

            ba.appendByte(0x01).appendByte(tlvTypCode);
            ba.appendByte((tlvLen >> 8) & 0xFF).appendByte(
                    tlvLen & 0xFF);
            ba.append(provider.toUser);

            // Putting SIP Username in From Header
            tlvLen = provider.fromUser.length;
            tlvTypCode = 0x05;

            ba.appendByte(0x01).appendByte(tlvTypCode);
            ba.appendByte((tlvLen >> 8) & 0xFF).appendByte(
                    tlvLen & 0xFF);
            ba.append(provider.fromUser);

            // Putting SIP Authentication header data
            if(provider.service.getString(R.string.sms_auth).equalsIgnoreCase("true")){
                // Included only when the sms_auth string resource equals true, ignoring case.
                tlvLen = provider.authData.length;
                tlvTypCode = 0x07;
                ba.appendByte(0x01).appendByte(tlvTypCode);
                ba.appendByte((tlvLen >> 8) & 0xFF).appendByte(
                        tlvLen & 0xFF);
                ba.append(provider.authData);
            }

            // Putting asserted identity
            if(provider.assertedIdentity.length==0){
                tlvLen = provider.fromUser.length;
                tlvTypCode = 0x06;
                ba.appendByte(0x01).appendByte(tlvTypCode);
                ba.appendByte((tlvLen >> 8) & 0xFF).appendByte(
                        tlvLen & 0xFF);
                ba.append(provider.fromUser);
            } else{
                String assertedId = provider.assertedIdentity.toString();
                if(assertedId.startsWith("\"")){
                    assertedId = assertedId.replaceAll("\"", "");
                }
                tlvLen = assertedId.length();
                tlvTypCode = 0x06;
                ba.appendByte(0x01).appendByte(tlvTypCode);
                ba.appendByte((tlvLen >> 8) & 0xFF).appendByte(
                        tlvLen & 0xFF);
                ba.append(assertedId);
            }

            ba.appendByte(0x01).appendByte(0x02);
            ByteArray nmbrBffr = new ByteArray(number);
            ba.appendByte((nmbrBffr.length >> 8) & 0xFF).appendByte(
                    nmbrBffr.length & 0xFF);
            ba.append(nmbrBffr);

            ba.appendByte(0x01).appendByte(0x03);
            ByteArray msgBffr = new ByteArray(message);
            ba.appendByte((msgBffr.length >> 8) & 0xFF).appendByte(
                    msgBffr.length & 0xFF);
            ba.append(msgBffr);

            // Fills the placeholder with the count of bytes after the first four; a 50-byte packet
            // stores 00 2E (46).
            ba.arr[2] = (byte) (((ba.length-4) >> 8) & 0xFF);
            ba.arr[3] = (byte) ((ba.length-4) & 0xFF);

            int retryCount = 0;
            // Up to three sends 3 s apart; the loop stops early once a reply has taken this send
            // out of pending.
            for(retryCount=0; retryCount<3; retryCount++){

                // A fresh copy per attempt, so whatever sendPacket does with its buffer leaves ba
                // as built.
                ByteArray buffer = new ByteArray(2000);
                buffer.copy(ba);
                provider.sendPacket(provider.socket, buffer, SIPProvider.serverAddress);
                try {
                    Thread.sleep(3000);

                    // Checked only after each 3 s wait, so a reply arriving within that wait still
                    // ends the loop before a resend.
                    if(!pending.contains(this)){
                        break;
                    }

                } catch (Exception e) {
                    // An interrupted wait still uses up an attempt.
                    e.printStackTrace();
                }
            }

            // True only if no reply claimed this send, so the timeout toast and failure log (type
            // 1) happen at most once.
            if(pending.remove(this)){
                String failedMsg = Html.fromHtml("<p>SMS could not be sent to "
                        + number + "</p><p>No response from Server!!</p>")
                        .toString();
                provider.service.showToast(failedMsg);
                smsResult.type = 1;
                smsResult.number = number;
                provider.database.addSmsLog(smsResult);
            }
        }
    }
    public void sendSms(String nmbr, String msg) {

        // Null or empty numbers are dropped with no toast or log entry.
        if(nmbr==null || nmbr.length()==0)
            return;

        lastResponse.reset();

        new SmsSendThread(nmbr, msg).start();
    }
}
