/*
 * Long-press handler that copies one notification message, fixed at construction, to the system
 * clipboard as plain text labelled "message", reaching the clipboard through the adapter's
 * activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;

import java.util.Objects;

class MessageCopyLongClickListener implements View.OnLongClickListener {
    final NotificationActivity.NotificationCursorAdapter owner;
    final String message;

    @Override
    public boolean onLongClick(View view) {
        Activity activity = this.owner.activity;
        String message = this.message;
        // A missing activity throws here, before the try block, so that failure is not swallowed.
        Objects.requireNonNull(activity);
        try {
            ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(
                    activity.CLIPBOARD_SERVICE);
            ClipData labeledClip = ClipData.newPlainText("message", message);
            clipboardManager.setPrimaryClip(labeledClip);
            // The long click is never reported as consumed, whether or not the copy worked.
            return false;
        } catch (Exception e) {
        }
        return false;
    }

    MessageCopyLongClickListener(NotificationActivity.NotificationCursorAdapter notificationCursorAdapter, String str) {
        this.owner = notificationCursorAdapter;
        this.message = str;
    }
}
