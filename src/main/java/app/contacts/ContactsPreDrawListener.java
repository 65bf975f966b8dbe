/*
 * Rebuilds the contacts fragment's side index just before each draw pass of the view tree this
 * listener is registered on.
 */
package app.contacts;

import android.view.ViewTreeObserver;

import com.elvalio.itelmobiledialer.phonebook.ContactsFragment;

public final class ContactsPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final ContactsFragment contactsFragment;

    public ContactsPreDrawListener(ContactsFragment contactsFragment) {
        this.contactsFragment = contactsFragment;
    }

    @Override // android.view.ViewTreeObserver.OnPreDrawListener
    public final boolean onPreDraw() {
        ContactsFragment.buildSideIndex(this.contactsFragment);
        // Returning true lets the pending frame draw; false would cancel it.
        return true;
    }
}
