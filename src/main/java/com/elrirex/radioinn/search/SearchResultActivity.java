/*
 * Shows podcast search results in a two-column grid. A term from the launching intent is sent
 * through Bolt to PodcastClient's server, and the activity itself takes the reply as the Bolt
 * listener. onSuccess parses the JSON into Podcast objects in mSearchResult, which the inner
 * adapter reads directly. A no-result message covers empty replies and errors. The toolbar's
 * search view lets the user submit a new term, which clears the list, cancels pending search
 * requests and starts over. Each term sent is saved as a recent suggestion via SearchProvider, and
 * the spinner runs from each request until its reply.
 */
package com.elrirex.radioinn.search;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.network.PodRequest;
import com.elrirex.radioinn.utils.Executor;
import com.elrirex.radioinn.view.TraceActivity;
import com.elrirex.radioinn.wrapper.Bolt;
import com.elrirex.radioinn.wrapper.BugTrace;
import com.elrirex.radioinn.wrapper.Warhol;
import com.renladex.PodcastClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends TraceActivity implements Bolt.BoltListener {

    /**
     * Goes after the server address of PodcastClient.server(), and the URL-encoded term is
     * appended to this. limit=100 caps the reply at 100 entries and media=podcast restricts it
     * to podcasts.
     */
    private static final String iTunesSearchURL = "search?limit=100&media=podcast&term=";

    /**
     * Shared with SearchResultAdapter, which reads it for its count and bindings. onSuccess only
     * appends, so a new search must clear it first or results would pile up.
     */
    private ArrayList<Podcast> mSearchResult;
    private SearchResultAdapter mSearchAdapter;
    private RecyclerView mSearchList;
    /**
     * The term currently shown. It comes from the intent's "term" extra, is replaced on each
     * submitted query, and is used in the no-result message.
     */
    private String mTerm;

    private ImageView mSpinner;
    private TextView mNoResult;
    private SearchView mSearchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_search_result);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

        mSearchResult = new ArrayList<>();
        mSearchAdapter = new SearchResultAdapter(this);

        mSearchList = (RecyclerView) findViewById(R.id.search_result_grid);
        mSearchList.setHasFixedSize(true);
        mSearchList.setLayoutManager(new GridLayoutManager(this, 2));
        mSearchList.setAdapter(mSearchAdapter);

        mNoResult = (TextView) findViewById(R.id.no_search_result);
        mSpinner = (ImageView) findViewById(R.id.search_result_spinner);
        // The animation is set as the background so show and dismiss can find an AnimationDrawable
        // there.
        mSpinner.setBackgroundResource(R.animator.spinner);

        mTerm = getIntent().getStringExtra("term");
        // The spinner starts before the request and stays visible until onSuccess or onError calls
        // dismiss.
        show();

        try {
            // The URL is the server address, the fixed query string and the UTF-8 URL-encoded
            // term. For the term "true crime" the tail reads term=true+crime.
            Bolt.get(this, PodcastClient.server() + iTunesSearchURL + URLEncoder.encode(mTerm, "utf-8"), this);
            BugTrace.extra("search", mTerm);
            // Submitted terms are kept by SearchProvider, which gives them back as suggestions.
            new SearchRecentSuggestions(this, SearchProvider.AUTHORITY, SearchProvider.MODE).saveRecentQuery(mTerm, null);
        } catch (UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, so encode does not throw here in practice.
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Stops the spinner when the screen closes, whether through the up button or by collapsing
        // the search view.
        dismiss();

        // Replaces the default exit animation. It has to come right after finish to apply to this
        // close.
        overridePendingTransition(R.anim.step_in, R.anim.slide_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in onCreate, closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_result, menu);
        MenuItem searchItem = menu.findItem(R.id.search);

        // The type check keeps the cast below from failing. Without a support SearchView, no query
        // text is filled in and no new term can be submitted.
        if (searchItem.getActionView() instanceof android.support.v7.widget.SearchView) {
            mSearchView = (SearchView) searchItem.getActionView();
            mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            // After 160 ms the current term is put in the box without submitting it (false), and
            // focus is cleared so the keyboard does not open over the results.
            mSearchView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSearchView.setQuery(mTerm, false);
                    mSearchView.clearFocus();
                }
            }, 160);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Resets the screen for the new term: the spinner starts, the message is
                    // hidden, and the old results are removed, with the grid told so before the
                    // reply arrives.
                    show();

                    mTerm = query;
                    mNoResult.setVisibility(View.GONE);
                    mSearchResult.clear();
                    mSearchAdapter.notifyDataSetChanged();
                    // A reply still pending for an earlier term is dropped, so the two don't mix.
                    PodRequest.getRequestQueue(getBaseContext()).cancelAll(new RequestQueue.RequestFilter() {
                        @Override
                        public boolean apply(Request<?> request) {
                            // Matches every request whose URL starts with the search prefix,
                            // whatever its term. Requests in the queue with other URLs are kept.
                            return request.getUrl().startsWith(PodcastClient.server() + iTunesSearchURL);
                        }
                    });

                    try {
                        // The activity is the listener, as in onCreate, so the reply lands in
                        // onSuccess or onError.
                        Bolt.get(getBaseContext(), PodcastClient.server() + iTunesSearchURL + URLEncoder.encode(mTerm, "utf-8"),
                                SearchResultActivity.this);
                        BugTrace.extra("search", mTerm);
                        new SearchRecentSuggestions(getBaseContext(), SearchProvider.AUTHORITY, SearchProvider.MODE).saveRecentQuery(mTerm, null);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // True marks the submit as handled, so the search view does not run its own
                    // default search action.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // False leaves typing to the search view's default handling; nothing is
                    // searched until submit.
                    return false;
                }
            });
        }

        // The search box opens expanded. Collapsing it later closes the whole screen through the
        // listener below.
        MenuItemCompat.expandActionView(searchItem);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                finish();
                return true;
            }
        });

        // True lets the inflated menu be shown.
        return true;
    }

    @Override
    public void onSuccess(String data) {
        try {
            JSONObject root = new JSONObject(data);

            // A reply like {"resultCount": 2, "results": [...]} adds two Podcast entries. A
            // resultCount of 0 hides the grid and shows the term in the no-result message.
            if (root.getInt("resultCount") > 0) {
                JSONArray result = root.getJSONArray("results");

                for (int i = 0; i < result.length(); i++) {
                    // Entries are appended after any already in the list, which is why a new term
                    // clears it first.
                    mSearchResult.add(new Podcast(result.getJSONObject(i)));
                }

                mSearchAdapter.notifyDataSetChanged();
                mSearchList.setVisibility(View.VISIBLE);

            } else {
                mSearchList.setVisibility(View.GONE);
                mNoResult.setText(getString(R.string.no_search_result, mTerm));
                mNoResult.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs after the try, so the spinner stops even when the JSON fails to parse.
        dismiss();
    }

    @Override
    public void onError(int statusCode, String errorMessage) {
        // The status code and error text are not shown; any failure reads as no results for the
        // term.
        mNoResult.setText(getString(R.string.no_search_result, mTerm));
        mNoResult.setVisibility(View.VISIBLE);

        dismiss();
    }

    private void show() {
        // Does anything only when the background is an AnimationDrawable, as set in onCreate.
        // Otherwise the spinner is left as it is.
        if (mSpinner.getBackground() instanceof AnimationDrawable) {
            mSpinner.setVisibility(View.VISIBLE);

            try {
                ((AnimationDrawable) mSpinner.getBackground()).start();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    private void dismiss() {
        // Mirrors show: hides the spinner and stops its animation, under the same
        // AnimationDrawable check.
        if (mSpinner.getBackground() instanceof AnimationDrawable) {
            mSpinner.setVisibility(View.GONE);

            try {
                ((AnimationDrawable) mSpinner.getBackground()).stop();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getScreenName() {
        return "search_result";
    }

    /**
     * Holds no list of its own and reads the activity's mSearchResult instead. Each change to that
     * list therefore needs a notifyDataSetChanged to reach the grid.
     */
    public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.SearchResultHolder> {

        private LayoutInflater mInflater;

        public SearchResultAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public SearchResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.search_result_grid_item, parent, false);
            return new SearchResultHolder(view);
        }

        @Override
        public void onBindViewHolder(SearchResultHolder holder, int position) {
            // The size check skips binding when position falls outside the current list.
            if (mSearchResult != null && mSearchResult.size() > position) {
                holder.bind(mSearchResult.get(position));
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return mSearchResult != null ? mSearchResult.size() : 0;
        }

        public class SearchResultHolder extends RecyclerView.ViewHolder {

            private ImageView mArtwork;

            public SearchResultHolder(View view) {
                super(view);

                mArtwork = (ImageView) view.findViewById(R.id.podcast_artwork);
            }

            /**
             * The click listener is set again on each bind because holders are reused for other
             * positions.
             */
            public void bind(final Podcast podcast) {

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the episodes of this tile's podcast, handing over the tile's
                        // artwork view with it.
                        Executor.episodes(SearchResultActivity.this,
                                podcast, mArtwork,
                                true);

                    }
                });

                if (!TextUtils.isEmpty(podcast.artwork)) {
                    // Artwork is loaded only when the podcast has a URL, with artwork_placeholder
                    // passed along for the image view.
                    Warhol.load(SearchResultActivity.this, mArtwork, podcast.artwork, R.drawable.artwork_placeholder);
                }
            }
        }
    }
}
