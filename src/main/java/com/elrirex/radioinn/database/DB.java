/*
 * Holds the column names shared by the three tables, which Tables uses to build its schema, and
 * small SQL helpers. The database classes use escapeString to build where clauses and closeQuietly
 * to release cursors.
 */
package com.elrirex.radioinn.database;

import android.database.Cursor;

public class DB {
	
	public static final int ERR = -1;
	
	public static final String	COLUMN_EPISODE_ID		= "episode_id";
	public static final String	COLUMN_EPISODE_TYPE		= "episode_type";
	public static final String	COLUMN_EPISODE_POSITION	= "episode_position";
	public static final String	COLUMN_EPISODE_TITLE	= "episode_title";
	public static final String	COLUMN_EPISODE_DESC		= "episode_desc";
	public static final String	COLUMN_EPISODE_DATE		= "episode_date";
	public static final String	COLUMN_EPISODE_BOOKMARK	= "bookmark";
	public static final String	COLUMN_EPISODE_DURATION	= "episode_duration";
	public static final String	COLUMN_EPISODE_LAST_ACCESS	= "episode_last_access";

	public static final String	COLUMN_DOWNLOAD_DATE		= "download_date";
	public static final String	COLUMN_DOWNLOAD_STATUS		= "download_status";
	public static final String	COLUMN_DOWNLOAD_URL			= "download_url";
	public static final String	COLUMN_DOWNLOAD_PROGRESS	= "download_progress";

	/**
	 * The podcast table and the episode table both use this name; on an episode row it holds the
	 * feed URL of the podcast it belongs to.
	 */
	public static final String	COLUMN_PODCAST_URL		= "url";
	public static final String	COLUMN_PODCAST_TITLE	= "podcast_title";
	public static final String	COLUMN_PODCAST_OWNER	= "podcast_owner";
	public static final String	COLUMN_PODCAST_ARTWORK	= "artwork";

	public static final String	COLUMN_LAST_EPISODE	= "last_episode";
	public static final String	COLUMN_LAST_PUBDATE	= "last_pubdate";
		
	/**
	 * Adds single quotes around the value without escaping quotes inside it. For example,
	 * wrap("abc") gives 'abc'; escapeString handles inner quotes.
	 */
	public static String wrap(String string) {
		return "'" + string + "'";
	}

	/**
	 * Doubles each single quote, as SQL string literals require. For example, O'Neil becomes
	 * O''Neil, which reads back as O'Neil inside quotes.
	 */
	public static String escapeString(String s) {
		return s.replaceAll("'", "''");
	}

	/**
	 * A null cursor is skipped, so callers can pass the result of a query that failed and returned
	 * null.
	 */
	public static void closeQuietly(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}

}
