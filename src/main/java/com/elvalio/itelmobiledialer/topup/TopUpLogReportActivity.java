/*
 * Shows the top-up history as a list grouped into sections by the "date" column. The rows come
 * from ChatDatabase through a loader and are drawn by an inner SectionCursorAdapter subclass. On
 * resume and on the reload menu item, the activity reads pending numbers from the database and
 * starts a PendingTopUpCheckTask when any exist. While the screen is in front, a receiver copies
 * the statuses held by TopUpClient into the database. A second receiver, alive for the whole
 * activity, redraws rows once contact info has loaded, so names and photos from ContactCache
 * appear. Back closes the shared progress dialog and disconnects TopUpClient on a background
 * thread, while the new top-up button connects first and opens MobileTopUpActivity only if
 * connected.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import adapter.SectionCursorAdapter;
import cache.ContactCache;
import db.ChatDatabase;
import loader.ContactCursorLoader;

import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import java.text.DateFormat;
import java.util.Date;

public class TopUpLogReportActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Cached child views for one recycled row. viewType records whether the fields were looked up
     * from the item layout (type 0) or from the header layout, so a recycled view of the other
     * kind gets its fields bound again.
     */
    static class ViewHolder
    {
        TextView nameText, typeText, numberText, timeText, durationText;
        ImageView contactImage;
        int viewType;
    }
    
    /**
     * Refreshed from the database on every onResume and reload. Only its length is checked here,
     * to decide whether a status check task is worth starting.
     */
    String[] pendingNumbers;
    /**
     * Created on the main thread in onCreate, so runnables posted from background work, such as
     * the error runnable, run on the UI thread.
     */
    Handler handler;
    private ListView topUpListView;
    private TopUpLogAdapter logAdapter;
    /**
     * Assigned on the loader's background thread on each load and returned as the result. If a
     * query fails, it keeps its previous value.
     */
    private Cursor logCursor = null;
    /**
     * Shared client from TopUpClient.getInstance, used to connect and disconnect and as the source
     * of topUpStatuses.
     */
    TopUpClient topUpManager;
    private ChatDatabase topUpDatabase;

    /**
     * Swaps the fresh cursor into the adapter, which builds its sections from the "date" column,
     * then redraws the list.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor data) {
        logAdapter.setCursor(data, "date");
        logAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onCreate(Bundle saveBundle)
    {
        super.onCreate(saveBundle);
        AppUtils.setTransparentStatusBar(this);
        setContentView(R.layout.activity_mtu_log);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.title_topup));
            actionBar.setDisplayShowHomeEnabled(true);
        }

        topUpManager = TopUpClient.getInstance(this);
        topUpDatabase = ChatDatabase.getInstance(this);
        handler = new Handler();
        topUpListView = (ListView) findViewById(R.id.topup_history);
        // The adapter starts with no cursor, so the list stays empty until onLoadFinished delivers
        // the first load.
        logAdapter = new TopUpLogAdapter(null, "date");
        topUpListView.setAdapter(logAdapter);
        // Registered here and unregistered in onDestroy, so this receiver lives as long as the
        // activity, not only while it is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(contactLoadedReceiver, new IntentFilter("CONTACT_LOADED_INTENT_FILTER"));
        // Loader id 0 must match the id destroyed in onDestroy.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }
    
    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(contactLoadedReceiver);
        LoaderManager.getInstance(this).destroyLoader(0);
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.reload) {
            // Pending numbers are read again on each reload, so a check is sent only while the
            // database still has pending entries. Otherwise the user gets a toast.
            pendingNumbers = topUpDatabase.getPendingNumbers();
            if (pendingNumbers.length > 0) {
                new PendingTopUpCheckTask(this).execute("");
            } else {
                Toast.makeText(this, getString(R.string.no_pending_item_in_list), Toast.LENGTH_LONG).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onResume()
    {
        // Every return to the screen starts a status check for pending rows. The status receiver
        // is registered here and unregistered in onPause, so status broadcasts are applied only
        // while the activity is resumed.
        pendingNumbers = topUpDatabase.getPendingNumbers();
        if (pendingNumbers.length > 0) new PendingTopUpCheckTask(this).execute("");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS");
        registerReceiver(statusCheckReceiver, intentFilter);
        super.onResume();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Drops the adapter's cursor so it no longer reads from the cursor the loader is
        // releasing.
        logAdapter.setCursor((Cursor) null, "date");
        logAdapter.notifyDataSetChanged();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        // Queries ChatDatabase on the loader thread. An SQLException is only printed, and
        // logCursor keeps whatever it held before, which is null on the first load.
        return new ContactCursorLoader(this) {
            @Override
            public Object loadInBackground() {
                try {
                    logCursor = ChatDatabase.getInstance(this.getContext()).getLogCursor();
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
                if (logCursor != null) {
                    // Calling getCount makes the query run here on the background thread rather
                    // than later, when the list first reads it.
                    logCursor.getCount();
                    // Watching CONTENT_URI makes the loader reload and deliver a new cursor
                    // whenever a change is notified on that URI.
                    registerContentObserver(logCursor, ChatDatabase.CONTENT_URI);
                }
                return logCursor;
            }
        };
    }
    
    @Override
    public void onBackPressed()
    {
        // Closes the static progress dialog that is shared with the other top-up screens.
        TopUpClient.progressDialog.dismiss();
        // Network work runs off the main thread, and the activity finishes at once without waiting
        // for the disconnect.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (topUpManager.isConnected())
                    {
                        // While connected, ProtocolUtils.send receives the socket, the client id and the hash
                        // result of password + clientId + secretKey. If that call throws,
                        // disconnect is skipped and the exception is only printed.
                        ProtocolUtils.send(topUpManager.getSocket(), TopUpClient.clientId,
                             ProtocolUtils.hash(topUpManager.password + TopUpClient.clientId + TopUpClient.secretKey));
                    }
                    topUpManager.disconnect();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
        thread.start();
        super.onBackPressed();
    }
    
    /**
     * Handles buttons wired in the layout. Cancel just finishes the activity, while new top-up
     * does its network work on a background task.
     */
    public void onClick(View view)
    {
        int id = view.getId();
        if (id == R.id.cancel_topup)
        {
            finish();
        }
        else if (id == R.id.new_topup)
        {
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    // A connect is tried at most once. If the client is still not connected
                    // afterwards, the dialog is closed and the error runnable is posted to the
                    // main thread through handler.
                    if (!topUpManager.isConnected()) topUpManager.connect();
                    if (topUpManager.isConnected())
                    {
                        Intent intent = new Intent(TopUpLogReportActivity.this, MobileTopUpActivity.class);
                        startActivity(intent);
                    }
                    else
                    {
                        TopUpClient.progressDialog.dismiss();
                        handler.post(new ShowErrorRunnable(TopUpLogReportActivity.this));
                    }
                    return null;
                }
            }.execute();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.topuplog, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * For each status TopUpClient has collected, parses topUpId and statusId as ints (for example
     * "12" and "1") and stores that status for that id; status 1 later shows as success. The
     * shared progress dialog is then closed.
     */
    private BroadcastReceiver statusCheckReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS"))
            {
                for (int i = 0; i < topUpManager.topUpStatuses.size(); i++)
                {
                    int topUpId = Integer.parseInt(topUpManager.topUpStatuses.get(i).topUpId);
                    int topUpStatus = Integer.parseInt(topUpManager.topUpStatuses.get(i).statusId);
                    topUpDatabase.updateTopUpStatus(topUpId, topUpStatus);
                }
                TopUpClient.progressDialog.dismiss();
            }
        }

    };
    
    @Override
    protected void onPause()
    {
        unregisterReceiver(statusCheckReceiver);
        super.onPause();
    }
    
    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
    }

    /**
     * Redraws visible rows when contact loading finishes, so cached names and photos replace raw
     * numbers. Only intents whose extras contain the signal key trigger it.
     */
    private BroadcastReceiver contactLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final Bundle bundle = intent.getExtras();
            if (bundle != null											&&
                    bundle.containsKey("TYPE_CONTACT_INFO_LOADED_SIGNAL") &&
                    logAdapter != null)
                logAdapter.notifyDataSetChanged();
        }

    };

    /**
     * Lists log rows with date section headers between them. SectionCursorAdapter supplies cursor,
     * sectionOffsets and sectionTitles, all keyed by list position.
     */
    private class TopUpLogAdapter extends SectionCursorAdapter
    {
        public TopUpLogAdapter(Cursor c, String column)
        {
            super(null, column);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            View view = convertView;

            // Type 0 is a log row, and any other type is a section header.
            final int type = getItemViewType (position);
			
            // With an empty cursor, no row is built and the recycled view is returned as it is.
            if ( cursor.getCount() <= 0 ) return convertView;
			
            if ( type == 0 )
            {
                if (convertView == null)
                {
                    view = getLayoutInflater().inflate(R.layout.mtu_log_items, null);
                    viewHolder = new ViewHolder();
                    viewHolder.viewType = type;
                    viewHolder.nameText = (TextView) view.findViewById(R.id.pcl_name);
                    viewHolder.typeText = (TextView) view.findViewById(R.id.pcl_type);
                    viewHolder.numberText = (TextView) view.findViewById(R.id.pcl_number);
                    viewHolder.timeText = (TextView) view.findViewById(R.id.pcl_time);
                    viewHolder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
                    viewHolder.durationText = (TextView) view.findViewById(R.id.pcl_duration);
                    view.setTag(viewHolder);
                }
                else
                {
                    viewHolder = (ViewHolder) convertView.getTag();
                    // A recycled view may have been bound for the other type, so the fields are
                    // looked up again to keep the holder's references in step with the view.
                    if (viewHolder.viewType != type)
                    {
                        viewHolder.viewType = type;
                        viewHolder.nameText = (TextView) view.findViewById(R.id.pcl_name);
                        viewHolder.typeText = (TextView) view.findViewById(R.id.pcl_type);
                        viewHolder.numberText = (TextView) view.findViewById(R.id.pcl_number);
                        viewHolder.timeText = (TextView) view.findViewById(R.id.pcl_time);
                        viewHolder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
                        viewHolder.durationText = (TextView) view.findViewById(R.id.pcl_duration);
                    }
                }
                // list positions include section headers; shift back to the cursor row
                int mCursorPosition = position - sectionOffsets.get(position);
                // Example: with one header above it, list position 3 has an offset of 1 and reads
                // cursor row 2.
                cursor.moveToPosition(mCursorPosition);
                final String number = cursor.getString(cursor.getColumnIndex("number"));
                final String amount = cursor.getString(cursor.getColumnIndex("amount"));
                final int status = cursor.getInt(cursor.getColumnIndex("status"));
                final long date = cursor.getLong(cursor.getColumnIndex("date"));
                
                // A cached contact name becomes the title, with the number below it. With no name,
                // the number is the title, the second line reads "unknown", and name is set to the
                // number so the image helper still gets a label.
                String name = ContactCache.ContactNameCache.get(number);
				
                if (name != null && !name.equals(""))
                {
                    viewHolder.nameText.setText(name);
                    viewHolder.numberText.setText(number);
                }
                else
                {
                    viewHolder.nameText.setText(number);
                    viewHolder.numberText.setText(getString(R.string.unknown));
                    name = number;
                }
                // Only the time of day is shown, because the date appears in the section header.
                final String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date));
                viewHolder.timeText.setText(time);
                
                String statusText = "";
                // Status 1 shows success in green and 0 shows failed in red. Any other value shows
                // pending in orange.
                if (status == 1)
                {
                    statusText = getString(R.string.success);
                    viewHolder.typeText.setTextColor(getResources().getColor(R.color.appGreen));
                }
                else if (status == 0)
                {
                    statusText = getString(R.string.failed);
                    viewHolder.typeText.setTextColor(getResources().getColor(R.color.red));
                }
                else
                {
                    statusText = getString(R.string.pending);
                    viewHolder.typeText.setTextColor(getResources().getColor(R.color.orange));
                }
                viewHolder.typeText.setText(statusText);
                
                String imageUri = ContactCache.ContactImageCache.get(number);
                
                // An empty cached URI is passed as null, and the name is always passed for the
                // helper's fallback.
                if (TextUtils.isEmpty(imageUri)) ImageUtil.loadImageWithFallback(TopUpLogReportActivity.this, null, viewHolder.contactImage, name);
                else ImageUtil.loadImageWithFallback(TopUpLogReportActivity.this, imageUri, viewHolder.contactImage, name);
                viewHolder.durationText.setText(getString(R.string.amount)+": "+amount);

                final long mtu_log_id = cursor.getLong(cursor.getColumnIndex("_id"));
            } else {
                if (convertView == null) {
                    view = getLayoutInflater().inflate(R.layout.mtu_log_header, null);
                    viewHolder = new ViewHolder();
                    viewHolder.viewType = type;
                    viewHolder.timeText = (TextView) view.findViewById(R.id.pcl_header);
                    view.setTag(viewHolder);
                }else{
                    viewHolder = (ViewHolder) convertView.getTag();
                    if (viewHolder.viewType != type)
                    {
                        viewHolder.viewType = type;
                        viewHolder.timeText = (TextView) view.findViewById(R.id.pcl_header);
                    }
                }
                // The header text comes from sectionTitles for this list position.
                String titleTime = sectionTitles.get(position);
                viewHolder.timeText.setText(titleTime);
            }
            return view;
        }
        
    }


}
