package app.signalling.recv;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Whether the device has a network the signalling can use, and whether the dialer runs in the
 * free-data ("EF", mode 103) mode that keeps a long-poll connection open.
 */
public class NetworkStateChecker {
    public static boolean isAvailable() {
        SIPProvider p = SIPProvider.getProvider();
        if (p == null) {
            return true;
        }
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                p.context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
        return active != null && active.isConnected();
    }

    public static boolean isNetworkReady() {
        return isAvailable();
    }

    public static boolean isNetworkAvailable() {
        return isAvailable();
    }

    public static boolean isEfMode() {
        return DialerService.signalingMode == 103;
    }
}
