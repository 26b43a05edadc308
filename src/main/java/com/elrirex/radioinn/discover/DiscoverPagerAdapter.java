/*
 * Provides one page per category, each holding a GridView over that category's podcast list in
 * mFeeds. setFeeds replaces a category's list, and updateArtwork rewrites artwork paths in every
 * list. instantiateItem builds a new grid adapter from the current list and tags the grid through
 * getTag, so the fragment can find it later. Tapping a cell opens its episode listing through
 * Executor.
 */
package com.elrirex.radioinn.discover;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.utils.Executor;

import java.util.ArrayList;
import java.util.Locale;

public class DiscoverPagerAdapter extends PagerAdapter {
    private Context mContext;

    /**
     * Indexed by page position and filled with one empty list per page in the constructor, so any
     * position below the size has a slot.
     */
    private ArrayList<ArrayList<Podcast>> mFeeds;
    private LayoutInflater mInflater;

    public DiscoverPagerAdapter(Context context, int size) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        // Initialize empty holders for all sections
        mFeeds = new ArrayList<>();
        for (int i = 0; i < size; i++) mFeeds.add(new ArrayList<Podcast>());
    }

    public void setFeeds(int position, ArrayList<Podcast> feeds) {
        // The position must be below the size given to the constructor, or ArrayList.set throws
        // IndexOutOfBoundsException.
        mFeeds.set(position, feeds);
    }

    public void updateArtwork(String url, String path) {
        // Every podcast whose url matches gets the new path, in every category. The Podcast
        // objects are changed in place, so grid adapters that hold the same lists see the change.
        for (ArrayList<Podcast> collection : mFeeds) {
            for (Podcast podcast : collection) {
                if (podcast != null && podcast.url != null && podcast.url.equals(url)) {
                    podcast.artwork = path;
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mFeeds != null ? mFeeds.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its root view, as returned by instantiateItem.
        return object == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Initialize the necessary content view
        View itemView = mInflater.inflate(R.layout.discover_page_item, container, false);
        // The grid adapter keeps the list that is current at this moment; a later setFeeds reaches
        // it only if the fragment also calls setPodcasts.
        final DiscoverGridAdapter gridAdapter = new DiscoverGridAdapter(mContext, mFeeds.get(position));
        GridView grid = (GridView) itemView.findViewById(R.id.selected_grid);
        // For example, page 0 gets the tag "discover_0", which the fragment uses to find this
        // grid.
        grid.setTag(getTag(position));
        grid.setAdapter(gridAdapter);

        // Configure the onItemClickListener for current grid
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Here position is the grid cell, not the page. The count is checked first so that
                // getItem is never asked for a missing item.
                if (gridAdapter.getCount() > position) {
                    Podcast podcast = (Podcast) gridAdapter.getItem(position);
                    ImageView artwork = (ImageView) view.findViewById(R.id.podcast_artwork);
                    // Execute for episode listing
                    Executor.episodes(mContext, podcast, artwork);
                }
            }
        });

        // Add the page into the view pager
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same root view that instantiateItem added and returned.
        container.removeView((View) object);
    }

    // Makes the adapter always refreshed
    @Override
    public int getItemPosition(Object object) { return POSITION_NONE; }

    /**
     * Generates a tag used to reference the grid within the current view
     * pager.
     * @param position of the current page view {@code int}
     * @return tag string {@code String}
     */
    public static String getTag(int position) {
        // Locale.US keeps the digits in ASCII on every device locale, so getTag(3) always gives
        // "discover_3" and the tags set on grids match the tags used to search for them.
        return String.format(Locale.US, "discover_%d", position);
    }
}
