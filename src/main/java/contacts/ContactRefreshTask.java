package contacts;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/** Tells the lists that the contact cache has been filled, so they redraw names and photos. */
public class ContactRefreshTask implements Runnable {
    private final Context context;

    public ContactRefreshTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        Intent intent = new Intent("CONTACT_LOADED_INTENT_FILTER");
        intent.putExtra("TYPE_CONTACT_INFO_LOADED_SIGNAL", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
