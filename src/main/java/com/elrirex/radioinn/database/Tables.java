/*
 * Defines the schema of the three tables. Each CREATE statement is built from the column names in
 * the nested classes, which point to the constants in DB, so a column name is defined in one
 * place. Every statement uses IF NOT EXISTS, so DatabaseHelper can run them on both create and
 * upgrade. The table classes use the nested classes to build where clauses, projections and
 * content values.
 */
package com.elrirex.radioinn.database;

public class Tables {

	public static final String TABLE_PODCAST           = "podcast";
	/**
	 * Podcast rows are keyed by feed URL, so inserting the same URL a second time fails.
	 */
	public static final String PODCAST_CREATE =
		" CREATE TABLE IF NOT EXISTS " + TABLE_PODCAST + " (" +
		"  " + Tables.Podcast.URL + " TEXT DEFAULT NULL," +  // Primary Key
		"  " + Tables.Podcast.PODCAST_TITLE + " TEXT DEFAULT NULL," +
		"  " + Tables.Podcast.PODCAST_OWNER + " TEXT DEFAULT NULL," +
		"  " + Tables.Podcast.ARTWORK + " TEXT DEFAULT NULL," +
		"  " + Tables.Podcast.LAST_EPISODE + " TEXT DEFAULT NULL," +
		"  " + Tables.Podcast.LAST_PUBDATE + " TEXT DEFAULT NULL," +
		" \tPRIMARY KEY (" + Tables.Podcast.URL + ")" +
		"  ) ";

	public static class Podcast {
		public static final String URL             = DB.COLUMN_PODCAST_URL;
		public static final String PODCAST_TITLE   = DB.COLUMN_PODCAST_TITLE;
		public static final String PODCAST_OWNER   = DB.COLUMN_PODCAST_OWNER;
		public static final String ARTWORK         = DB.COLUMN_PODCAST_ARTWORK;
		public static final String LAST_EPISODE    = DB.COLUMN_LAST_EPISODE;
		public static final String LAST_PUBDATE      = DB.COLUMN_LAST_PUBDATE;
	}

	public static final String TABLE_EPISODE           = "episode";
	/**
	 * Episode rows are keyed by download URL, and the podcast title, owner, artwork and feed URL
	 * are stored on each episode row as well. The integer columns are NOT NULL with defaults, so a
	 * row inserted without duration, position or last access gets 0 for each.
	 */
	public static final String EPISODE_CREATE =
		" CREATE TABLE IF NOT EXISTS " + TABLE_EPISODE + " (" +
		"  " + Tables.Episode.EPISODE_TITLE + " TEXT DEFAULT NULL," +
		"  " + Tables.Episode.EPISODE_DESC + " TEXT DEFAULT NULL," +
		"  " + Tables.Episode.EPISODE_DATE + " TEXT DEFAULT NULL," +
		"  " + Tables.Episode.EPISODE_TYPE + " INTEGER NOT NULL DEFAULT 0," +
		"  " + Tables.Episode.EPISODE_DURATION + " INTEGER NOT NULL DEFAULT 0," +
		"  " + Tables.Episode.EPISODE_POSITION + " INTEGER NOT NULL DEFAULT 0," +
		"  " + Tables.Episode.EPISODE_LAST_ACCESS + " INTEGER NOT NULL DEFAULT 0," +
		"  " + Tables.Episode.DOWNLOAD_URL + " TEXT DEFAULT NULL," +  // Primary Key
		"  " + Tables.Episode.DOWNLOAD_STATUS + " INTEGER NOT NULL DEFAULT 1," +
		"  " + Tables.Episode.DOWNLOAD_PROGRESS + " INTEGER NOT NULL DEFAULT 0," +
		"  " + Tables.Episode.DOWNLOAD_DATE + " INTEGER NOT NULL DEFAULT 0," +
		"  " + Tables.Episode.URL + " TEXT DEFAULT NULL," +
		"  " + Tables.Episode.PODCAST_TITLE + " TEXT DEFAULT NULL," +
		"  " + Tables.Episode.PODCAST_OWNER + " TEXT DEFAULT NULL," +
		"  " + Tables.Episode.ARTWORK + " TEXT DEFAULT NULL," +
		" \tPRIMARY KEY (" + Tables.Episode.DOWNLOAD_URL + ")" +
		"  ) ";

	/**
	 * URL here is the podcast feed URL column, with the same name as in the podcast table; the
	 * episode's own key is DOWNLOAD_URL.
	 */
	public static class Episode {
		public static final String EPISODE_TITLE   = DB.COLUMN_EPISODE_TITLE;
		public static final String EPISODE_DESC    = DB.COLUMN_EPISODE_DESC;
		public static final String EPISODE_DATE    = DB.COLUMN_EPISODE_DATE;
		public static final String EPISODE_TYPE    = DB.COLUMN_EPISODE_TYPE;
		public static final String EPISODE_DURATION    = DB.COLUMN_EPISODE_DURATION;
		public static final String EPISODE_POSITION    = DB.COLUMN_EPISODE_POSITION;
		public static final String EPISODE_LAST_ACCESS    = DB.COLUMN_EPISODE_LAST_ACCESS;
		public static final String DOWNLOAD_DATE    = DB.COLUMN_DOWNLOAD_DATE;
		public static final String DOWNLOAD_URL    = DB.COLUMN_DOWNLOAD_URL;
		public static final String DOWNLOAD_STATUS = DB.COLUMN_DOWNLOAD_STATUS;
		public static final String DOWNLOAD_PROGRESS = DB.COLUMN_DOWNLOAD_PROGRESS;
		public static final String URL             = DB.COLUMN_PODCAST_URL;
		public static final String PODCAST_TITLE   = DB.COLUMN_PODCAST_TITLE;
		public static final String PODCAST_OWNER   = DB.COLUMN_PODCAST_OWNER;
		public static final String ARTWORK         = DB.COLUMN_PODCAST_ARTWORK;
	}

	public static final String TABLE_BOOKMARK          = "bookmark";
	/**
	 * The key covers both columns, so one episode can have many bookmarks, but each bookmark value
	 * only once.
	 */
	public static final String BOOKMARK_CREATE =
		" CREATE TABLE IF NOT EXISTS " + TABLE_BOOKMARK + " (" +
		"  " + Tables.Bookmark.EPISODE_ID + " INTEGER NOT NULL DEFAULT 0," +  // Primary Key
		"  " + Tables.Bookmark.BOOKMARK + " INTEGER NOT NULL DEFAULT 0," +
		" \tPRIMARY KEY (" + Tables.Bookmark.EPISODE_ID + ", " + Tables.Bookmark.BOOKMARK + ")" +
		"  ) ";

	public static class Bookmark {
		public static final String BOOKMARK        = DB.COLUMN_EPISODE_BOOKMARK;
		public static final String EPISODE_ID      = DB.COLUMN_EPISODE_ID;
	}

}
