/*
 * Wraps one SQLite database file behind a process-wide instance. The constructor registers the msg
 * and category table descriptions, and the helper later uses that list to build the schema for a
 * new file or to migrate an older one. updateRow, insertRow and rawQuery open the database lazily
 * and share the single database field. The static cursor readers turn missing columns and read
 * errors into empty strings or zeros.
 */
package com.lormetix.daysanecdote;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lormetix.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class AppDatabase {

	/**
	 * Null until open() runs; shared by every query and write method.
	 */
	public SQLiteDatabase database;
	public DbOpenHelper dbHelper;
	/**
	 * Registration order is the order in which onCreate creates the tables and inserts their
	 * initial rows.
	 */
	public ArrayList<BaseTable> tables = new ArrayList<>();

	private static AppDatabase instance;

	/**
	 * Synchronized so that concurrent first calls create only one instance; the Context passed on
	 * later calls is ignored.
	 */
	public static synchronized AppDatabase getInstance(Context ctx) {
		if (null == instance) {
			instance = new AppDatabase(ctx);
		}
		return instance;
	}

	private class DbOpenHelper extends SQLiteOpenHelper {
		public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every create statement of every table runs before any initial row is inserted, so a
			// table's rows may rely on all tables existing.
			for (BaseTable t : tables) {
				String[] stms = t.getCreateStatements();
				for (int i = 0; i < stms.length; i++) {
					db.execSQL(stms[i]);
				}
			}
			for (BaseTable t : tables) {
				ArrayList<HashMap<String, String>> rows = t.getInitialRows();
				for (HashMap<String, String> s : rows) {
					// Uses the db handed to onCreate, because the database field is not set until
					// getWritableDatabase returns.
					insertMap(db, t.getTableName(), s);
				}
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The steps are cumulative: a version 1 file runs both blocks and a version 2 file
			// only the second, which brings either one up to the version 3 columns and category
			// table.
			if (oldVersion < 2) {
				db.execSQL("ALTER TABLE msg add column favorite INTEGER");
				db.execSQL("create index idx_favorite on msg (favorite)");
			}
			if (oldVersion < 3) {
				db.execSQL("ALTER TABLE msg add column category INTEGER;");
				db.execSQL("create index idx_category on msg(category);");
				db.execSQL("CREATE TABLE category (_id INTEGER PRIMARY KEY, name TEXT, slug TEXT);");
				db.execSQL("CREATE INDEX idx_category_name on category (name);");
				db.execSQL("CREATE INDEX idx_category_slug on category (slug);");
			}
		}

		/**
		 * SQLiteOpenHelper's default onDowngrade throws, so overriding it lets a file with a
		 * higher version open unchanged.
		 */
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Downgrades are ignored
		}
	}

	public AppDatabase(Context ctx) {
		// Opening is lazy, so the tables registered below are in the list before onCreate can read
		// it.
		dbHelper = new DbOpenHelper(ctx, "anecdote.db", null, 3);

		addTable(new MsgTable(ctx));
		addTable(new CategoryTable(ctx));
	}

	public void updateRow(String tableName, ContentValues values) {
		if (database == null || !database.isOpen()) open();
		String idCol = getIdColumn(tableName);
		// The row is matched by its own id. values must hold the id column of a registered table,
		// or values.get returns null and toString throws NullPointerException.
		database.update(tableName, values, idCol + " = ?", new String[]{values.get(idCol).toString()});
	}

	public BaseTable findTable(String tableName) {
		for (BaseTable t : tables) {
			if (t.getTableName().equals(tableName)) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Returns null when the table name is not registered.
	 */
	public String getIdColumn(String tableName) {
		BaseTable table = findTable(tableName);
		if (null != table) {
			return table.getIdColumn();
		}
		return null;
	}

	public static String getStringColumn(Cursor cur, String field) {
		String s;
		try {
			// For a missing column, getColumnIndex gives -1, getString throws, and the catch
			// returns an empty string; a SQL NULL also becomes an empty string.
			s = cur.getString(cur.getColumnIndex(field));
		} catch (Exception e) {
			Logger.log("Field: " + e.getMessage() + " " + field);
			s = "";
		}
		if (null == s) {
			s = "";
		}
		return s;
	}

	public void open() throws SQLException {
		// The first call may run onCreate or onUpgrade, and a failure to open surfaces as
		// SQLException.
		database = dbHelper.getWritableDatabase();
	}

	public long insertRow(String tableName, ContentValues values) {
		if (database == null || !database.isOpen()) open();
		return database.insert(tableName, null, values);
	}

	public Cursor rawQuery(String query) {
		if (database == null || !database.isOpen()) open();
		Logger.log("SQL: " + query);
		// Takes no bind arguments, so the query must be complete text; the caller owns the
		// returned cursor and must close it.
		return database.rawQuery(query, null);
	}

	public long insertMap(SQLiteDatabase db, String tableName, HashMap<String, String> row) {
		if (db == null || !db.isOpen()) open();

		ContentValues values = new ContentValues();
		String[] ks = {};
		// Passing an empty array makes toArray allocate one sized to the key set, and each value
		// goes in as a string. Returns the new row id, or -1 if SQLite rejects the insert.
		ks = row.keySet().toArray(ks);
		for (String k : ks) {
			values.put(k, row.get(k));
		}
		return db.insert(tableName, null, values);
	}

	public static Long getLongColumn(Cursor cur, String field) {
		long i;
		try {
			// Missing columns and read errors are logged and both return 0.
			i = cur.getLong(cur.getColumnIndex(field));
		} catch (Exception e) {
			Logger.log("Field: " + e.getMessage() + " " + field);
			i = 0;
		}
		return i;
	}

	public static String getStringAt(Cursor cur, int colIndex) {
		// A negative index, such as the -1 that getColumnIndex gives for a missing column, returns
		// "" without touching the cursor.
		if (colIndex < 0) return "";
		String result;
		try {
			result = cur.getString(colIndex);
		} catch (Exception e) {
			Logger.log(e.getMessage() + " index: " + String.valueOf(colIndex));
			result = "";
		}
		if (null == result) {
			result = "";
		}
		return result;
	}

	/**
	 * Perform the given query in transaction
	 *
	 * @param sql to execute
	 * @return true if execution was successful, false - otherwise
	 */
	@SuppressLint("NewApi")
	public boolean execInTransaction(String sql) {
		// Does not open the database itself, so it must already be open. The success flag is set
		// only if execSQL does not throw, and endTransaction in finally then commits or rolls
		// back, also after the catch returns false.
		database.beginTransactionNonExclusive();
		try {
			database.execSQL(sql);
			database.setTransactionSuccessful();
		} catch (SQLException ignored) {
			return false;
		} finally {
			database.endTransaction();
		}
		return true;
	}

	/**
	 * Scans from the first row for a matching _id and returns that row's zero-based position; for
	 * example, ids 7, 3, 9 with id 3 give 1. Returns -1 for a null or empty cursor or when nothing
	 * matches, and leaves the cursor on the match or past the last row.
	 */
	public int findPosition(Cursor cursor, long id) {
		if (null == cursor) {
			return -1;
		}

		int count = -1;
		int idCol;
		int result = -1;
		boolean fnd = false;
		if (cursor.moveToFirst()) {
			count = -1;
			idCol = cursor.getColumnIndex("_id");
			do {
				count++;
				if (cursor.getLong(idCol) == id) {
					fnd = true;
					break;
				}
			} while (cursor.moveToNext());
		}

		if (fnd) result = count;

		return result;
	}

	public boolean addTable(BaseTable table) {
		int count = tables.size();
		tables.add(table);
		int count2 = tables.size();
		if (count2 == (count + 1)) {
			// The new table receives its index in the list: the first one registered gets 0, the
			// second gets 1.
			table.onAdded(count2 - 1);
			return true;
		}
		return false;
	}

	public static long getLongAt(Cursor cur, int colIndex) {
		// A negative index returns 0 without a read; read errors are logged and also give 0.
		if (colIndex < 0) return 0;
		long result = 0;
		try {
			result = cur.getLong(colIndex);
		} catch (Exception e) {
			Logger.log(e.getMessage() + " index: " + String.valueOf(colIndex));
		}
		return result;
	}

	public static int getIntColumn(Cursor cur, String field) {
		int result;
		try {
			// Missing columns and read errors give 0.
			result = cur.getInt(cur.getColumnIndex(field));
		} catch (Exception e) {
			Logger.log("Field: " + e.getMessage() + " " + field);
			result = 0;
		}
		return result;
	}
}
