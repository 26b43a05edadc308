/*
 * Runs the main screen: a toolbar with a left navigation drawer, a fragment container and a player
 * panel. Drawer taps post Frmt events on EventBus, and this same activity's @Subscribe methods
 * receive them to swap fragments and close the drawer, so navigation passes through the bus
 * instead of direct calls. The container's bottom margin follows whether DatabaseEpisode has a
 * last episode; it is recomputed on start, on episode deletion events and on local download or
 * streaming status broadcasts. The receiver and the bus registration are made in onCreate and
 * released in onDestroy, and mRunning gates fragment transactions to that same window.
 */
package com.elrirex.radioinn;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.elrirex.radioinn.alarm.Alarm;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.database.DatabasePodcast;
import com.elrirex.radioinn.discover.DiscoverFragment;
import com.elrirex.radioinn.event.Episode;
import com.elrirex.radioinn.event.EventBus;
import com.elrirex.radioinn.event.Feed;
import com.elrirex.radioinn.event.Frmt;
import com.elrirex.radioinn.event.UI;
import com.elrirex.radioinn.myepisode.MyEpisodeFragment;
import com.elrirex.radioinn.mypodcast.MyPodcastFragment;
import com.elrirex.radioinn.player.PlayerPanel;
import com.elrirex.radioinn.utils.Broadcasting;
import com.elrirex.radioinn.utils.Executor;
import com.elrirex.radioinn.utils.Pixar;
import com.elrirex.radioinn.utils.Rules;
import com.squareup.otto.Subscribe;

public class MainActivity extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener
{
    private DrawerLayout mDrawerLayout;
    private FrameLayout mFragmentHolder;
    /**
     * Pixel height of the player handle, reserved as the container's bottom margin whenever a last
     * episode exists.
     */
    private PlayerPanel mPlayerPanel;
    private int mDragHandleHeight;
    /**
     * True from onCreate until onDestroy; replaceFragment does nothing while it is false.
     */
    private boolean mRunning = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_main);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if(getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Set before onPostCreate runs, because the first replaceFragment call there would
        // otherwise be skipped.
        mRunning = true;

        ((NavigationView) findViewById(R.id.navigation))
            .setNavigationItemSelectedListener(this);

        // The launching intent goes through onNewIntent, so alarm and search actions are handled
        // the same way for a new activity and a reused one.
        if(getIntent() != null) {
            onNewIntent(getIntent());
        }

        // getDimension returns float pixels, and the cast truncates them, e.g. 56.7 becomes 56.
        mDragHandleHeight = (int) getResources().getDimension(R.dimen.player_handle_height);
        mFragmentHolder  = (FrameLayout) findViewById(R.id.fragment_main);
        mPlayerPanel     = (PlayerPanel) findViewById(R.id.player_panel);
        mDrawerLayout    = (DrawerLayout) findViewById(R.id.drawer);

        // Paired with the unregister in onDestroy; only the actions in the episode status filter
        // arrive here.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mReceiver, Broadcasting.getEpsStatusFilter());
        Rules.showRecommender(this);

        // Required for the @Subscribe methods below to receive posts; undone in onDestroy.
        EventBus.register(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The same string serves as both the open and close description; syncState at the end of
        // this method makes the home icon match the drawer's restored state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name);
        mDrawerLayout.addDrawerListener(toggle);

        // Lifts the content above the player handle only when a last episode exists; otherwise the
        // layout's own margin stays.
        if(DatabaseEpisode.get(this).last() != null) {
            Pixar.marginBottom(mFragmentHolder, mDragHandleHeight);
        }
        // After recreation the fragment manager restores the previous fragment, so none is added.
        // On a fresh start, a saved podcast count below Config.MIN_MYPODCAST_TO_START_WITH opens
        // Discover, e.g. zero podcasts with a threshold of one.
        if(savedInstanceState != null) {
            // A recreated activity keeps the screen that it restored.
        } else if(DatabasePodcast.get(this).size() < Config.MIN_MYPODCAST_TO_START_WITH) {
            replaceFragment(new DiscoverFragment());
        } else {
            replaceFragment(new MyPodcastFragment());
        }

        toggle.syncState();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        String action = intent.getAction();
        // A null or empty action is skipped, as is any action not listed in the switch.
        if(!TextUtils.isEmpty(action)) {
            switch (action) {
                case "com.elrirex.radioinn.ALARM_ACTION":
                    // Only alarm intents that carry a Podcast under "updated" trigger an episode
                    // fetch; a missing extra does nothing.
                    Podcast updated = intent.getParcelableExtra("updated");
                    if(updated != null) {
                        Executor.episodes(this, updated, null, false);
                    }
                    break;
                // A tapped search suggestion comes back here, the searchable activity, as a search.
                case Intent.ACTION_SEARCH:
                    Executor.searchResult(this, intent.getStringExtra(SearchManager.QUERY));
                    break;
            }
        }
        // Clears the intent this instance holds, so later getIntent calls return null and the
        // action is not handled twice.
        setIntent(null);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Any bus event delivered after this point no longer commits fragment transactions.
        mRunning = false;
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mReceiver);
        EventBus.unregister(this);
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the drawer first, then the open player panel, and only then falls back to
        // the default behaviour.
        if(mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawers();
        } else if(mPlayerPanel != null && mPlayerPanel.isOpen()) {
            mPlayerPanel.close();
        } else super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home: toggleDrawers(); return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@Nullable MenuItem menuItem)
    {
        // A null item is ignored and reported as not selected.
        if(menuItem == null) return false;
        switch (menuItem.getItemId()) {
            case R.id.nav_setting:
                Executor.settings(this);
                // The settings screen slides in; SettingActivity.finish plays the reverse pair.
                overridePendingTransition(R.anim.slide_in, R.anim.step_back);
                break;
            // These items post events instead of replacing fragments directly; the subscribers
            // below do the swap and close the drawer.
            case R.id.nav_discover:   EventBus.post(new Frmt.Discover());   break;
            case R.id.nav_my_episode: EventBus.post(new Frmt.MyEpisode()); break;
            case R.id.nav_my_podcast: EventBus.post(new Frmt.MyPodcast()); break;
        }
        // Returning false means NavigationView does not show the tapped item as selected.
        return false;
    }

    @Subscribe public void onDiscoverFragment(Frmt.Discover event)
    {
        replaceFragment(new DiscoverFragment());
        closeDrawers();
    }

    @Subscribe public void onMyPodcastFragment(Frmt.MyPodcast event)
    {
        replaceFragment(new MyPodcastFragment());
        closeDrawers();
    }

    @Subscribe public void onMyEpisodeFragment(Frmt.MyEpisode event)
    {
        replaceFragment(new MyEpisodeFragment());
        closeDrawers();
    }

    @Subscribe public void onPodcastBookmarked(Feed.Bookmark event)
    {
        // A new bookmark clears the alarm and registers it afresh; removing a bookmark leaves the
        // alarm as it is.
        if(event.checked) {
            Alarm.unregister(this);
            Alarm.register(this);
        }
    }

    @Subscribe public void onEpisodeDeleted(Episode.Deleted event)
    {
        // Deletion may remove the last episode: the margin drops to 0 when none remains and keeps
        // the handle height otherwise.
        if(DatabaseEpisode.get(this).last() == null) {
            Pixar.marginBottom(mFragmentHolder, 0);
        } else {
            Pixar.marginBottom(mFragmentHolder, mDragHandleHeight);
        }
    }

    @Subscribe public void onPlayerPanelStateChanged(UI.PlayerSheet event)
    {
        // While the player sheet is open the drawer is locked closed, so it cannot be swiped open
        // over the player.
        if(event.open) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    private void replaceFragment(Fragment fragment) {
        // Outside the onCreate–onDestroy window the request is dropped, and the fragment is never
        // attached.
        if(mRunning) {
            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_main, fragment);
            // commit queues the transaction, so the new fragment is attached later on the main
            // thread, not during this call.
            transaction.commit();
        }
    }

    private void closeDrawers() {
        if(mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
        }
    }

    /**
     * Home toggles only the left drawer, the same drawer onBackPressed checks.
     */
    private void toggleDrawers() {
        if(mDrawerLayout != null) {
            if(mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            switch (action) {
                // Both status changes share the margin rule used in onEpisodeDeleted, reading the
                // database through the receiver's context.
                case "DOWNLOAD_STATUS_CHANGED":
                case "STREAMING_STATUS_CHANGED":
                    if(DatabaseEpisode.get(context).last() != null) {
                        Pixar.marginBottom(mFragmentHolder, mDragHandleHeight);
                    } else {
                        Pixar.marginBottom(mFragmentHolder, 0);
                    }
                    break;
            }
        }
    };
}
