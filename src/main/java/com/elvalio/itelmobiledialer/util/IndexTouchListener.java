package com.elvalio.itelmobiledialer.util;

import android.view.MotionEvent;
import android.view.View;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

class IndexTouchListener implements View.OnTouchListener {
  final PhoneBookIndexFragment fragment;
  final int height;
  final TreeMap positions;

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    double y = Double.valueOf(event.getY()).doubleValue();
    // Touches at or above the top edge or below the measured height are consumed without changing
    // the selection.
    if (y > 0.0d && y <= ((double) this.height)) {
      TreeMap treeMap = this.positions;
      int i = PhoneBookIndexFragment.START_INDEX;
      // floorEntry finds the band start at or below y; a null value means y fell in the 0.1 gap
      // before the next band, so the previous band start is used.
      Map.Entry entry = treeMap.floorEntry(Double.valueOf(y));
      if (entry != null && entry.getValue() == null) {
        entry = treeMap.lowerEntry(Double.valueOf(y));
      }
      Integer letterPos = entry == null ? null : (Integer) entry.getValue();
      if (letterPos != null && ((int) letterPos) != this.fragment.selectedLetter) {
        this.fragment.selectedLetter = (int) letterPos;
        // Index 26 becomes '[' after 'Z', which the list labels "#", so it is mapped back before
        // the lookup.
        String index = Character.toString((char) (letterPos + 65));
        if (index.equals("[")) {
          index = "#";
        }
        PhoneBookIndexFragment phoneBookIndexFragment = this.fragment;

        // Only letters with an entry in letterPositions scroll the list; others just update
        // selectedLetter.
        Integer l = phoneBookIndexFragment.letterPositions.get(index);
        if (l != null) {
          if (phoneBookIndexFragment.scrollList == null) {
            i = (int) l;
            Objects.requireNonNull(phoneBookIndexFragment);
            throw null;
          }
          int i2 = l;
          phoneBookIndexFragment.scrollList.setSelection(i2);
        }
      }
    }
    // Always consumes the event so the index list itself never scrolls under the finger.
    return true;
  }

  IndexTouchListener(PhoneBookIndexFragment fragment, int height, TreeMap positions) {
    this.fragment = fragment;
    this.height = height;
    this.positions = positions;
  }
}
