/*
 * Hides the soft keyboard for the window of a NumberView, using that view's InputMethodManager;
 * NumberView posts one of these shortly after each touch event.
 */
package com.elvalio.itelmobiledialer.customview;

public final class HideKeyboardTask implements Runnable {
    public final NumberView numberView;

    @Override
    public final void run() {
        numberView.inputMethodManager.hideSoftInputFromWindow(numberView.getWindowToken(), 0);
    }

    public HideKeyboardTask(NumberView numberView) {
        this.numberView = numberView;
    }
}
