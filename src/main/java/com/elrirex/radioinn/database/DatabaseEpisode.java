/*
 * Stores episode rows, one per download URL, and answers queries on them through the generic
 * helpers in DatabaseHelper. Where clauses are built as escaped, quoted string literals: where
 * matches the download URL, podcast matches the podcast URL, and status or statuses match the
 * download state. get(Context) creates one shared instance lazily. A static field caches the
 * result of last(): insert and delete clear it, and updateLastAccess and updatePosition set it to
 * the track passed in, so last() queries only while it is empty.
 */
package com.elrirex.radioinn.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.download.DownloadStatus;

import java.util.ArrayList;

public class DatabaseEpisode extends DatabaseHelper{
	
	/**
	 * Volatile so that the double-checked lock in get never hands out a half-built instance.
	 */
	private static volatile DatabaseEpisode	instance;
	/**
	 * Cache for last(). Null means it has not been loaded yet or has been cleared.
	 */
	private static volatile EpisodeTrack	last;
	/**
	 * The statuses that last() accepts, joined into one OR clause by statuses.
	 */
	private static final int[] PLAYABLE_STATUSES = new int[] {DownloadStatus.STREAMING, DownloadStatus.DONE};
	
	public static DatabaseEpisode get(Context context) {
		if (instance == null) {
			synchronized (DatabaseEpisode.class) {
				if (instance == null) {
					instance = new DatabaseEpisode(context);
				}
			}
		}
		return instance;
	}

	private DatabaseEpisode(Context context) {
		super(context);
	}

	/**
	 * Matches the episode primary key. A null url is formatted as the text null, which gives
	 * download_url='null'.
	 */
	private static String where(String url) {
		return String.format("%s='%s'", Tables.Episode.DOWNLOAD_URL, url == null ? null : DB.escapeString(url));
	}

	/**
	 * Matches every episode of one podcast, so updateArtwork changes all of them in one update.
	 */
	private static String podcast(String url) {
		return String.format("%s='%s'", Tables.Episode.URL, url == null ? null : DB.escapeString(url));
	}
	
	private static String status(int s){
		return String.format("%s=%d", Tables.Episode.DOWNLOAD_STATUS, s);
	}
	
	/**
	 * Adds one equality for each status and joins them with OR. For example, {2, 5} gives
	 * download_status=2 or download_status=5, and an empty array gives an empty string.
	 */
	private static String statuses(int[] statuses){
		StringBuilder sb = new StringBuilder();
		for (int status : statuses){
			if (sb.length() > 0){
				sb.append(" or ");
			}
			sb.append(Tables.Episode.DOWNLOAD_STATUS);
			sb.append("=");
			sb.append(status);
		}
		return sb.toString();
	}
	
	/**
	 * Projection for every query that builds an EpisodeTrack. It leaves out the last-access
	 * column, which is used only for ordering.
	 */
	private String[] columns(){
		return new String[] { Tables.Episode.EPISODE_TITLE, Tables.Episode.EPISODE_DESC, 
				Tables.Episode.EPISODE_DATE, Tables.Episode.EPISODE_TYPE,
				Tables.Episode.EPISODE_DURATION, Tables.Episode.EPISODE_POSITION, 
				Tables.Episode.DOWNLOAD_URL, Tables.Episode.DOWNLOAD_STATUS,
				Tables.Episode.DOWNLOAD_PROGRESS, Tables.Episode.DOWNLOAD_DATE,
				Tables.Episode.URL, Tables.Episode.PODCAST_TITLE,
				Tables.Episode.PODCAST_OWNER, Tables.Episode.ARTWORK };
	}

	/**
	 * Returns false when the row is not written, for example when the download URL, the primary
	 * key, already exists.
	 */
	public boolean insert(EpisodeTrack track) {
		// Clears the cache so that the next last() queries again.
		last = null;
		ContentValues values = new ContentValues();

		values.put(Tables.Episode.EPISODE_TITLE, track.episode.title);
		values.put(Tables.Episode.EPISODE_DESC, track.episode.description);
		values.put(Tables.Episode.EPISODE_DATE, track.episode.date);
		values.put(Tables.Episode.EPISODE_TYPE, track.episode.type);

		values.put(Tables.Episode.DOWNLOAD_URL, track.episode.url);
		values.put(Tables.Episode.DOWNLOAD_STATUS, track.episode.status);
		// Progress starts at 0 and the download date is set to now; list(int[]) sorts on that
		// date.
		values.put(Tables.Episode.DOWNLOAD_PROGRESS, 0);
		values.put(Tables.Episode.DOWNLOAD_DATE, System.currentTimeMillis());
		
		values.put(Tables.Episode.URL, track.podcast.url);
		values.put(Tables.Episode.PODCAST_TITLE, track.podcast.title);
		values.put(Tables.Episode.PODCAST_OWNER, track.podcast.owner);
		values.put(Tables.Episode.ARTWORK, track.podcast.artwork);
		
		// A duration of zero or less is left out, so the column default of 0 applies.
		if (track.episode.duration > 0) {
			values.put(Tables.Episode.EPISODE_DURATION, track.episode.duration);
		}

		return insert(Tables.TABLE_EPISODE, values);
	}

	public void delete(String url) {
		delete(Tables.TABLE_EPISODE, where(url));
		// Cleared after the delete, so the next last() queries again and cannot return the removed
		// row from the cache.
		last = null;
	}

	public boolean exist(String url) {
		return exist(Tables.TABLE_EPISODE, where(url));
	}

	public ArrayList<EpisodeTrack> list() {
		ArrayList<EpisodeTrack> list = new ArrayList<EpisodeTrack>();
		// Sorting on the podcast URL, descending, puts the episodes of each podcast next to each
		// other.
		Cursor cursor = select(Tables.TABLE_EPISODE, columns(), null, Tables.Episode.URL + " DESC");
		while (cursor != null && cursor.moveToNext()) {
			list.add(new EpisodeTrack(cursor));
		}
		DB.closeQuietly(cursor);
		return list;
	}

	public ArrayList<EpisodeTrack> list(int[] statuses) {
		ArrayList<EpisodeTrack> list = new ArrayList<EpisodeTrack>();
		Cursor cursor = select(Tables.TABLE_EPISODE, columns(), statuses(statuses),
				Tables.Episode.DOWNLOAD_DATE + " DESC");
		while (cursor != null && cursor.moveToNext()) {
			list.add(new EpisodeTrack(cursor));
		}
		DB.closeQuietly(cursor);
		return list;
	}
	
	/**
	 * get limits the result to one row, so this is the playable episode with the greatest
	 * last-access time. When no row matches, the cache stays null and the next call queries again.
	 */
	public EpisodeTrack last() {
		if (last == null) {
			Cursor cursor = get(Tables.TABLE_EPISODE, columns(), statuses(PLAYABLE_STATUSES), Tables.Episode.EPISODE_LAST_ACCESS + " DESC");
			if (cursor != null) {
				if (cursor.moveToNext()) {
					last = new EpisodeTrack(cursor);
				}
			}
			DB.closeQuietly(cursor);
		}
		return last;
	}

	/**
	 * The download URL is unique, so at most one row matches. The loop keeps the row it read and
	 * returns null when there is none.
	 */
	public EpisodeTrack get(String url) {
		EpisodeTrack track = null;
		Cursor cursor = get(Tables.TABLE_EPISODE, columns(), where(url), null);
		while (cursor != null && cursor.moveToNext()) {
			track = new EpisodeTrack(cursor);
		}
		DB.closeQuietly(cursor);
		return track;
	}
	
	/**
	 * Returns 0 when no row matches or the query fails; getPosition below works the same way.
	 */
	public int getProgress(String url) {
		int progress = 0;
		Cursor cursor = find(Tables.TABLE_EPISODE, where(url));
		if (cursor != null && cursor.moveToNext()) {
			progress = cursor.getInt(cursor.getColumnIndex(Tables.Episode.DOWNLOAD_PROGRESS));
		}
		DB.closeQuietly(cursor);
		return progress;
	}
	
	public int getPosition(String url) {
		int position = 0;
		Cursor cursor = find(Tables.TABLE_EPISODE, where(url));
		if (cursor != null && cursor.moveToNext()) {
			position = cursor.getInt(cursor.getColumnIndex(Tables.Episode.EPISODE_POSITION));
		}
		DB.closeQuietly(cursor);
		return position;
	}

	public int size() {
		return size(Tables.TABLE_EPISODE);
	}
	
	public void updateArtwork(String url, String artwork) {
		ContentValues values = new ContentValues();
		values.put(Tables.Episode.ARTWORK, artwork);
		update(Tables.TABLE_EPISODE, podcast(url), values);
	}
	
	/**
	 * Caches the track for last() without reading it back. It also stamps the current time, so
	 * later ordering by last access puts this row first.
	 */
	public void updateLastAccess(EpisodeTrack track) {
		last = track;
		ContentValues values = new ContentValues();
		values.put(Tables.Episode.EPISODE_LAST_ACCESS, System.currentTimeMillis());
		update(Tables.TABLE_EPISODE, where(track.episode.url), values);
	}
	
	/**
	 * Writes the playback position and the last-access time in a single update.
	 */
	public void updatePosition(EpisodeTrack track, int position) {
		last = track;
		ContentValues values = new ContentValues();
		values.put(Tables.Episode.EPISODE_POSITION, position);
		values.put(Tables.Episode.EPISODE_LAST_ACCESS, System.currentTimeMillis());
		update(Tables.TABLE_EPISODE, where(track.episode.url), values);
	}
	
	public void updateDuration(String url, int duration) {
		ContentValues values = new ContentValues();
		values.put(Tables.Episode.EPISODE_DURATION, duration);
		update(Tables.TABLE_EPISODE, where(url), values);
	}
	
	public void updateProgress(String url, int progress) {
		ContentValues values = new ContentValues();
		values.put(Tables.Episode.DOWNLOAD_PROGRESS, progress);
		update(Tables.TABLE_EPISODE, where(url), values);
	}

	public void updateStatus(String url, int status) {
		ContentValues values = new ContentValues();
		values.put(Tables.Episode.DOWNLOAD_STATUS, status);
		update(Tables.TABLE_EPISODE, where(url), values);
	}

}
