/*
 * Shows one contact's name, photo and phone numbers, and lets the user star the contact or open
 * the system editor for it. onCreate reads the contact from its launching intent, queries the
 * Contacts provider for that contact's phone rows and fills a list through NumberListAdapter,
 * whose rows hand a number to CallClickListener or SmsClickListener. The favourite menu item
 * writes the contact's starred flag, and updateFavoriteIcon then reads it back so the icon matches
 * the provider.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import app.logging.AppLogger;

import java.util.ArrayList;

import db.ChatDatabase;
import db.Subscriber;

public class ShowDetailsActivity extends BaseActivity {
    /**
     * Set from the "_id" extra, or -1 when the extra is missing; used as the query filter and as
     * the target of the star and edit actions.
     */
    private Long contactId;
    private ListView phoneList;
    private String name = null;
    private String photoUri = null;
    private ImageView contactImage;

    class NumberListAdapter extends ArrayAdapter<Subscriber> {
        public NumberListAdapter(Context context, int i, ArrayList<Subscriber> arrayList) {
            super(context, i, arrayList);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            NumberRowHolder numberRowHolder;
            if (view == null) {
                // A layout is inflated only when there is no recycled view to reuse.
                view = ShowDetailsActivity.this.getLayoutInflater().inflate(R.layout.phonebook_number_row, viewGroup, false);
                numberRowHolder = new NumberRowHolder();
                numberRowHolder.numberView = (TextView) view.findViewById(R.id.number);
                numberRowHolder.typeView = (TextView) view.findViewById(R.id.type);
                numberRowHolder.callButton = (ImageButton) view.findViewById(R.id.call_button);
                numberRowHolder.smsButton = (ImageButton) view.findViewById(R.id.sms_button);
                // The holder is kept as the view's tag so a recycled row skips the findViewById
                // lookups.
                view.setTag(numberRowHolder);
            } else {
                numberRowHolder = (NumberRowHolder) view.getTag();
            }
            // The number is stored on the holder because the click listeners read it at click time
            // instead of capturing it.
            numberRowHolder.number = getItem(i).number;
            numberRowHolder.numberView.setText(getItem(i).number);
            // lookupKey carries the type label set in onCreate, such as "Mobile".
            numberRowHolder.typeView.setText(getItem(i).lookupKey);
            // The SMS button is hidden unless SMS is enabled
            int visibility = View.GONE;
            // The SMS flag is checked each time a row is bound, so a change shows once rows are
            // rebound.
            if (SIPProvider.getStunInfo().SMS) {
                visibility = View.VISIBLE;
            }
            numberRowHolder.smsButton.setVisibility(visibility);
            // Fresh listeners are attached on every bind; they share this holder, so they follow
            // whatever number it now holds.
            numberRowHolder.callButton.setOnClickListener(new CallClickListener(this, numberRowHolder));
            numberRowHolder.smsButton.setOnClickListener(new SmsClickListener(this, numberRowHolder));
            return view;
        }
    }

    /**
     * Holds one row's views plus the number bound to it; one holder per inflated row.
     */
    static class NumberRowHolder {
        ImageButton callButton;
        String number;
        TextView numberView;
        ImageButton smsButton;
        TextView typeView;

        NumberRowHolder() {
        }
    }

    /**
     * A null item is ignored. A failed lookup leaves favourite false, so the item shows the empty
     * star and the set-favourite title.
     */
    private void updateFavoriteIcon(MenuItem menuItem) {
        if (menuItem != null) {
            boolean favorite = false;
            try {
                favorite = ContactLookup.isFavorite(this, "" + this.contactId);
            } catch (Exception e) {
                StringBuilder message = new StringBuilder("Could not load favourite data. cause (");
                message.append(e.getMessage());
                message.append(")");
                AppLogger.instance.error(message.toString(), new Object[0]);
            }
            int titleId = R.string.set_favorite;
            if (favorite) {
                menuItem.setIcon(R.drawable.ic_action_star_filled);
                titleId = R.string.remove_favorite;
            } else {
                menuItem.setIcon(R.drawable.ic_action_star_border);
            }
            menuItem.setTitle(titleId);
        }
    }

    @Override
    @SuppressLint({"NewApi"})
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppUtils.setTransparentStatusBar(this);
        setContentView(R.layout.phonebook_show_details);
        new Handler(getMainLooper());
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.info));
            actionBar.setDisplayShowHomeEnabled(true);
        }
        this.name = getIntent().getStringExtra("name");
        this.contactId = Long.valueOf(getIntent().getLongExtra("_id", -1L));
        this.photoUri = getIntent().getStringExtra("photoURI");
        ArrayList arrayList = null;
        // data1 is the phone number and data2 its type; rows are sorted by number in the locale's
        // order.
        Cursor query = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{"_id", "contact_id", "display_name", "data1", "starred", "data2"}, "contact_id = '" + ("" + this.contactId) + "'", null, "data1 COLLATE LOCALIZED ASC");
        if (query != null) {
            int numberColumn = query.getColumnIndex("data1");
            int nameColumn = query.getColumnIndex("display_name");
            int typeColumn = query.getColumnIndex("data2");
            int starredColumn = query.getColumnIndex("starred");
            arrayList = new ArrayList();
            while (query.moveToNext()) {
                Subscriber subscriber = new Subscriber();
                subscriber.name = query.getString(nameColumn);
                subscriber.number = query.getString(numberColumn);
                // presenceNote receives the starred column value.
                subscriber.presenceNote = query.getString(starredColumn);
                ChatDatabase database = ChatDatabase.getInstance(this);
                String number = subscriber.number;
                // The chat database is matched on the number as stored in the contact, not the
                // digit-only form the call and SMS buttons send.
                subscriber.id = database.getIdByNumber(number);
                AppLogger.instance.debug(number, new Object[0]);
                // Phone type column: 1 home, 2 mobile, 3 work
                int phoneType = query.getInt(typeColumn);
                // For example, type 2 gives "Mobile", and any value other than 1, 2 or 3, such as
                // a custom type, gives "other".
                subscriber.lookupKey = phoneType == 1 ? "Home" : phoneType == 2 ? "Mobile" : phoneType == 3 ? "work" : "other";
                // The check uses Subscriber.equals, so which entries count as repeats depends on
                // that method.
                if (!arrayList.contains(subscriber)) {
                    arrayList.add(subscriber);
                }
            }
            query.close();
        } else {
            arrayList = null;
        }
        this.contactImage = (ImageView) findViewById(R.id.contact_image);
        // An empty photo URI is passed as null, so the loader gets only one form of "no photo" and
        // falls back using the name.
        if (TextUtils.isEmpty(this.photoUri)) {
            ImageUtil.loadImageWithFallback(this, null, this.contactImage, this.name);
        } else {
            ImageUtil.loadImageWithFallback(this, this.photoUri, this.contactImage, this.name);
        }
        TextView textView = (TextView) findViewById(R.id.display_name);
        this.phoneList = (ListView) findViewById(R.id.phoneno);
        textView.setText(this.name);
        this.phoneList.setAdapter(new NumberListAdapter(this, R.layout.phonebook_number_row, arrayList));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_details, menu);
        // The star is set as soon as the menu is inflated, so the first view of the item already
        // matches the provider.
        updateFavoriteIcon(menu.findItem(R.id.favorite));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Up goes back, favorite toggles the star and editContact opens the system editor; every
        // branch then also reaches super.
        if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId != R.id.editContact) {
            if (itemId == R.id.favorite) {
                ArrayList<ContentProviderOperation> arrayList = new ArrayList<>();
                // The new value comes from a fresh read of the provider, not from the icon, so the
                // toggle stays correct if the star changed elsewhere.
                if (!ContactLookup.isFavorite(this, "" + this.contactId)) {
                    arrayList.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI).withSelection("_id=?", new String[]{String.valueOf(this.contactId)}).withValue("starred", "1").build());
                    AppLogger.instance.debug("Adding", new Object[0]);
                } else {
                    arrayList.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI).withSelection("_id=?", new String[]{String.valueOf(this.contactId)}).withValue("starred", "0").build());
                    AppLogger.instance.debug("Removing", new Object[0]);
                }
                try {
                    // On failure the stack trace is printed and nothing is retried; the icon below
                    // then shows whatever state was stored.
                    getContentResolver().applyBatch("com.android.contacts", arrayList);
                    AppLogger.instance.debug("Successfull", new Object[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The icon is re-read from the provider rather than flipped, so it shows the
                // stored state.
                updateFavoriteIcon(menuItem);
            }
        } else {
            Intent intent = new Intent("android.intent.action.EDIT");
            // The contact id is appended to the Contacts URI so the system editor opens this
            // contact.
            intent.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, this.contactId.longValue()));
            startActivity(intent);
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }
}
