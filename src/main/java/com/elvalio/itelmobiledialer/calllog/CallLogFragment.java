/*
 * Shows one kind of call log from ChatDatabase as a paged list grouped by date, with a selection
 * mode for deleting rows. A loader queries pageNumber * 50 rows. onLoadFinished hands the cursor
 * to CallLogAdapter and raises pageNumber while the row count keeps growing, and binding the last
 * row asks for another load. bindView formats each row (date header, type icon, contact name and
 * photo from ContactCache, scaled duration) and wires the click, long-click and checkbox
 * listeners. selectionMode, selectedIds and selectAllCheckBox are shared by the row listeners, the
 * options menu and the take_action button, which all lead to the same delete steps.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import loader.ContactCursorLoader;
import cache.ContactCache;
import db.ChatDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CallLogFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {
    private ListView listView = null;
    CallLogAdapter adapter;
    private Handler handler = null;
    /**
     * Scroll state, together with topOffset, captured during each bind and restored in
     * onLoadFinished when the row count changes.
     */
    private int firstVisiblePosition = 0;
    /**
     * Starts at 1, so the first query asks for 50 rows. Each load that returns more rows than the
     * one before adds 1.
     */
    private int pageNumber = 1;
    /**
     * Set in loadInBackground from the latest cursor. bindView compares positions against it, and
     * the select-all handler loops over this many rows.
     */
    private int rowCount = 0;
    /**
     * Row count of the last load that grew. A load returning the same count sets noMoreData.
     */
    private int previousRowCount = 0;
    private int topOffset = 0;
    private boolean noMoreData = false;
    /**
     * Holds the _id values of checked rows. It is created in onCreateView, so every listener that
     * touches it runs after that.
     */
    ArrayList<Long> selectedIds = null;
    /**
     * Latest cursor from loadInBackground, also read directly by the select-all handler and by onOptionsItemSelected.
     */
    private Cursor cursor = null;
    private LinearLayout selectAllHeader;
    CheckBox selectAllCheckBox;
    private boolean selectionMode = false;
    private ViewGroup rootView = null;
    /**
     * Set only by newInstance, and chooses the query in loadInBackground.
     */
    private CallLogType callLogType = CallLogType.all;

    /**
     * Redraws the list when a broadcast carrying the contact-loaded extra arrives, so the next
     * binds re-read names and photos from ContactCache.
     */
    private BroadcastReceiver contactLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("TYPE_CONTACT_INFO_LOADED_SIGNAL")) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Caches a row's child views on the row's tag. id is the _id of the row currently bound, and
     * it is what the checkbox and click listeners act on.
     */
    static class ItemViewHolder {
        LinearLayout headerSpec = null;
        TextView headerText = null;
        TextView nameText = null;
        ImageView typeIcon = null;
        TextView numberText = null;
        TextView timeText = null;
        ImageView contactImage = null;
        CheckBox selectCheckBox = null;

        LinearLayout logItem = null;
        TextView durationText = null;

        long id = 0;
        boolean showHeader = false;
    }

    class CallLogAdapter extends CursorAdapter {
        /**
         * The argument is not used. The adapter starts with no cursor and gets one later through
         * changeCursor in onLoadFinished.
         */
        public CallLogAdapter(Cursor c) {
            super(CallLogFragment.this.getActivity(), null, false);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View newView(Context context, Cursor cursor,
                            ViewGroup parent) {
            View v = CallLogFragment.this.getLayoutInflater().inflate(R.layout.calllog_items, null);

            ItemViewHolder holder = new ItemViewHolder();
            holder.selectCheckBox = (CheckBox) v.findViewById(R.id.item_select);
            holder.logItem = (LinearLayout) v.findViewById(R.id.log_item);

            // This is computed again in bindView, because a recycled view can be bound to a
            // different row.
            holder.showHeader = isNewDateGroup(cursor);

            holder.headerText = (TextView) v.findViewById(R.id.header);
            holder.nameText = (TextView) v.findViewById(R.id.pcl_name);
            holder.typeIcon = (ImageView) v.findViewById(R.id.pcl_type);

            holder.numberText = (TextView) v.findViewById(R.id.pcl_number);

            holder.timeText = (TextView) v.findViewById(R.id.pcl_time);

            holder.contactImage = (ImageView) v.findViewById(R.id.contact_image);
            holder.headerSpec = (LinearLayout) v.findViewById(R.id.header_spec);

            holder.durationText = (TextView) v.findViewById(R.id.pcl_duration);

            v.setTag(holder);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (cursor == null) {
                return;
            }

            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            holder.showHeader = isNewDateGroup(cursor);

            // Recorded on every bind so onLoadFinished can return the list to the same item and
            // pixel offset after swapping in a larger cursor.
            firstVisiblePosition = listView.getFirstVisiblePosition();
            View vI = listView.getChildAt(0);
            topOffset = (vI == null) ? 0 : vI.getTop();

            // Outside selection mode the checkbox is hidden and cleared, so a reused row does not
            // show a stale check.
            if (selectionMode) {
                holder.selectCheckBox.setVisibility(View.VISIBLE);
            } else {
                holder.selectCheckBox.setVisibility(View.GONE);
                holder.selectCheckBox.setChecked(false);
            }

            // load the next page when the last row of a full page is bound
            if (cursor.getPosition() == rowCount - 1 && !noMoreData && cursor.getCount() >= 50) {

                // Example: the first load returns 50 rows, so pageNumber becomes 2, and binding
                // position 49 restarts loader 0. A load that then runs queries 100 rows. If
                // it returns 73, binding position 72 restarts it again. A further load that still
                // returns 73 sets noMoreData, and binding stops asking.
                LoaderManager.getInstance(CallLogFragment.this).restartLoader(0, null, CallLogFragment.this);
            }
            if (holder.showHeader) {
                holder.headerSpec.setVisibility(View.VISIBLE);
                // The header date is formatted with the default locale and time zone. It is
                // replaced by the today or yesterday string when it matches the current day or the
                // day 86,400,000 ms earlier.
                DateFormat sdf = new SimpleDateFormat("dd, MMM yyyy");
                int n = cursor.getColumnIndex("date");
                long date = cursor.getLong(n);
                String dateStr = sdf.format(new Date(date));
                String today = sdf.format(new Date());
                String yesterdayStr = sdf.format(new Date(System.currentTimeMillis() - (1000 * 60 * 60 * 24)));
                if (dateStr.equals(today)) {
                    dateStr = getString(R.string.today);
                } else if (dateStr.equals(yesterdayStr)) {
                    dateStr = getString(R.string.yesterday);
                }
                holder.headerText.setText(dateStr);
            } else {
                holder.headerSpec.setVisibility(View.GONE);
            }

            String phoneNumber = cursor.getString(cursor.getColumnIndex("number"));
            String duration = cursor.getString(cursor.getColumnIndex("duration"));
            int minInSec = cursor.getInt(cursor.getColumnIndex("mininsec"));

            int type = cursor.getInt(cursor.getColumnIndex("type"));

            long mills = cursor.getLong(cursor.getColumnIndex("date"));
            // holder.id is set before the checked state below, because that state is looked up by
            // this id in selectedIds.
            holder.id = cursor.getLong(cursor.getColumnIndex("_id"));

            if (CallLogFragment.this.selectedIds.contains(holder.id)) {
                holder.selectCheckBox.setChecked(true);
            } else {
                holder.selectCheckBox.setChecked(false);
            }

            CharSequence date = DateFormat.getTimeInstance(DateFormat.SHORT).format(new java.util.Date(mills));
            holder.timeText.setText(date);

            int incomingId = R.drawable.incoming;
            int outgoingId = R.drawable.outgoing;
            int missedId = R.drawable.missed;
            int outCallThroughId = R.drawable.outgoing_callthrough;

            // call types as stored in the app's own call log table
            if (type == 1) {
                holder.typeIcon.setBackgroundResource(incomingId);
            } else if (type == 0) {
                holder.typeIcon.setBackgroundResource(outgoingId);
            } else if (type == 2) {
                holder.typeIcon.setBackgroundResource(missedId);
            } else if (type == 3) {
                holder.typeIcon.setBackgroundResource(outCallThroughId);
            }

            // Types outside 0 to 3 set no icon, so the row keeps whatever icon an earlier bind
            // gave it. Only missed calls (type 2) get red name text.
            if (type == 2) {
                holder.nameText.setTextColor(getResources().getColor(R.color.red));
            } else {
                holder.nameText.setTextColor(getResources().getColor(R.color.black));
            }

            // When ContactCache has no name, the number takes the name slot and the unknown string
            // fills the number slot. name then holds the number, so the image loader below gets
            // the number as its fallback text.
            String name = ContactCache.ContactNameCache.get(phoneNumber);
            if (name == null || name.equals("")) {
                name = phoneNumber;
                holder.nameText.setText(phoneNumber);
                holder.numberText.setText(getString(R.string.unknown));
            } else {
                holder.nameText.setText(name);
                holder.numberText.setText(phoneNumber);
            }

            String photoUri = ContactCache.ContactImageCache.get(phoneNumber);
            // An empty or missing photo URI is passed to loadImageWithFallback as null.
            if (TextUtils.isEmpty(photoUri)) {
                ImageUtil.loadImageWithFallback(CallLogFragment.this.getActivity(), null, holder.contactImage, name);
            } else {
                ImageUtil.loadImageWithFallback(CallLogFragment.this.getActivity(), photoUri, holder.contactImage, name);
            }

            // The stored duration must be a decimal number string, because parseLong throws
            // NumberFormatException on null or any other text.
            long callDuration = Long.parseLong(duration);
            // scale by the row's seconds-per-minute value, 60 when it is not set
            double secondsPerMinute = minInSec <= 0 ? 60 : minInSec;
            // Example: duration 125000 with mininsec 0 uses 60, so the factor is 1 and the value
            // stays 125000. With mininsec 30 the factor is 2, which gives 250000.
            callDuration = (long) (60.0 / secondsPerMinute * callDuration);

            StringBuilder sb = new StringBuilder();
            sb.append("Duration: ");
            // The value is split as milliseconds. 125000 has no hour part, gives 2 minutes with
            // 5000 left, then 5 seconds, and prints as Duration: 02m:05s. Minutes and seconds are
            // padded to two digits, but hours are not.
            if (callDuration >= 3600000) {
                sb.append(callDuration / 3600000).append("h").append(":");
                callDuration %= 3600000;
            }
            if (callDuration >= 60000) {
                long min = callDuration / 60000;
                sb.append(min < 10 ? "0" : "").append(min).append("m").append(":");
                callDuration %= 60000;
            }
            long sec = callDuration / 1000;
            sb.append(sec < 10 ? "0" : "").append(sec).append("s");
            holder.durationText.setText(sb.toString());

            // The listener captures this row's number and holder, so a reused view gets a fresh
            // listener on every bind.
            holder.logItem.setOnClickListener(new LogItemClickListener(phoneNumber, holder));

            holder.logItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0) {
                    // Opens the context menu for the row. Its delete_item choice is handled in onContextItemSelected.
                    CallLogFragment.this.getActivity().openContextMenu(arg0);
                    return true;
                }
            });

            holder.selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // The holder is read from the checkbox's parent tag, so the layout must keep
                    // the checkbox as a direct child of the view that newView tagged.
                    LinearLayout parent = (LinearLayout) buttonView.getParent();
                    ItemViewHolder holder = (ItemViewHolder) parent.getTag();
                    if (isChecked) {
                        if (!CallLogFragment.this.selectedIds.contains(holder.id)) {
                            CallLogFragment.this.selectedIds.add(holder.id);
                        }
                    } else {
                        // Any uncheck clears select-all, so the delete steps use the id list
                        // instead of deleteAllCallLogs.
                        CallLogFragment.this.selectAllCheckBox.setChecked(false);
                        if (CallLogFragment.this.selectedIds.contains(holder.id)) {
                            // holder.id is a primitive long, which cannot narrow to the int index
                            // overload. The call therefore boxes it to Long and removes by value.
                            CallLogFragment.this.selectedIds.remove(holder.id);
                        }
                    }
                    // Redraws the list so every bound row re-reads its checked state from
                    // selectedIds.
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Moves the cursor to the previous row to compare formatted dates, then restores the
         * original position, which bindView relies on when it reads columns afterwards. At
         * position 0, moveToPosition(-1) fails and prevDate stays empty, so the first row always
         * gets a header. Rows at 23:50 and 00:10 on consecutive days format differently and start
         * a new group.
         */
        public boolean isNewDateGroup(Cursor cursor) {
            int pos = cursor.getPosition();
            DateFormat sdf = new SimpleDateFormat("dd, MMM yyyy");
            String crntDate = sdf.format(Long.valueOf(cursor.getLong(cursor
                    .getColumnIndex("date"))));
            String prevDate = "";
            if (cursor.moveToPosition(pos - 1)) {
                prevDate = sdf.format(Long.valueOf(cursor.getLong(cursor
                        .getColumnIndex("date"))));
            }
            cursor.moveToPosition(pos);
            if (prevDate.equalsIgnoreCase("")
                    || !crntDate.equalsIgnoreCase(prevDate)) {
                return true;
            } else
                return false;
        }
    }

    /**
     * Captures the number and holder at bind time. In selection mode a click flips the checkbox
     * and keeps selectedIds in step. Otherwise a non-empty number is dialed.
     */
    private class LogItemClickListener implements View.OnClickListener {
        private String number = "";
        private ItemViewHolder holder;

        LogItemClickListener(final String number, ItemViewHolder holderIn) {
            holder = holderIn;
            this.number = number;
        }

        @Override
        public void onClick(View arg0) {
            if (selectionMode) {
                if (holder.selectCheckBox.isChecked()) {
                    holder.selectCheckBox.setChecked(false);
                    if (selectedIds.contains(holder.id)) {
                        selectedIds.remove(holder.id);
                    }
                } else {
                    holder.selectCheckBox.setChecked(true);
                    if (!selectedIds.contains(holder.id)) {
                        selectedIds.add(holder.id);
                    }
                }
            } else {
                if (!TextUtils.isEmpty(number)) {
                    dialNumber(CallLogFragment.this, number);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.calllog_main,
                null);
        Button takeAction = (Button) rootView.findViewById(R.id.take_action);
        takeAction.setOnClickListener(this);
        selectAllHeader = (LinearLayout) rootView
                .findViewById(R.id.select_all_header);
        selectAllCheckBox = (CheckBox) rootView
                .findViewById(R.id.edit_option_select_all);
        // Checking select-all fills selectedIds with the _id of each of the rowCount rows loaded
        // so far, then returns the cursor to the first row. Unchecking empties the list.
        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectAllCheckBox.isChecked()) {
                    selectAllCheckBox.setChecked(true);
                    cursor.moveToFirst();
                    selectedIds.clear();
                    for (int i = 0; i < rowCount; i++) {
                        selectedIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
                        cursor.moveToNext();
                    }
                    cursor.moveToFirst();
                } else {
                    selectAllCheckBox.setChecked(false);
                    selectedIds.clear();
                }
                adapter.notifyDataSetChanged();
            }
        });
        // selectedIds and the adapter are created before the loader is started, because bindView
        // reads both.
        selectedIds = new ArrayList<Long>();
        handler = new Handler();
        listView = (ListView) rootView.findViewById(R.id.list_call_logs);
        adapter = new CallLogAdapter(null);
        listView.setAdapter(adapter);
        registerForContextMenu(listView);
        // Posting defers LoaderStarter until the current main thread message finishes, which is
        // after onCreateView has returned the view.
        handler.post(new LoaderStarter(this));
        // This registration is paired with the unregister call in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(contactLoadedReceiver,
                new IntentFilter("CONTACT_LOADED_INTENT_FILTER"));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Destroys the loader started with id 0, then removes the receiver registered in
        // onCreateView.
        LoaderManager.getInstance(this).destroyLoader(0);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(contactLoadedReceiver);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = null;
        switch (item.getItemId()) {
            // Deletes only the row named by the context menu info, passing its id as a one-element
            // id string.
            case R.id.delete_item:
                info = (AdapterView.AdapterContextMenuInfo) item
                        .getMenuInfo();
                if (info != null) {
                    ChatDatabase.getInstance(getActivity())
                            .deleteCallLogs(info.id + "");
                }
                break;

            default:

                return false;
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.calllog, menu);
        // deleteOK starts hidden. onPrepareOptionsMenu then picks which of delete and deleteOK is visible, based on
        // selectionMode.
        menu.findItem(R.id.deleteOK).setVisible(false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (selectionMode) {
            menu.findItem(R.id.deleteOK).setVisible(true);
            menu.findItem(R.id.delete).setVisible(false);
        } else {
            menu.findItem(R.id.deleteOK).setVisible(false);
            menu.findItem(R.id.delete).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // delete toggles selection mode. Selection mode is entered only when the current
            // cursor has rows, and the select-all box starts unchecked.
            case R.id.delete:
                if (!selectionMode) {
                    if (cursor.getCount() != 0) {
                        selectionMode = true;
                        selectAllHeader.setVisibility(View.VISIBLE);
                        selectAllCheckBox.setChecked(false);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    exitSelectionMode();
                }
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
                return false;
            case R.id.deleteOK:
                // Joins the ids with commas: selectedIds [4, 9, 12] gives 4,9,12, and an empty
                // list gives an empty string.
                String selectedIDsStr = "";

                for (int i = 0; i < selectedIds.size(); i++) {
                    StringBuilder sb = selectedIDsStr.length() == 0 ? new StringBuilder("")
                            : new StringBuilder(selectedIDsStr).append(",");
                    sb.append(selectedIds.get(i));
                    selectedIDsStr = sb.toString();
                }
                // With select-all checked on the all page the joined id string is not used, and
                // deleteAllCallLogs is called instead; other pages delete only their shown rows.
                if (selectAllCheckBox.isChecked() && callLogType == CallLogType.all) {
                    ChatDatabase.getInstance(getActivity()).deleteAllCallLogs();
                } else {
                    ChatDatabase.getInstance(getActivity()).deleteCallLogs(selectedIDsStr);
                }
                selectAllHeader.setVisibility(View.GONE);
                selectAllCheckBox.setChecked(false);
                adapter.notifyDataSetChanged();
                exitSelectionMode();
                return false;

            default:
                break;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Leaves selection mode every time onResume runs, after the superclass call.
        exitSelectionMode();
    }

    /**
     * State changes only when selection mode is on. invalidateOptionsMenu is still called whenever
     * getActivity() is not null, so onPrepareOptionsMenu can re-apply the menu visibility.
     */
    public void exitSelectionMode() {
        if (selectionMode) {
            selectionMode = false;
            selectAllHeader.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        return new ContactCursorLoader(getActivity()) {
            @Override
            public Object loadInBackground() {
                try {
                    // The row limit is pageNumber * 50, so each page reloads all earlier rows plus
                    // 50 more. CallLogActivity creates only the all and missed types.
                    if (callLogType == CallLogType.all) {
                        cursor = ChatDatabase.getInstance(getContext()).getAllCallLogs(pageNumber * 50);
                    } else if (callLogType == CallLogType.voip) {
                        cursor = ChatDatabase.getInstance(getContext()).getVoipCallLogs(pageNumber * 50);
                    } else if (callLogType == CallLogType.missed) {
                        cursor = ChatDatabase.getInstance(getContext()).getMissedCallLogs(pageNumber * 50);
                    } else if (callLogType == CallLogType.accessNumber) {
                        cursor = ChatDatabase.getInstance(getContext()).getAccessNumberCallLogs(pageNumber * 50);
                    }

                } catch (SQLException e) {
                    // On SQLException the field keeps the previous load's cursor. That cursor is
                    // returned again, and its count then matches previousRowCount.
                    e.printStackTrace();


                }
                if (cursor != null) {
                    // rowCount is written here on the loader's background thread, and it is read
                    // on the main thread by bindView and by the select-all handler.
                    rowCount = cursor.getCount();
                    registerContentObserver(cursor, ChatDatabase.CALL_LOG_URI);
                }

                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader arg0, Object data) {
        // This local shadows the cursor field. Both refer to what loadInBackground returned.
        Cursor cursor = (Cursor) data;
        adapter.changeCursor(cursor);
        // A larger count restores the saved scroll position, records the count and raises
        // pageNumber for the next load. An unchanged count means the previous page was the last.
        if (rowCount != previousRowCount) {
            listView.setSelectionFromTop(firstVisiblePosition, topOffset);
            previousRowCount = rowCount;
            pageNumber++;
            noMoreData = false;
        } else {
            noMoreData = true;
        }

    }

    @Override
    public void onLoaderReset(Loader arg0) {
        // Detaches any cursor from the adapter.
        adapter.changeCursor(null);
    }

    @Override
    public void onClick(View v) {
        // take_action runs the same delete steps as the deleteOK menu item.
        int id = v.getId();
        if (id == R.id.take_action) {
            String selectedIDsStr = "";

            for (int i = 0; i < selectedIds.size(); i++) {
                StringBuilder sb = selectedIDsStr.length() == 0 ? new StringBuilder("")
                        : new StringBuilder(selectedIDsStr).append(",");
                sb.append(selectedIds.get(i));
                selectedIDsStr = sb.toString();
            }
            if (selectAllCheckBox.isChecked() && callLogType == CallLogType.all) {
                ChatDatabase.getInstance(getActivity()).deleteAllCallLogs();
            } else {
                ChatDatabase.getInstance(getActivity()).deleteCallLogs(selectedIDsStr);
            }
            selectAllHeader.setVisibility(View.GONE);
            selectAllCheckBox.setChecked(false);
            adapter.notifyDataSetChanged();
            exitSelectionMode();
        }

    }

    public enum CallLogType {
        all,
        voip,
        missed,
        accessNumber
    }

    /**
     * The flag chooses which query loadInBackground runs. A fragment created without this method
     * keeps the all type.
     */
    public static CallLogFragment newInstance(CallLogType flag) {
        CallLogFragment logFragment = new CallLogFragment();
        logFragment.callLogType = flag;
        return logFragment;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu_edit_options, menu);
    }

    /**
     * Switches the parent RootActivity to the dialpad first, then casts its current activity to
     * ITelMobileDialerGUI and fills in the number. The cast expects the dialpad to be current once
     * the switch has happened.
     */
    static void dialNumber(CallLogFragment fragment, final String number) {
        RootActivity rootActivity = (RootActivity) fragment.getActivity().getParent();
        rootActivity.switchToDialpad();
        ITelMobileDialerGUI iTelMobileDialerGUI = (ITelMobileDialerGUI) rootActivity.getCurrentActivity();
        iTelMobileDialerGUI.setNumber(number);
    }

}
