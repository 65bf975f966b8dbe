/*
 * Owns the app's SQLite schema through SQLiteOpenHelper. onCreate creates every table with "if not
 * exists". onUpgrade walks from the stored version to the requested one, applying each version's
 * migration in ascending order. A migration either adds a column with ALTER TABLE or rebuilds a
 * table through recreateTable or recreateTableWithColumn. Those two rename the old table to its
 * name plus _temp, create the new layout, copy the listed columns across, then drop the temp
 * table, or restore it if the copy failed. The constructor's version is kept so onCreate can
 * replay the migrations on a database still at version 0.
 */
package db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.logging.AppLogger;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Target schema version from the constructor; onCreate passes it to onUpgrade as the upper
	 * bound of the migrations to replay.
	 */
	private int version;
	
	/**
	 * Returns the superclass value unchanged; the lint suppression only silences the API-level
	 * warning for this call.
	 */
	@Override
	@SuppressLint("NewApi")
	public String getDatabaseName() {
		return super.getDatabaseName();
	}
    /**
     * Passes a null CursorFactory, so the default cursors are used, and keeps version for
     * onCreate.
     */
    public DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
        this.version = version;
    }

    /**
     * Appends one column to table. defaultVal goes into the SQL verbatim, so a text default needs
     * its own quotes, as in the "''" passed for subscriber.name. The DEFAULT clause is always
     * appended, which SQLite needs when the added column is not null. Any SQLiteException, such as
     * one for a column that already exists, is logged and swallowed, so the calling migration
     * carries on.
     */
    public void addColumn(SQLiteDatabase theDb, String table, String colName, String datatype, String defaultVal) {
        try {
            String query = "ALTER TABLE " + table + " ADD COLUMN " + colName + " " + datatype + " DEFAULT " + defaultVal + ";";
            theDb.execSQL(query);
        } catch (SQLiteException e) {
            AppLogger.log.error(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Creates each table only if it is missing, so running this on a file that already has a table
     * leaves that table and its rows as they are.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL( "create table if not exists log("
                + "_id integer primary key autoincrement, number text not null, type integer not null, date integer not null, duration integer not null)");
        
        db.execSQL( "create table if not exists sms_log("
                + "_id integer primary key autoincrement, number text not null, type integer not null, date integer not null, content text not null)");
        
        db.execSQL( "create table if not exists subscriber("
                + "_id integer, number text primary key not null, name text, lookup_key text not null, presencestate integer not null default "
                + "4, presencenote text,"
                + "subscriberimagehash text)");
        
        // Here callerid, not _id, is the primary key, and _id is an ordinary integer defaulting to
        // 100; group_messages below has the same layout plus groupid.
        db.execSQL("create table if not exists messages(callerid text primary key, _id integer default 100, "
                + "number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1"
                + ", date integer not null, messagecontent text not null, notification integer, received integer not null)");
        
        db.execSQL( "create table if not exists topuplog("
                + "_id integer primary key autoincrement, topupid integer not null,  number text not null"
                + ", amount text not null default 0,  status integer not null, date integer not null)");
        
        db.execSQL( "create table if not exists group_table("
                + "groupid text primary key, "
                + "groupname text, number text not null, creator integer default 0, member integer default 1)");
        
        db.execSQL( "create table if not exists group_messages(callerid text " 
                + " primary key, _id integer default 100, "
                + "groupid text not null"
                + ", number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1"
                + ", date integer not null, messagecontent text not null, notification integer, received integer not null)");
        
        
        db.execSQL( "create table if not exists mobilemoneylog("
                + "_id integer primary key autoincrement, "
                + "transactionid integer not null,  number text not null"
                + ", amount text not null default 0,  status integer not null, date integer not null)");

        // SQLiteOpenHelper calls onCreate for a database whose stored version is 0 and writes the
        // new version only after onCreate returns, so on that path this check holds. The
        // migrations are then replayed over the tables just created; with version 5, for example,
        // cases 2 through 5 run.
        if (db.getVersion() == 0) {
            AppLogger.log.info("onCreate user is using a very old version... he needs to upgrade to the latest version");
            onUpgrade(db, 0, version);
        }
    }

    /**
     * Rebuilds tableName with exactly the listed columns, in order, keeping its rows. columnName
     * and columnType are parallel lists of equal length. Every listed name must also exist in the
     * old table, because the copy selects the same names from it. Old columns that are not listed
     * are lost when the temp table is dropped. Example: names [_id, number] with types [integer,
     * text] give the definition "_id integer,number text" and the copy list "_id, number".
     */
    public void recreateTable(SQLiteDatabase db, String tableName, ArrayList<String> columnName, ArrayList<String> columnType) {
    	String tempTable = tableName + "_temp";
    	String colNameList = "";
    	String newColList = "";
    	
    	// A separator goes before every entry except the first, so neither list has a leading or
    	// trailing comma. A columnType shorter than columnName throws IndexOutOfBoundsException
    	// here, before any SQL runs.
    	for (int i = 0;i < columnName.size(); i++)
    	{
    		if (i != 0)
    		{
    			colNameList += ",";
    			newColList += ", ";
    		}
    		colNameList += columnName.get(i) + " " +columnType.get(i) ;
    		newColList += columnName.get(i);
    	}
        // renamed and copied record how far the steps got, so the finally block can tell a
        // finished rebuild from one that must be undone.
        boolean renamed = false, copied = false;
        try {                   	
        	// Renaming first frees tableName for the new layout while the old rows wait in the
        	// temp table.
        	String q2 = "ALTER TABLE " + tableName + " RENAME TO " + tempTable + ";";
        	AppLogger.log.info("recreateTable- SQl:  %s", q2);
        	db.execSQL(q2);
        	renamed = true;
        	
        	String q3 = "CREATE TABLE IF NOT EXISTS " + tableName + " (" + colNameList +");";           	
        	AppLogger.log.info("recreateTable- SQl:  %s", q3);
        	db.execSQL(q3);
        	
        	// Copies by column name, so the old table's column order does not matter; a listed
        	// column missing from the old table makes this fail and leaves copied false.
        	String q4 = "INSERT INTO " + tableName + "(" + newColList + ") SELECT " + newColList + " FROM " + tempTable + ";";
        	AppLogger.log.info("recreateTable- SQl:  %s", q4);
        	db.execSQL(q4);
        	copied = true;
        	
        } catch (SQLiteException e) {
        	AppLogger.log.error("Could not create or Open the database");
        } finally {
			try {
				// After a full rebuild the temp table holds only a stale copy and is dropped. When
				// renamed is false the drop is still attempted, and its error is caught below.
				String q5 = "DROP TABLE " + tempTable + ";";		
				if (renamed && !copied) {
					// the copy failed: the new table goes and the old one, with its rows, takes its name back
					db.execSQL("DROP TABLE IF EXISTS " + tableName + ";");
					q5 = "ALTER TABLE " + tempTable + " RENAME TO " + tableName + ";";
				}
				db.execSQL(q5);
			} catch (Exception e1) {
				AppLogger.log.error(e1.getMessage());
			}
		}
    }
    // the column at colNum is created as newColumn and filled from the old column of the same position
    
    public void recreateTableWithColumn(SQLiteDatabase db, String tableName, ArrayList<String> columnName, ArrayList<String> columnType, int colNum, String newColumn) {
    	// Works like recreateTable, except that colNum is a zero-based index into the lists; a
    	// colNum outside them renames nothing and behaves as a plain rebuild.
    	String tempTable = tableName + "_temp";
    	String colNameList = "";
    	String newColList = "";
    	String origColList = "";
    	
    	// Builds three lists: the definition and the insert list use newColumn at colNum, while
    	// origColList keeps the old name there for the SELECT. Example from the log migration:
    	// with colNum 3 the copy is INSERT INTO log(_id, number, type, date, duration) SELECT _id,
    	// number, type, time, duration FROM log_temp.
    	for (int i = 0;i < columnName.size(); i++)
    	{
    		if (i != 0)
    		{
    			colNameList += ",";
    			newColList += ", ";
    			origColList += ", ";
    		}
    		if (i == colNum)
    		{
    			colNameList += newColumn + " " +columnType.get(i) ;
    			newColList += newColumn;
    			origColList += columnName.get(i);
    		}    			
    		else
    		{
    			colNameList += columnName.get(i) + " " +columnType.get(i);
        		newColList += columnName.get(i);
        		origColList += columnName.get(i);
    		}
    	}               	
        boolean renamed = false, copied = false;
        try {                   	
        	String q2 = "ALTER TABLE " + tableName + " RENAME TO " + tempTable + ";";
        	db.execSQL(q2);
        	renamed = true;
        	
        	String q3 = "CREATE TABLE IF NOT EXISTS " + tableName + " (" + colNameList +");";           	
        	db.execSQL(q3);
        	
        	// Columns pair up by position between the insert list and the select list, so the
        	// renamed column receives the old column's values.
        	String q4 = "INSERT INTO " + tableName + "(" + newColList + ") SELECT " + origColList + " FROM " + tempTable + ";";
        	db.execSQL(q4);
        	copied = true;
        	
        } catch (SQLiteException e) {
        	AppLogger.log.error("Could not create or Open the database");
        } finally {
			try {
				String q5 = "DROP TABLE " + tempTable + ";";		
				if (renamed && !copied) {
					// the copy failed: the new table goes and the old one, with its rows, takes its name back
					db.execSQL("DROP TABLE IF EXISTS " + tableName + ";");
					q5 = "ALTER TABLE " + tempTable + " RENAME TO " + tableName + ";";
				}
				// Failures of the drop or of the restore are only logged, leaving the tables as
				// they stand.
				db.execSQL(q5);
			} catch (Exception e1) {
				AppLogger.log.error(e1.getMessage());
			}
		}
    }

    /**
     * Runs one migration step per version. current goes from oldVersion + 1 up to newVersion, and
     * each value runs its case, so upgrading from 2 to 5 runs cases 3, 4 and 5 in that order.
     * Versions without a case, such as 1 or anything above 5, change nothing. A call whose
     * newVersion is not above oldVersion does nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLogger.log.info("onUpgrade oldVersion: " + oldVersion + " newVersion: " + newVersion);
        if (newVersion > oldVersion) {            
        	final int VERSION_2 = 2;
            final int VERSION_3 = 3;
            final int VERSION_4 = 4;
            final int VERSION_5 = 5;
            int current = oldVersion;
            while (current < newVersion) {
                // current is incremented before the switch, so the case for oldVersion itself
                // never runs.
                current++;
                switch (current) {
                    // Rebuilds log, sms_log and topuplog and drops contacts. The order matters:
                    // the second log rebuild expects the time column that the first one keeps, and
                    // the sms_log rebuild copies the type column added just before it.
                    case VERSION_2:
                    {
                        AppLogger.log.info("migrating to version 2");
                        ArrayList<String> colName = new ArrayList<String>();
                        ArrayList<String> colType = new ArrayList<String>();
                        colName.add("_id"); colType.add("integer primary key autoincrement");
                    	colName.add("number"); colType.add("text not null");
                    	// The alternating calls leave colName as _id, number, type, time,
                    	// duration, with colType holding the matching five types.
                    	ColumnListUtil.addColumns(colName, "type", colType, "integer not null", "time");
                    	ColumnListUtil.addColumns(colType, "integer not null", colName, "duration", "integer not null");
                    	// Keeps only these five columns of log and drops any others.
                    	recreateTable(db, "log", colName , colType);
                    	                    	
                        addColumn(db, "sms_log", "type", "integer not null", "0");
                        
                        colName.clear();
                        colType.clear();
                        colName.add("_id"); colType.add("integer primary key autoincrement");
                    	colName.add("number");
                    	ColumnListUtil.addColumns(colType, "text not null", colName ,"type", "integer not null");
                    	ColumnListUtil.addColumns(colName, "time", colType, "integer not null", "duration");
                    	colType.add("integer not null");
                    	// Index 3 is time, so log ends up with a date column filled from time.
                    	recreateTableWithColumn(db, "log", colName , colType, 3, "date");
                    		                    	
                    	colName.clear();
                        colType.clear();
                        colName.add("_id"); colType.add("integer primary key autoincrement");
                    	colName.add("number");
                    	ColumnListUtil.addColumns(colType, "text not null", colName ,"time", "integer not null");
                    	// The lists come out as _id, number, time, content, type, and index 2,
                    	// time, becomes date.
                    	ColumnListUtil.addColumns(colName, "content", colType, "text not null", "type");
                    	colType.add("integer not null");
                    	recreateTableWithColumn(db, "sms_log", colName , colType, 2, "date");     
                    	
                    	colName.clear();
                        colType.clear();
                        colName.add("_id"); colType.add("integer primary key autoincrement");
                    	colName.add("topupid");
                    	// The lists come out as _id, topupid, number, amount, status, time, and
                    	// index 5, time, becomes date.
                    	ColumnListUtil.addColumns(colType, "integer not null", colName ,"number", "text not null");	
                    	ColumnListUtil.addColumns(colName, "amount", colType, "text not null default 0", "status");
                    	ColumnListUtil.addColumns(colType, "integer not null", colName, "time", "integer not null");
                    	recreateTableWithColumn(db, "topuplog", colName , colType, 5, "date");  
                    	
                    	try
                    	{                    	
                        // A missing contacts table makes this throw; the error is logged and the
                        // migration continues.
                        final String dropContacts = "DROP TABLE contacts;";
                        db.execSQL(dropContacts);
                    	}
                    	catch(SQLiteException e)
                    	{
                    		AppLogger.log.error(e.getMessage());
                    	}
                    }
                    break;

                    // Adds subscriber.name and messages.received, seeds received from each row's
                    // date, then rebuilds messages to the nine-column layout that onCreate uses.
                    case VERSION_3:
                    {
                        AppLogger.log.info("migrating to version 3");
                        addColumn(db, "subscriber", "name", "text", "''");
                        // The add and the copy share one try, so if the ALTER fails, for example
                        // because received already exists, the UPDATE is skipped too and the error
                        // is only printed.
                        try
                        {
                        	db.execSQL("ALTER TABLE messages ADD COLUMN received integer not null DEFAULT 0;");
                        	db.execSQL("UPDATE messages SET received = date;");
                        }
                    	catch(Exception e)
                    	{
                    		e.printStackTrace();
                    	}
                        
                        ArrayList<String> colName = new ArrayList<String>();
                        ArrayList<String> colType = new ArrayList<String>();
                        colName.add("callerid"); colType.add("text primary key");
                    	colName.add("_id"); colType.add("integer default 100");
                    	// These calls give callerid, _id, number, messagetype, deliverystatus,
                    	// date, messagecontent, notification, received, each paired with its type.
                    	ColumnListUtil.addColumns(colName, "number", colType, "text not null", "messagetype");
                    	ColumnListUtil.addColumns(colType, "integer not null default 2", colName ,"deliverystatus", "integer not null default 1");
                    	ColumnListUtil.addColumns(colName, "date", colType, "integer not null", "messagecontent");
                    	ColumnListUtil.addColumns(colType, "text not null", colName, "notification", "integer");
                    	colName.add("received"); colType.add("integer not null");
                    	                    
                    
                    	recreateTable(db, "messages", colName , colType);
                        break;                      
                    }
                    // Creates the two group tables if they are missing and moves subscriber to a
                    // layout that includes subscriberimagehash.
                    case VERSION_4:
                    {
                    	AppLogger.log.info("migrating to version 4");
                    	db.execSQL( "create table if not exists group_table("
                                + "groupid text primary key, "
                                + "groupname text, number text not null, creator integer default 0, member integer default 1)");
                        
                        db.execSQL( "create table if not exists group_messages(callerid text " 
                                + " primary key, _id integer default 100, "
                                + "groupid text not null"
                                + ", number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1"
                                + ", date integer not null, messagecontent text not null, notification integer, received integer not null)");
                    	ArrayList<String> colName = new ArrayList<String>();
                        ArrayList<String> colType = new ArrayList<String>();
                    	
                    	// Unlike most steps, these temp_sub statements are not wrapped in a try,
                    	// so a failure propagates out of onUpgrade. SQLiteOpenHelper runs
                    	// onUpgrade inside a transaction, so the whole upgrade then rolls back.
                    	db.execSQL("create table temp_sub(_id integer, number text primary key not null, name text,"
                                + " lookup_key text not null, presencestate integer not null default "
                                + "4, presencenote text,subscriberimagehash text)");
                    	
                       // subscriberimagehash is not selected from the old table, so it starts null
                       // in every copied row.
                       db.execSQL("INSERT INTO temp_sub (_id, number, name, lookup_key, presencestate, presencenote) SELECT _id, number, name, lookup_key, presencestate, presencenote from subscriber");
                    
                       db.execSQL("DROP TABLE subscriber");
                       db.execSQL("ALTER TABLE temp_sub RENAME TO subscriber");
                       
                       // The lists describe the same seven columns and types as temp_sub, and the
                       // rebuild copies every one of them by name.
                       colName.add("_id"); colType.add("integer");
                      	colName.add("number"); colType.add("text primary key not null");
                    	ColumnListUtil.addColumns(colName, "name", colType, "text", "lookup_key");	
                    	ColumnListUtil.addColumns(colType, "text not null", colName, "presencestate", "integer not null default 4");	
                    	ColumnListUtil.addColumns(colName, "presencenote", colType, "text", "subscriberimagehash");
                    	colType.add("text");
                    	recreateTable(db, "subscriber", colName , colType);
                    	break;
                    } 
                    // Adds log.mininsec with default 60; an error, such as one for a column that
                    // already exists, is printed and ignored.
                    case VERSION_5:
	                {
	                	AppLogger.log.info("migrating to version 5");
	                	
	                	try{
	                	db.execSQL("ALTER TABLE log ADD COLUMN mininsec integer default 60;");
	                	}catch(Exception e){e.printStackTrace();}
	                	break;
	                }                   
                }
            }
        }
    }
}
