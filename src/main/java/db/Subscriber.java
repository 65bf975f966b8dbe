/*
 * Holds one subscriber's fields; equality compares number, name, lookupKey and presenceNote and
 * ignores id.
 */
package db;

public class Subscriber {
	public int id;
	public String number = "";
	public String name = "";
	public String lookupKey = "";
	public String presenceNote = ""; 
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof Subscriber) 
		{
			// A null field on this object throws NullPointerException here, while a null field
			// only on obj makes the result false.
			return (this.number.equals(((Subscriber)obj).number) && 
					this.name.equals(((Subscriber)obj).name) && 
					this.lookupKey.equals(((Subscriber)obj).lookupKey) &&
					this.presenceNote.equals(((Subscriber)obj).presenceNote));
		}
		else
		{
			return false;
		}
	}
}
