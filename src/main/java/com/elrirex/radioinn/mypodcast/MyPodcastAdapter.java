/*
 * Feeds the saved podcasts from DatabasePodcast into a grid of artwork tiles and supports
 * drag-to-reorder through the ItemTouchHelperAdapter and ItemTouchHelperViewHolder hooks. During a
 * drag, onItemMove shifts the entry in the in-memory list one step at a time. When the drag ends,
 * the view holder restores the tile's look and writes the whole list order back with
 * DatabasePodcast.sort. Each holder tracks its action state, so a tap opens the podcast's episodes
 * only when no drag is in progress. When the network is connected, construction also starts an
 * Artworker for each podcast whose artwork URL has the bundled-asset prefix.
 */
package com.elrirex.radioinn.mypodcast;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.database.DatabasePodcast;
import com.elrirex.radioinn.parser.Artworker;
import com.elrirex.radioinn.utils.Beautifier;
import com.elrirex.radioinn.utils.Executor;
import com.elrirex.radioinn.utils.Network;
import com.elrirex.radioinn.utils.Pixar;
import com.elrirex.radioinn.view.helper.ItemTouchHelperAdapter;
import com.elrirex.radioinn.view.helper.ItemTouchHelperViewHolder;
import com.elrirex.radioinn.wrapper.Warhol;

import java.util.ArrayList;

public class MyPodcastAdapter extends RecyclerView.Adapter<MyPodcastAdapter.ViewHolder>
        implements ItemTouchHelperAdapter {

    /**
     * Scale and alpha of a tile at rest and while lifted. A dragged tile grows by 9% and is drawn
     * 85% opaque.
     */
    public static final float SCALE_IDLE = 1f, ALPHA_IDLE = 1f;
    public static final float SCALE_DRAG = 1.09f, ALPHA_DRAG = 0.85f;

    /**
     * MyPodcastFragment implements this and passes the holder to ItemTouchHelper.startDrag.
     */
    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    private Context mContext;
    private int mGridSize;

    private LayoutInflater mInflater;
    private ArrayList<Podcast> mPodcasts;

    public MyPodcastAdapter(Context context) {
        super();
        mInflater = LayoutInflater.from(context);
        // This list comes straight from the database; onItemMove reorders it and onItemClear saves
        // it.
        mPodcasts = DatabasePodcast.get(context).list();

        mGridSize = Beautifier.getGridSize(context);
        mContext = context;

        // Run Artworker for podcasts whose artwork is still a bundled asset.
        if (mPodcasts != null && mPodcasts.size() > 0 && Network.isConnected(context)) {
            for (Podcast podcast : mPodcasts) {
                if (podcast != null) {
                    // Only artwork whose URL has the asset prefix gets an Artworker, one per
                    // podcast, and none run while offline.
                    if (podcast.artwork.startsWith("file:///android_asset")) {
                        new Artworker(context, podcast.url).execute();
                    }
                }
            }
        }
    }

    /**
     * Swaps the list without notifying; callers follow with a notify call, as MyPodcastFragment
     * does.
     */
    public void setPodcastList(ArrayList<Podcast> podcasts) {
        mPodcasts = podcasts;
    }

    public Podcast getPodcast(int position) {
        return (mPodcasts != null) ? mPodcasts.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return (mPodcasts != null) ? mPodcasts.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mInflater.inflate(R.layout.mypodcast_grid_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Podcast podcast = getPodcast(position);

        // The listener is recreated on each bind and captures this position's podcast, so a
        // recycled holder opens the podcast it currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Open episodes if it's not dragging.
                if (holder.actionState == ItemTouchHelper.ACTION_STATE_IDLE)
                    Executor.episodes(mContext, podcast, holder.represent);
            }
        });

        Warhol.load(mContext, holder.represent, podcast.artwork,
                    R.drawable.artwork_placeholder, mGridSize);
        Pixar.rectize(holder.itemView);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Both positions must be inside the list; otherwise the move is ignored and nothing is
        // notified.
        if (mPodcasts != null && mPodcasts.size() > fromPosition
                              && mPodcasts.size() > toPosition) {
            // Example: [A, B, C] moving 0 to 2 removes A to give [B, C], then inserts it at 2 to
            // give [B, C, A]. The shift after removal matches what notifyItemMoved expects.
            mPodcasts.add(toPosition, mPodcasts.remove(fromPosition));
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    @Override
    public void onItemDismiss(int position) {
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements ItemTouchHelperViewHolder {

        public ImageView represent;
        /**
         * Starts idle; the click listener reads it to tell a tap from the end of a drag.
         */
        public int actionState = ItemTouchHelper.ACTION_STATE_IDLE;

        public ViewHolder(View itemView) {
            super(itemView);
            represent = (ImageView) itemView.findViewById(R.id.podcast_artwork);
        }

        @Override
        public void onItemSelected(int actionState) {
            // Every state is recorded, but only the drag state changes the tile's look.
            this.actionState = actionState;

            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                itemView.setAlpha(ALPHA_DRAG);
                itemView.animate().scaleX(SCALE_DRAG).scaleY(SCALE_DRAG).setDuration(240).start();
            }
        }

        @Override
        public void onItemClear() {
            // Only a tile that was being dragged is reset and saved; other states leave the
            // database untouched.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                actionState = ItemTouchHelper.ACTION_STATE_IDLE;
                itemView.setAlpha(ALPHA_IDLE);
                itemView.animate().scaleX(SCALE_IDLE).scaleY(SCALE_IDLE).setDuration(240).start();

                // Persist the new order of podcasts.
                DatabasePodcast database = DatabasePodcast.get(mContext);
                // Saves the adapter's whole current order once per finished drag, not once per
                // move step.
                database.sort(mPodcasts);
            }
        }
    }
}
