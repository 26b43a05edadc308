/*
 * Shows the user's saved episodes from DatabaseEpisode in a sticky-header list and keeps the rows
 * current from local broadcasts about downloads and the player, plus bus events. Tapping a row
 * opens episode details. Long-press starts a multi-select action mode whose trash item asks for
 * confirmation, deletes the selected episodes and posts Episode.Deleted. This fragment receives
 * that event itself and reloads the list from the database. The receiver and bus subscription are
 * registered in onCreateView and removed in onDestroyView, so their callbacks run only while the
 * view exists.
 */
package com.elrirex.radioinn.myepisode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.elrirex.radioinn.ActionBarHandler;
import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.download.DownloadStatus;
import com.elrirex.radioinn.event.Episode;
import com.elrirex.radioinn.event.EventBus;
import com.elrirex.radioinn.event.Feed;
import com.elrirex.radioinn.utils.Broadcasting;
import com.elrirex.radioinn.utils.Executor;
import com.elrirex.radioinn.utils.Media;
import com.elrirex.radioinn.utils.Path;
import com.elrirex.radioinn.view.ConfirmDialog;
import com.elrirex.radioinn.view.TraceFragment;
import com.squareup.otto.Subscribe;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.util.ArrayList;

public class MyEpisodeFragment extends TraceFragment {

    private MyEpisodeListAdapter mEpisodeAdapter;
    /**
     * Same list the adapter shows; list positions index straight into it, and updateTrack changes
     * its tracks in place.
     */
    private ArrayList<EpisodeTrack> mMyEpisodeList;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions not matched below are ignored.
            switch (intent.getAction()) {
                case "DOWNLOAD_UPDATE_PROGRESS":
                    // A missing id extra arrives as -1.
                    mEpisodeAdapter.onProgressUpdated(intent.getIntExtra("id", -1),
                            intent.getIntExtra("progress", 0));
                    break;
                case "DOWNLOAD_STATUS_CHANGED":
                    // The stored status is changed first so the redraw below shows it.
                    updateTrack(intent.getIntExtra("id", -1),
                            intent.getIntExtra("status", DownloadStatus.PENDING));
                    mEpisodeAdapter.notifyDataSetChanged();
                    break;
                case "com.elrirex.player.POSITION_UPDATE":
                    int episodeId = intent.getIntExtra("id", 0);
                    int position = intent.getIntExtra("position", 0);
                    mEpisodeAdapter.onPositionUpdated(episodeId, position);
                    break;
                case "com.elrirex.player.STATUS_CHANGED":
                // Both only need the rows redrawn from current data.
                case "com.elrirex.player.TRACK_CHANGED":
                    mEpisodeAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarHandler.setMyEpisode((AppCompatActivity) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_my_episode, container, false);

        StickyListHeadersListView listView = (StickyListHeadersListView) rootView
                .findViewById(R.id.my_episode);
        // Read from the database each time the view is created, so changes made while the view was
        // gone show up.
        mMyEpisodeList = DatabaseEpisode.get(getActivity()).list();
        mEpisodeAdapter = new MyEpisodeListAdapter(getActivity(), mMyEpisodeList);

        listView.setAdapter(mEpisodeAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showEpisodeDetailDialog(position);
            }
        });
        // In this mode a long-press starts the action mode, and the listener below receives each
        // checked-state change.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode,
                                                  int position, long id, boolean checked) {
                if (mEpisodeAdapter != null) {
                    // A row that is downloading is left out of the adapter's selection, which is
                    // what deleteSelected reads, so it cannot be deleted.
                    if (isDownloading(position)) {
                        Toast.makeText(getActivity(),
                                R.string.episode_can_not_delete_while_downloading,
                                Toast.LENGTH_LONG).show();
                    } else {
                        mEpisodeAdapter.selectView(position, checked);
                    }
                }
            }

            @Override
            public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.trash, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                boolean consumed = false;
                if (item.getItemId() == R.id.action_trash) {
                    consumed = true;
                    askDelete(mode);
                }
                // Items other than trash are left unhandled.
                return consumed;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs however the mode ends (confirmed delete, back or close), so the selection
                // never outlives the mode.
                if (mEpisodeAdapter != null) {
                    mEpisodeAdapter.removeSelection();
                }
            }
        });

        if (mMyEpisodeList == null || mMyEpisodeList.size() == 0) {
            rootView.findViewById(R.id.my_episode_empty).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.my_episode_empty).setVisibility(View.GONE);
        }

        // Matching unregister calls are in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, Broadcasting.myEpisodeFilter());
        EventBus.register(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        EventBus.unregister(this);
    }

    private void showEpisodeDetailDialog(int position) {
        EpisodeTrack track = mMyEpisodeList.get(position);
        Executor.episodeDetails(getActivity(), track.podcast, track.episode);
    }

    // status 2: download in progress
    private boolean isDownloading(int position) {
        return DownloadStatus.RUNNING == mMyEpisodeList.get(position).episode.status;
    }

    /**
     * Updates every track with a matching id, since the loop does not stop at the first match.
     */
    private void updateTrack(int episodeId, int status) {
        if (mMyEpisodeList != null) {
            for (EpisodeTrack track : mMyEpisodeList) {
                if (track.episode.getId() == episodeId) {
                    track.episode.status = status;
                    // status 8: file is on disk, read its duration
                    if (DownloadStatus.DONE == status) {
                        String path = Path.getEpisodePath(track.podcast.getId(), track.episode.url);
                        // The path is built from the podcast id and episode URL, the same inputs
                        // the download uses for its file location.
                        track.episode.duration = Media.getDuration(path);
                    }
                }
            }
        }
    }

    /**
     * Cancelling leaves the action mode and selection open; confirming deletes and then ends the
     * mode, which clears the selection.
     */
    private void askDelete(final ActionMode mode) {
        new ConfirmDialog(getActivity(), R.string.delete_podcast_alert, new ConfirmDialog.OnConfirmListener() {
            @Override
            public void onConfirmed() {
                deleteSelected();
                mode.finish();
            }
        }).show();
    }

    /**
     * SparseBooleanArray.get returns false for unset positions, so only rows marked selected are
     * deleted.
     */
    private void deleteSelected() {
        SparseBooleanArray selectedViews = mEpisodeAdapter.getSelected();
        for (int i = 0; i < mMyEpisodeList.size(); i++) {
            if (selectedViews.get(i)) {
                final EpisodeTrack track = mMyEpisodeList.get(i);
                track.episode.delete(getActivity(), track.podcast.getId());
            }
        }
        // Posted without an id, leaving DELETE_BUNDLE, so subscribers reload the whole list
        // instead of removing single entries.
        EventBus.post(new Episode.Deleted());
    }

    @Subscribe
    public void onPodcastArtworkNewed(final Feed.Artworked artworked) {
        if (mEpisodeAdapter != null) {
            mEpisodeAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onEpisodesDeleted(final Episode.Deleted deleted) {
        mMyEpisodeList = DatabaseEpisode.get(getActivity()).list();
        mEpisodeAdapter.setEpisodeList(mMyEpisodeList);
        mEpisodeAdapter.removeSelection();
        getView().findViewById(R.id.my_episode_empty)
                .setVisibility(mMyEpisodeList.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getScreenName() {
        return "my_episode";
    }
}
