/*
 * Marks a NumberView as long-pressed, fires its long click and logs it. The flag is set first so
 * that the view's ACTION_UP handling then skips the single click.
 */
package com.elvalio.itelmobiledialer.customview;

import app.logging.AppLogger;

public final class LongClickTask implements Runnable {
    public final NumberView numberView;

    @Override
    public final void run() {
        numberView.longPressed = true;
        numberView.performLongClick();
        AppLogger.INSTANCE.log("CustomEvent: LongClick");
    }

    public LongClickTask(NumberView numberView) {
        this.numberView = numberView;
    }
}
