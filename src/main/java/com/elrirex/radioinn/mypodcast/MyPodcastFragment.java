/*
 * Shows the saved podcasts in a RecyclerView grid backed by MyPodcastAdapter, with drag-to-reorder
 * through an ItemTouchHelper and an empty-state view when the database holds none. It is
 * registered on the event bus from onCreateView to onDestroyView. An AddConfirmed event inserts
 * the podcast and animates it in at once, while bookmark and artwork events only set mUpdated,
 * which onResume later turns into a full reload. The options menu opens AddPodcastDialog and a
 * search view that launches search results, with one keyword opening MosimoDialog instead.
 */
package com.elrirex.radioinn.mypodcast;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.elrirex.radioinn.ActionBarHandler;
import com.elrirex.radioinn.R;
import com.elrirex.radioinn.database.DatabasePodcast;
import com.elrirex.radioinn.event.EventBus;
import com.elrirex.radioinn.event.Feed;
import com.elrirex.radioinn.utils.Executor;
import com.elrirex.radioinn.view.MosimoDialog;
import com.elrirex.radioinn.view.TraceFragment;
import com.elrirex.radioinn.view.helper.SimpleItemTouchHelperCallback;
import com.elrirex.radioinn.wrapper.Tracer;
import com.squareup.otto.Subscribe;

public class MyPodcastFragment extends TraceFragment implements MyPodcastAdapter.OnStartDragListener {

    private MyPodcastAdapter mMyPodcastAdapter;
    private ItemTouchHelper mItemTouchHelper;
    private DatabasePodcast mDatabase;

    /**
     * Set by bus events that may arrive while the fragment is not resumed. onResume consumes it,
     * reloading once however many events came in.
     */
    private boolean mUpdated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarHandler.setMyPodcast((AppCompatActivity) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so events are handled only while the
        // fragment has a view; onAddConfirmed's getView() call depends on this pairing.
        EventBus.register(this);
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_my_podcast, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The column count comes from a resource, so it can differ per screen configuration.
        int column = getResources().getInteger(R.integer.grid_column_number);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.my_list);

        mDatabase = DatabasePodcast.get(getActivity());
        // The adapter reads the database itself; mDatabase is kept for size checks and reloads.
        mMyPodcastAdapter = new MyPodcastAdapter(getActivity());

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mMyPodcastAdapter);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), column));

        // If MyPodcast is empty, we'll show the empty view.
        view.findViewById(R.id.my_podcast_empty)
              .setVisibility((mDatabase.size() > 0) ? View.GONE : View.VISIBLE);

        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mMyPodcastAdapter);
        // Kept in a field because onStartDrag calls startDrag on it.
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        // Report the number of podcasts as a metric.
        Tracer.metric(getActivity(), "Metrics", "Podcast", mDatabase.size());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reload the list if podcasts changed in the meantime.
        if (mUpdated) {
            mUpdated = false;
            // A fresh list from the database replaces the adapter's, followed by a full notify
            // because any item may have changed.
            mMyPodcastAdapter.setPodcastList(mDatabase.list());
            mMyPodcastAdapter.notifyDataSetChanged();
            getView().findViewById(R.id.my_podcast_empty)
                  .setVisibility((mDatabase.size() > 0) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_podcast, menu);

        // The menu is inflated before this check, so the add and search items exist even when the
        // search setup is skipped.
        if (getActivity() == null || menu == null)
            return;

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Only the exact Hangul word opens MosimoDialog here; unlike AddPodcastDialog, the
                // Latin spelling goes to search.
                if ("모시모".equals(query)) {
                    new MosimoDialog(getActivity()).show();
                } else {
                    Executor.searchResult(getActivity(), query);
                    getActivity().overridePendingTransition(R.anim.slide_in, R.anim.step_back);
                }
                // Returning true marks the submit as handled, so SearchView skips its default
                // action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to SearchView; nothing is filtered as the text
                // changes.
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add) {
            new AddPodcastDialog(getActivity()).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
        Tracer.action(getActivity(), "Action", "Drag");
    }

    @Subscribe
    public void onAddConfirmed(Feed.AddConfirmed addConfirmed) {
        // The insert goes to the database first, and the adapter's list is then re-read from it.
        mDatabase.insert(addConfirmed.podcast);
        mMyPodcastAdapter.setPodcastList(mDatabase.list());
        // Notifies the last index of the re-read list, so after adding a fifth podcast position 4
        // is animated in; this relies on list() returning the new podcast last.
        mMyPodcastAdapter.notifyItemInserted(mDatabase.list().size() - 1);
        // The empty view was set when the view was made; the list has a podcast now.
        getView().findViewById(R.id.my_podcast_empty).setVisibility(View.GONE);
    }

    @Subscribe
    public void onPodcastBookmarked(Feed.Bookmark bookmarked) {
        // Only flags a change; the reload waits for onResume.
        mUpdated = true;
    }

    @Subscribe
    public void onPodcastArtworkNewed(Feed.Artworked artworked) {
        // Same as a bookmark: the new artwork is shown after the next onResume reload.
        mUpdated = true;
    }

    @Override
    public String getScreenName() {
        return "my_podcast";
    }
}
