/*
 * A RecyclerView playlist of episodes whose download status is DONE or STREAMING, loaded from the
 * database. A local broadcast receiver saves playback positions on some status changes, rebinds
 * single rows on player status and track changes, and reloads the whole list when a download
 * finishes or streaming status changes. EventBus messages update artwork, remove deleted episodes
 * and set the list background's alpha. Receiver and subscriber are registered only while the view
 * is attached. mTracks is shared with the adapter and is replaced by updateTracks.
 */
package com.elrirex.radioinn.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.download.DownloadStatus;
import com.elrirex.radioinn.event.Episode;
import com.elrirex.radioinn.event.EventBus;
import com.elrirex.radioinn.event.Feed;
import com.elrirex.radioinn.event.UI;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class PlayerList extends FrameLayout {
    /**
     * Download statuses passed to the database query that picks which episodes appear in the list.
     */
    private static final int[] STATUSES = {DownloadStatus.DONE, DownloadStatus.STREAMING};
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.elrirex.player.STATUS_CHANGED":
                case "com.elrirex.player.TRACK_CHANGED":
                    if (mPlayListAdapter == null) {
                        return;
                    }

                    int status;
                    int id = intent.getIntExtra("id", -1);
                    Bundle extras = intent.getExtras();
                    status = extras.getInt("status");

                    // For status 2 or 0 the broadcast's position is copied into the matching
                    // in-memory episode, so its row shows where playback stopped without a
                    // database reload.
                    if (status == 2 || status == 0) {
                        int pos = intent.getIntExtra("position", 0);
                        updateLastPosition(id, pos);
                    }

                    // Status is passed as the payload, which lets the adapter do a partial rebind
                    // of that row. An episode not in the list has no row to rebind.
                    int position = getPosition(id);
                    if (position > -1) {
                        mPlayListAdapter.notifyItemChanged(position, status);
                    }
                    break;
                case "DOWNLOAD_STATUS_CHANGED":
                    // Only a finished download changes which episodes qualify, so other download
                    // statuses leave the list alone.
                    if (DownloadStatus.DONE == intent.getIntExtra("status", 1)) {
                        updateTracks();
                    }
                    break;
                case "STREAMING_STATUS_CHANGED":
                    updateTracks();
                    break;
            }
        }
    };
    private RecyclerView mPlayerList;
    private ArrayList<EpisodeTrack> mTracks;
    private PlayerListAdapter mPlayListAdapter;

    public PlayerList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // The list is built once here, and later changes go through updateTracks or the targeted
        // row updates.
        mTracks = DatabaseEpisode.get(getContext()).list(STATUSES);
        mPlayListAdapter = new PlayerListAdapter(getContext(), mTracks);
        mPlayerList = (RecyclerView) findViewById(R.id.player_list);

        // Fixed size lets RecyclerView skip relayout of the view itself when items change.
        mPlayerList.setHasFixedSize(true);
        mPlayerList.addItemDecoration(new PlayerListDecoration(getContext()));
        mPlayerList.setItemAnimator(new DefaultItemAnimator());
        mPlayerList.setLayoutManager(new LinearLayoutManager(getContext()));
        mPlayerList.setAdapter(mPlayListAdapter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, getIntentFilter());
        EventBus.register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        EventBus.unregister(this);
    }

    /**
     * Actions match the cases in mReceiver; an action not listed here never reaches it.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elrirex.player.STATUS_CHANGED");
        filter.addAction("com.elrirex.player.TRACK_CHANGED");
        filter.addAction("DOWNLOAD_STATUS_CHANGED");
        filter.addAction("STREAMING_STATUS_CHANGED");

        return filter;
    }

    private void updateLastPosition(int id, int pos) {
        for (EpisodeTrack track : mTracks) {
            // Every entry with the id is updated, not just the first.
            if (track != null && track.episode != null && track.episode.getId() == id) {
                track.episode.position = pos;
            }
        }
    }

    private void updateTracks() {
        // A fresh list replaces the old one and is handed to the adapter, so the adapter and
        // getPosition keep working on the same list.
        mTracks = DatabaseEpisode.get(getContext()).list(STATUSES);
        if (mPlayListAdapter != null) {
            mPlayListAdapter.setTrackList(mTracks);
            mPlayListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Linear search returning the first index whose episode id matches, or -1 when the list is
     * null, empty or has no match.
     */
    private int getPosition(int episodeId) {
        if (mTracks != null && mTracks.size() > 0) {
            for (int i = 0; i < mTracks.size(); i++) {
                if (mTracks.get(i).episode.getId() == episodeId) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Subscribe
    public void onPodcastArtworkNewed(Feed.Artworked msg) {
        if (mTracks != null && mTracks.size() > 0 && msg != null && msg.url != null) {
            for (EpisodeTrack track : mTracks) {
                // Each track whose podcast url matches the message gets the new artwork path; the
                // adapter is redrawn afterwards either way.
                if (msg.url.equals(track.podcast.url)) {
                    track.podcast.artwork = msg.path;
                }
            }
        }

        if (mPlayListAdapter != null) {
            mPlayListAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onEpisodeDeleted(Episode.Deleted msg) {
        // An id of -1 reloads the whole list; any other id removes only that episode's row.
        if (msg.episodeId == -1) {
            updateTracks();
        } else if (mTracks != null) {
            int pos = getPosition(msg.episodeId);
            if (pos > -1) {
                // Removing from mTracks before notifying keeps the adapter's count in step with
                // the removal it is told about.
                mTracks.remove(pos);
                mPlayListAdapter.notifyItemRemoved(pos);
            }
        }
    }

    @Subscribe
    public void onSwipeAction(UI.ListOpacity msg) {
        // Alpha comes straight from the message and is applied to the list's background drawable.
        mPlayerList.getBackground().setAlpha(msg.alpha);
    }
}
