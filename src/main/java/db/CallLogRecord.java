package db;

public class CallLogRecord {
	public short priority = 0;
	public long startTime;
    public long elapsed = 0;
    public String name;
    public boolean enabled = false;
    public int minInSec = 60;
    
}
