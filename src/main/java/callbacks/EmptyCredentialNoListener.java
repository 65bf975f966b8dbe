package callbacks;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

/** "No" in the empty-credentials dialog: closes the dialer, as the dial pad's own copy does. */
public class EmptyCredentialNoListener implements DialogInterface.OnClickListener {

    final RootActivity activity;

    public EmptyCredentialNoListener(RootActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
