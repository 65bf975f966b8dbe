package com.elvalio.itelmobiledialer.customview;

import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard for a NumberView's window. It is posted from onTouch shortly after each
 * touch.
 */
public final class HideKeyboardTask implements Runnable {
    public final NumberView numberView;

    @Override
    public final void run() {
        InputMethodManager manager = numberView.inputMethodManager;
        IBinder token = numberView.getWindowToken();
        manager.hideSoftInputFromWindow(token, 0);
    }

    public HideKeyboardTask(NumberView numberView) {
        this.numberView = numberView;
    }
}
