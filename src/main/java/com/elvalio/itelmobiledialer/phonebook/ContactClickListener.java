package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.view.View;

/**
 * Opens the details screen for a tapped contact with its name, id and photo URI.
 */
public final class ContactClickListener implements View.OnClickListener {
    public final ContactsFragment.ContactsAdapter f$0;
    public final String f$1;
    public final long f$2;
    public final String f$3;

    public ContactClickListener(ContactsFragment.ContactsAdapter contactsAdapter, String str, long j, String str2) {
        this.f$0 = contactsAdapter;
        this.f$1 = str;
        this.f$2 = j;
        this.f$3 = str2;
    }

    @Override
    public final void onClick(View view) {
        ContactsFragment.ContactsAdapter contactsAdapter = this.f$0;
        String str = this.f$1;
        long j = this.f$2;
        String str2 = this.f$3;
        Intent intent = new Intent(contactsAdapter.fragment.getActivity(), ShowDetailsActivity.class);
        intent.putExtra("name", str);
        // The id goes in as a long; ShowDetailsActivity reads "_id" with getLongExtra, so another
        // type would give -1.
        intent.putExtra("_id", j);
        intent.putExtra("photoURI", str2);
        contactsAdapter.fragment.startActivity(intent);
    }
}
