/*
 * Adds two entries to the first list and one to the second, so alternating calls build parallel
 * column-name and column-type lists.
 */
package db;

import java.util.ArrayList;

public final class ColumnListUtil {
	
	public static void addColumns(ArrayList<String> leftList,  String leftEntry, 
			ArrayList<String> rightList , String rightEntry, String colName)
	{
		leftList.add(leftEntry);
		rightList.add(rightEntry);
		leftList.add(colName);
	}
}
