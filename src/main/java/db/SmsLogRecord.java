package db;

public class SmsLogRecord {
	public String number;
	public String name;
    public long date;
    public short type = 1;
}
