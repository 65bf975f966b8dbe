package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;

import com.elvalio.itelmobiledialer.service.DialerServiceUtils;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import app.logging.AppLogger;

/**
 * Fetches the server info for an operator code from the server-info address (the setting
 * "stun_server_url": the MobileDialer preference of that name, else the string resource) and
 * caches it Java-serialised in the file STUN_INFO_&lt;op code&gt;[_&lt;suffix&gt;].
 * The reply is a properties text whose keys are StunInfo's field names.
 */
public class StunProvider {

    /** The current server info: the same object as SIPProvider.getStunInfo(). */
    public static StunInfo getStunInfo() {
        return SIPProvider.getStunInfo();
    }

    public static String fileName(String opCode, int instanceType) {
        int suffix = DialerServiceUtils.getSuffix(instanceType);
        return "STUN_INFO_" + opCode + (suffix == 0 ? "" : "_" + suffix);
    }

    public static String serverInfoUrl(Context context) {
        String url = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("stun_server_url", "");
        return url.isEmpty() ? context.getString(R.string.stun_server_url) : url;
    }

    /** Loads the cached file into the current server info; false when there is none. */
    public static boolean loadCached(Context context, String opCode, int instanceType) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName(opCode, instanceType)))) {
            SIPProvider.getStunInfo().copyFrom((StunInfo) in.readObject());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Asks the server-info address for opCode, caches the answer and makes it current. Returns
     * false when the address is unset, unreachable, or does not know the code.
     */
    public static boolean fetch(Context context, String opCode, int instanceType) {
        String base = serverInfoUrl(context);
        if (base.isEmpty() || opCode.isEmpty()) {
            return false;
        }
        HttpURLConnection conn = null;
        try {
            String sep = base.contains("?") ? "&" : "?";
            conn = (HttpURLConnection) new URL(base + sep + "op=" + URLEncoder.encode(opCode, "UTF-8")
                    + "&suffix=" + DialerServiceUtils.getSuffix(instanceType)).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            if (conn.getResponseCode() != 200) {
                return false;
            }
            Properties props = new Properties();
            try (InputStream in = conn.getInputStream()) {
                props.load(in);
            }
            StunInfo info = StunInfo.parse(props);
            try (ObjectOutputStream out = new ObjectOutputStream(
                    context.openFileOutput(fileName(opCode, instanceType), Context.MODE_PRIVATE))) {
                out.writeObject(info);
            }
            SIPProvider.getStunInfo().copyFrom(info);
            return true;
        } catch (Exception e) {
            AppLogger.log.warn("server info fetch failed: %s", e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
