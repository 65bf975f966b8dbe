/*
 * Clickable text span that opens its URL with a VIEW intent from the settings activity and draws
 * the link without an underline.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

class UrlClickableSpan extends ClickableSpan {

    final SettingsActivity activity;
    final String url;

    UrlClickableSpan(SettingsActivity activity, String url) {
        super();
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(View view) {
        // Any failure, such as no app able to handle the URL, is caught and printed, so tapping
        // the link does not crash the settings screen.
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(this.url));
            this.activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        super.updateDrawState(tp);
        tp.setUnderlineText(false);
    }
}
