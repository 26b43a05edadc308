/*
 * Shows one podcast's episode list, loads it from cache or the network once the entry transition
 * ends, and keeps each row in step with download, streaming and player broadcasts. onCreate wires
 * the views, registers the local broadcast receiver and the event bus, and starts a background
 * color pick. That color tints the status bar, refresher, scrim, bookmark button and list adapter.
 * Parsed results arrive in onParseComplete, which replaces mEpisode and re-points the list
 * adapter, and then starts a network load when the shown data came from cache. Scrolling to the
 * end asks mEpisode for the remaining episodes, and onFeedMored inserts the new rows; onDestroy
 * undoes both registrations.
 */
package com.elrirex.radioinn.episode;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.Episode;
import com.elrirex.radioinn.data.EpisodeAdapter;
import com.elrirex.radioinn.database.DatabasePodcast;
import com.elrirex.radioinn.download.DownloadStatus;
import com.elrirex.radioinn.event.EventBus;
import com.elrirex.radioinn.event.Feed;
import com.elrirex.radioinn.parser.Artworker;
import com.elrirex.radioinn.parser.EpisodeParser;
import com.elrirex.radioinn.streaming.StreamingStatus;
import com.elrirex.radioinn.utils.Broadcasting;
import com.elrirex.radioinn.utils.Display;
import com.elrirex.radioinn.utils.Executor;
import com.elrirex.radioinn.utils.Pixar;
import com.elrirex.radioinn.view.sap.CustomShareActionProvider;
import com.elrirex.radioinn.wrapper.BugTrace;
import com.elrirex.radioinn.wrapper.Tracer;
import com.elrirex.radioinn.wrapper.Warhol;
import com.squareup.otto.Subscribe;

/**
 * As an EpisodeParser.OnParseListener, it receives parse results in onParseComplete and failures
 * in onLoadEpisodesFailed.
 */
public class EpisodeActivity extends AbsEpisodeActivity implements EpisodeParser.OnParseListener {
    private EpisodeListAdapter mEpisodeAdapter;
    private SwipeRefreshLayout mEpisodeRefresher;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private ImageView mArtwork;
    private FloatingActionButton mBookmark;
    private TextView mTitle;
    /**
     * Mirrors whether a database row exists for this podcast; it is read in onCreate and flipped
     * in onBookmarked after the database write.
     */
    private boolean mBookmarked;
    private LinearLayoutManager mLayoutManager;
    private CustomShareActionProvider mShareActionProvider;
    /**
     * Starts as a fresh EpisodeAdapter whose episodes list backs the list adapter until a
     * successful parse replaces the whole object.
     */
    private EpisodeAdapter mEpisode = new EpisodeAdapter();

    /**
     * Routes local broadcasts to per-row updates, keyed by the "id" extra, so only the affected
     * episode row is redrawn.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while there is no list adapter are dropped.
            if (mEpisodeAdapter == null) return;

            // A missing id extra becomes -1, which is passed through to the adapter calls
            // unchanged.
            int id = intent.getIntExtra("id", -1);
            switch (intent.getAction()) {
                case "DOWNLOAD_UPDATE_PROGRESS":
                    mEpisodeAdapter.refreshProgress(id, intent.getIntExtra("progress", 0));
                    break;
                case "DOWNLOAD_STATUS_CHANGED":
                    int status = intent.getIntExtra("status", DownloadStatus.PENDING);
                    // On a finished download the duration is stored before the status update and
                    // the refresh, so the redrawn row shows both.
                    if (DownloadStatus.DONE == status) {
                        mEpisode.updateDuration(mPodcast.getId(), id);
                    }
                    mEpisode.updateStatus(id, status);
                    mEpisodeAdapter.refresh(id);
                    break;
                case "STREAMING_STATUS_CHANGED":
                    // Any streaming broadcast marks the episode STREAMING; the duration extra is
                    // applied only when the status extra equals STATUS_REFRESH.
                    mEpisode.updateStatus(id, DownloadStatus.STREAMING);
                    if (StreamingStatus.STATUS_REFRESH == intent.getIntExtra("status", -1))
                        mEpisodeAdapter.setDuration(id, intent.getIntExtra("duration", 0));
                    mEpisodeAdapter.refresh(id);
                    break;
                case "com.elrirex.player.TRACK_CHANGED": // no break; intended
                case "com.elrirex.player.STATUS_CHANGED":
                    mEpisodeAdapter.refresh(id);
                    break;
                case "com.elrirex.player.POSITION_UPDATE":
                    mEpisodeAdapter.refreshPosition(id, intent.getIntExtra("position", 0));
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_episode);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // False when there is no intent or no "transition" extra; the value is handed to
        // addTransitionListener.
        boolean needsTransition = getIntent() != null ?
                getIntent().getBooleanExtra("transition", false) : false;

        // The bookmark state depends only on whether the database holds this podcast id.
        mBookmarked = DatabasePodcast.get(this).exist(mPodcast.getId());
        mBookmark = (FloatingActionButton) findViewById(R.id.fab_bookmark);
        mBookmark.setImageResource(mBookmarked ? R.drawable.fab_bookmarked : R.drawable.fab_bookmark);
        mBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBookmarked();
            }
        });

        mEpisodeRefresher = (SwipeRefreshLayout) findViewById(R.id.episode_refresher);
        mEpisodeRefresher.setColorSchemeResources(R.color.refresh_progress);
        // Pull-to-refresh is disabled, so the spinner appears only when code turns it on during
        // loads.
        mEpisodeRefresher.setEnabled(false);

        mLayoutManager = new LinearLayoutManager(this);
        // The adapter starts on the list inside the current mEpisode. onParseComplete swaps
        // mEpisode and must re-point the adapter with setEpisodeList.
        mEpisodeAdapter = new EpisodeListAdapter(this, mPodcast, mEpisode.episodes);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.episodes);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getResources()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(mEpisodeAdapter);
        // Loads the rest of the feed when the last item comes into view.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Nothing is loaded when mEpisode reports no more episodes, or while the shown
                // list came from cache.
                if (!mEpisode.hasMoreEpisodes() || isFromCache()) return;

                int visible = mLayoutManager.getChildCount();
                int total = mLayoutManager.getItemCount();
                int start = mLayoutManager.findFirstVisibleItemPosition();

                // Example: 8 visible children starting at position 42 with 50 items gives 8 + 42 =
                // 50 >= 50, so loading starts.
                if (visible + start >= total) {
                    if (!mEpisodeRefresher.isRefreshing()) {
                        mEpisodeRefresher.setRefreshing(true);
                    }
                    mEpisode.loadAll(getBaseContext());
                    // The listener removes itself, so later scrolls in this activity never call
                    // loadAll again.
                    recyclerView.setOnScrollListener(null);
                }
            }
        });

        mCollapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
        mCollapsingToolbarLayout.setContentScrimResource(R.color.color_primary);
        // A blank title keeps the collapsing layout from showing text, because mTitle, faded by
        // title(), carries the podcast name.
        mCollapsingToolbarLayout.setTitle(" ");

        mArtwork = (ImageView) findViewById(R.id.episode_artwork);
        mTitle = (TextView) findViewById(R.id.episode_title);
        mTitle.setText(mPodcast.title);

        // tinting runs asynchronously, title attaches the fade listener, and the transition
        // listener ends in onTransitionEnd, which starts the episode load.
        tinting();
        title();
        addTransitionListener(mArtwork, mPodcast, needsTransition);
        registerForContextMenu(mArtwork);

        // Registered after mEpisodeAdapter exists, so handled broadcasts have rows to update.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, Broadcasting.episodeFilter());

        Tracer.metric(this, "Metrics", "Podcast-rank", mPodcast.title);
        BugTrace.extra("podcast", mPodcast.title);

        EventBus.register(this);
    }

    @Override
    public void onTransitionEnd() {
        // The bookmark button bounces first, and the episode load waits until the entry transition
        // has finished.
        Pixar.jelly(mBookmark, 1.15f);
        loadEpisodes();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        EventBus.unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // finishAfterTransition lets the shared-element return animation run before the
                // activity closes.
                ActivityCompat.finishAfterTransition(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void loadEpisodes(String podcastURL) {
        super.loadEpisodes(podcastURL);

        // The spinner is placed at the configured end offset before refreshing starts.
        int offset = (int) getResources().getDimension(R.dimen.episode_swipe_refresh_offset_end);
        mEpisodeRefresher.setProgressViewOffset(false, 0, offset);
        mEpisodeRefresher.setRefreshing(true);
    }

    @Override
    public void onParseComplete(EpisodeAdapter episodes) {
        // A null or unsuccessful parse leaves the current list and share intent untouched, but the
        // cache check below still runs.
        if (episodes != null && episodes.success) {
            Intent intent = Executor.getKakaoIntent(this,
                    getString(R.string.share_podcast_kakao, mPodcast.title),
                    episodes.artwork);
            // The share intent is set only when a share provider exists.
            if (mShareActionProvider != null) {
                mShareActionProvider.setShareIntent("com.kakao.talk", intent);
            }

            if (mEpisodeRefresher.isRefreshing()) {
                mEpisodeRefresher.setRefreshing(false);
            }
            // The list adapter still points at the old list, so it must be re-pointed before
            // notifyDataSetChanged.
            mEpisode = episodes;
            mEpisodeAdapter.setEpisodeList(mEpisode.episodes);
            mEpisodeAdapter.notifyDataSetChanged();
        }
        // A result that came from cache is shown first, then replaced by a network load of the
        // same feed URL.
        if (isFromCache()) {
            loadEpisodes(mPodcast.url);
        }
    }

    @Override
    public String getPodcastURL() {
        // Null when no podcast is set.
        return (mPodcast != null) ? mPodcast.url : null;
    }

    @Override
    public void onLoadEpisodesFailed(String error) {
        if (mEpisodeRefresher.isRefreshing()) {
            mEpisodeRefresher.setRefreshing(false);
        }
        Toast.makeText(this, R.string.episode_load_failed, Toast.LENGTH_LONG).show();
    }

    private void loadEpisodes() {
        // Uses the cached feed when one exists for this URL; otherwise fetches it, which also
        // shows the spinner.
        if (isEpisodesCached(mPodcast.url)) {
            loadFromCache(mPodcast.url);
        } else {
            loadEpisodes(mPodcast.url);
        }
    }

    private void title() {
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);

        // Fades the toolbar title in as the app bar collapses
        final int divider = (int) getResources().getDimension(R.dimen.episode_app_bar_height) - Display.getActionBarHeight(this);
        // offset is 100dp in pixels and sets the fade length; appearT adds 30 pixels of slack
        // before the fade begins.
        final float offset = Display.dpToPixel(this, 100);
        final float appearT = offset + 30;

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                // i is 0 when expanded and grows negative as the bar collapses. With offset 200,
                // appearT 230 and divider 388: expanded gives 230 - 388 < 0, so alpha is 0; i =
                // -288 gives (230 - 100) / 200 = 0.65.
                float progress = Math.max(0f, (appearT - Math.abs(divider + i)) / offset);

                mTitle.setAlpha(progress);
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    private void tinting() {
        // The representative color is computed off the UI thread, and onPostExecute applies it on
        // the UI thread.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void[] params) {
                Integer color = Warhol.getRepresentColor(getBaseContext(), mPodcast.title, mPodcast.artwork);
                // Warhol returning -1 means no color, so the theme's primary color is used
                // instead.
                return (color != -1) ? color : getResources().getColor(R.color.color_primary);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            protected void onPostExecute(Integer color) {
                // The status bar is tinted only on Lollipop and later, and
                // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take
                // effect.
                if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(color);
                }
                mEpisodeRefresher.setColorSchemeColors(color);
                mCollapsingToolbarLayout.setContentScrimColor(color);
                mBookmark.setBackgroundTintList(ColorStateList.valueOf(color));
                mEpisodeAdapter.setRepresentColor(color);
            }
        }.execute();
    }

    /**
     * Toggles the bookmark: deletes the row by URL or inserts the podcast, then flips mBookmarked,
     * the icon and the bus state.
     */
    private void onBookmarked() {
        if (mBookmarked) {
            DatabasePodcast.get(this).delete(mPodcast.url);
            Tracer.action(this, "Action", "Del-Bookmark", mPodcast.title);
        } else {
            DatabasePodcast.get(this).insert(mPodcast);
            // The parser stored the latest episode before this row existed, so store it here for
            // the new-episode check.
            if (!mEpisode.episodes.isEmpty()) {
                Episode latest = mEpisode.getLatest();
                DatabasePodcast.get(this).updateLastEpisode(mPodcast.url, latest.title, latest.date);
            }
            Tracer.action(this, "Action", "Add-Bookmark", mPodcast.title);

            // NOTE: the artwork is still a remote URL, so fetch it
            if (mPodcast.artwork.startsWith("http")) {
                new Artworker(getBaseContext(), getPodcastURL()).execute();
            }
        }
        // The flag is flipped only after the database write, so the icon and the posted event show
        // the new state.
        mBookmarked = !mBookmarked;
        mBookmark.setImageResource(mBookmarked ? R.drawable.fab_bookmarked : R.drawable.fab_bookmark);

        // Other subscribers learn the new bookmark state through a Feed.Bookmark event.
        EventBus.post(new Feed.Bookmark(mBookmarked));
    }

    @Subscribe
    @Override
    public void onArtworkNewed(Feed.Artworked artworked) {
        // The new artwork path loads into the header, with a placeholder shown while it loads.
        if (null != mArtwork) {
            Warhol.load(getBaseContext(), mArtwork, artworked.path, R.drawable.artwork_placeholder);
        }
    }

    @Subscribe
    @Override
    public void onArtworkFailed(Feed.ArtworkFailed artworkFailed) {
        Toast.makeText(this, R.string.episode_failed_to_refresh_artwork, Toast.LENGTH_LONG).show();
    }

    /**
     * Called after loadAll appends episodes; start and count identify the appended range for the
     * insert animation.
     */
    @Subscribe
    public void onFeedMored(Feed.ParseMore parseMore) {
        if (mEpisodeRefresher.isRefreshing()) {
            mEpisodeRefresher.setRefreshing(false);
        }
        if (mEpisodeAdapter != null) {
            mEpisodeAdapter.notifyItemRangeInserted(parseMore.start, parseMore.count);
        }
    }

    @Override
    public String getScreenName() {
        return "episodes";
    }
}
