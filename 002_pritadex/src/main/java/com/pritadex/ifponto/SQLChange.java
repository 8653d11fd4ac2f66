/*
 * Holds a database number, a version and that version's change strings, all fixed when it is
 * constructed.
 */
package com.pritadex.ifponto;

public class SQLChange {
	public final int version;
	public final String[] changes;
	public final int database;
	
	public SQLChange(int db, int v, String[] c) {
		database = db;
		version = v;
		changes = c;
	}
}
