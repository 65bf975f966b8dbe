package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The app's one local database: a singleton over DatabaseHelper that holds the call log, the SMS
 * log, subscribers, push notifications, the top-up log and the mobile-money log. Each write is
 * announced on the URI that the loaders of that data observe.
 */
public class ChatDatabase {
    public static final String DB_NAME = "chat_database.db";
    /** Version 5 adds log.mininsec, which the call log reads. */
    public static final int DB_VERSION = 5;

    private static final String AUTHORITY = "content://com.elvalio.itelmobiledialer.db/";
    /** Subscribers and the top-up log. */
    public static final Uri CONTENT_URI = Uri.parse(AUTHORITY + "content");
    public static final Uri CALL_LOG_URI = Uri.parse(AUTHORITY + "log");
    public static final Uri NOTIFICATION_URI = Uri.parse(AUTHORITY + "notifications");
    public static final Uri MOBILE_MONEY_URI = Uri.parse(AUTHORITY + "mobilemoneylog");
    public static final Uri SMS_LOG_URI = Uri.parse(AUTHORITY + "smslog");

    // log.type: 0 outgoing, 1 incoming, 2 missed, 3 call-through (access number)
    private static final String[] LOG_COLUMNS = {"_id", "number", "type", "date", "duration", "mininsec"};
    // top-up and mobile-money statuses: 1 success, 0 failed, anything else pending
    private static final String PENDING = "status NOT IN (0, 1)";

    private static ChatDatabase instance;

    private final Context context;
    private final DatabaseHelper helper;

    private ChatDatabase(Context context) {
        this.context = context;
        this.helper = new DatabaseHelper(context, DB_NAME, DB_VERSION);
    }

    /** One instance per application. */
    public static synchronized ChatDatabase getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new ChatDatabase(app);
        }
        return instance;
    }

    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    private void notifyChange(Uri uri) {
        context.getContentResolver().notifyChange(uri, null);
    }

    // ---- call log ----

    /** Stores a finished call. */
    public long addCallLog(CallLogRecord entry) {
        ContentValues values = new ContentValues();
        values.put("number", entry.number);
        values.put("type", entry.type);
        values.put("date", entry.date);
        values.put("duration", entry.duration);
        values.put("mininsec", entry.minInSec);
        long id = db().insert("log", null, values);
        notifyChange(CALL_LOG_URI);
        return id;
    }

    private Cursor queryCallLogs(String selection, int limit) {
        return db().query("log", LOG_COLUMNS, selection, null, null, null, "date DESC, _id DESC",
                String.valueOf(limit));
    }

    public Cursor getAllCallLogs(int limit) {
        return queryCallLogs(null, limit);
    }

    public Cursor getVoipCallLogs(int limit) {
        return queryCallLogs("type IN (0, 1, 2)", limit);
    }

    public Cursor getMissedCallLogs(int limit) {
        return queryCallLogs("type = 2", limit);
    }

    public Cursor getAccessNumberCallLogs(int limit) {
        return queryCallLogs("type = 3", limit);
    }

    /** Deletes the rows whose ids are in a comma-separated list such as "4,9,12". */
    public void deleteCallLogs(String ids) {
        ArrayList<String> args = new ArrayList<String>();
        StringBuilder marks = new StringBuilder();
        for (String id : ids.split(",")) {
            if (id.trim().length() == 0) continue;
            marks.append(marks.length() == 0 ? "?" : ",?");
            args.add(id.trim());
        }
        if (args.isEmpty()) return;
        db().delete("log", "_id IN (" + marks + ")", args.toArray(new String[0]));
        notifyChange(CALL_LOG_URI);
    }

    public void deleteAllCallLogs() {
        db().delete("log", null, null);
        notifyChange(CALL_LOG_URI);
    }

    /** The number of the newest outgoing call (direct or call-through), or "" when there is none. */
    public String getLastDialedNumber() {
        Cursor c = db().query("log", new String[]{"number"}, "type IN (0, 3)", null, null, null,
                "date DESC, _id DESC", "1");
        try {
            return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    // ---- subscribers and presence ----

    public Cursor getContactsCursor() {
        return db().query("subscriber", new String[]{"_id", "number", "presencestate", "presencenote"},
                null, null, null, null, null);
    }

    /** The subscriber id of a number, or -1 when the number is not a subscriber. */
    public int getIdByNumber(String number) {
        Cursor c = db().query("subscriber", new String[]{"_id"}, "number = ?", new String[]{number},
                null, null, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    public ArrayList<String> getNumbers() {
        ArrayList<String> numbers = new ArrayList<String>();
        Cursor c = db().query("subscriber", new String[]{"number"}, null, null, null, null, null);
        try {
            while (c.moveToNext()) numbers.add(c.getString(0));
        } finally {
            c.close();
        }
        return numbers;
    }

    public boolean hasPresenceEntry(String number) {
        return countRows("subscriber", "number = ?", number) > 0;
    }

    public void deletePresenceEntry(String number) {
        db().delete("subscriber", "number = ?", new String[]{number});
        notifyChange(CONTENT_URI);
    }

    /** Stores a subscriber's presence from the switch; a new subscriber's id is its row id. */
    public void updatePresence(String number, int state, String note) {
        ContentValues v = new ContentValues();
        v.put("presencestate", state);
        v.put("presencenote", note);
        if (db().update("subscriber", v, "number = ?", new String[]{number}) == 0) {
            v.put("number", number);
            v.put("lookup_key", "");
            v.put("_id", db().insert("subscriber", null, v));
            db().update("subscriber", v, "number = ?", new String[]{number});
        }
        notifyChange(CONTENT_URI);
    }

    private int countRows(String table, String selection, String arg) {
        Cursor c = db().rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + selection, new String[]{arg});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    // ---- SMS log ----

    /** Stores a sent SMS. */
    public void addSmsLog(SmsLogRecord entry) {
        ContentValues values = new ContentValues();
        values.put("number", entry.number);
        values.put("type", entry.type);
        values.put("date", entry.date);
        values.put("content", entry.content == null ? "" : entry.content);
        db().insert("sms_log", null, values);
        notifyChange(SMS_LOG_URI);
    }

    /** The sent SMS, newest first (the SMS history screen). */
    public Cursor getSmsLog() {
        return db().query("sms_log", new String[]{"_id", "number", "content", "date"}, null, null, null, null, "date DESC");
    }

    // ---- notifications (push messages, kept in the messages table) ----

    /**
     * Stores a push message: groupId is its title, groupName its body, creator tells that it has a
     * link, and member 0 marks it unread.
     */
    public void insert(GroupRecord record) {
        ContentValues values = new ContentValues();
        values.put("callerid", UUID.randomUUID().toString());
        values.put("number", record.groupId);
        values.put("messagecontent", record.groupName);
        values.put("date", record.date);
        values.put("received", record.date);
        values.put("notification", record.creator);
        values.put("deliverystatus", record.member);
        db().insert("messages", null, values);
        notifyChange(NOTIFICATION_URI);
    }

    public Cursor getNotifications() {
        return db().query("messages", new String[]{"rowid AS _id", "number", "messagecontent", "date", "notification"},
                null, null, null, null, "date DESC");
    }

    public int getUnreadCount() {
        return countRows("messages", "deliverystatus = ?", "0");
    }

    // ---- top-up log ----

    public void addTopUpLog(TopUpLog log) {
        insertLog("topuplog", "topupid", log.topUpId, log.number, log.amount, log.status, log.date, CONTENT_URI);
    }

    public Cursor getLogCursor() {
        return logCursor("topuplog", "topupid");
    }

    /** The top-up ids whose status is still pending. */
    public String[] getPendingNumbers() {
        return pendingIds("topuplog", "topupid");
    }

    public void updateTopUpStatus(int topUpId, int status) {
        updateStatus("topuplog", "topupid", topUpId, status, CONTENT_URI);
    }

    // ---- mobile-money log ----

    public void insertTransferLog(TransferLogEntry entry) {
        insertLog("mobilemoneylog", "transactionid", entry.transactionId, entry.number, entry.amount, entry.status,
                entry.date, MOBILE_MONEY_URI);
    }

    public Cursor getTransactions() {
        return logCursor("mobilemoneylog", "transactionid");
    }

    public void updateTransaction(int transactionId, int status) {
        updateStatus("mobilemoneylog", "transactionid", transactionId, status, MOBILE_MONEY_URI);
    }

    // the top-up log and the mobile-money log: one row an id, with number, amount, status and date

    private void insertLog(String table, String idColumn, int id, String number, String amount, int status,
                           long date, Uri uri) {
        ContentValues values = new ContentValues();
        values.put(idColumn, id);
        values.put("number", number);
        values.put("amount", amount);
        values.put("status", status);
        values.put("date", date);
        db().insert(table, null, values);
        notifyChange(uri);
    }

    private Cursor logCursor(String table, String idColumn) {
        return db().query(table, new String[]{"_id", idColumn, "number", "amount", "status", "date"},
                null, null, null, null, "date DESC");
    }

    private void updateStatus(String table, String idColumn, int id, int status, Uri uri) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        db().update(table, values, idColumn + " = ?", new String[]{String.valueOf(id)});
        notifyChange(uri);
    }

    /** The transaction ids whose status is still pending. */
    public String[] getPhoneNumbers() {
        return pendingIds("mobilemoneylog", "transactionid");
    }

    private String[] pendingIds(String table, String column) {
        ArrayList<String> ids = new ArrayList<String>();
        Cursor c = db().query(table, new String[]{column}, PENDING, null, null, null, "date");
        try {
            while (c.moveToNext()) ids.add(c.getString(0));
        } finally {
            c.close();
        }
        return ids.toArray(new String[0]);
    }
}
