/*
 * Mutable holder for one group's fields; creator and member start at 0 and 1.
 */
package db;

public class GroupRecord {
	public String groupId; //primary key
	public String groupName;
	public short creator = 0;
	public short member = 1;
	public long date;

}
