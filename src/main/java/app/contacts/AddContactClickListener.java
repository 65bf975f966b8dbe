/*
 * Opens the device's new-contact screen on click by starting an insert intent for the contacts
 * provider from the fragment it holds.
 */
package app.contacts;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.phonebook.ContactsFragment;

import java.util.Objects;

public final class AddContactClickListener implements View.OnClickListener {
    public final ContactsFragment contactsFragment;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Fragment fragment = this.contactsFragment;
        // Throws NullPointerException right away if the listener was built with a null fragment,
        // before any activity is started.
        Objects.requireNonNull(fragment);
        fragment.startActivity(new Intent("android.intent.action.INSERT", ContactsContract.Contacts.CONTENT_URI));
    }

    public AddContactClickListener(ContactsFragment contactsFragment) {
        this.contactsFragment = contactsFragment;
    }
}
