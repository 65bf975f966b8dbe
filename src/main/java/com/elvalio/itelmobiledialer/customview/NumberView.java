/*
 * A dial-pad number field that keeps its caret under app control. The field handles touches itself
 * and always hides the soft keyboard. A touch moves the caret to the touched character. A hold of
 * 500 ms fires a long click through a posted runnable, and lifting the finger sooner fires a
 * normal click instead. Digits are added with insertText and removed with deleteCharacter, at the
 * caret, up to 22 characters.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.os.Handler;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import app.logging.AppLogger;

public class NumberView extends AppCompatEditText implements View.OnTouchListener {
    /**
     * Posted on ACTION_DOWN and removed again on ACTION_UP or ACTION_CANCEL, so it runs only if
     * the finger stays down for the full delay.
     */
    private final Runnable longClickRunnable;
    InputMethodManager inputMethodManager;
    Handler handler;
    /**
     * Set by the long-click runnable and cleared on each ACTION_DOWN; ACTION_UP reads it to decide
     * whether to fire a single click.
     */
    boolean longPressed = false;

    public NumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Has the same effect as the LongClickTask used by the other constructor.
        longClickRunnable = () -> triggerLongClick(this);
        setOnTouchListener(this);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        handler = new Handler();
    }

    public NumberView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        longClickRunnable = new LongClickTask(this);
        setOnTouchListener(this);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        handler = new Handler();
    }

    /**
     * Sets the flag before performLongClick so that a later ACTION_UP treats this touch as already
     * handled.
     */
    public static void triggerLongClick(NumberView view) {
        view.longPressed = true;
        view.performLongClick();
        AppLogger.INSTANCE.log("CustomEvent: LongClick");
    }

    /**
     * Inserts s at the caret only while the text is shorter than 22 characters. For example, with
     * "1234" and the caret at 2, inserting "9" gives "12934" with the caret at 3. If the caret is
     * at the end, the text is appended instead. If the caret is past the end, nothing happens.
     */
    public void insertText(String s) {
        String dialTxt = getText().toString();
        int dialStrLength = dialTxt.length();
        int curCarPos = getSelectionStart();
        final int maxLength = 22;/*Maximum number of digit*/
        if (curCarPos < dialStrLength) {
            if (maxLength > dialStrLength) {
                StringBuffer sb = new StringBuffer(dialTxt);
                sb.insert(curCarPos, s);
                setText(sb);
                // setText replaces the whole content, so the caret is set again, one place right
                // of where it was.
                ++curCarPos;
                setSelection(curCarPos);
            }
        } else if (curCarPos == dialStrLength) {
            if (maxLength > dialStrLength) {
                append(s);
            }
        }
    }

    /**
     * Deletes the character before the caret. For example, with "1234" and the caret at 2, the
     * result is "134" with the caret at 1. With the caret at the end of "1234", the result is
     * "123" with the caret at the end.
     */
    public void deleteCharacter() {
        String dialStr = getText().toString();
        int dialStrLength = dialStr.length();
        int curCarPos = getSelectionStart();

        // A caret at 0, or a negative value when there is no selection, leaves nothing before it
        // to delete.
        if (curCarPos <= 0) {
            return;
        }
        if (curCarPos < dialStrLength) {
            int deleteCarPos = curCarPos - 1;
            String a = dialStr.substring(0, deleteCarPos);
            String b = dialStr.substring(curCarPos, dialStrLength);
            setText(a.concat(b));
            setSelection(deleteCarPos);
        } else {
            int deleteCarPos = dialStrLength - 1;
            setText(dialStr.substring(0, deleteCarPos));
            setSelection(length());
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        AppLogger.Logger logger = AppLogger.INSTANCE;
        logger.log("id: " + v.getId() + " event: " + event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Layout layout = getLayout();
            // Adds the scroll offsets so that a touch on scrolled text maps to the character under
            // the finger rather than to the visible position.
            float x = event.getX() + getScrollX();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical((int) (event.getY() + getScrollY())), x);
            setSelection(offset);
            // Setting boolean to check whether long pressed
            longPressed = false;
            /* Setting Runnable for checking of onLongClick */
            getHandler().removeCallbacks(longClickRunnable);
            getHandler().postDelayed(longClickRunnable, 500); // Set 0.5 sec as Long press delay
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            /* When Action Up from MotionEvent, removing the runnable from the MessageQueue*/
            getHandler().removeCallbacks(longClickRunnable);
            // Fires the single click only if the long-click runnable has not already run for this
            // touch.
            if (!longPressed) {
                /* Calling the performClick() method*/
                performClick();
                String info = "id: " + v.getId() + " CustomEvent: SingleClick";
                logger.log(info);
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            /* A cancelled gesture ends the touch too, so its long click must not fire*/
            getHandler().removeCallbacks(longClickRunnable);
        }
        // Posted for every action, including moves, so the keyboard stays hidden whatever the
        // input method does in response to the touch.
        handler.postDelayed(new HideKeyboardTask(this), 50);/*Hide the soft keyboard shortly after each touch*/
        return true;
    }
}
