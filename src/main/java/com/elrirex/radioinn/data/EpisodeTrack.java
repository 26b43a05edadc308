/*
 * Pairs a podcast with one of its episodes so the two travel together through a database row or a
 * Parcel. The cursor constructor reads both from the same row, so the query must supply the
 * columns that Podcast and Episode each read.
 */
package com.elrirex.radioinn.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class EpisodeTrack implements Parcelable {

    public Podcast podcast;
    public Episode episode;

    public EpisodeTrack(Podcast podcast, Episode episode) {
        this.podcast = podcast;
        this.episode = episode;
    }

    /**
     * A null cursor leaves both fields null.
     */
    public EpisodeTrack(Cursor cursor) {
        if (cursor != null) {
            this.podcast = new Podcast(cursor);
            this.episode = new Episode(cursor);
        }
    }

    public EpisodeTrack(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Written as nested Parcelables, podcast then episode, the order readFromParcel reads them
     * back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(podcast, flags);
        dest.writeParcelable(episode, flags);
    }

    private void readFromParcel(Parcel in) {
        // Each read is given the class's own loader so the nested CREATOR can be found.
        this.podcast = in.readParcelable(Podcast.class.getClassLoader());
        this.episode = in.readParcelable(Episode.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<EpisodeTrack> CREATOR = new Creator<EpisodeTrack>() {
        @Override
        public EpisodeTrack createFromParcel(Parcel source) {
            return new EpisodeTrack(source);
        }

        @Override
        public EpisodeTrack[] newArray(int size) {
            return new EpisodeTrack[size];
        }
    };
}
