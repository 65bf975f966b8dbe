package callbacks;

import android.content.Context;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.SplashImageManager;

/**
 * Start work that waits until the dialer is up: fetches the festival splash when the server has
 * set one (a non-zero festival duration), so that the next start can show it.
 */
public class DelayedStartTask implements Runnable {

    final RootActivity activity;

    public DelayedStartTask(RootActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)
                .getLong("festival_splash_duration", 0) != 0) {
            SplashImageManager.getInstance(activity).downloadFestivalGif();
        }
    }
}
