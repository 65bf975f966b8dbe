package callbacks;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

/** Backing out of the operator-code dialog: the dialer can't register without a code, so it exits. */
public class OperatorCodeDismissListener implements DialogInterface.OnCancelListener {

    final RootActivity activity;

    public OperatorCodeDismissListener(RootActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.exitApp();
    }
}
