/*
 * Checks that the section adapter puts a header row before each calendar day of a date column,
 * gives each header its day as a title, shifts cursor rows past the headers above them, and shows
 * nothing once the cursor is set to null.
 */
package adapter;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SectionCursorAdapterTest {

    /**
     * Local-time timestamp on a March day and hour; the milliseconds keep the clock's current
     * value, which does not change the day.
     */
    private static long at(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MARCH, day, hour, 0, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void headerBeforeEachDayAndRowsShiftedByTheHeadersAbove() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "date"});
        cursor.addRow(new Object[]{1, at(5, 18)});
        cursor.addRow(new Object[]{2, at(5, 9)});
        cursor.addRow(new Object[]{3, at(4, 23)});
        SectionCursorAdapter adapter = new SectionCursorAdapter(cursor, "date") {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return null;
            }
        };
        // header(5 Mar), row 0, row 1, header(4 Mar), row 2
        assertEquals(5, adapter.getCount());
        // Type 1 is a header and 0 a cursor row; a row's position minus its sectionOffsets entry
        // gives its cursor index, e.g. position 4 minus 2 headers is row 2.
        int[] types = {1, 0, 0, 1, 0};
        int[] cursorRows = {-1, 0, 1, -1, 2};
        for (int p = 0; p < 5; p++) {
            assertEquals(types[p], adapter.getItemViewType(p));
            if (types[p] == 0) assertEquals(cursorRows[p], p - adapter.sectionOffsets.get(p));
        }
        assertEquals("05, Mar 2024", adapter.sectionTitles.get(0));
        assertEquals("04, Mar 2024", adapter.sectionTitles.get(3));

        adapter.setCursor(null, "date");
        assertEquals(0, adapter.getCount());
    }
}
