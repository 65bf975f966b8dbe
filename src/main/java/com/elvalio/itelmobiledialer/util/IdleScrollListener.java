package com.elvalio.itelmobiledialer.util;

import android.widget.AbsListView;

import androidx.cursoradapter.widget.CursorAdapter;

// Refreshes the adapter once a fling has come to rest
public class IdleScrollListener implements AbsListView.OnScrollListener {
  private CursorAdapter adapter;
  private int lastScrollState = 0;
  private boolean scrolling = false;

  public IdleScrollListener(CursorAdapter adapter2) {
    this.adapter = adapter2;
  }


  /**
   * State 2 is a fling and 0 is idle; only the fling-to-idle transition triggers a refresh.
   */
  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    if (scrollState == 2) {
      this.scrolling = true;
    } else if (scrollState == 0 && this.lastScrollState == 2 && this.scrolling) {
      this.scrolling = false;
      this.adapter.notifyDataSetChanged();
    }
    this.lastScrollState = scrollState;
  }

  /**
   * Reports the state from the latest callback, 0 before any scroll.
   */
  public int getScrollState() {
    return this.lastScrollState;
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
  }
}
