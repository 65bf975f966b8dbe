/*
 * Mutable holder for one message's fields, with public access and the shown numeric defaults.
 */
package db;

public class MessageRecord {
	public String number;
	public String callerId;
	public short messageType = 0;
	public short deliveryStatus = 0;
	public short priority = 100;
	public long date;
	public String content;
	public String groupId;
}
