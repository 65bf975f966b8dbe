package loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

/**
 * A cursor loader whose query is written by the caller in loadInBackground. The caller hands the
 * cursor to registerContentObserver with the URI its data is announced on, and the loader then
 * reloads whenever that URI changes. Kept raw so callers may return Object or Cursor and be used as
 * a Loader of Cursor.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class ContactCursorLoader extends AsyncTaskLoader {
    // made here, on the main thread, since its handler needs a looper
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private Cursor cursor;

    public ContactCursorLoader(Context context) {
        super(context);
    }

    /** Reloads when the cursor's content or the given URI changes. Called from loadInBackground. */
    public void registerContentObserver(Cursor cursor, Uri uri) {
        cursor.registerContentObserver(observer);
        getContext().getContentResolver().unregisterContentObserver(observer); // once, whatever the loads
        getContext().getContentResolver().registerContentObserver(uri, true, observer);
    }

    @Override
    public void deliverResult(Object data) {
        Cursor newCursor = (Cursor) data;
        if (isReset()) {
            if (newCursor != null) newCursor.close();
            return;
        }
        Cursor old = cursor;
        cursor = newCursor;
        if (isStarted()) super.deliverResult(newCursor);
        if (old != null && old != newCursor && !old.isClosed()) old.close();
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) deliverResult(cursor);
        if (takeContentChanged() || cursor == null) forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Object data) {
        Cursor c = (Cursor) data;
        if (c != null && c != cursor && !c.isClosed()) c.close();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        getContext().getContentResolver().unregisterContentObserver(observer);
        if (cursor != null && !cursor.isClosed()) cursor.close();
        cursor = null;
    }
}
