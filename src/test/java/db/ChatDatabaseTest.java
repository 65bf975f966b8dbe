/*
 * Exercises ChatDatabase's call-log, notification, top-up and transfer records on the Robolectric
 * application's database. It records every change notice sent under the database's content URI, so
 * each test can check which URI a write announced. The last test calls DatabaseHelper directly on
 * a fresh in-memory database to check that a failed table copy keeps the existing rows.
 */
package db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatDatabaseTest {
    private ChatDatabase db;
    /**
     * Filled by the observer in the order the notices arrive; tests clear it before the writes
     * whose notices they check.
     */
    private final List<Uri> changes = new ArrayList<Uri>();

    @Before
    public void setUp() {
        db = ChatDatabase.getInstance(RuntimeEnvironment.getApplication());
        // With a null handler, onChange is called directly rather than posted to a looper, so
        // changes is filled without idling.
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        };
        RuntimeEnvironment.getApplication().getContentResolver()
                .registerContentObserver(Uri.parse("content://com.elvalio.itelmobiledialer.db/"), true, observer);
    }

    private long call(String number, int type, long date) {
        CallLogRecord s = new CallLogRecord();
        s.number = number;
        s.type = (short) type;
        s.date = date;
        // Every record gets a duration of 61000, which the mininsec column is expected to show as
        // 60.
        s.duration = 61000;
        return db.addCallLog(s);
    }

    private static List<String> numbers(Cursor c) {
        List<String> out = new ArrayList<String>();
        while (c.moveToNext()) out.add(c.getString(c.getColumnIndex("number")));
        c.close();
        return out;
    }

    @Test
    public void callLogIsListedNewestFirstFilteredAndDeleted() {
        // Inserted out of date order; newest first by date, the expected listing is 400, 200, 300,
        // 100.
        long out1 = call("100", 0, 1000);
        long missed = call("200", 2, 3000);
        long in = call("300", 1, 2000);
        call("400", 0, 4000);

        assertEquals(List.of("400", "200", "300", "100"), numbers(db.getAllCallLogs(50)));
        // A limit of 2 keeps only the two newest rows.
        assertEquals(List.of("400", "200"), numbers(db.getAllCallLogs(2)));
        assertEquals(List.of("200"), numbers(db.getMissedCallLogs(50)));
        // Both 100 and 400 have type 0, and 400 has the later date.
        assertEquals("400", db.getLastDialedNumber());
        Cursor c = db.getAllCallLogs(1);
        c.moveToFirst();
        assertEquals(60, c.getInt(c.getColumnIndex("mininsec")));
        c.close();
        assertEquals(ChatDatabase.CALL_LOG_URI, changes.get(changes.size() - 1));

        changes.clear();
        // Ids are passed as one comma-joined string, and the deletion sends exactly one notice,
        // for CALL_LOG_URI.
        db.deleteCallLogs(out1 + "," + missed);
        assertEquals(List.of("400", "300"), numbers(db.getAllCallLogs(50)));
        assertEquals(List.of(ChatDatabase.CALL_LOG_URI), changes);

        db.deleteCallLogs("");
        db.deleteAllCallLogs();
        assertEquals(List.of(), numbers(db.getAllCallLogs(50)));
        // With no rows left, the last dialed number reads as an empty string rather than null.
        assertEquals("", db.getLastDialedNumber());
        // The total is the single notice of the earlier deletion plus one more from these two
        // calls together.
        assertEquals(2, changes.size());
    }

    @Test
    public void unreadCountCountsStoredPushMessagesNotRead() {
        // Two of the three records have member 0, and getUnreadCount is expected to count exactly
        // those two.
        for (int member : new int[]{0, 0, 1}) {
            GroupRecord r = new GroupRecord();
            r.groupId = "title";
            r.groupName = "body";
            r.date = System.currentTimeMillis();
            r.member = (short) member;
            db.insert(r);
        }
        assertEquals(2, db.getUnreadCount());
        Cursor c = db.getNotifications();
        assertEquals(3, c.getCount());
        c.close();
        // The third notice recorded is the one for the third insert.
        assertEquals(ChatDatabase.NOTIFICATION_URI, changes.get(2));
    }

    @Test
    public void topUpStatusUpdateLeavesThePendingList() {
        // Top-ups 11 and 13 have statuses 2 and 3 and are expected in the pending list; 12, with
        // status 1, is not.
        for (int[] idStatus : new int[][]{{11, 2}, {12, 1}, {13, 3}}) {
            TopUpLog log = new TopUpLog();
            log.topUpId = idStatus[0];
            log.number = "8801700000000";
            log.amount = "10 BDT";
            log.status = idStatus[1];
            log.date = 1000 + idStatus[0];
            db.addTopUpLog(log);
        }
        assertArrayEquals(new String[]{"11", "13"}, db.getPendingNumbers());
        changes.clear();
        // Setting 11 to status 0 must drop it from the pending list and send a single notice, on
        // CONTENT_URI.
        db.updateTopUpStatus(11, 0);
        assertArrayEquals(new String[]{"13"}, db.getPendingNumbers());
        assertEquals(List.of(ChatDatabase.CONTENT_URI), changes);
    }

    @Test
    public void transferStatusUpdateLeavesThePendingList() {
        // Only 501, with status 2, is expected from getPhoneNumbers, which returns transaction ids
        // as strings.
        db.insertTransferLog(new TransferLogEntry(501, "8801711111111", "20 BDT", 2, 1000));
        db.insertTransferLog(new TransferLogEntry(502, "8801722222222", "30 BDT", 1, 2000));
        assertArrayEquals(new String[]{"501"}, db.getPhoneNumbers());
        changes.clear();
        db.updateTransaction(501, 1);
        assertArrayEquals(new String[0], db.getPhoneNumbers());
        assertEquals(List.of(ChatDatabase.MOBILE_MONEY_URI), changes);
        Cursor c = db.getTransactions();
        // The last row is expected to be 501, the earlier-dated entry, now with status 1.
        c.moveToLast();
        assertEquals(501, c.getInt(c.getColumnIndex("transactionid")));
        assertEquals(1, c.getInt(c.getColumnIndex("status")));
        c.close();
    }

    @Test
    public void migrationWhoseCopyFailsKeepsTheTableAndItsRows() {
        // A null name makes SQLiteOpenHelper open an in-memory database, so this helper's tables
        // start empty apart from the row inserted below.
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication(), null, ChatDatabase.DB_VERSION);
        SQLiteDatabase sql = helper.getWritableDatabase();
        sql.execSQL("insert into topuplog(topupid, number, status, date) values (?, ?, ?, ?)",
                new Object[]{11, "8801700000000", 2, 1000});
        // topuplog has no column "time", so neither copy can run
        ArrayList<String> cols = new ArrayList<String>(List.of("_id", "topupid", "number", "status", "time"));
        ArrayList<String> types = new ArrayList<String>(List.of("integer primary key autoincrement",
                "integer not null", "text not null", "integer not null", "integer not null"));
        // Both recreate calls are given a column list naming "time", and each must leave the
        // single inserted row in place.
        helper.recreateTable(sql, "topuplog", cols, types);
        assertEquals(1, DatabaseUtils.queryNumEntries(sql, "topuplog"));
        helper.recreateTableWithColumn(sql, "topuplog", cols, types, 4, "date");
        assertEquals(1, DatabaseUtils.queryNumEntries(sql, "topuplog"));
    }
}
