/*
 * A mobile-money transaction that ChatDatabase.insertTransferLog stores. Status 1 means success, 0
 * means failed, and any other value is pending.
 */
package db;

public class TransferLogEntry {
	public int transactionId;
	public String number;
	public String amount;
	public int status;
	public long date;

	public TransferLogEntry(int transactionId, String number, String amount, int status, long date) {
		this.transactionId = transactionId;
		this.number = number;
		this.amount = amount;
		this.status = status;
		this.date = date;
	}
}
