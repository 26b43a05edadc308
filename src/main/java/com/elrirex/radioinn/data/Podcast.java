/*
 * Models one podcast, built from a search-result JSON object, a database row, a Parcel, plain
 * values or a parsed feed channel. Identity is getId, a hash of the url, or of the title when
 * there is no url. equals and hashCode both use it, so podcasts from different sources compare
 * equal when their urls match. When a local artwork file exists for the url, checkArtworkRefreshed
 * uses its path as artwork in place of the remote address.
 */
package com.elrirex.radioinn.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elrirex.radioinn.parser.core.LObject;
import com.elrirex.radioinn.utils.Path;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Podcast implements Parcelable {

    public String url;
    public String title;
    public String owner;
    public String artwork;

    /**
     * Set only by the cursor constructor, and only when the row has these columns.
     */
    public String lastEpisode;
    public String lastPubdate;

    /**
     * Holds a single fallback artwork address.
     */
    public static final ArrayList<String> NO_IMAGE = new ArrayList<String>() {{
        add("http://is5.mzstatic.com/image/thumb/Music6/v4/00/83/44/008344f6-7d9f-2031-39c1-107020839411/source/600x600bb.jpg");
    }};

    public Podcast(String title, String owner, String url, String artwork) {
        this.title = title;
        this.owner = owner;
        this.url = url;
        this.artwork = artwork;

        // Check if there's refreshed artwork saved in the local storage
        checkArtworkRefreshed();
    }

    /**
     * A missing key throws JSONException, which is printed. Fields read before the missing key
     * keep their values, later ones stay null, and the artwork check is skipped.
     */
    public Podcast(JSONObject json) {
        try {
            this.title = json.getString("collectionName");
            this.owner = json.getString("artistName");
            this.url = json.getString("feedUrl");
            this.artwork = json.getString("artworkUrl600");

            // Check if there's refreshed artwork saved in the local storage
            checkArtworkRefreshed();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Column names must match the query; url, title, owner and artwork are always read.
     */
    public Podcast(Cursor cursor) {
        if (cursor != null) {
            this.url = cursor.getString(cursor.getColumnIndex("url"));
            this.title = cursor.getString(cursor.getColumnIndex("podcast_title"));
            this.owner = cursor.getString(cursor.getColumnIndex("podcast_owner"));
            this.artwork = cursor.getString(cursor.getColumnIndex("artwork"));

            if (cursor.getColumnIndex("last_episode") > 0) {
                this.lastEpisode = cursor.getString(cursor.getColumnIndex("last_episode"));
            }

            if (cursor.getColumnIndex("last_pubdate") > 0) {
                this.lastPubdate = cursor.getString(cursor.getColumnIndex("last_pubdate"));
            }
        }
    }

    public Podcast(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads only title and author from a parsed feed channel, so url stays null and getId falls
     * back to the title.
     */
    public Podcast(LObject rss) {
        this.title = rss.getValue("title");
        this.owner = rss.getValue("author");
    }

    /**
     * Prefers the url as the key. With url null or empty, the title is hashed instead, so two such
     * podcasts with the same title share an id. Math.abs drops the sign of the hash.
     */
    public int getId() {
        String key = title;

        if (!TextUtils.isEmpty(url)) {
            key = url;
        }

        return Math.abs(key.hashCode());
    }

    /**
     * Path.getArtworkPath maps the url to a local file path; when that file exists, the path
     * replaces the artwork address.
     */
    public void checkArtworkRefreshed() {
        // Check if there's refreshed artwork saved in the local storage
        if (!TextUtils.isEmpty(url) && new File(Path.getArtworkPath(url)).exists()) {
            artwork = Path.getArtworkPath(url);
        }
    }

    /**
     * Equal when the ids match; null or a non-Podcast gives false.
     */
    @Override
    public boolean equals(Object object) {
        boolean sameId = false;

        if (object != null && object instanceof Podcast) {
            sameId = this.getId() == ((Podcast) object).getId();
        }

        return sameId;
    }

    /**
     * The id, so podcasts that are equal also hash alike.
     */
    @Override
    public int hashCode() {
        return getId();
    }

    /**
     * Only these four fields are written, in the order readFromParcel reads them, so lastEpisode
     * and lastPubdate are null after a Parcel round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(owner);
        dest.writeString(url);
        dest.writeString(artwork);
    }

    private void readFromParcel(Parcel in) {
        title = in.readString();
        owner = in.readString();
        url = in.readString();
        artwork = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Podcast> CREATOR = new Parcelable.Creator<Podcast>() {

        @Override
        public Podcast createFromParcel(Parcel source) {
            return new Podcast(source);
        }

        @Override
        public Podcast[] newArray(int size) {
            return new Podcast[size];
        }
    };
}
