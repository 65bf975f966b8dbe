package com.elvalio.itelmobiledialer.dialer;

import android.view.View;

/**
 * Same as the label listener: the position is fixed at construction and resolved against the
 * adapter's current items on each click.
 */
public final class MorePageRowClickListener implements View.OnClickListener {
    public final MorePageActivity.MenuAdapter owner;
    public final int position;

    @Override
    public final void onClick(View view) {
        MorePageActivity.handleMenuAction(owner.activity, owner.items.get(position).actionId);
    }

    public MorePageRowClickListener(MorePageActivity.MenuAdapter menuAdapter, int i) {
        this.owner = menuAdapter;
        this.position = i;
    }
}
