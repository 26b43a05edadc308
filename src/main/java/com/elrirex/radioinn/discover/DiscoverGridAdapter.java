/*
 * Binds a list of podcasts to grid cells that each show artwork and a bookmark badge. On every
 * bind the badge is shown or hidden by looking the podcast up in DatabasePodcast, and the artwork
 * is loaded through Warhol at a size taken once from Beautifier. Cells are recycled through a
 * ViewHolder kept in the view's tag.
 */
package com.elrirex.radioinn.discover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.database.DatabasePodcast;
import com.elrirex.radioinn.utils.Beautifier;
import com.elrirex.radioinn.utils.Pixar;
import com.elrirex.radioinn.wrapper.Warhol;

import java.util.ArrayList;

public class DiscoverGridAdapter extends BaseAdapter {
    /**
     * Worked out once in the constructor and passed to the image loader for every cell.
     */
    private int mGridSize;

    private LayoutInflater mInflater;
    private ArrayList<Podcast> mPodcasts;

    private Context mContext;
    private DatabasePodcast mDatabase;

    public DiscoverGridAdapter(Context context, ArrayList<Podcast> podcasts) {
        this.mContext = context;
        this.mPodcasts = podcasts;
        this.mInflater = LayoutInflater.from(context);
        this.mDatabase = DatabasePodcast.get(context);
        this.mGridSize = Beautifier.getGridSize(context);
    }

    public void setPodcasts(ArrayList<Podcast> podcasts) {
        // Only swaps the reference; the caller must then call notifyDataSetChanged, as
        // onFeedsUpdated does.
        this.mPodcasts = podcasts;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView is never asked for a cell.
        return mPodcasts != null ? mPodcasts.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mPodcasts != null ? mPodcasts.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup container) {
        Podcast podcast = (Podcast) getItem(position);

        ViewHolder holder;
        // Child views are looked up only when a cell is first inflated; recycled cells reuse the
        // holder stored in their tag.
        if (view == null) {
            view = mInflater.inflate(R.layout.discover_grid_item, container, false);

            holder = new ViewHolder();
            holder.represent = (ImageView) view.findViewById(R.id.podcast_artwork);
            holder.bookmarked = (ImageView) view.findViewById(R.id.podcast_bookmark);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The database is checked on each bind, so a bookmark change shows after
        // notifyDataSetChanged without any other update.
        holder.bookmarked.setVisibility(mDatabase.exist(podcast.getId()) ? View.VISIBLE : View.GONE);

        // Let the image loader do the job :)
        Warhol.load(mContext, holder.represent, podcast.title, podcast.artwork, R.drawable.artwork_placeholder, mGridSize);

        // Make it rectangle
        Pixar.rectize(view);

        // Add current holder to the view
        view.setTag(holder);
        return view;
    }

    private class ViewHolder {
        public ImageView represent;
        public ImageView bookmarked;
    }
}
