package adapter;

import android.database.Cursor;
import android.widget.BaseAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A list over a cursor sorted by a date column, with a header row before the first row of each
 * day. List positions count the headers: sectionOffsets gives, for a row's list position, how many
 * headers are above it (so the cursor row is position - offset), and sectionTitles gives the
 * title of each header position. getItemViewType is 0 for a row and 1 for a header.
 */
public abstract class SectionCursorAdapter extends BaseAdapter {
    protected Cursor cursor;
    protected final Map<Integer, Integer> sectionOffsets = new HashMap<Integer, Integer>();
    protected final Map<Integer, String> sectionTitles = new HashMap<Integer, String>();

    public SectionCursorAdapter(Cursor cursor, String dateColumn) {
        setCursor(cursor, dateColumn);
    }

    public void setCursor(Cursor cursor, String dateColumn) {
        this.cursor = cursor;
        sectionOffsets.clear();
        sectionTitles.clear();
        if (cursor == null || cursor.isClosed()) return;
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat titleFormat = new SimpleDateFormat("dd, MMM yyyy");
        int column = cursor.getColumnIndex(dateColumn);
        String previousDay = null;
        int headers = 0;
        for (int row = 0; cursor.moveToPosition(row); row++) {
            Date date = new Date(cursor.getLong(column));
            String day = dayFormat.format(date);
            if (!day.equals(previousDay)) {
                sectionTitles.put(row + headers, titleFormat.format(date));
                headers++;
                previousDay = day;
            }
            sectionOffsets.put(row + headers, headers);
        }
    }

    @Override
    public int getCount() {
        if (cursor == null || cursor.isClosed()) return 0;
        return cursor.getCount() + sectionTitles.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return sectionTitles.containsKey(position) ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
