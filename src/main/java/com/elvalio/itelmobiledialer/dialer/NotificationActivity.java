/*
 * Shows stored notification messages from ChatDatabase in a list and pops up a dialog for a push
 * message carried by the launching intent. onCreate installs an adapter with no cursor and then
 * starts loader 0. onCreateLoader queries the database in the background and registers an observer
 * for NOTIFICATION_URI on the result. onLoadFinished swaps that cursor into the adapter, and
 * onLoaderReset clears it. The back button brings RootActivity forward and finishes this screen,
 * and onDestroy removes loader 0.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.SplashImageManager;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;
import db.ChatDatabase;
import loader.ContactCursorLoader;
import app.logging.AppLogger;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;

public class NotificationActivity extends BaseActivity implements LoaderManager.LoaderCallbacks {
    private NotificationCursorAdapter adapter;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor=(Cursor) data;
        // The adapter is created in onCreate before initLoader runs, so it exists by the time
        // results arrive. A null cursor from a failed query simply empties the list.
        adapter.swapCursor(cursor);
    }
    /**
     * Caches the three row views on the row's tag so bindView skips findViewById on each rebind.
     */
    static class NotificationHolder {
        TextView from;
        TextView body;
        TextView time;
    }
    class NotificationCursorAdapter extends CursorAdapter {
        final NotificationActivity activity = NotificationActivity.this;

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflating with a null parent drops the layout parameters of the row's root element.
            View view = getLayoutInflater().inflate(
                    R.layout.ims_notifications_row, null);
            NotificationHolder holder = new NotificationHolder();
            holder.body = (TextView) view.findViewById(R.id.message_body);
            holder.from = (TextView) view.findViewById(R.id.from);
            holder.time = (TextView) view.findViewById(R.id.message_time);

            view.setTag(holder);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (cursor == null) {
                return;
            }
            NotificationActivity.NotificationHolder holder = (NotificationHolder) view.getTag();

            // Columns are looked up by name on every bind; getColumnIndex returns -1 for a missing
            // column.
            String from = cursor.getString(cursor
                    .getColumnIndex("number"));
            String body = cursor.getString(cursor
                    .getColumnIndex("messagecontent"));
            long time = cursor.getLong(cursor
                    .getColumnIndex("date"));
            long id = cursor.getLong(cursor
                    .getColumnIndex("_id"));

            holder.from.setText(from);
            holder.body.setText(body);
            // LinkMovementMethod makes links inside the message clickable. The long-press listener
            // receives the full message text so it can be copied.
            holder.body.setMovementMethod(LinkMovementMethod.getInstance());
            final String message = body;
            holder.body.setOnLongClickListener(new MessageCopyLongClickListener(this, message));
            // The date column is treated as epoch milliseconds and formatted with the device
            // locale's medium date and time style.
            DateFormat format = DateFormat
                    .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
            holder.time.setText(format.format(new Date(time)));
        }

        public NotificationCursorAdapter(Cursor cursor) {
            // The adapter starts without a cursor and with no auto-requery flag, so rows arrive
            // only through swapCursor in the loader callbacks.
            super(NotificationActivity.this, null, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification);

        SharedPreferences settings = getSharedPreferences("MobileDialer",
                Context.MODE_PRIVATE);

        ImageView backgroundImageView = (ImageView) findViewById(R.id.background_image_view);
        // Loads the shared background image into this screen's backdrop.
        SplashImageManager.getInstance(this).loadBackground(this, backgroundImageView, true);

        Handler myHandler = new Handler();
        adapter= new NotificationActivity.NotificationCursorAdapter(null);
        ListView listView = (ListView) findViewById(R.id.list_notifications);
        listView.setAdapter(adapter);

        ImageButton  back_button = (ImageButton)findViewById(R.id.back_button);
        back_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotificationActivity.this,
                        RootActivity.class);
                // setFlags replaces any earlier flags before the no-animation flag is added.
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                NotificationActivity.this.finish();
            }
        });
        // Loader id 0 must match the id destroyed in onDestroy.
        LoaderManager.getInstance(this).initLoader(0, null, this);

        Intent pushIntent = getIntent();

        // Logs every extra of the launching intent, by key and value, for debugging push payloads.
        if(pushIntent.getExtras() != null) {
            Iterator<String> itr = pushIntent.getExtras().keySet().iterator();
            while (itr.hasNext()) {
                String key = itr.next();
                AppLogger.debug("IntentExtra: " + key + " -> "+ pushIntent.getExtras().get(key));
            }
        }

        String title = pushIntent.getStringExtra("title");
        String body = pushIntent.getStringExtra("body");
        String link = pushIntent.getStringExtra("link");

        // TextUtils.isEmpty treats null as empty, so the dialog appears only when both title and
        // body are present and non-empty. A body without a title shows nothing.
        if (!TextUtils.isEmpty(body) && !TextUtils.isEmpty(title)) {
            Intent intent = new Intent(getApplicationContext(), DialogActivity.class);
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from this activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.MESSAGE_FROM_FCM);
            intent.putExtra("KEY_DIALOG_MESSAGE", body);
            intent.putExtra("KEY_DIALOG_TITLE", title);
            // The link extra is added only when it is non-empty, so the dialog can tell whether a
            // link is present.
            if(!TextUtils.isEmpty(link)) {
                intent.putExtra("KEY_DIALOG_LINK", link);
            }
            startActivity(intent);
        }
    }


    @Override
    protected void onDestroy() {
        // Destroying the loader before super.onDestroy stops further callbacks into the adapter.
        LoaderManager.getInstance(this).destroyLoader(0);
        super.onDestroy();
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new ContactCursorLoader(this){
            @Override
            public Cursor loadInBackground() {

                ChatDatabase chatDatabase =null;
                Cursor cursor =null;
                try {
                    // An SQLException is logged and swallowed, leaving the cursor null. The loader
                    // then delivers null and the list stays empty.
                    chatDatabase = ChatDatabase.getInstance(getContext());
                    cursor = chatDatabase.getNotifications();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (cursor != null) {
                    // The content observer is registered only on a real cursor, so after a failed
                    // query later database changes do not trigger a reload.
                    registerContentObserver(
                            cursor, ChatDatabase.NOTIFICATION_URI);
                    AppLogger.info("count:  %s", cursor.getCount());
                }

                return cursor;
            }
        };
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Dropping the cursor here keeps the list from reading a cursor the loader is about to
        // release.
        adapter.swapCursor(null);
    }


}
