package com.elvalio.itelmobiledialer.dialogues;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.SplashImageManager;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

/**
 * Shows a message pushed to the app (title and body, with an optional link to open) over whatever
 * is on screen, and closes when the user is done with it.
 */
public class DialogActivity extends BaseActivity {

    public enum DialogType {
        MESSAGE_FROM_FCM
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        final String link = intent.getStringExtra("KEY_DIALOG_LINK");
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(SplashImageManager.getInstance(this).getIcon())
                .setTitle(intent.getStringExtra("KEY_DIALOG_TITLE"))
                .setMessage(intent.getStringExtra("KEY_DIALOG_MESSAGE"))
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(dialog -> finish());
        if (!TextUtils.isEmpty(link)) {
            builder.setNeutralButton(R.string.open_link, (dialog, which) ->
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
        }
        builder.show();
    }
}
