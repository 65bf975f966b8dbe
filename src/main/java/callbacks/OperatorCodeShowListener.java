package callbacks;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

/**
 * Wires the operator-code dialog's OK button once the dialog shows, so that a blank code keeps
 * the dialog open instead of closing it.
 */
public class OperatorCodeShowListener implements DialogInterface.OnShowListener {

    final RootActivity activity;
    final EditText input;

    public OperatorCodeShowListener(RootActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                v -> RootActivity.saveOperatorCode(activity, input, dialog, v));
    }
}
