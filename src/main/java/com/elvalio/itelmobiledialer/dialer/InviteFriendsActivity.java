/*
 * Hosts a pager whose contact page loads every phone number row through a CursorLoader into an
 * InviteContactAdapter and registers that adapter on the activity as contactAdapter. Ticking rows
 * fills the adapter's selectedIds. The invite-selected button opens a confirmation, and its Yes
 * collects the ticked rows' numbers for one local broadcast, then clears the ticks. The number and
 * e-mail buttons set byEmail before showing the single input dialog, which picks its keyboard,
 * title and OK listener from that flag.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.IntentFactory;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Invites friends to the app: by SMS through the dialer to the phone contacts ticked in the list,
 * or to one number or e-mail address typed in.
 */
public class InviteFriendsActivity extends BaseActivity {

    /**
     * Dialog ids for showDialog; they only need to differ so that onCreateDialog can tell which
     * dialog to build.
     */
    private static final int INPUT_DIALOG = 102;
    private static final int CONFIRM_DIALOG = 101;

    /** Whether the input dialog asks for an e-mail address rather than a number. */
    private boolean byEmail;
    /**
     * Set by the contact fragment when it creates its view, so it stays null until then;
     * onInviteSelected checks for that.
     */
    InviteContactAdapter contactAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new InviteFriendsPagerAdapter(this, getSupportFragmentManager()));
    }

    public void onInviteSelected(View v) {
        // With nothing ticked the tap does nothing, so sendSmsInvites is only reached once the
        // adapter exists and has at least one id.
        if (contactAdapter != null && !contactAdapter.selectedIds.isEmpty()) {
            showDialog(CONFIRM_DIALOG);
        }
    }

    public void onInviteNumber(View v) {
        // Must be set before showDialog, because onCreateDialog reads it while building the
        // dialog.
        byEmail = false;
        showDialog(INPUT_DIALOG);
    }

    public void onInviteEmail(View v) {
        byEmail = true;
        showDialog(INPUT_DIALOG);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == INPUT_DIALOG) {
            EditText input = new EditText(this);
            input.setInputType(byEmail ? InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT
                    : InputType.TYPE_CLASS_PHONE);
            return new AlertDialog.Builder(this)
                    .setTitle(byEmail ? R.string.invite_by_email : R.string.invite_by_number)
                    .setView(input)
                    .setPositiveButton(R.string.ok, byEmail ? new EmailInviteListener(this, input)
                            : new SmsInviteListener(this, input))
                    .setNegativeButton(R.string.cancel, new InviteDismissListener(this))
                    .setOnCancelListener(new InviteDialogCancelListener(this))
                    .create();
        } else if (id == CONFIRM_DIALOG) {
            return new AlertDialog.Builder(this)
                    .setMessage(R.string.invite_selected_confirm)
                    .setPositiveButton(R.string.yes_button, (dialog, which) -> sendSmsInvites())
                    .setNegativeButton(R.string.no_button, null)
                    .setOnCancelListener(new InviteNoOpCancelListener(this))
                    .create();
        }
        // Any other id gets no dialog.
        return null;
    }

    /** Sends the invitation SMS through the dialer to every ticked contact's number. */
    void sendSmsInvites() {
        ArrayList<String> numbers = new ArrayList<>();
        Cursor cursor = contactAdapter.getCursor();
        // Walks the whole cursor, because selectedIds holds row ids, not positions; column 0 is
        // Phone._ID and column 2 the number, as the loader's projection orders them. For example,
        // with ids 5 and 9 ticked, both numbers are added in display-name order.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (contactAdapter.selectedIds.contains(cursor.getLong(0))) {
                    numbers.add(cursor.getString(2));
                }
            } while (cursor.moveToNext());
        }
        // All numbers go in one broadcast as a String array under "to1", with the message text
        // under "compose".
        Intent intent = IntentFactory.create("com.elvalio.itelmobiledialer.dialerguiintent", "sendsms", "");
        intent.putExtra("to1", numbers.toArray(new String[0]));
        intent.putExtra("compose", getString(R.string.sms_content));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Clearing alone leaves the visible boxes ticked; notifyDataSetChanged rebinds the rows so
        // they show unticked.
        contactAdapter.selectedIds.clear();
        contactAdapter.notifyDataSetChanged();
    }

    /** The tag on a contact row: which phone row it shows. */
    static class ContactViewTag {
        long contactId;
    }

    /** Phone contacts, each with a tick box that adds it to or takes it from selectedIds. */
    static class InviteContactAdapter extends CursorAdapter {

        /**
         * Keyed by Phone._ID, so ticks survive a new cursor from the loader and rows moving
         * position.
         */
        final HashSet<Long> selectedIds = new HashSet<>();

        InviteContactAdapter(Context context) {
            // Starts without a cursor and without auto-requery; the loader supplies cursors
            // through swapCursor.
            super(context, null, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View row = LayoutInflater.from(context).inflate(R.layout.invite_contact_row, parent, false);
            row.setTag(new ContactViewTag());
            return row;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ContactViewTag tag = (ContactViewTag) view.getTag();
            // Rows are recycled, so the tag is rewritten on every bind to match the row's current
            // cursor position.
            tag.contactId = cursor.getLong(0);
            ((TextView) view.findViewById(R.id.name)).setText(cursor.getString(1));
            ((TextView) view.findViewById(R.id.number)).setText(cursor.getString(2));
            CheckBox check = view.findViewById(R.id.item_select);
            // Detaching the listener first keeps setChecked, which restores this row's state, from
            // firing the listener left from the row's previous bind.
            check.setOnCheckedChangeListener(null);
            check.setChecked(selectedIds.contains(tag.contactId));
            check.setOnCheckedChangeListener(new ContactCheckListener(this));
        }
    }

    /** The contact list page. */
    public static class InviteFriendsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

        private InviteContactAdapter adapter;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ListView list = (ListView) inflater.inflate(R.layout.invite_contact_list, container, false);
            adapter = new InviteContactAdapter(requireContext());
            list.setAdapter(adapter);
            ((InviteFriendsActivity) requireActivity()).contactAdapter = adapter;
            // Handler.post defers ContactLoaderStarter to a later turn of the main loop, after
            // this method has returned the list.
            new Handler().post(new ContactLoaderStarter(this));
            return list;
        }

        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // No selection, so every phone row is listed and a contact with two numbers appears
            // twice; the projection order fixes columns 0, 1 and 2 used in bindView and
            // sendSmsInvites.
            return new CursorLoader(requireContext(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            // swapCursor does not close the old cursor; the loader owns and closes its cursors.
            adapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            // Drops the adapter's reference before the loader closes the cursor.
            adapter.swapCursor(null);
        }
    }
}
