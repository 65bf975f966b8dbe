package ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Touch handler for a digit display that only the on-screen keypad fills: a touch keeps the soft
 * keyboard away and is consumed.
 */
public final class KeypadTouchListener implements View.OnTouchListener {

    public static final KeypadTouchListener INSTANCE = new KeypadTouchListener();

    private KeypadTouchListener() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return true;
    }
}
