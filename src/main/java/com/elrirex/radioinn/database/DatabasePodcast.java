/*
 * Stores subscribed podcasts, keyed by feed URL. Two static caches are kept beside the table: a
 * presence map from an integer id to a flag, filled from the table when the single instance is
 * created, and a row count. insert and delete update the map and reset the count to -1, so size()
 * counts again on its next call. sort rewrites the whole table in list order on a background
 * thread.
 */
package com.elrirex.radioinn.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseBooleanArray;

import com.elrirex.radioinn.data.Podcast;

import java.util.ArrayList;

public class DatabasePodcast extends DatabaseHelper{
	
	private static volatile DatabasePodcast	instance;
	/**
	 * insert and delete key this by Math.abs(url.hashCode()), and the seed keys it by getId().
	 * Both must give the same number for exist(int) to agree with the table. Reads and writes hold
	 * its lock, as sort writes it from its own thread.
	 */
	private static volatile SparseBooleanArray exist;
	/**
	 * -1 means unknown; size() fills it in on demand.
	 */
	private static volatile int size = -1;

	public static DatabasePodcast get(Context context) {
		if (instance == null) {
			synchronized (DatabasePodcast.class) {
				if (instance == null) {
					instance = new DatabasePodcast(context);
					// The map is seeded from the current rows, keyed by getId(), before the lock
					// is released.
					exist = new SparseBooleanArray();
					ArrayList<Podcast> list = instance.list();
					for (Podcast podcast : list) {
						exist.put(podcast.getId(), true);
					}
				}
			}
		}
		return instance;
	}

	private DatabasePodcast(Context context) {
		super(context);
	}

	/**
	 * Escapes and quotes the URL. For example, a'b gives url='a''b', and a null url gives
	 * url='null'.
	 */
	private String where(String url) {
		return String.format("%s='%s'", Tables.Podcast.URL, url == null ? null : DB.escapeString(url));
	}

	public boolean insert(Podcast podcast) {
		return insert(podcast.title, podcast.owner, podcast.url, podcast.artwork);
	}

	public boolean insert(String title, String owner, String url, String artwork) {
		// The count reset and the map entry happen before the row is written and do not depend on
		// its result.
		size = -1;
		synchronized (exist) {
			// url must not be null, since hashCode is called on it.
			exist.put(Math.abs(url.hashCode()), true);
		}
		ContentValues values = new ContentValues();
		values.put(Tables.Podcast.PODCAST_TITLE, title);
		values.put(Tables.Podcast.PODCAST_OWNER, owner);
		values.put(Tables.Podcast.URL, url);
		values.put(Tables.Podcast.ARTWORK, artwork);
		return insert(Tables.TABLE_PODCAST, values);
	}

	public void delete(String url) {
		size = -1;
		synchronized (exist) {
			// Sets the id to false instead of removing it; exist(id) reads false either way.
			exist.put(Math.abs(url.hashCode()), false);
		}
		delete(Tables.TABLE_PODCAST, where(url));
	}

	public boolean exist(int id) {
		synchronized (exist) {
			// Ids that were never stored read false, the SparseBooleanArray default.
			return exist.get(id);
		}
	}

	/**
	 * Returns the podcast built from the first matching row, or null when there is none.
	 */
	public Podcast get(String url) {
		Podcast podcast = null;
		Cursor cursor = select(Tables.TABLE_PODCAST, new String[] {Tables.Podcast.PODCAST_TITLE, Tables.Podcast.PODCAST_OWNER, Tables.Podcast.URL, Tables.Podcast.ARTWORK, Tables.Podcast.LAST_EPISODE, Tables.Podcast.LAST_PUBDATE}, where(url), null);
		if (cursor != null && cursor.moveToNext()) {
			podcast = new Podcast(cursor);
		}
		DB.closeQuietly(cursor);
		return podcast;
	}

	public ArrayList<Podcast> list() {
		String[] columns = new String[] {Tables.Podcast.PODCAST_TITLE, Tables.Podcast.PODCAST_OWNER, Tables.Podcast.URL, Tables.Podcast.ARTWORK, Tables.Podcast.LAST_EPISODE, Tables.Podcast.LAST_PUBDATE};
		ArrayList<Podcast> list = new ArrayList<Podcast>();
		Cursor cursor = select(Tables.TABLE_PODCAST, columns, null, null);
		while (cursor != null && cursor.moveToNext()) {
			list.add(new Podcast(cursor));
		}
		DB.closeQuietly(cursor);
		return list;
	}

	/**
	 * Returns at once while a new thread does the work, so the caller gets no result. In one
	 * transaction the table is emptied and each podcast is written again in list order.
	 */
	public void sort(final ArrayList<Podcast> list) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					getAdapter().beginTransaction();
					// A null where clause deletes every row.
					getAdapter().delete(Tables.TABLE_PODCAST, null, null);
					for (Podcast podcast : list) {
						// Calls insert(Podcast), so the presence map and the size cache are
						// updated too. insert leaves out the last episode, which is put back.
						insert(podcast);
						// Restores the last-episode fields, which insert(Podcast) does not write.
						updateLastEpisode(podcast.url, podcast.lastEpisode, podcast.lastPubdate);
					}
					getAdapter().setTransactionSuccessful();
					getAdapter().endTransaction();
				}
				catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Cached count. insert and delete reset it, including the inserts that sort makes.
	 */
	public int size() {
		if (size < 0) {
			size = size(Tables.TABLE_PODCAST);
		}
		return size;
	}

	public void updateArtwork(String url, String artwork) {
		ContentValues values = new ContentValues();
		values.put(Tables.Podcast.ARTWORK, artwork);
		update(Tables.TABLE_PODCAST, where(url), values);
	}
	
	/**
	 * Sets both fields on the podcast row; a URL with no row changes nothing.
	 */
	public void updateLastEpisode(String url, String lastEpisode, String lastPubdate) {
		ContentValues values = new ContentValues();
		values.put(Tables.Podcast.LAST_EPISODE, lastEpisode);
		values.put(Tables.Podcast.LAST_PUBDATE, lastPubdate);
		update(Tables.TABLE_PODCAST, where(url), values);
	}

}
