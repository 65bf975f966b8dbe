package callbacks;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

/** Backing out of the empty-credentials dialog: closes the dialer, as the dial pad's own copy does. */
public class EmptyCredentialCancelListener implements DialogInterface.OnCancelListener {

    final RootActivity activity;

    public EmptyCredentialCancelListener(RootActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
