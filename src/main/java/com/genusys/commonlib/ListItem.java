package com.genusys.commonlib;

import android.database.Cursor;

import java.util.HashMap;

/**
 * One row of a list: a contact read from a cursor, or a call log header or call kept as a map.
 */
public class ListItem {
	public String contactId;
	public String displayName;
	public String number;
	public HashMap<String, Object> map;
	/** true for a section header, false for a call row. */
	public boolean isHeader;

	/**
	 * Reads the cursor's current row; a column the cursor does not have leaves its field null.
	 */
	public ListItem(Cursor cursor) {
		contactId = read(cursor, "_id");
		displayName = read(cursor, "display_name");
		number = read(cursor, "data1");
	}

	public ListItem(HashMap<String, Object> map, boolean isHeader) {
		this.map = map;
		this.isHeader = isHeader;
	}

	private static String read(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index < 0 ? null : cursor.getString(index);
	}
}
