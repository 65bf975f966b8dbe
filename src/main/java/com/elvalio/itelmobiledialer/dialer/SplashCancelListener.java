/*
 * Cancel handler that finishes the splash screen, so cancelling its dialog also closes the screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

class SplashCancelListener implements DialogInterface.OnCancelListener {

    final SplashScreen screen;

    SplashCancelListener(SplashScreen splashScreen) {
        super();
        screen = splashScreen;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        this.screen.finish();
    }
}
