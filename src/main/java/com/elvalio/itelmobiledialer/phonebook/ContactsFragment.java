/*
 * Shows the device's contacts that have a phone number, or a favourites list, as a list grouped by
 * first letter with a draggable side index and live search. Loader 0 feeds the adapter from either
 * a contacts-provider CursorLoader or a favourites query, and applySearchQuery restarts it
 * whenever the filter text changes. Loader 1 fills contactInfoMap with rows from the chat
 * database. The refresh flag and the touch and scroll coordinates are static, so all instances
 * share them. Views are looked up in onActivityCreated from the layout that onCreateView inflated,
 * so onCreateView must run first.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.contacts.AddContactClickListener;
import app.contacts.ContactsPreDrawListener;
import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.IdleScrollListener;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import db.ChatDatabase;
import db.Pair;

import loader.ContactCursorLoader;

import app.logging.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The raw LoaderCallbacks type means onLoadFinished receives a plain Object and casts it to
 * Cursor; the loader id decides which branch handles it.
 */
public class ContactsFragment extends ListFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Set by onActivityCreated, onResume and every loader 0 result, and cleared by buildSideIndex,
     * whichever instance makes the change.
     */
    public static boolean needsSideIndexRefresh = true;
    /**
     * Captured in onCreateView and used by the adapter constructor, the gesture detectors and the
     * queries in buildSideIndex; anything that reads it before the first onCreateView sees null.
     */
    private static Context appContext = null;
    /**
     * Last touch position on a contact row, written by each row's touch listener and shifted by
     * TouchPositionListener.
     */
    private static float touchX;
    private static float touchY;
    /**
     * Accumulated drag offset over the side index: each onScroll of SideIndexGestureListener
     * subtracts the scroll distance, and scrollToSection divides sideScrollY by the height of one
     * section slot.
     */
    static float sideScrollX;
    static float sideScrollY;
    ContactsAdapter adapter;
    GestureDetector gestureDetector;
    SearchView searchView;
    String searchQuery;
    private View rootView = null;
    /**
     * PhoneBookActivity sets this right after construction, before the fragment is added, so
     * onCreateLoader and buildSideIndex already see the final type.
     */
    public ContactType contactType = ContactType.all;
    /**
     * Rebuilt each time loader 0 is created for the all-contacts list; the adapter reads
     * display_name, _id and the thumbnail URI from these columns by name.
     */
    private String[] projection;
    TextView scrollText = null;
    CustomLinearLayout sideIndex = null;
    private RelativeLayout mainWindow = null;
    private EditText searchText = null;
    private ImageButton addContactButton = null;
    private Handler handler = null;
    /**
     * Each entry is an Object array whose element 0 is the section label and element 1 is a list
     * position, as scrollToSection reads them; only loader 0 results assign it.
     */
    private ArrayList<Object[]> sectionIndex = null;
    private boolean firstLoad = true;
    /**
     * Keyed by the chat-database row id widened to long; writes lock on the map itself.
     */
    private HashMap<Long, Pair> contactInfoMap = null;

    /**
     * Rebuilds the side index for the all-contacts list with its own content-resolver query,
     * separate from the adapter's loader, and returns true whatever it did.
     */
    public static boolean buildSideIndex(ContactsFragment cf) {

        // The flag is static, so every ContactsFragment instance shares it; clearing it here means
        // only the first pre-draw after a refresh request rebuilds the index, and later pre-draws
        // return immediately.
        // The favourites list draws its index from its own loader cursor in onLoadFinished.
        if (needsSideIndexRefresh && cf.contactType == ContactType.all) {
            needsSideIndexRefresh = false;
            AppLogger.instance.debug("On Pre draw drawSideIndex  %s", new Object[]{false});
            Cursor c = null;
            // Limiting to contacts with a phone number mirrors part of loader 0's selection, so
            // the index is built over much the same rows the list shows.
            final String SELECTION = ContactsContract.Data.HAS_PHONE_NUMBER + " = \'1\'";
            // An empty search box queries the whole contacts table; any text switches to the
            // filter URI, so the index covers only the matching contacts.
            if (cf.searchText.getText().toString().equals("")) {
                AppLogger.instance.debug("empty search text", new Object[0]);
                Uri contactsContractContentUri = ContactsContract.Contacts.CONTENT_URI;
                String[] columns = new String[]{ContactsContract.CommonDataKinds.Contactables._ID, ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME};
                // Sorted in the same localized ascending order as loader 0, so the index is built
                // over rows in the order the list displays them.
                String sortOrder = "" + ContactsContract.Contacts.DISPLAY_NAME
                        + " COLLATE LOCALIZED ASC";
                // Uses the static application context set in onCreateView, so this must not run before the
                // view has been created.
                c = appContext.getContentResolver()
                        .query(contactsContractContentUri, columns, SELECTION, null, sortOrder );
            } else {
                AppLogger.instance.debug("nonempty search text", new Object[0]);
                Uri contactsContractContentFilterUri = ContactsContract.Contacts.CONTENT_FILTER_URI;
                // Unlike the loader in onCreateLoader, the search text is appended here without Uri.encode.
                Uri withAppendedPath = Uri.withAppendedPath(contactsContractContentFilterUri,
                        cf.searchText.getText().toString());
                String[] columns = new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
                String sortOrder = "" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
                c = appContext.getContentResolver()
                        .query(withAppendedPath, columns, SELECTION, null, sortOrder );
            }

            // A null cursor leaves the old index on screen, and the flag stays cleared, so nothing
            // retries until another callback sets it again.
            if (c != null) {
                // The result is drawn but not stored in sectionIndex, so scrollToSection keeps
                // using the positions from the last loader 0 result.
                cf.sideIndex.drawSectionIndex(cf.sideIndex.buildSectionIndex(c, "display_name")); //side_index
                cf.scrollText.setVisibility(View.INVISIBLE); //scroll_text
                cf.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
                // This cursor comes straight from the resolver rather than from a loader, so it is
                // closed here once the index is drawn.
                c.close();
            }
        }
        return true;
    }

    /**
     * Wires up every view found in rootView, so it relies on onCreateView having already stored
     * rootView and appContext.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated( savedInstanceState );

        // The adapter starts with no cursor; loader 0 swaps one in through onLoadFinished when it finishes.
        adapter = new ContactsAdapter( null );
        setListAdapter( adapter );

        needsSideIndexRefresh = true;
        handler = new Handler();

        mainWindow = (RelativeLayout) rootView.findViewById( R.id.main_window );

        searchText = (EditText) rootView.findViewById( R.id.searchText );
        // Each keystroke in the in-layout search box goes through applySearchQuery, the same path
        // the toolbar SearchView uses.
        searchText.addTextChangedListener( new SearchTextWatcher() );

        addContactButton = (ImageButton) rootView.findViewById( R.id.add_contact );
        addContactButton.requestFocus();
        addContactButton.setOnClickListener( new AddContactClickListener( this ) );

        scrollText = (TextView) rootView.findViewById( R.id.scroll_text );
        scrollText.setVisibility( View.INVISIBLE );
        // A pre-draw listener on the main window's view tree is called before each frame of that
        // window is drawn.
        mainWindow.getViewTreeObserver().addOnPreDrawListener( new ContactsPreDrawListener( this ) );
        ListView list = (ListView) rootView.findViewById( android.R.id.list );

        list.setOnScrollListener( new IdleScrollListener( adapter ) );

        sideIndex = (CustomLinearLayout) rootView.findViewById( R.id.side_index );

        // Its SideIndexGestureListener turns drags into changes to sideScrollX and sideScrollY and
        // into jumps between sections.
        gestureDetector = new GestureDetector( appContext, new SideIndexGestureListener() );

        sideIndex.setOnTouchListener( new SideIndexTouchListener( this ) );

        new GestureDetector( appContext, new TouchPositionListener() );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        // Joining the options menu is what lets onCreateOptionsMenu install the SearchView.
        setHasOptionsMenu( true );
        if (savedInstanceState != null) {
            // The key spelling must match the one written in onSaveInstanceState, or the saved value is never read
            // back.
            firstLoad = savedInstanceState.getBoolean( "fisrtLoad" );
        }

        // Loader 0 supplies the contact list and loader 1 the chat-database rows; onLoadFinished and onLoaderReset branch
        // on these ids.
        LoaderManager.getInstance( this ).initLoader( 0, null, this );

        // The map must exist before loader 1 can deliver rows, because onLoadFinished locks on it and fills it.
        contactInfoMap = new HashMap<Long, Pair>();
        LoaderManager.getInstance( this ).initLoader( 1, null, this );
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate( R.menu.contact, menu );
        MenuItem myActionMenuItem = menu.findItem( R.id.app_bar_search );
        SearchManager searchManager = (SearchManager) getActivity().getSystemService( Context.SEARCH_SERVICE );
        // Reset before the lookup, so a menu without the search item leaves searchView null, which
        // setMenuVisibility checks for.
        searchView = null;
        if (myActionMenuItem != null) {
            searchView = (SearchView) myActionMenuItem.getActionView();
        }
        if (searchView != null) {
            searchView.setSearchableInfo( searchManager.getSearchableInfo( getActivity().getComponentName() ) );

            searchView.setIconifiedByDefault( true );
            // Every text change goes to applySearchQuery; submit returns false so the SearchView
            // falls back to its default handling.
            searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String s) {
                    return applySearchQuery( s );
                }

                @Override
                public boolean onQueryTextSubmit(String s) {
                    return false;
                }
            } );


        }
    }

    /**
     * Uses the search field's window token, so searchText must already have been found in
     * onActivityCreated.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
        imm.hideSoftInputFromWindow( searchText.getWindowToken(), 0 );
    }

    /**
     * When the menu is hidden, the query is cleared with submit set to true. That fires
     * onQueryTextChange with an empty string, which resets loader 0 to the unfiltered list.
     */
    @Override
    public void setMenuVisibility(boolean menuVisibility) {
        super.setMenuVisibility( menuVisibility );
        if (searchView != null && !menuVisibility) {
            searchView.setQuery( "", true );
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Stores the application context in the static field that every instance shares.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        appContext = inflater.getContext().getApplicationContext();
        rootView = inflater.inflate( R.layout.phonebook_contacts, container, false );
        return rootView;
    }

    /**
     * The add_contact item opens the system insert-contact screen; returning false for any other
     * item leaves it to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int menuItemId = menuItem.getItemId();
        if (menuItemId == R.id.add_contact) {
            startActivity( new Intent( Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI ) );
            return true;
        }
        return false;
    }

    /**
     * Hides the section bubble and the keyboard so neither stays up while the fragment is not in
     * the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        scrollText.setVisibility( View.INVISIBLE );
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requesting a rebuild on every resume means contacts edited elsewhere show up in the side
        // index the next time buildSideIndex runs.
        needsSideIndexRefresh = true;
        mainWindow.requestFocus();
        scrollText.setVisibility( View.INVISIBLE );
        hideKeyboard();
    }

    @Override
    public void onSaveInstanceState(Bundle saveStateBundle) {
        saveStateBundle.putBoolean( "fisrtLoad", firstLoad );
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Maps the drag offset sideScrollY to a section by dividing the side index height into equal
     * slots, one per entry. For example, a 520-pixel index with 26 sections gives a gap of 20, so
     * a sideScrollY of 95 picks slot 4. Values past the end are clamped to the last section, and
     * negative values to the first.
     */
    public void scrollToSection() {
        if (sectionIndex != null && sectionIndex.size() > 0) {

            double gap = (sideIndex.getHeight() / ((double) sectionIndex.size()));

            int indexPosition = (int) ((sideScrollY) / gap);

            if (indexPosition >= sectionIndex.size()) {
                indexPosition = sectionIndex.size() - 1;
                AppLogger.instance.debug( " %s", new Object[]{indexPosition} );
            }

            if (indexPosition < 0) {
                indexPosition = 0;
                AppLogger.instance.debug( " %s", new Object[]{indexPosition} );
            }

            AppLogger.instance.debug( " %s", new Object[]{indexPosition} );

            Object[] item = sectionIndex.get( indexPosition );
            String sectionName = (String) item[0];
            scrollText.setVisibility( View.VISIBLE );

            // The label is set through the handler created on the main thread, so it is applied on
            // a later pass of the message loop, after this gesture callback returns.
            handler.post( new Runnable() {
                              @Override
                              public void run() {
                                  scrollText.setText( sectionName );
                              }
                          }
            );

            // Element 1 is read through toString and parsed, so any stored type whose text is an
            // integer works; a non-numeric value throws NumberFormatException.
            int scrollToPosition = Integer.parseInt( item[1].toString() );

            if (scrollToPosition < 0) {
                scrollToPosition = 0;
            }

            // setSelection jumps the list straight to the row at the start of the chosen section.
            getListView().setSelection( scrollToPosition );
        }
    }

    /**
     * Turns empty text into null, so a cleared box and an untouched box compare equal, and
     * restarts loader 0 only when the effective filter changes. For example, typing 'a' and then
     * deleting it restarts twice, while a second empty change does nothing. It always returns
     * true, which tells the SearchView the change was handled.
     */
    public boolean applySearchQuery(String newQuery) {

        AppLogger.instance.info( "searchText() new text:  %s", new Object[]{newQuery} );

        // Don't do anything if the filter text hasn't actually changed.

        String newFilter = !TextUtils.isEmpty( newQuery ) ? newQuery : null;

        if (searchQuery == null && newFilter == null) {
            return true;
        }
        if (searchQuery != null && searchQuery.equals( newFilter )) {
            return true;
        }

        searchQuery = newFilter;

        // restartLoader discards the current loader, so onCreateLoader runs again and reads the
        // new searchQuery; loader 1 is left untouched.
        LoaderManager.getInstance( this ).restartLoader( 0, null, this );

        return true;
    }

    /**
     * all reads the system contacts provider; favorite reads ContactLookup.queryFavorites filtered
     * by searchQuery.
     */
    public enum ContactType {all, favorite};

    /**
     * Binds loader 0 rows into contact rows and shows a letter header above the first row of each
     * initial.
     */
    class ContactsAdapter extends CursorAdapter {
        final ContactsFragment fragment = ContactsFragment.this;

        public ContactsAdapter(Cursor cur) {
            // With autoRequery set to false, the adapter gets new data only through swapCursor in
            // onLoadFinished.
            super( ContactsFragment.appContext, null, false );
        }

        /**
         * Returning false makes the ListView ask isEnabled for each row instead of treating every
         * row as enabled.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Inflates with a null parent, so the ListView supplies the row's layout params.
         * showHeader is computed again in bindView because recycled views move between positions.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            View retview = ContactsFragment.this.getLayoutInflater().inflate(R.layout.phonebook_contact_row, null);
            retview.setBackgroundResource(R.drawable.phonebook_list_background_activated);

            final ContactViewHolder contactViewHolder = new ContactViewHolder();

            contactViewHolder.nameView = retview.findViewById( R.id.tvName );
            contactViewHolder.photoView = retview.findViewById( R.id.contact_image );
            contactViewHolder.headerView = retview.findViewById( R.id.header );
            contactViewHolder.contentLayout = retview.findViewById( R.id.content );
            contactViewHolder.headLayout = retview.findViewById( R.id.head );

            contactViewHolder.showHeader = isFirstOfLetter( cursor );

            retview.setTag( contactViewHolder );

            return retview;
        }

        /**
         * Compares the first character of the current row's display name with the previous row's,
         * both uppercased in the English locale. The first row, and any row whose previous name is
         * null or empty, always gets a header.
         */
        public boolean isFirstOfLetter(Cursor cursor) {
            int position = cursor.getPosition();
            String letter = cursor.getString( cursor.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME ) );

            String prevLetter;
            if (cursor.moveToPosition( position - 1 )) {
                prevLetter = cursor.getString( cursor.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME ) );
            } else prevLetter = "";
            // Moves the cursor back to its original row, because newView and bindView go on
            // reading that row after this returns.
            cursor.moveToPosition( position );

            if (prevLetter == null) prevLetter = "";

            // With a non-empty previous name, a row gets no header if it starts with a non-letter
            // or shares its initial. For example, 'Bob' after 'Adam' gets a header, 'Ann' after
            // 'Adam' does not, and '5th' after 'Zed' does not.
            if (!prevLetter.equalsIgnoreCase( "" ) && (!java.lang.Character.isLetter( letter.toUpperCase( Locale.ENGLISH ).charAt( 0 ) ) || letter.toUpperCase( Locale.ENGLISH ).substring( 0, 1 ).equalsIgnoreCase( prevLetter.toUpperCase( Locale.ENGLISH ).substring( 0, 1 ) ))) {
                return false;
            }
            return true;
        }

        @Override
        public void bindView(final View view, Context context, Cursor c) {

            if (c == null) {
                return;
            }

            ContactViewHolder contactViewHolder = (ContactViewHolder) view.getTag();

            contactViewHolder.showHeader = isFirstOfLetter( c );

            String name = c.getString( c.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME ) );

            // Header visibility changes only for non-empty names, so a recycled row bound to an
            // empty name keeps its earlier header state.
            if (!TextUtils.isEmpty( name )) {
                if (contactViewHolder.showHeader) {
                    contactViewHolder.headLayout.setVisibility( View.VISIBLE );
                    // A letter shows as its uppercase initial; any other first character is shown
                    // under '#'.
                    if (Character.isLetter( name.charAt( 0 ) )) {
                        contactViewHolder.headerView.setText( name.substring( 0, 1 ).toUpperCase() );
                    } else {
                        contactViewHolder.headerView.setText( "#" );
                    }
                } else {
                    contactViewHolder.headLayout.setVisibility( View.GONE );
                }
            }

            //set contact name
            contactViewHolder.nameView.setText( name );

            //for contact picture
            String aPicUri = c.getString( c.getColumnIndex( ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI ) );

            final long id = c.getLong( c.getColumnIndex( ContactsContract.Contacts._ID ) );

            if (TextUtils.isEmpty( aPicUri )) {
                ImageUtil.loadImageWithFallback( ContactsFragment.this.getActivity(), null, contactViewHolder.photoView, name );
            } else {
                ImageUtil.loadImageWithFallback( ContactsFragment.this.getActivity(), aPicUri, contactViewHolder.photoView, name );
            }

            // A fresh listener on each bind captures this row's name, id and photo URI, so a
            // recycled view never acts on the contact it showed before.
            contactViewHolder.contentLayout.setOnClickListener( new ContactClickListener( this, name, id, aPicUri ) );


            // Records the touch position on every row touch; returning false lets the list still
            // handle the click and the scroll.
            view.setOnTouchListener( new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    touchX = event.getX();
                    touchY = event.getY();
                    return false;
                }
            } );
        }
    }

    /**
     * Holds the row's views in the view tag, so bindView does not look them up again on recycled
     * rows.
     */
    static class ContactViewHolder {
        TextView headerView; // the first letter
        LinearLayout headLayout;
        TextView nameView; // display name
        ImageView photoView;
        boolean showHeader;
        LinearLayout contentLayout;
    }

    /**
     * Only onTextChanged acts, and it reads the field's whole text rather than just the changed
     * span.
     */
    private class SearchTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            applySearchQuery( searchText.getText().toString() );
        }
    }

    /**
     * onDown returns true so the detector reports the gesture as handled from its first event.
     */
    class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            // GestureDetector gives the distance as the previous position minus the current one,
            // so subtracting it adds up the finger's movement. For example, dragging down 30
            // pixels over two events with distanceY -15 adds 30 to sideScrollY.
            sideScrollX = sideScrollX - distanceX;
            sideScrollY = sideScrollY - distanceY;

            // Jumps only while both accumulated offsets are at least zero.
            if (sideScrollX >= 0 && sideScrollY >= 0) {
                scrollToSection();
            }

            // Hides the section bubble when either event is an up.
            if (e1.getAction() == MotionEvent.ACTION_UP
                    || e2.getAction() == MotionEvent.ACTION_UP) {
                scrollText.setVisibility( View.INVISIBLE );
            }

            return super.onScroll( e1, e2, distanceX, distanceY );
        }

    }

    /**
     * Shifts the stored row touch position by each scroll distance, the same way the side index
     * listener updates its offsets.
     */
    class TouchPositionListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {

            touchX = touchX - distanceX;
            touchY = touchY - distanceY;

            return super.onScroll( e1, e2, distanceX, distanceY );
        }

    }

    /**
     * Loader 0 results replace the adapter's cursor and rebuild the side index directly; any other
     * id is treated as chat-database rows and merged into contactInfoMap.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cur = (Cursor) data;
        if (loader.getId() == 0) {
            // swapCursor does not close the previous cursor; the loader that produced it stays
            // responsible for it.
            adapter.swapCursor( cur );

            // This also flags a rebuild, so for the all-contacts list buildSideIndex redraws the
            // index from its own query the next time it runs.
            needsSideIndexRefresh = true;

            if (cur != null) {
                sectionIndex = sideIndex.buildSectionIndex( cur, "display_name" ); //side_index
                sideIndex.drawSectionIndex( sectionIndex );
                // The bubble stays hidden until scrollToSection makes it visible again.
                scrollText.setVisibility( View.GONE ); //scroll_text
            }

        } else {
            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        Pair p = new Pair();
                        p.id = cur.getInt( cur.getColumnIndex( "_id" ) );
                        p.label = cur.getString( cur.getColumnIndex( "number" ) );
                        cur.getInt( cur.getColumnIndex( "presencestate" ) );
                        cur.getString( cur.getColumnIndex( "presencenote" ) );
                        // Entries are added or overwritten by id but never removed here, so ids
                        // missing from a later load stay in the map until onLoaderReset clears it.
                        synchronized (contactInfoMap) {
                            contactInfoMap.put( (long) p.id, p );
                        }

                    } while (cur.moveToNext());
                }
            }
        }
    }

    /**
     * Loader 0 is either a favourites loader or a contacts-provider CursorLoader, chosen by
     * contactType. The first reads searchQuery when it loads, and the second puts it into the URI
     * when created, so a changed filter needs a restart.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        if (loaderId == 0) {
            if (this.contactType == ContactType.favorite) {
                return new ContactCursorLoader( getActivity() ) {

                    @Override
                    public Object loadInBackground() {
                        Cursor cursor = null;
                        try {
                            cursor = ContactLookup.queryFavorites( getContext(), ContactsFragment.this.searchQuery );
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        if (cursor != null) {

                            // force it to load the data
                            cursor.getCount();
                            registerContentObserver( cursor, ChatDatabase.CONTENT_URI );
                        }

                        return cursor;
                    }
                };
            } else {
                projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};

                Uri contentUri = ContactsContract.Contacts.CONTENT_URI;
                if (!TextUtils.isEmpty( searchQuery )) {
                    // Uri.encode keeps characters such as '/' or '?' inside the filter path
                    // segment.
                    contentUri = Uri.withAppendedPath( ContactsContract.Contacts.CONTENT_FILTER_URI,
                            Uri.encode( searchQuery ) );
                }

                // Now create and return a CursorLoader that will take care of
                // creating a Cursor for the data being displayed.
                return new CursorLoader( getActivity(),
                        contentUri, projection,
                        "((display_name NOT NULL) AND (has_phone_number=1) AND (display_name != '' ))", null,
                        "display_name COLLATE LOCALIZED ASC" );
            }
        } else {
            // Any id other than 0 builds the chat-database loader, whose rows the else branch of
            // onLoadFinished consumes.
            return new ContactCursorLoader( getActivity() ) {

                @Override
                public Object loadInBackground() {
                    Cursor cursor = null;
                    try {
                        cursor = ChatDatabase.getInstance( ContactsFragment.this.getActivity() ).getContactsCursor();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    if (cursor != null) {

                        // force it to load the data
                        cursor.getCount();
                        registerContentObserver( cursor, ChatDatabase.CONTENT_URI );
                    }

                    return cursor;
                }
            };
        }
    }

    /**
     * Releases the loader's data: the adapter is left with no cursor, and contactInfoMap is
     * emptied.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        if (loader.getId() == 0) {
            adapter.swapCursor( null );
        } else {
            contactInfoMap.clear();
        }
    }
}
