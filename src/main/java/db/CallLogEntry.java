package db;

public class CallLogEntry {
	public String number;
	public String name;
    public long date;
    public short type = 1;
}
