/*
 * A sent SMS that ChatDatabase.addSmsLog stores; a null content is stored as empty.
 */
package db;

public class SmsLogRecord {
	public String number;
	public String content;
    public long date;
    public short type = 1;
}
