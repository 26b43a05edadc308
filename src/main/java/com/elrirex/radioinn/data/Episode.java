/*
 * Models one podcast episode, built from a parsed feed item, a database cursor row, a Parcel or
 * plain values. Each constructor sets date and then derives month and day from it. The feed
 * constructor also looks up the stored download record by url to take its status and duration.
 * getId hashes the url, and delete uses that id to broadcast the reset status after removing the
 * file and the database row.
 */
package com.elrirex.radioinn.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.download.DownloadStatus;
import com.elrirex.radioinn.parser.EpisodeParser;
import com.elrirex.radioinn.parser.core.LObject;
import com.elrirex.radioinn.utils.Broadcasting;
import com.elrirex.radioinn.utils.Calendar;
import com.elrirex.radioinn.utils.Path;

import java.io.File;
import java.util.Date;

public class Episode implements Parcelable {

    /**
     * Values for type; setEnclosure sets it from the feed enclosure, otherwise it stays audio.
     */
    public static final int TYPE_AUDIO = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_PDF = 2;
    /**
     * Returned by getId when the url is null or empty.
     */
    public static final int NO_ID = -1;

    public String title;
    /**
     * month and day are derived from date by setDateExtra, not read from the source.
     */
    public String month;
    public String description;
    public String date;
    public int day;
    public String url;
    public int type = TYPE_AUDIO;

    public int progress;
    public int size;
    public int status;
    public int duration;
    public int position;

    /**
     * Order matters: setEnclosure runs first because the url it sets is the key for the database
     * lookup below. An item without an enclosure leaves url null.
     */
    public Episode(Context context, LObject item) {
        setEnclosure(item);
        title = item.getValue("title");
        date = item.getValue("pubdate");

        setDescription(item);
        setDateExtra(date);

        // Set download status
        EpisodeTrack track = DatabaseEpisode.get(context).get(url);
        if (track == null) {
            this.status = DownloadStatus.NONE;
            // -1 marks a duration that is not yet known; the plain-value constructor uses the same
            // marker.
            this.duration = -1;
        } else {
            this.status = track.episode.status;
            this.duration = track.episode.duration;
        }
    }

    /**
     * A null cursor leaves every field at its default. The column names must match those the query
     * selects; month and day are derived after date is read.
     */
    public Episode(Cursor cursor) {
        if (cursor != null) {
            title = cursor.getString(cursor.getColumnIndex("episode_title"));
            description = cursor.getString(cursor.getColumnIndex("episode_desc"));
            date = cursor.getString(cursor.getColumnIndex("episode_date"));
            url = cursor.getString(cursor.getColumnIndex("download_url"));
            progress = cursor.getInt(cursor.getColumnIndex("download_progress"));
            status = cursor.getInt(cursor.getColumnIndex("download_status"));
            type = cursor.getInt(cursor.getColumnIndex("episode_type"));
            duration = cursor.getInt(cursor.getColumnIndex("episode_duration"));
            position = cursor.getInt(cursor.getColumnIndex("episode_position"));
            setDateExtra(date);
        }
    }

    public Episode(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Used for an episode not yet in the store, so status starts at PENDING and duration is
     * unknown.
     */
    public Episode(String title, String description, String date, String url, int type) {
        this.title = title;
        this.description = description;
        this.date = date;
        this.url = url;
        this.type = type;

        // Download status
        this.status = DownloadStatus.PENDING;
        this.duration = -1;

        setDateExtra(date);
    }

    /**
     * The id comes from the url, so two Episode objects with the same url share an id, and
     * EpisodeAdapter.updateStatus updates both.
     */
    public int getId() {
        return TextUtils.isEmpty(url) ? NO_ID : Math.abs(url.hashCode());
    }

    /**
     * Order: the file goes first, since its path needs podcastId and url. The database row
     * follows, then a broadcast tells listeners that this id is back to NONE.
     */
    public void delete(Context context, int podcastId) {
        deleteFile(podcastId);
        DatabaseEpisode.get(context).delete(url);
        Broadcasting.status(context, getId(), DownloadStatus.NONE);
    }

    private void deleteFile(int podcastId) {
        String episodePath = Path.getEpisodePath(podcastId, url);
        File episodeFile = new File(episodePath);

        if (episodeFile.exists()) {
            episodeFile.delete();
        }
    }

    /**
     * Field order here must match readFromParcel exactly, because Parcel values are read back by
     * position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(date);
        dest.writeString(month);
        dest.writeInt(day);
        dest.writeString(url);
        dest.writeInt(type);
        dest.writeInt(size);
        dest.writeInt(duration);
        dest.writeInt(position);
        dest.writeInt(status);
    }

    private void readFromParcel(Parcel in) {
        title = in.readString();
        description = in.readString();
        date = in.readString();
        month = in.readString();
        day = in.readInt();
        url = in.readString();
        type = in.readInt();
        size = in.readInt();
        duration = in.readInt();
        position = in.readInt();
        status = in.readInt();
    }

    /**
     * Uses the Date(String) parser. getMonth is zero-based and is passed as is to
     * Calendar.getMonth, and getDate is the day of the month. An unparsable date throws
     * IllegalArgumentException, which is printed, and month and day keep their previous values.
     */
    private void setDateExtra(String date) {
        if (date != null) {
            try {
                Date parsed = new Date(date);
                month = Calendar.getMonth(parsed.getMonth());
                day = parsed.getDate();
            } catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing enclosure leaves url null, size 0 and type audio.
     */
    private void setEnclosure(LObject item) {
        LObject enclosure = item.getChildObject("enclosure");

        if (enclosure != null) {
            url = enclosure.getValue("url");
            size = EpisodeParser.getSize(enclosure);
            type = EpisodeParser.getType(enclosure);
        }
    }

    /**
     * Falls back to the summary value when description is null or empty.
     */
    private void setDescription(LObject item) {
        description = item.getValue("description");

        if (TextUtils.isEmpty(description)) {
            description = item.getValue("summary");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Episode> CREATOR = new Parcelable.Creator<Episode>() {

        @Override
        public Episode createFromParcel(Parcel source) {
            return new Episode(source);
        }

        @Override
        public Episode[] newArray(int size) {
            return new Episode[size];
        }
    };
}
