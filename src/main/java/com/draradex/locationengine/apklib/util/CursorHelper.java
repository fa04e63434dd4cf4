/*
 * Static helpers that turn missing columns and SQL NULLs into null or 0 when reading, and a null
 * string into NULL when binding.
 */
package com.draradex.locationengine.apklib.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * Null-safe cursor reads and statement binds. A missing column (-1) or a SQL NULL reads as null or
 * 0, and a null string binds as NULL.
 */
public final class CursorHelper {

	private CursorHelper() {
	}

	public static String getString(Cursor cursor, int index) {

		// getColumnIndex returns -1 for an unknown column; testing the index first keeps isNull
		// from being called with it.
		return (index < 0 || cursor.isNull(index)) ? null : cursor.getString(index);
	}

	public static double getDouble(Cursor cursor, int index) {

		// A NULL and a stored 0 both read as 0, so callers cannot tell them apart.
		return (index < 0 || cursor.isNull(index)) ? 0d : cursor.getDouble(index);
	}

	public static int getInt(Cursor cursor, int index) {

		return (index < 0 || cursor.isNull(index)) ? 0 : cursor.getInt(index);
	}

	public static long getLong(Cursor cursor, int index) {

		return (index < 0 || cursor.isNull(index)) ? 0L : cursor.getLong(index);
	}

	public static void bindString(SQLiteStatement statement, int index, String value) {

		if (value == null) {

			statement.bindNull(index);
		}
		else {

			statement.bindString(index, value);
		}
	}

	/**
	 * The bind overloads pick the bind by argument type; the String one keeps the null-to-NULL
	 * mapping.
	 */
	public static void bind(SQLiteStatement statement, int index, String value) {

		bindString(statement, index, value);
	}

	public static void bind(SQLiteStatement statement, int index, double value) {

		// Primitives cannot be null, so they bind directly.
		statement.bindDouble(index, value);
	}

	public static void bind(SQLiteStatement statement, int index, long value) {

		statement.bindLong(index, value);
	}
}
