/*
 * Shows the mobile-money transaction log as a ListView of date headers and transaction rows. A
 * loader queries the transactions cursor off the UI thread and watches the mobile-money URI, and
 * onLoadFinished wraps the cursor in HistoryAdapter. Status checks start from onCreate or the
 * reload menu item: stored phone numbers go to the activity's checkMobileMoneyStatus and
 * reloadPending is set. The broadcast receiver, registered only between onResume and onPause, then
 * writes each returned status into the database, posts HistoryRefreshTask to rebuild the adapter,
 * dismisses the progress dialog and clears reloadPending. The code casts its activity to
 * MoneyTransferActivity, so it must be hosted there.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.SplashImageManager;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import adapter.SectionCursorAdapter;
import cache.ContactCache;
import db.ChatDatabase;
import loader.ContactCursorLoader;
import app.logging.AppLogger;

import java.text.DateFormat;
import java.util.Date;

public class MoneyTransferLogFragment extends Fragment implements androidx.loader.app.LoaderManager.LoaderCallbacks {

    ListView historyList;
	/**
	 * Set true when a status check is sent from onCreate or the reload menu item, and cleared once
	 * the status broadcast is handled; being static, it is shared by every instance of this
	 * fragment.
	 */
	public static boolean reloadPending;
    // Applies the checked statuses of pending transactions and refreshes the list
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Entries whose transactionId or status is an empty string are skipped; any other
            // value must parse as an int, or Integer.parseInt throws out of onReceive.
            if(intent.getAction().equals("check_status_action")){
                for (int i = 0; i < MoneyTransferActivity.session.checkStatusList.size(); i++) {
                    AppLogger.log(MoneyTransferActivity.session.checkStatusList.get(i).transactionId + " : " +MoneyTransferActivity.session.checkStatusList.get(i).status + " : " +MoneyTransferActivity.session.checkStatusList.get(i).statusMessage, new Object[0]);
                    if(!MoneyTransferActivity.session.checkStatusList.get(i).transactionId.equals("")){
                        // Ids and statuses arrive as strings: an entry with id "42" and status "1"
                        // sets transaction 42 to status 1, which the adapter then shows as
                        // success.
                        int tranxId = Integer.parseInt(MoneyTransferActivity.session.checkStatusList.get(i).transactionId);
                        if(!MoneyTransferActivity.session.checkStatusList.get(i).status.equals("")){
                            int status = Integer.parseInt(MoneyTransferActivity.session.checkStatusList.get(i).status);
                            ChatDatabase.getInstance(getActivity()).updateTransaction(tranxId, status);
                        }
                    }
                }
                // The rebuild is posted to this thread's looper instead of run inline, so it
                // happens after onReceive returns and after all the database updates above.
                new Handler().post(new HistoryRefreshTask(MoneyTransferLogFragment.this));
                MobileMoneyClient.progressDialog.dismiss();
                reloadPending = false;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.money_transfer_log, container, false);

		// Load themed background and icons
		ImageView backgroundImageView = view.findViewById(R.id.background_image_view);
		// The background image and icons come from the shared splash image manager; the icon call
		// depends on the customization flag in the STUN info.
		SplashImageManager.getInstance(this.getActivity()).loadBackground(this.getActivity(), backgroundImageView, true);
		SplashImageManager.getInstance(this.getActivity()).loadIcon(this.getActivity(), SIPProvider.getStunInfo().enableCustomization);

		ListView listView = view.findViewById(R.id.money_transfer_history);
        historyList = listView;
		FloatingActionButton newBtn = view.findViewById(R.id.new_money_transfer);
		// Both listeners receive this fragment, so their handlers can act on it and its activity.
		newBtn.setOnClickListener(new NewTransferClickListener(this));
		Button reloadPendingBtn = view.findViewById(R.id.reload_pending_transaction);
        reloadPendingBtn.setOnClickListener(new ReloadPendingClickListener(this));

		// Loading cursor in background
		androidx.loader.app.LoaderManager.getInstance(this).initLoader(0, null, this);
		return view;
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader loader, Object cursor) {
        // Each new cursor gets a new adapter sectioned on the "date" column; the cursor passed by
        // the loader is the one built in onCreateLoader.
        HistoryAdapter adapter = new HistoryAdapter((Cursor) cursor, "date");
        historyList.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // An automatic status check runs only when the activity's previousPage is the empty
        // string.
        String previousPage = ((MoneyTransferActivity) getActivity()).previousPage;
        if("".equals(previousPage)){
			String[] data = ChatDatabase.getInstance(getActivity()).getPhoneNumbers();
			// The check is skipped when no phone numbers are stored or a transaction is already in
			// progress.
			if(data.length > 0 && !MoneyTransferActivity.transactionInProgress){
				reloadPending = true;
				((MoneyTransferActivity) getActivity()).checkMobileMoneyStatus(data);
			}
        }
    }

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.topuplog, menu);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.reload) {
            String[] data = ChatDatabase.getInstance(getActivity()).getPhoneNumbers();
			// When a transaction is in progress, the reload item does nothing; the toast appears
			// only when no numbers are stored.
			if(data != null && data.length > 0 && !MoneyTransferActivity.transactionInProgress){
				reloadPending = true;
				((MoneyTransferActivity) getActivity()).checkMobileMoneyStatus(data);
			}else if(data == null || data.length == 0){
                Toast.makeText(getActivity(), getString(R.string.no_pending_item_in_list), Toast.LENGTH_LONG).show();
            }
        }
        // Returning false leaves the menu event unconsumed, so normal menu processing continues.
        return false;
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume, so status broadcasts are only applied to the
        // database and list while the fragment is resumed.
        getActivity().unregisterReceiver(statusReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("check_status_action");
        // The filter holds only "check_status_action", the same action onReceive checks for.
        getActivity().registerReceiver(statusReceiver, filter);
        super.onResume();
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader returns the transactions cursor directly; an SQLException is printed and a
        // null cursor is returned, which onLoadFinished then wraps in an adapter.
        return new ContactCursorLoader(this.getActivity()){
            @Override
            public Object loadInBackground() {
                Cursor cursor = null;
                try {
                    cursor = ChatDatabase.getInstance(MoneyTransferLogFragment.this.getActivity()).getTransactions();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (null!=cursor)
                {
                    // Calling getCount makes the query execute here on the loader's background
                    // thread instead of later on the UI thread.
                    cursor.getCount();
                    // Watching the mobile-money URI reloads the list when the log changes.
                    registerContentObserver(cursor, ChatDatabase.MOBILE_MONEY_URI);
                }
                return cursor;
            }
        };
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader loader) {
        // Dropping the adapter stops the list from reading a cursor the loader is releasing.
        historyList.setAdapter(null);
    }

    /**
     * Caches the child views of a recycled row. viewType records which layout the row was built
     * for: transaction rows fill every view field, header rows only timeView.
     */
    static class HistoryViewHolder{
        TextView nameView;
        TextView numberView;
        ImageView contactImageView;
        TextView durationView;
        TextView timeView;
        TextView typeView;
        int viewType;
    }

    /**
     * Sectioned adapter over the transactions cursor. View type 0 is a transaction row; any other
     * type is a date header whose text comes from sectionTitles.
     */
    class HistoryAdapter extends SectionCursorAdapter{
        public HistoryAdapter(Cursor cursor, String column) {
            super(cursor, column);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            // With an empty cursor no row is built, and the recycled view, possibly null, is
            // returned as is.
            if(cursor.getCount() <= 0){
                return convertView;
            }else{
                if(viewType == 0){
                    HistoryViewHolder holder;
                    if(convertView == null){
                        convertView = MoneyTransferLogFragment.this.getActivity().getLayoutInflater().inflate(R.layout.money_transfer_log_items, null);
                        holder = new HistoryViewHolder();
                        holder.viewType = viewType;
                        holder.nameView = (TextView) convertView.findViewById(R.id.pcl_name);
                        holder.typeView = (TextView) convertView.findViewById(R.id.pcl_type);
                        holder.numberView = (TextView) convertView.findViewById(R.id.pcl_number);
                        holder.timeView = (TextView) convertView.findViewById(R.id.pcl_time);
                        holder.contactImageView = (ImageView) convertView.findViewById(R.id.contact_image);
                        holder.durationView = (TextView) convertView.findViewById(R.id.pcl_duration);
                        convertView.setTag(holder);
                    }else{
                        holder = (HistoryViewHolder) convertView.getTag();
                        // When the tag records another view type, the child views are looked up
                        // again in the same recycled view and the recorded type is updated.
                        if(holder.viewType != viewType){
                            holder.viewType = viewType;
                            holder.nameView = (TextView) convertView.findViewById(R.id.pcl_name);
                            holder.typeView = (TextView) convertView.findViewById(R.id.pcl_type);
                            holder.numberView = (TextView) convertView.findViewById(R.id.pcl_number);
                            holder.timeView = (TextView) convertView.findViewById(R.id.pcl_time);
                            holder.contactImageView = (ImageView) convertView.findViewById(R.id.contact_image);
                            holder.durationView = (TextView) convertView.findViewById(R.id.pcl_duration);
                        }
                    }

                    // Skip the section header rows that come before this position
                    cursor.moveToPosition(position-sectionOffsets.get(position));
                    // For example, with two headers above list position 5, the cursor moves to row
                    // 3, and these columns are read from that row.
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    String amount = cursor.getString(cursor.getColumnIndex("amount"));
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    long date = cursor.getLong(cursor.getColumnIndex("date"));
                    String name = ContactCache.ContactNameCache.get(number);
                    // When the contact cache has no name, the number takes the name slot and the
                    // second line shows the "unknown" text.
                    if (name == null || name.equals("")) {
                        name = number;
                        holder.nameView.setText(name);
                        holder.numberView.setText(MoneyTransferLogFragment.this.getString(R.string.unknown));
                    } else {
                        holder.nameView.setText(name);
                        holder.numberView.setText(number);
                    }
                    // Only a short time such as 3:45 PM is shown; the date itself comes from the
                    // section header.
                    DateFormat dateTimeInstance = DateFormat.getTimeInstance(DateFormat.SHORT);
                    Date date2 = new Date(date);

                    holder.timeView.setText(dateTimeInstance.format(date2));
                    // Status 1 shows success in green and 0 shows failed in red; any other value,
                    // such as 2, shows pending in orange.
                    if(status == 1){
                        holder.typeView.setText(MoneyTransferLogFragment.this.getString(R.string.success));
                        holder.typeView.setTextColor(MoneyTransferLogFragment.this.getResources().getColor(R.color.appGreen));
                    }else if(status == 0){
                        holder.typeView.setText(MoneyTransferLogFragment.this.getString(R.string.failed));
                        holder.typeView.setTextColor(MoneyTransferLogFragment.this.getResources().getColor(R.color.red));
                    }else{
                        holder.typeView.setText(MoneyTransferLogFragment.this.getString(R.string.pending));
                        holder.typeView.setTextColor(MoneyTransferLogFragment.this.getResources().getColor(R.color.orange));
                    }

                    // An empty cached picture URI is passed as null, so loadImageWithFallback gets
                    // the name to build its fallback image.
                    String contactPictureUri = ContactCache.ContactImageCache.get(number);
                    if (TextUtils.isEmpty(contactPictureUri)) {
                        ImageUtil.loadImageWithFallback(MoneyTransferLogFragment.this.getActivity(), null, holder.contactImageView, name);
                    } else {
                        ImageUtil.loadImageWithFallback(MoneyTransferLogFragment.this.getActivity(), contactPictureUri, holder.contactImageView, name);
                    }
                    // The amount is shown in the view the holder names durationView, prefixed with
                    // the localized "amount" label.
                    holder.durationView.setText(MoneyTransferLogFragment.this.getString(R.string.amount) + ": " + amount);

                    cursor.getLong(cursor.getColumnIndex("transactionid"));

                }else{
                    HistoryViewHolder  holder;
                    if(convertView == null){
                        // Header rows use their own layout, and only the pcl_header text view is
                        // cached in timeView.
                        convertView = MoneyTransferLogFragment.this.getActivity().getLayoutInflater().inflate(R.layout.money_transfer_log_header, null);
                        holder = new HistoryViewHolder();
                        holder.viewType = viewType;
                        holder.timeView = (TextView)convertView.findViewById(R.id.pcl_header);
                        convertView.setTag(holder);
                    }else{
                        holder = (HistoryViewHolder)convertView.getTag();
                        if(holder.viewType != viewType){
                            holder.viewType = viewType;
                            holder.timeView = (TextView)convertView.findViewById(R.id.pcl_header);
                        }
                    }
                    // sectionTitles is indexed by list position, the same index that
                    // sectionOffsets uses for transaction rows.
                    holder.timeView.setText(sectionTitles.get(position));
                }
                return convertView;
            }
        }
    }
}
