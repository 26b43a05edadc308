/*
 * Event payload types posted on the app's event bus while podcast feeds load and artwork arrives.
 * FeedLoader.onLoaded posts Podcasts with the category position it was handed, so a subscriber can
 * route the list to the matching tab. MyEpisodeFragment subscribes to Artworked only to redraw its
 * rows.
 */
package com.elrirex.radioinn.event;

import com.elrirex.radioinn.data.Podcast;

import java.util.ArrayList;

public class Feed {

    public static class Bookmark {

        public boolean checked;

        public Bookmark(boolean isChecked) {
            checked = isChecked;
        }
    }

    public static class Podcasts {

        /**
         * Index of the category in the list given to FeedLoader.updates, passed through unchanged.
         */
        public int position;
        public ArrayList<Podcast> podcasts;

        public Podcasts(int pos, ArrayList<Podcast> list) {
            position = pos;
            podcasts = list;
        }
    }

    public static class Artworked {

        public String url;
        public String path;

        public Artworked(final String url, final String path) {
            this.url = url;
            this.path = path;
        }
    }

    public static class AddConfirmed {

        public Podcast podcast;

        public AddConfirmed(final Podcast podcast) {
            this.podcast = podcast;
        }
    }

    public static class ParseMore {

        public int start;
        public int count;

        public ParseMore(final int start, final int count) {
            this.start = start;
            this.count = count;
        }
    }

    public static class ParseComplete {

        public Podcast podcast;

        public ParseComplete(final Podcast podcast) {
            this.podcast = podcast;
        }
    }

    /**
     * Carries no fields, so the event type alone is the signal; ArtworkFailed below works the same
     * way.
     */
    public static class ParseFailed {

    }

    public static class ArtworkFailed {

    }
}
