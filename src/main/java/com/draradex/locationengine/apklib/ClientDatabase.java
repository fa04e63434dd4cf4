/*
 * Keeps the engine's clients in a SQLite file so they outlive the process. Each (type,
 * package_name) pair has one client row, kept unique by an index, and its request values are
 * stored as name/value rows in tags under the same pair. One shared instance owns a writable
 * connection opened at construction. queryClients and findClient rebuild ApiRequest objects
 * through readClient, which runs a second query for each client's tags. saveClient rewrites only
 * the tags; the caller writes the client row. The schema is at version 1, and onUpgrade leaves
 * existing tables as they are.
 */
package com.draradex.locationengine.apklib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.draradex.locationengine.apklib.model.ApiRequest;
import com.draradex.locationengine.apklib.model.ClientKey;
import com.draradex.locationengine.apklib.util.CursorHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The engine's clients in SQLite, so they survive the process: a client row per (type, package)
 * with its receiver class, and its request values as tags rows.
 */
public final class ClientDatabase {

	/**
	 * The single shared instance, created lazily under the class lock in getInstance.
	 */
	static ClientDatabase instance;

	final ClientOpenHelper helper;

	public final SQLiteDatabase database;

	private ClientDatabase(Context context) {

		this.helper = new ClientOpenHelper(context);
		// On first use, getWritableDatabase creates the file and runs onCreate. If the database
		// cannot be opened, the exception leaves getInstance and instance stays null, so the next
		// call tries again.
		this.database = this.helper.getWritableDatabase();
		return;
	}

	/**
	 * The context is used only on the first call, like GeofenceDatabase.getInstance.
	 */
	public static synchronized ClientDatabase getInstance(Context context) {

		// Later calls ignore their context and return the first instance.
		if (instance == null) {

			instance = new ClientDatabase(context);
		}

		return instance;
	}

	/**
	 * Every stored client whose type is one of the given types, with its values.
	 */
	public Map<ClientKey, ApiRequest> queryClients(String[] types) {

		Map<ClientKey, ApiRequest> result = new HashMap<>();
		// Builds one "?" per type so each type is bound as an argument instead of being spliced
		// into the SQL. For types {"a", "b"} this gives "?, ?", and the clause becomes "type in
		// (?, ?)". An empty array gives "in ()", which SQLite treats as matching no row.
		StringBuilder marks = new StringBuilder();

		for (int i = 0; i < types.length; i++) {

			marks.append(i == 0 ? "?" : ", ?");
		}

		Cursor cursor = database.rawQuery("select type, package_name, receiver_class from client where type in (" + marks + ")", types);

		try {

			while (cursor.moveToNext()) {

				ApiRequest request = readClient(database, cursor);
				result.put(request.getKey(), request);
			}
		}
		finally {

			// The finally block closes the cursor even when readClient throws partway through.
			cursor.close();
		}

		return result;
	}

	/**
	 * The stored client with its values, or null.
	 */
	public static ApiRequest findClient(SQLiteDatabase database, ClientKey key) {

		// The unique index on (type, package_name) allows at most one row here, so only the first
		// row is read.
		Cursor cursor = database.rawQuery("select type, package_name, receiver_class from client where type = ? and package_name = ?", new String[] { key.type, key.packageName });

		try {

			return cursor.moveToNext() ? readClient(database, cursor) : null;
		}
		finally {

			cursor.close();
		}
	}

	/**
	 * Replaces the stored values of the request's client; the caller writes the client row.
	 */
	public static void saveClient(SQLiteDatabase database, ApiRequest request) {

		// Clears every existing tag of the client first, so names missing from the new params do
		// not remain from an earlier save.
		SQLiteStatement statement = database.compileStatement("delete from tags where type = ? and package_name = ?");

		try {

			CursorHelper.bindString(statement, 1, request.type);
			CursorHelper.bindString(statement, 2, request.packageName);
			statement.execute();
		}
		finally {

			statement.close();
		}

		// With params null, the client is left with no stored values after the delete.
		if (request.params != null) {

			statement = database.compileStatement("insert into tags (type, package_name, name, value) values (?, ?, ?, ?)");

			try {

				// One compiled insert is reused for every entry; each round of binds replaces the
				// previous values before executeInsert. The delete and these inserts are atomic
				// only if the caller has opened a transaction.
				for (Map.Entry<String, String> param : request.params.entrySet()) {

					CursorHelper.bindString(statement, 1, request.type);
					CursorHelper.bindString(statement, 2, request.packageName);
					CursorHelper.bindString(statement, 3, param.getKey());
					CursorHelper.bindString(statement, 4, param.getValue());
					statement.executeInsert();
				}
			}
			finally {

				statement.close();
			}
		}

		return;
	}

	static ApiRequest readClient(SQLiteDatabase database, Cursor cursor) {

		ApiRequest request = new ApiRequest();
		// Columns are found by name, so this works with either caller's select as long as it
		// includes these three columns.
		request.type = CursorHelper.getString(cursor, cursor.getColumnIndex("type"));
		request.packageName = CursorHelper.getString(cursor, cursor.getColumnIndex("package_name"));
		request.receiverClass = CursorHelper.getString(cursor, cursor.getColumnIndex("receiver_class"));

		// Runs one extra query per client, so reading N clients costs N + 1 queries.
		Cursor tags = database.rawQuery("select name, value from tags where type = ? and package_name = ?", new String[] { request.type, request.packageName });

		try {

			while (tags.moveToNext()) {

				request.setProperty(CursorHelper.getString(tags, 0), CursorHelper.getString(tags, 1));
			}
		}
		finally {

			tags.close();
		}

		return request;
	}

	static final class ClientOpenHelper extends SQLiteOpenHelper {

		ClientOpenHelper(Context context) {

			// Holds the application context rather than the caller's. The file name and version 1
			// are fixed.
			super(context.getApplicationContext(), "DraradexClientDatabase.db", null, 1);
			return;
		}

		@Override
		public final void onCreate(SQLiteDatabase database) {

			// The unique index on client makes a second row for the same (type, package_name) fail
			// to insert. The tags index is not unique, so one client can have many tags.
			database.execSQL("create table client (_id integer primary key autoincrement, type text, package_name text, receiver_class text)");
			database.execSQL("create unique index client_type_package_name_idx on client(type, package_name)");
			database.execSQL("create table tags (_id integer primary key autoincrement, type text, package_name text, name text, value text)");
			database.execSQL("create index tags_type_package_name_idx on tags(type, package_name)");
			return;
		}

		@Override
		public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

			return;
		}
	}
}
