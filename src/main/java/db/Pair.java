/*
 * Mutable holder pairing an integer id with a text label.
 */
package db;

public class Pair {
	public int id;
	public String label;
}
