package callbacks;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

/** Finishes the exit that RootActivity.exitApp began a second earlier, once the service has stopped. */
public class DelayedExitTask implements Runnable {

    final RootActivity activity;

    public DelayedExitTask(RootActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
