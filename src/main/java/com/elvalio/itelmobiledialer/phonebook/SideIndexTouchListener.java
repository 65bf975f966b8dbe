package com.elvalio.itelmobiledialer.phonebook;

import android.view.MotionEvent;
import android.view.View;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

/**
 * Drives the fast-scroll side index: records the touch point, scrolls, and toggles the pressed
 * look.
 */
class SideIndexTouchListener implements View.OnTouchListener {
    final ContactsFragment fragment;

    SideIndexTouchListener(ContactsFragment contactsFragment) {
        this.fragment = contactsFragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The coordinates are stored in static fields before scrollToSection so it reads this
        // touch's position.
        ContactsFragment.sideScrollX = motionEvent.getX();
        ContactsFragment.sideScrollY = motionEvent.getY();
        // Down or move: show the pressed background
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            this.fragment.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_pressed);
        }
        this.fragment.scrollToSection();
        // Up: hide the scroll text and restore the normal background
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // Invisible, not gone: the text keeps its space in the layout.
            this.fragment.scrollText.setVisibility(View.INVISIBLE);
            this.fragment.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
        }
        // The gesture detector's result decides whether the touch is consumed.
        return this.fragment.gestureDetector.onTouchEvent(motionEvent);
    }
}
