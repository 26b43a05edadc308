/*
 * Holds a podcast's parsed feed items and turns them into Episode objects in batches of up to 20,
 * so a long feed is not built all at once. episodes grows as a prefix of the items in display
 * order, and each batch starts at episodes.size(). loadMore and loadAll work on a background
 * thread and post a Feed.ParseMore with the start and the count added. updateStatus and
 * updateDuration change matching episodes in place. items must be set before any load.
 */
package com.elrirex.radioinn.data;

import android.content.Context;

import com.elrirex.radioinn.event.EventBus;
import com.elrirex.radioinn.event.Feed;
import com.elrirex.radioinn.parser.core.LObject;
import com.elrirex.radioinn.utils.Media;
import com.elrirex.radioinn.utils.Path;

import java.util.ArrayList;

public class EpisodeAdapter {

    /**
     * Batch size for load and loadMore.
     */
    private static final int MAX_ITEM_IN_TERN = 20;

    public String artwork;
    public String description;

    /**
     * True keeps feed order; false walks items from the end, so the list starts with the last
     * item.
     */
    public boolean descending = true;
    public boolean success = false;
    public ArrayList<Episode> episodes = new ArrayList<>();

    /**
     * Throws IndexOutOfBoundsException if no episode has been loaded yet.
     */
    public Episode getLatest() {
        return episodes.get(0);
    }

    /**
     * True while some item still has no Episode.
     */
    public boolean hasMoreEpisodes() {
        return (items != null && episodes != null) && (items.size() > episodes.size());
    }

    // LObject, Item
    public ArrayList<LObject> items;

    /**
     * Builds one batch synchronously on the calling thread and posts no event. Example with 50
     * items, not descending: the first call has start 0 and size 20, and i=0..19 takes items
     * 49..30. The next call starts at 20 and takes items 29..10.
     */
    public void load(Context context) {
        int start = episodes.size();
        int total = items.size();
        int size = Math.min(start + MAX_ITEM_IN_TERN, total);

        for(int i = start; i < size; i++) {
            if (descending) {
                this.episodes.add(new Episode(context, items.get(i)));
            } else {
                this.episodes.add(new Episode(context, items.get(total - i - 1)));
            }
        }
    }

    /**
     * Builds the next batch on a new thread, then posts the range so listeners can refresh. Loads
     * and status updates hold this adapter's lock, so one never sees another's half-done list.
     */
    public void loadMore(final Context context) {
        new Thread() {
            @Override
            public void run() {
                synchronized (EpisodeAdapter.this) {
                    int start = episodes.size();
                    int total = items.size();
                    int size = Math.min(start + MAX_ITEM_IN_TERN, total);
                    for(int i = start; i < size; i++) {
                        if (descending) {
                            episodes.add(new Episode(context, items.get(i)));
                        } else {
                            episodes.add(new Episode(context, items.get(total - i - 1)));
                        }
                    }

                    // Listeners get the index of the first new episode and how many were added,
                    // e.g. ParseMore(20, 20) for the second batch of a 50-item feed.
                    EventBus.post(new Feed.ParseMore(start, size - start));
                }
            }
        }.start();
    }

    /**
     * Like loadMore but with no batch cap: everything from episodes.size() to the last item is
     * built in one pass.
     */
    public void loadAll(final Context context) {
        new Thread() {
            @Override
            public void run() {
                synchronized (EpisodeAdapter.this) {
                    int start = episodes.size();
                    int total = items.size();

                    for(int i = start; i < total; i++) {
                        if (descending) {
                            episodes.add(new Episode(context, items.get(i)));
                        } else {
                            episodes.add(new Episode(context, items.get(total - i - 1)));
                        }
                    }

                    EventBus.post(new Feed.ParseMore(start, total - start));
                }
            }
        }.start();
    }

    /**
     * Updates every episode whose url-derived id matches; no match leaves the list unchanged.
     */
    public synchronized void updateStatus(int episodeId, int status) {
        if (episodes != null && episodes.size() > 0) {
            for(int i = 0; i < episodes.size(); i++) {
                if (episodes.get(i).getId() == episodeId) {
                    episodes.get(i).status = status;
                }
            }
        }
    }

    /**
     * Reads the duration from the downloaded file at the podcast's episode path. This runs on the
     * calling thread while the lock is held.
     */
    public synchronized void updateDuration(int podcastId, int episodeId) {
        if (episodes != null && episodes.size() > 0) {
            for(int i = 0; i < episodes.size(); i++) {
                if (episodes.get(i).getId() == episodeId) {
                    String episodeUri = Path.getEpisodeUri(podcastId, episodes.get(i).url);
                    int duration = Media.getDuration(episodeUri);
                    episodes.get(i).duration = duration;
                }
            }
        }
    }
}
