/*
 * Supplies rows and sticky section headers for a list of episode tracks, where each header shows
 * the podcast's artwork, title, owner and episode count. getHeaderId keys each row by its podcast
 * id, so runs of adjacent tracks with the same id share one header. getView binds an EpisodeHolder
 * and styles the row's dividers depending on whether the row ends its podcast's run. Selection is
 * kept in a SparseBooleanArray keyed by position: selectView sets it, removeSelection clears it,
 * and every bind reads it back. setEpisodeList swaps the list without notifying, so callers must
 * call notifyDataSetChanged themselves.
 */
package com.elrirex.radioinn.myepisode;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.episode.AbsMyEpisodeListAdapter;
import com.elrirex.radioinn.episode.EpisodeHolder;
import com.elrirex.radioinn.utils.Beautifier;
import com.elrirex.radioinn.utils.Compat;
import com.elrirex.radioinn.utils.Display;
import com.elrirex.radioinn.wrapper.Warhol;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.util.ArrayList;

public class MyEpisodeListAdapter extends AbsMyEpisodeListAdapter implements StickyListHeadersAdapter {

    private Context mContext;
    /**
     * Pixel size passed to Warhol.load when header artwork is loaded.
     */
    private int mGridSize;
    private int mColorPrimary;
    private LayoutInflater mInflater;
    private ArrayList<EpisodeTrack> mTracks;
    /**
     * Positions of selected rows. Only true entries are stored, because selectView deletes a key
     * instead of storing false, so size() equals the number of selected rows.
     */
    private SparseBooleanArray mSelected;

    public MyEpisodeListAdapter(Context context, ArrayList<EpisodeTrack> tracks) {
        super();
        mContext = context;
        mColorPrimary = Compat.color(context, R.color.color_primary);
        mGridSize = Beautifier.getGridSize(context);
        mInflater = LayoutInflater.from(context);
        mSelected = new SparseBooleanArray();
        mTracks = tracks;
    }

    /**
     * Replaces the backing list without notifying, so the caller has to trigger the redraw.
     */
    public void setEpisodeList(ArrayList<EpisodeTrack> tracks) {
        mTracks = tracks;
    }

    public void selectView(int position, boolean value) {
        if (value)
            mSelected.put(position, value);
        else
            mSelected.delete(position);

        notifyDataSetChanged();
    }

    public void removeSelection() {
        // A fresh array rather than clear(), so an array returned earlier by getSelected keeps its
        // old contents.
        mSelected = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Returns the live array, so later selectView calls change what the caller holds until
     * removeSelection replaces it.
     */
    public SparseBooleanArray getSelected() {
        return mSelected;
    }

    /**
     * Counts matching tracks across the whole list, not just the adjacent run, and skips null
     * entries. Each header bind pays one full pass over the list.
     */
    public int getPodcastCount(int podcastId) {
        int count = 0;
        for (EpisodeTrack track : mTracks) {
            if (track != null) {
                if (track.podcast.getId() == podcastId)
                    count++;
            }
        }
        return count;
    }

    public String getDecoratedCount(int podcastId) {
        int count = getPodcastCount(podcastId);

        // Example: 1 gives "1 Episode" and 3 gives "3 Episodes"; zero falls through to the
        // singular form, "0 Episode".
        if (count > 1)
            return count + " Episodes";

        return count + " Episode";
    }

    @Override
    public int getCount() {
        // A null list is reported as zero rows.
        return (mTracks != null) ? mTracks.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (mTracks != null) ? mTracks.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public long getHeaderId(int position) {
        // The podcast id is the header key, so adjacent rows of the same podcast share one sticky
        // header.
        return mTracks.get(position).podcast.getId();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        EpisodeTrack track = (EpisodeTrack) getItem(position);

        HeaderHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.myepisode_list_header, parent, false);
            holder = new HeaderHolder();
            holder.root = convertView;
            holder.wrapper = convertView.findViewById(R.id.myepisode_wrapper);
            holder.artwork = (ImageView) convertView.findViewById(R.id.podcast_artwork);
            holder.title = (TextView) convertView.findViewById(R.id.podcast_title);
            holder.owner = (TextView) convertView.findViewById(R.id.podcast_owner);
            holder.count = (TextView) convertView.findViewById(R.id.podcast_count);
            // The layout's top margin is read once, at inflation, before any position-0 bind can
            // zero it; reused headers restore it from here.
            holder.margin = ((FrameLayout.LayoutParams) holder.wrapper.getLayoutParams()).topMargin;
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }

        // Tag is set on every bind; on a fresh view this is what lets the else branch find the
        // holder on reuse.
        holder.root.setTag(holder);

        // The first header gets no top margin; a header reused below it gets its margin back.
        if (position == 0)
            decorateFirstHeader(holder.wrapper);
        else
            ((FrameLayout.LayoutParams) holder.wrapper.getLayoutParams()).topMargin = holder.margin;

        Warhol.load(mContext, holder.artwork, track.podcast.artwork,
                    R.drawable.artwork_placeholder, mGridSize);

        holder.title.setText(track.podcast.title);
        holder.owner.setText(track.podcast.owner);
        // The count scans all tracks for this podcast's id, not just the rows under this header.
        holder.count.setText(getDecoratedCount(track.podcast.getId()));

        return holder.root;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EpisodeTrack track = (EpisodeTrack) getItem(position);

        EpisodeHolder episodeHolder;
        View divider, lastDivider;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.myepisode_list_item, parent, false);
            divider = convertView.findViewById(R.id.episode_divider);
            lastDivider = convertView.findViewById(R.id.episode_last_divider);
            episodeHolder = new EpisodeHolder(convertView);
        } else {
            episodeHolder = (EpisodeHolder) convertView.getTag();
            divider = convertView.findViewById(R.id.episode_divider);
            lastDivider = convertView.findViewById(R.id.episode_last_divider);
        }

        episodeHolder.bind(track.podcast, track.episode, mColorPrimary);
        episodeHolder.information.setTag(track.episode.getId());

        // The extra divider shows only on a row that ends its podcast's run and is not the list's
        // last row. Example with podcasts A, A, B: position 1 shows it because B follows;
        // positions 0 and 2 hide it, and 2 hides it because it is the final row.
        boolean hide = !isLastInPodcast(position) || (position + 1 == getCount());
        lastDivider.setVisibility((hide) ? View.GONE : View.VISIBLE);

        // Called on every bind because a recycled convertView may still carry another episode's
        // state.
        setProgressView(track.episode.getId(), episodeHolder.progress);
        setPlayingView(track.episode.getId(), episodeHolder.information);
        decorateDivider(divider, position);
        // The background is chosen on each bind from the selection, so a recycled row drops an old
        // highlight.
        convertView.setBackgroundResource(mSelected.get(position) ? R.drawable.item_selected
                                                                  : R.drawable.selector_row_white_bg);
        // The holder is tagged after binding so the next reuse of this view finds it in the else
        // branch.
        convertView.setTag(episodeHolder);

        return convertView;
    }

    /**
     * Zeroes the top margin and reassigns the params so the layout picks up the change.
     */
    private void decorateFirstHeader(View wrapper) {
        FrameLayout.LayoutParams layoutParams
                = (FrameLayout.LayoutParams) wrapper.getLayoutParams();
        layoutParams.topMargin = 0;
        wrapper.setLayoutParams(layoutParams);
    }

    private void decorateDivider(View divider, int position) {
        LinearLayout.LayoutParams layoutParams
                = (LinearLayout.LayoutParams) divider.getLayoutParams();

        // A row ending its podcast's run gets a full 1dp divider in myepisode_divider; other rows
        // get half that height in light_divider. The half uses integer division, so 1dp at 3
        // pixels becomes 1 pixel.
        if (isLastInPodcast(position)) {
            layoutParams.height = Display.dipToPixel(mContext, 1);
            divider.setBackgroundResource(R.color.myepisode_divider);
        } else {
            layoutParams.height = Display.dipToPixel(mContext, 1) / 2;
            divider.setBackgroundResource(R.color.light_divider);
        }

        divider.setLayoutParams(layoutParams);
    }

    /**
     * True when the next track belongs to a different podcast or the position is the last one;
     * false past the end or when the list is null. Example with size 3: position 2 gives true and
     * position 3 gives false.
     */
    private boolean isLastInPodcast(int position) {
        boolean result = false;
        if (mTracks != null) {
            if (mTracks.size() > position + 1) {
                result = mTracks.get(position).podcast.getId() !=
                         mTracks.get(position + 1).podcast.getId();
            } else {
                result = mTracks.size() == position + 1;
            }
        }
        return result;
    }

    /**
     * Cached header views. margin keeps the layout's original top margin so it can be restored
     * after a position-0 bind set it to zero.
     */
    private class HeaderHolder {
        public View root, wrapper;
        public ImageView artwork;
        public TextView title, owner, count;
        public int margin;
    }
}
