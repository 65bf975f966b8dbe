/*
 * On click, looks up the stored row position in the adapter's current items and hands that item's
 * actionId, with the adapter's activity, to MorePageActivity.handleMenuAction.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;

public final class MorePageLabelClickListener implements View.OnClickListener {
    public final MorePageActivity.MenuAdapter owner;
    public final int position;

    @Override
    public final void onClick(View view) {
        MorePageActivity.handleMenuAction(owner.activity, owner.items.get(position).actionId);
    }

    public MorePageLabelClickListener(MorePageActivity.MenuAdapter menuAdapter, int i) {
        this.owner = menuAdapter;
        this.position = i;
    }
}
