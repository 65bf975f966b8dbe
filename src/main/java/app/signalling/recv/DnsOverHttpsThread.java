/*
 * Runs a worker thread that takes one HTTPS response per connection handed to it, joins the "data"
 * strings of its JSON Answer records, Base64-decodes them into a reusable buffer and passes the
 * result to the provider. setConnection stores the next connection and wakes the loop, which
 * otherwise blocks on this object's monitor while idle or without a connection. After each
 * response, the finally block disconnects that connection and clears the shared field unless a
 * newer one has been set meanwhile. shutdown and resumeReceiving end or wake the loop; connection,
 * idle and the object monitor are the state shared with callers.
 */
package app.signalling.recv;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.Base64Codec;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.logging.AppLogger;

public class DnsOverHttpsThread extends Thread {
    private HttpsURLConnection connection = null;
    volatile boolean running;
    volatile boolean idle;
    private SIPProvider provider;

    /**
     * Updates connection and idle under the monitor, so the loop sees both change together before
     * notify wakes it.
     */
    public void setConnection(HttpsURLConnection conn){
        synchronized (this){
            connection = conn;
            idle = false;
            notify();
        }
    }

    @Override
    public void run() {
        final ByteArray req=new ByteArray(2000);
        BufferedReader reader;
        StringBuilder sb;
        JSONObject jsonResponse;
        String answers = "";

        // The loop needs both the provider-wide active flag and this thread's running flag;
        // shutdown clears running.
        while (SIPProvider.active && running) {
            req.reset();
            HttpsURLConnection current = null;
            try {
                synchronized (this){
                    // Blocks until setConnection, resumeReceiving or shutdown calls notify.
                    if(idle || connection == null){
                        wait();
                    }
                    // Taken under the lock so the finally block can tell whether setConnection
                    // replaced the field during this pass.
                    current = connection;
                }
                try {
                    BufferedInputStream in = new BufferedInputStream(current.getInputStream());
                    reader = new BufferedReader(new InputStreamReader(in));
                } catch (IOException e) {
                    e.printStackTrace();
                    reader = null;
                }
                sb = new StringBuilder();
                String line;
                try {
                    // A newline is appended after every line, so the JSON parser sees the body
                    // with its line breaks kept.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                jsonResponse = new JSONObject(String.valueOf(sb));
				AppLogger.debug("Raw Data (DNS)  :  %s", jsonResponse.toString(4));
                // Example: Answer records with data "\"abc\"" and "\"def\"" yield "abcdef" once
                // the quotes are removed.
                answers = extractAnswers(jsonResponse);

                AppLogger.debug("Raw Data (Data) :  %s",answers);
                req.copy(answers.getBytes());
				AppLogger.debug("Raw Data (Check):  %s", req.toString());

                // Decoding reuses req.arr from offset 0, and the decoded length it returns
                // replaces the encoded length.
                req.length = Base64Codec.base64Decode(req.arr, 0, req.length);
				AppLogger.debug("Raw Len: "+ answers.length()+" Decoded Len: "+req.length);
				// Decoded payloads of 10 bytes or fewer are dropped without being processed.
				if(req.length> 10){
                    if (SIPProvider.getStunInfo().getHeaderLength() > 0)
                        provider.stripHeader(req);
                    provider.processMessage(req);
                }
				AppLogger.verbose("SDNS Received len:  %s",req.length);

            } catch(InterruptedException ex){
            } catch (Exception e){

            } finally {
                // Each connection is used for one response and then released. The loop then waits
                // until setConnection supplies the next one, unless it already has.
                if(current!=null){
                    current.disconnect();
                    synchronized (this){
                        if(connection == current){
                            connection = null;
                        }
                    }
                }
            }
        }

    }

    public DnsOverHttpsThread(SIPProvider provider, String name) {
        super(name);
        this.provider = provider;
        running = true;
        idle = true;
    }

    public DnsOverHttpsThread(SIPProvider provider, String name,HttpsURLConnection connection) {
        super(name);
        this.provider = provider;
        this.connection = connection;
        running = true;
        idle = true;
    }

    /**
     * Appends records in array order with every double quote removed; a response without an Answer
     * key gives an empty string, and a record without "data" throws JSONException.
     */
    private String extractAnswers(JSONObject jsonResponse) throws JSONException {
        StringBuilder answers = new StringBuilder();

        if (jsonResponse.has("Answer")) {
            JSONArray answerArray = jsonResponse.getJSONArray("Answer");
            for (int i = 0; i < answerArray.length(); i++) {
                JSONObject answer = answerArray.getJSONObject(i);
                String data = answer.getString("data").replaceAll("\"", "");
                answers.append(data);
            }
        }

        return String.valueOf(answers);
    }

    /**
     * Clears running, disconnects the connection, then notifies and interrupts so a loop blocked
     * in wait() wakes and finds running false; the 100 ms sleep gives it time to see the change.
     */
    public void shutdown(){
        running=false;
        try {
            connection.disconnect();
        }catch (Exception e){
            e.printStackTrace();
        }
        synchronized (this){
            notify();
        }
        interrupt();
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears idle and wakes a loop waiting for a connection.
     */
    public void resumeReceiving() {
        idle = false;
        synchronized (this){
            notify();
        }
    }
}
