/*
 * Runs the phone book and contact details screens against FakeContactsProvider, registered under
 * the contacts authority. Fragment 0 of PhoneBookActivity is taken as the list of all contacts and
 * fragment 1 as favourites. Loaders fill the lists on background threads, so waitForRows polls
 * until an adapter has the expected count. The tests cover the list count, the search filter, the
 * letters of the side index, starring a contact from the details menu, and that the cursor the
 * side index queries is closed.
 */
package com.elvalio.itelmobiledialer.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneBookActivityTest {
    private Context ctx;

    /** Lets the loaders run on their threads and deliver on the main looper, for at most 5 s. */
    private static void waitForRows(ListView list, int rows) throws InterruptedException {
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() != rows); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, list.getAdapter().getCount());
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Registered fresh for each test, so every test starts from empty contacts tables.
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void contactsAreListedSearchedAndFavouritesHaveTheirOwnIndex() throws Exception {
        FakeContactsProvider.addContact(ctx, "Bob", "01711000002", 0);
        FakeContactsProvider.addContact(ctx, "alice", "01711000001", 0);
        // Only the third contact is starred (1), so favourites hold one row and all hold three.
        FakeContactsProvider.addContact(ctx, "Carol", "01711000003", 1);

        PhoneBookActivity activity = Robolectric.buildActivity(PhoneBookActivity.class).setup().get();
        List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
        ListView all = pages.get(0).getView().findViewById(android.R.id.list);
        ListView favourites = pages.get(1).getView().findViewById(android.R.id.list);
        waitForRows(all, 3);
        waitForRows(favourites, 1);

        // the favourites index shows the favourites' letters, not those of all contacts
        ContactsFragment.needsSideIndexRefresh = true;
        ContactsFragment.buildSideIndex((ContactsFragment) pages.get(1));
        CustomLinearLayout favIndex = pages.get(1).getView().findViewById(R.id.side_index);
        assertEquals(1, favIndex.getChildCount());
        // One favourite, named with a C, gives one index letter.
        assertEquals("C", ((TextView) favIndex.getChildAt(0)).getText().toString());
        CustomLinearLayout allIndex = pages.get(0).getView().findViewById(R.id.side_index);
        // Three contacts with three different first letters give three index entries.
        assertEquals(3, allIndex.getChildCount());

        EditText search = pages.get(0).getView().findViewById(R.id.searchText);
        // The search reaches the provider's filter URI, whose prefix match leaves only the one
        // name starting with Bo.
        search.setText("Bo");
        waitForRows(all, 1);
    }

    @Test
    public void detailsListTheNumbersAndStarTheContact() throws Exception {
        long id = FakeContactsProvider.addContact(ctx, "Bob", "01711000002", 0);
        PhoneBookActivity book = Robolectric.buildActivity(PhoneBookActivity.class).setup().get();
        ListView favourites = book.getSupportFragmentManager().getFragments().get(1).getView().findViewById(android.R.id.list);
        // Waiting for 0 first means the favourites loader has finished before the star is set, so
        // the later 1 comes from a reload.
        waitForRows(favourites, 0);
        Intent intent = new Intent(ctx, ShowDetailsActivity.class)
                .putExtra("name", "Bob").putExtra("_id", id);
        ShowDetailsActivity details = Robolectric.buildActivity(ShowDetailsActivity.class, intent).setup().get();
        ListView numbers = details.findViewById(R.id.phoneno);
        assertEquals(1, numbers.getAdapter().getCount());

        // Starring goes through the provider's update, whose notifyChange makes the open
        // favourites list re-query.
        details.onOptionsItemSelected(new RoboMenuItem(R.id.favorite));
        assertTrue(ContactLookup.isFavorite(ctx, "" + id));
        // the open phone book's favourites follow
        waitForRows(favourites, 1);
    }

    @Test
    public void theSideIndexQueryIsClosed() throws Exception {
        List<Cursor> cursors = new ArrayList<>();
        // Recording every returned cursor replaces the provider set up in setUp for the same
        // authority.
        ContentProviderController.of(new FakeContactsProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
                Cursor c = super.query(uri, projection, selection, args, sort);
                cursors.add(c);
                return c;
            }
        }).create(ContactsContract.AUTHORITY);
        FakeContactsProvider.addContact(ctx, "Bob", "01711000002", 0);
        PhoneBookActivity activity = Robolectric.buildActivity(PhoneBookActivity.class).setup().get();
        ContactsFragment all = (ContactsFragment) activity.getSupportFragmentManager().getFragments().get(0);
        waitForRows(all.getView().findViewById(android.R.id.list), 1);

        // Cleared after loading, so cursors.get(0) is the first query that buildSideIndex itself
        // makes.
        cursors.clear();
        ContactsFragment.needsSideIndexRefresh = true;
        ContactsFragment.buildSideIndex(all);
        assertTrue(cursors.get(0).isClosed());
    }
}
