/*
 * Opens the details screen for one contact when its row is tapped. The name, contact id and photo
 * URI captured at construction travel as the "name", "_id" and "photoURI" extras, which
 * ShowDetailsActivity reads back in onCreate.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.view.View;

public final class ContactClickListener implements View.OnClickListener {
    public final ContactsFragment.ContactsAdapter contactsAdapter;
    public final String name;
    public final long contactId;
    public final String photoUri;

    public ContactClickListener(ContactsFragment.ContactsAdapter contactsAdapter, String name, long contactId, String photoUri) {
        this.contactsAdapter = contactsAdapter;
        this.name = name;
        this.contactId = contactId;
        this.photoUri = photoUri;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(contactsAdapter.fragment.getActivity(), ShowDetailsActivity.class);
        intent.putExtra("name", name);
        // The id goes in as a long because the reader uses getLongExtra; any other type would make
        // it fall back to -1.
        intent.putExtra("_id", contactId);
        intent.putExtra("photoURI", photoUri);
        contactsAdapter.fragment.startActivity(intent);
    }
}
