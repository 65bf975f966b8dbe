package com.elvalio.itelmobiledialer.util;

import android.widget.AbsListView;

import androidx.cursoradapter.widget.CursorAdapter;

// Refreshes the adapter once a fling has come to rest
public class IdleScrollListener implements AbsListView.OnScrollListener {
  private CursorAdapter adapter;
  private int lastScrollState = SCROLL_STATE_IDLE;
  private boolean scrolling = false;

  public IdleScrollListener(CursorAdapter adapter) {
    this.adapter = adapter;
  }


  /**
   * Only the fling-to-idle transition triggers a refresh.
   */
  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    if (scrollState == SCROLL_STATE_FLING) {
      this.scrolling = true;
    } else if (scrollState == SCROLL_STATE_IDLE && this.lastScrollState == SCROLL_STATE_FLING && this.scrolling) {
      this.scrolling = false;
      this.adapter.notifyDataSetChanged();
    }
    this.lastScrollState = scrollState;
  }

  /**
   * Reports the state from the latest callback, idle before any scroll.
   */
  public int getScrollState() {
    return this.lastScrollState;
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
  }
}
