/*
 * Shows podcast categories as tabs over a pager, where each page is a grid of podcasts, and keeps
 * that pager in step with feed events from the event bus. onViewCreated builds the pager adapter
 * with one slot per Category, links the tabs to the pages, restores the last chosen tab from
 * preferences and asks FeedLoader for updates. Results arrive later through onFeedsUpdated, which
 * stores them in the pager adapter and redraws the grid in place when its page is the current one
 * or next to it. Bookmark and artwork events set mUpdated, so the current grid is redrawn on the
 * next onResume. The fragment registers on the bus in onCreateView and unregisters in
 * onDestroyView, so events reach it only while its view exists.
 */
package com.elrirex.radioinn.discover;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrirex.radioinn.ActionBarHandler;
import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.Category;
import com.elrirex.radioinn.event.EventBus;
import com.elrirex.radioinn.event.Feed;
import com.elrirex.radioinn.feeds.FeedLoader;
import com.elrirex.radioinn.utils.Executor;
import com.elrirex.radioinn.view.MosimoDialog;
import com.elrirex.radioinn.view.TraceFragment;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class DiscoverFragment extends TraceFragment {
    /**
     * Index i in this list is tab i, page i and slot i of the pager adapter's feed lists, so the
     * order of Category.list() fixes every position used below.
     */
    private ArrayList<Category> mCategories;

    private TabLayout mTabLayout;
    private ViewPager mDiscoverPager;
    private DiscoverPagerAdapter mDiscoverAdapter;

    /**
     * Set by the bus handlers while the fragment may be paused; onResume reads it and clears it.
     */
    private boolean mUpdated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast needs the host activity to be an AppCompatActivity, or it throws
        // ClassCastException.
        ActionBarHandler.setDiscover((AppCompatActivity) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Bind to a container for catching feeds and interactions
        EventBus.register(this);
        // Inform there is menu related to this fragment
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_discover, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Initially get the last view position
        int lastCategory = getLastCategory();

        mCategories = Category.list();
        // The adapter starts with one empty list per category, so every page can be drawn before
        // any feed arrives.
        mDiscoverAdapter = new DiscoverPagerAdapter(getActivity(), mCategories.size());
        // Initialize the view pager
        mDiscoverPager = (ViewPager) view.findViewById(R.id.discover_pager);
        mDiscoverPager.setAdapter(mDiscoverAdapter);
        mDiscoverPager.setCurrentItem(lastCategory);

        // Configure the tab layout
        mTabLayout = (TabLayout) view.findViewById(R.id.sliding_tabs);
        // Builds one tab per adapter page; initTabLayouts later replaces each tab's content with a
        // custom view.
        mTabLayout.setupWithViewPager(mDiscoverPager);

        // Register onTabSelectedListener
        mDiscoverPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                mDiscoverPager.setCurrentItem(position, true);
                // Saving on every selection means the next onViewCreated reopens this category;
                // the programmatic select in initTabLayouts also runs through here.
                setLastCategory(position);
            }
            @Override public void onTabReselected(TabLayout.Tab tab) { /* do nothing */ }
            @Override public void onTabUnselected(TabLayout.Tab tab) { /* do nothing */ }
        });

        // View.setElevation exists only from API 21, so older devices keep a flat tab bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mTabLayout.setElevation(12.0F);
        }

        // Initialize default view for all tabs
        initTabLayouts(lastCategory);

        // Update feeds
        FeedLoader.updates(getActivity(), mCategories, lastCategory);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Check if there is any update
        if (mUpdated) {
            // The flag is cleared before the redraw, so a batch of events that arrived while
            // paused causes a single refresh.
            mUpdated = false;
            // Invalidate currently visible grid
            invalidateCurrentGrid();
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register call in onCreateView, so handlers that touch mDiscoverPager do
        // not run after the view is gone.
        super.onDestroyView();
        // Unbind from the bus taking feeds and interactions
        EventBus.unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.discover, menu);

        // The search view is wired up only when an activity is attached, because the SearchManager
        // and component name both come from it.
        if (getActivity() != null && menu != null) {
            SearchManager search = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            SearchView searcher = (SearchView) menu.findItem(R.id.search).getActionView();
            searcher.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searcher.setSearchableInfo(search.getSearchableInfo(getActivity().getComponentName()));
            searcher.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // One fixed query string opens a MosimoDialog instead of a search; any other
                    // query goes to the search screen.
                    if ("\ubaa8\uc2dc\ubaa8".equals(query)) {
                        new MosimoDialog(getActivity()).show();
                    } else {
                        // Redirect to search with predefined query
                        Executor.searchResult(getActivity(), query);
                        // Apply animation to openSearch
                        getActivity().overridePendingTransition(R.anim.slide_in, R.anim.step_back);
                    }
                    // Prevent from additional dispatcher
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) { return false; }
            });
        }
    }

    private void setLastCategory(int category) {
        // Stored in the private "setting" preferences under "last_category"; apply() writes
        // asynchronously and does not report failure.
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
        editor.putInt("last_category", category);
        editor.apply();
    }

    private int getLastCategory() {
        SharedPreferences preference = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Defaults to 0, so a first launch opens the first category.
        return preference.getInt("last_category", 0);
    }

    /**
     * Initializes the default tab layouts parsed from {@link #mCategories}
     * @param position first selected tab position {@code int}
     */
    private void initTabLayouts(int position) {
        // Tabs that getTabAt cannot find are skipped. Selecting the restored tab also fires the
        // selection listener, which saves the same position again.
        for (int i = 0; i < mCategories.size(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(createDefaultTabView(i));
                if (i == position) tab.select();
            }
        }
    }

    private void invalidateCurrentGrid() {
        // Finds the current page's grid by the tag DiscoverPagerAdapter gave it; for example,
        // current item 2 looks for "discover_2". If that page is not attached, nothing is redrawn.
        if (mDiscoverPager != null && mDiscoverPager.getCurrentItem() > -1) {
            View view = mDiscoverPager.findViewWithTag(DiscoverPagerAdapter.getTag(mDiscoverPager.getCurrentItem()));
            if (view != null && view instanceof GridView) {
                GridView grid = (GridView) view;
                if (grid.getAdapter() instanceof BaseAdapter) {
                    ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Inflates default view for each category item
     * @param position position of current category {@code int}
     * @return default view {@code View}
     */
    protected View createDefaultTabView(int position) {
        // Initializes default view for custom tabs
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.discover_tab_item, mTabLayout, false);
        ImageView symbol = (ImageView) view.findViewById(R.id.category_symbol);
        TextView name = (TextView) view.findViewById(R.id.category_name);
        // The icon and label come from the category at the same index as the tab.
        symbol.setImageResource(mCategories.get(position).drawable);
        name.setText(mCategories.get(position).name);
        return view;
    }

    @Subscribe
    public void onPodcastBookmarked(Feed.Bookmark bookmark) {
        // Grid cells read bookmark state from the database on every bind, so setting the flag for
        // a later redraw is enough.
        mUpdated = true;
    }

    @Subscribe
    public void onPodcastArtworkNewed(Feed.Artworked artworked) {
        // Patches the stored podcasts before flagging, so the redraw in onResume passes the new
        // artwork path to the image loader.
        if (mDiscoverAdapter != null) {
            // Sync the new artwork path into the pager data
            mDiscoverAdapter.updateArtwork(artworked.url, artworked.path);
        }
        // Mark as updated
        mUpdated = true;
    }

    @Subscribe
    public void onFeedsUpdated(Feed.Podcasts podcasts) {
        // The list is always stored first, so pages built later get it through instantiateItem.
        // Only the current page and its neighbours are refreshed in place. For example, with
        // current item 3, an update for position 4 gives |3-4| = 1 and is applied, while one for
        // position 5 gives 2 and is only stored.
        if (mDiscoverAdapter != null) {
            mDiscoverAdapter.setFeeds(podcasts.position, podcasts.podcasts);

            // If currently visible or adjacent, refresh its grid
            if (Math.abs(mDiscoverPager.getCurrentItem() - podcasts.position) <= 1) {
                View view = mDiscoverPager.findViewWithTag(DiscoverPagerAdapter.getTag(podcasts.position));
                if (view != null && view instanceof GridView) {
                    GridView grid = (GridView) view;
                    if (grid.getAdapter() instanceof DiscoverGridAdapter) {
                        DiscoverGridAdapter adapter = (DiscoverGridAdapter) grid.getAdapter();
                        adapter.setPodcasts(podcasts.podcasts);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public String getScreenName() {
        // Fixed name under which this screen is reported by the TraceFragment base.
        return "discover";
    }
}
