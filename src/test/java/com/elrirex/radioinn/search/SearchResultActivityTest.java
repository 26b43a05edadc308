package com.elrirex.radioinn.search;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.elrirex.radioinn.Host;
import com.elrirex.radioinn.Pages;
import com.elrirex.radioinn.MainActivity;
import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.episode.EpisodeActivity;
import com.elrirex.radioinn.view.MosimoDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import stubs.itunes.ITunesStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest {

    private ITunesStandIn server;
    @Rule
    public final Pages pages = new Pages();

    @Before
    public void setUp() {
        server = Host.server();
    }

    private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = pages.open(type, intent);
        Host.idle(300);
        return controller.get();
    }

    /** Types the term in the toolbar's search box and submits it. */
    private static void submit(android.app.Activity activity, String term) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(term, true);
        Host.idle(100);
    }

    private SearchResultActivity search(String term) {
        return start(SearchResultActivity.class, new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("term", term));
    }

    private static RecyclerView grid(SearchResultActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.search_result_grid);
    }

    /** Taps the result at the position and gives the podcast of the page it opens. */
    private static Podcast tap(SearchResultActivity activity, int position) {
        RecyclerView grid = grid(activity);
        Host.until(() -> grid.findViewHolderForAdapterPosition(position) != null);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(EpisodeActivity.class.getName(), page.getComponent().getClassName());
        return page.getParcelableExtra("podcast");
    }

    private static void toMyPodcasts(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_my_podcast, 0);
        Host.idle(500);
    }

    @Test
    public void aTermSubmittedInDiscoverOrMyPodcastsOpensTheResultGrid() {
        MainActivity main = start(MainActivity.class, null);
        submit(main, "KBS");
        Intent discover = shadowOf(main).getNextStartedActivity();
        toMyPodcasts(main);
        submit(main, "Garage");
        assertEquals("Garage", shadowOf(main).getNextStartedActivity().getStringExtra("term"));

        assertEquals(SearchResultActivity.class.getName(), discover.getComponent().getClassName());
        SearchResultActivity activity = start(SearchResultActivity.class, discover);
        Host.until(() -> grid(activity).getAdapter().getItemCount() == 3);
        assertEquals(3, grid(activity).getAdapter().getItemCount());
        assertEquals(2, ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount());
        assertTrue(server.hits("search") > 0);
    }

    @Test
    public void theEasterEggTermOpensMosimoDialogAndNoSearch() {
        MainActivity main = start(MainActivity.class, null);
        submit(main, "\ubaa8\uc2dc\ubaa8");
        ShadowDialog.getLatestDialog().dismiss();
        toMyPodcasts(main);
        submit(main, "\ubaa8\uc2dc\ubaa8");
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertTrue(dialog instanceof MosimoDialog);
        }
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aNewTermReplacesTheResultsAndATappedResultOpensItsPage() {
        SearchResultActivity activity = search("KBS");
        Host.until(() -> grid(activity).getAdapter().getItemCount() == 3);
        submit(activity, "Garage");
        Host.until(() -> grid(activity).getAdapter().getItemCount() == 2);
        assertEquals(2, grid(activity).getAdapter().getItemCount());
        assertEquals("Gadget Garage", tap(activity, 1).title);
    }

    @Test
    public void aTermSubmittedBeforeTheLastAnswerAndAFailedOneLeaveNoOldResults() {
        SearchResultActivity activity = search("KBS");
        SearchView box = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        box.setQuery("KBS", true);
        box.setQuery("Garage", true);
        Host.until(() -> grid(activity).getAdapter().getItemCount() >= 2);
        Host.idle(1000);
        assertEquals(2, grid(activity).getAdapter().getItemCount());

        String base = System.getProperty("radioinn.server");
        System.setProperty("radioinn.server", "http://127.0.0.1:1/");
        try {
            box.setQuery("zzz", true);
            Host.until(() -> activity.findViewById(R.id.no_search_result).getVisibility() == View.VISIBLE);
            assertEquals(0, grid(activity).getChildCount());
        } finally {
            System.setProperty("radioinn.server", base);
        }
    }

    @Test
    public void noMatchAndNoAnswerShowNoSearchResult() {
        String base = System.getProperty("radioinn.server");
        for (String server : new String[] {base, "http://127.0.0.1:1/"}) {
            System.setProperty("radioinn.server", server);
            try {
                SearchResultActivity activity = search("zzz");
                TextView none = (TextView) activity.findViewById(R.id.no_search_result);
                Host.until(() -> none.getVisibility() == View.VISIBLE);
                assertEquals(activity.getString(R.string.no_search_result, "zzz"), none.getText().toString());
                assertEquals(0, grid(activity).getAdapter().getItemCount());
            } finally {
                System.setProperty("radioinn.server", base);
            }
        }
    }

    @Test
    public void submittedTermsComeBackAsSuggestionsFromTheRegisteredProvider() throws Exception {
        search("Garage");
        // The authority the search box asks, as the searchable configuration gives it.
        XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.searchable);
        while (xml.getName() == null || !xml.getName().equals("searchable")) {
            xml.next();
        }
        String authority = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "searchSuggestAuthority");
        authority = authority.startsWith("@") ? RuntimeEnvironment.getApplication().getString(Integer.parseInt(authority.substring(1))) : authority;
        assertEquals(SearchProvider.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveContentProvider(authority, 0).name);

        Uri uri = Uri.parse("content://" + authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        Cursor[] cursor = new Cursor[1];
        Host.until(() -> (cursor[0] = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, " ?", new String[] {"Gar"}, null)).getCount() > 0);
        cursor[0].moveToFirst();
        assertEquals("Garage", cursor[0].getString(cursor[0].getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));

        // A tapped suggestion comes to the searchable activity as a search of its term.
        MainActivity main = start(MainActivity.class, null);
        main.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Garage"));
        Intent results = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("Garage", results.getStringExtra("term"));
    }
}
