/*
 * Base class for the table classes. It opens the SQLite file, creates or extends the schema, and
 * wraps insert, delete, update and query so that runtime errors are printed and reported as false,
 * zero or a null cursor instead of being thrown. One writable handle is kept in a static field and
 * shared by every subclass instance; getAdapter reopens it when it is missing or closed. The query
 * helpers return open cursors, which the caller must close.
 */
package com.elrirex.radioinn.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elrirex.radioinn.alarm.Alarm;

public abstract class DatabaseHelper extends SQLiteOpenHelper{

	private static final String DATABASE = "radioinn";
	private static final String DB_NAME = DATABASE + ".db";
	private static final int DB_VERSION = 5;

	/**
	 * Static, so the podcast and episode classes share one connection.
	 */
	private static volatile SQLiteDatabase adapter;
	private Context mContext;

	public SQLiteDatabase getAdapter() {
		if ((adapter == null) || (adapter.isOpen() == false)) {
			adapter = getWritableDatabase();
		}
		return adapter;
	}
	
	/**
	 * Skips null and already closed cursors.
	 */
	public void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	/**
	 * Each upgrade reruns createTable. The CREATE statements use IF NOT EXISTS and addColumn
	 * catches the error for a column that already exists, so only missing tables and columns are
	 * added.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(newVersion > oldVersion){
			createTable(db);
		}
	}

	/**
	 * On a new database the CREATE statements already hold the three later columns, so each
	 * addColumn call fails, and the error is printed and ignored.
	 */
	void createTable(SQLiteDatabase db) {
		db.execSQL(Tables.PODCAST_CREATE);
		db.execSQL(Tables.EPISODE_CREATE);
		db.execSQL(Tables.BOOKMARK_CREATE);
		addColumn(db, Tables.TABLE_PODCAST,  Tables.Podcast.LAST_EPISODE, "TEXT DEFAULT NULL");
		addColumn(db, Tables.TABLE_PODCAST,  Tables.Podcast.LAST_PUBDATE, "TEXT DEFAULT NULL");
		addColumn(db, Tables.TABLE_EPISODE,  Tables.Episode.EPISODE_LAST_ACCESS, "INTEGER NOT NULL DEFAULT 0");

		// Register new alarm for update
		if (Alarm.useAutoUpdate(mContext)) {
			Alarm.register(mContext);
		}
	}

	public static void addColumn(SQLiteDatabase db, String table, String column, String type) {
		try {
			db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * SQLiteDatabase.insert returns the new row id, or -1 on failure, so only an id of zero or
	 * more counts as inserted.
	 */
	protected boolean insert(String table, ContentValues values) {
		boolean inserted = false;
		try {
			if (getAdapter().insert(table, null, values) > -1) {
				inserted = true;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return inserted;
	}

	/**
	 * True when the where clause matches at least one row; a failed query gives false. The finally
	 * block closes the cursor on every path.
	 */
	protected boolean exist(String table, String where) {
		boolean exist = false;

		Cursor res = null;
		try {
			res = getAdapter().query(table, null, where, null, null, null, null);
			if (res != null) {
				if (res.getCount() > 0) {
					exist = true;
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			closeCursor(res);
		}
		return exist;
	}

	protected void delete(String table, String where) {
		try {
			getAdapter().delete(table, where, null);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only if at least one row changed; no matching row and an error both give false.
	 */
	protected boolean update(String table, String where, ContentValues values) {
		boolean updated = false;
		try {
			if (getAdapter().update(table, values, where, null) > 0) {
				updated = true;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return updated;
	}

	/**
	 * Selects every column. Returns null on error; otherwise the caller owns the cursor.
	 */
	protected Cursor find(String table, String where) {
		Cursor cursor = null;
		try {
			cursor = getAdapter().query(table, null, where, null, null, null, null);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return cursor;
	}

	/**
	 * The limit "1" returns at most the first row in the given order.
	 */
	protected Cursor get(String table, String[] columns, String where, String order) {
		Cursor cursor = null;
		try {
			cursor = getAdapter().query(false, table, columns, where, null, null, null, order, "1");
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return cursor;
	}

	/**
	 * The argument named selection is passed as the ORDER BY clause of the query.
	 */
	protected Cursor select(String table, String[] columns, String where, String selection) {
		Cursor cursor = null;
		try {
			cursor = getAdapter().query(table, columns, where, null, null, null, selection);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return cursor;
	}

	/**
	 * Counts rows by loading a cursor over every row; gives 0 if the query fails.
	 */
	public int size(String table) {
		int size = 0;
		Cursor cursor = select(table, null, null, null);
		if (cursor != null) {
			size = cursor.getCount();
		}

		DB.closeQuietly(cursor);

		return size;

	}

}
