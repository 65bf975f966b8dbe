/*
 * Maps a touch on the alphabet index to a scroll of the contact list. The touch y picks a letter
 * band, and when that letter differs from the fragment's selected one, that letter's row is
 * selected. Touches outside the view height are ignored but still consumed.
 */
package com.elvalio.itelmobiledialer.util;

import android.view.MotionEvent;
import android.view.View;

import java.util.Map;
import java.util.TreeMap;

class IndexTouchListener implements View.OnTouchListener {
  final PhoneBookIndexFragment fragment;
  final int height;
  final TreeMap<Double, Integer> positions;

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    double y = event.getY();
    if (y > 0.0d && y <= ((double) this.height)) {
      Map.Entry<Double, Integer> entry = this.positions.floorEntry(y);
      if (entry != null && entry.getValue() == null) {
        entry = this.positions.lowerEntry(y);
      }
      Integer letterPos = entry == null ? null : entry.getValue();
      if (letterPos != null && letterPos != this.fragment.selectedLetter) {
        this.fragment.selectedLetter = letterPos;
        // Index 26 becomes '[', the character after 'Z', which is shown as '#'.
        String index = Character.toString((char) (letterPos + 65));
        if (index.equals("[")) {
          index = "#";
        }
        Integer l = this.fragment.letterPositions.get(index);
        if (l != null) {
          this.fragment.scrollList.setSelection(l);
        }
      }
    }
    return true;
  }

  IndexTouchListener(PhoneBookIndexFragment fragment, int height, TreeMap<Double, Integer> positions) {
    this.fragment = fragment;
    this.height = height;
    this.positions = positions;
  }
}
