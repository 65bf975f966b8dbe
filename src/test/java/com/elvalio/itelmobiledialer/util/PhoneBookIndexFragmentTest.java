/*
 * Attaches PhoneBookIndexFragment to a bare FragmentActivity, lays its index list out by hand, and
 * checks that a touch in the middle of the row at index 12 sets selectedLetter to 12.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneBookIndexFragmentTest {

    @Test
    public void aTouchOnALetterSelectsThatLetter() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PhoneBookIndexFragment fragment = new PhoneBookIndexFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Without an explicit measure and layout pass, the rows would report a top and height of
        // 0, so the touch could not be aimed at one row.
        fragment.indexList.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        fragment.indexList.layout(0, 0, 100, 2000);

        View m = fragment.indexList.getChildAt(12);
        fragment.indexList.dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, m.getTop() + m.getHeight() / 2f, 0));
        assertEquals(12, fragment.selectedLetter);
    }
}
