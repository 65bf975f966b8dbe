/*
 * One call for ChatDatabase.addCallLog; type takes the log.type codes 0 to 3.
 */
package db;

public class CallLogRecord {
	public short type = 0;
	public long date;
    public long duration = 0;
    public String number;
    public boolean enabled = false;
    public int minInSec = 60;
    
}
