/*
 * Keeps the invite adapter's selectedIds in step with each contact row's checkbox.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.CompoundButton;

class ContactCheckListener implements CompoundButton.OnCheckedChangeListener {

    final InviteFriendsActivity.InviteContactAdapter holder;

    ContactCheckListener(InviteFriendsActivity.InviteContactAdapter parent) {
        super();
        holder = parent;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // The ContactViewTag is read from the checkbox's grandparent, so the checkbox must sit
        // exactly two levels below the tagged row view.
        InviteFriendsActivity.ContactViewTag contactViewTag = (InviteFriendsActivity.ContactViewTag) ((View) compoundButton.getParent().getParent()).getTag();

        // The set changes only when it disagrees with the new state, so a repeated callback adds
        // no duplicate id.
        if (this.holder.selectedIds.contains(contactViewTag.contactId) && !z) {
            this.holder.selectedIds.remove(Long.valueOf(contactViewTag.contactId));
        } else if (!this.holder.selectedIds.contains(contactViewTag.contactId) && z) {
            this.holder.selectedIds.add(Long.valueOf(contactViewTag.contactId));
        }
    }
}
