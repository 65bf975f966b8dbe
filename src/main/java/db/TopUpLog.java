/*
 * Mutable holder for one top-up record, with public fields and no behavior.
 */
package db;

public class TopUpLog {
	public long date;
	public int topUpId;
	public String number;
	public String  amount;
	public int status;
}
