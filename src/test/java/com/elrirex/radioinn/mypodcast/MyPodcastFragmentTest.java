/*
 * Covers My Podcasts in MainActivity against the local test server, whose base address every feed
 * and artwork URL is built on. The myPodcasts helper opens the app and switches to the fragment
 * through the drawer. It keeps the activity controller in a field, so a test can later pause and
 * resume the same activity. store subscribes podcasts directly in DatabasePodcast, and the grid is
 * expected to show them in insertion order. Tests read that order through MyPodcastAdapter,
 * compare it with the database list, and drive the toolbar's search and add items and the dialogs
 * they open.
 */
package com.elrirex.radioinn.mypodcast;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.elrirex.radioinn.Host;
import com.elrirex.radioinn.MainActivity;
import com.elrirex.radioinn.Pages;
import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.database.DatabasePodcast;
import com.elrirex.radioinn.episode.EpisodeActivity;
import com.elrirex.radioinn.search.SearchResultActivity;
import com.elrirex.radioinn.utils.Beautifier;
import com.elrirex.radioinn.utils.Path;
import com.elrirex.radioinn.view.Sandglass;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static com.elrirex.radioinn.Pages.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My Podcasts, its order, its search box and adding a podcast by its feed address. */
@RunWith(RobolectricTestRunner.class)
public class MyPodcastFragmentTest {

    @Rule
    public final Pages pages = new Pages();

    private final Application app = RuntimeEnvironment.getApplication();
    private final String base = Host.server().base();

    @Test
    public void theDrawerShowsTheEmptyViewOrTheGridInStoredOrderAndATapOpensThePage() {
        MainActivity main = myPodcasts();
        // With no subscription the empty view shows and the grid has no children.
        assertEquals(View.VISIBLE, main.findViewById(R.id.my_podcast_empty).getVisibility());
        assertEquals(0, grid(main).getChildCount());
        // Subscribing on a podcast's page and coming back shows it in place of the empty view;
        // unsubscribing shows the empty view again.
        Podcast podcast = new Podcast("팟캐스트", "방송국", base + "feed/910000101.xml", base + "art/910000101.png");
        // Subscribing happens on a separate EpisodeActivity started alongside the main one.
        Activity subscribing = pages.start(new Intent(app, EpisodeActivity.class).putExtra("podcast", podcast));
        // The first bookmark tap subscribes, so the empty view goes. The second unsubscribes, so
        // it comes back. Pausing and resuming the saved controller lets My Podcasts reload between
        // taps.
        for (int visibility : new int[] {View.GONE, View.VISIBLE}) {
            subscribing.findViewById(R.id.fab_bookmark).performClick();
            main = myPodcasts.pause().resume().get();
            assertEquals(visibility, main.findViewById(R.id.my_podcast_empty).getVisibility());
        }

        // Stored directly in the database; a fresh MainActivity must show them in this same order.
        List<String> stored = store("910000101", "910000201", "910000301");
        main = myPodcasts();
        RecyclerView grid = grid(main);
        assertEquals(View.GONE, main.findViewById(R.id.my_podcast_empty).getVisibility());
        assertTrue(Host.until(() -> grid.getChildCount() == 3));
        assertEquals(stored, urls(grid));
        // The third cell's artwork is shown at the grid size Beautifier gives.
        assertTrue(Pages.shows(grid.getChildAt(2), R.id.podcast_artwork, Beautifier.getGridSize(main)));

        // The tap opens EpisodeActivity, passing that podcast as the podcast extra.
        grid.getChildAt(2).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(EpisodeActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(stored.get(2), ((Podcast) page.getParcelableExtra("podcast")).url);
    }

    @Test
    public void aLongPressDragsAPodcastElsewhereAndTheOrderLastsAfterARestart() {
        List<String> moved = store("910000101", "910000201", "910000301", "910000701", "910000901", "910001202");
        // Gives the podcast about to be moved a last-episode record, to check that it travels with
        // the podcast.
        DatabasePodcast.get(app).updateLastEpisode(moved.get(0), "Last", "Fri, 28 Feb 2025 08:00:00 GMT");
        // With six subscriptions the app opens on My Podcasts.
        ActivityController<MainActivity> started = pages.open(MainActivity.class, null);
        RecyclerView grid = grid(started.get());
        assertTrue(Host.until(() -> grid.getChildCount() == 6));
        View first = grid.getChildAt(0);
        View third = grid.getChildAt(2);

        // Every event of the gesture shares this one down time, forming a single touch sequence.
        long down = SystemClock.uptimeMillis();
        // Starts at the first cell's center and ends three quarters across the third cell. y stays
        // fixed, so the drag runs sideways only.
        float x = first.getX() + first.getWidth() / 2f;
        float y = first.getY() + first.getHeight() / 2f;
        float to = third.getX() + third.getWidth() * 0.75f;
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding a second on the main looper turns the press into a long press, which starts the
        // drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Ten equal moves: at step 5 the touch is halfway between x and to. Each move is followed
        // by 100 ms of idling so the grid can react.
        for (int step = 1; step <= 10; step++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + (to - x) * step / 10, y, 0));
            Host.idle(100);
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to, y, 0));
        // Moving the first to position 2 turns [a, b, c, d, e, f] into [b, c, a, d, e, f].
        moved.add(2, moved.remove(0));
        assertEquals(moved, urls(grid));
        // The new order reaches the database after the grid changes, so the check waits for it.
        assertTrue(Host.until(() -> moved.equals(urls(DatabasePodcast.get(app).list()))));

        // Closing the controller ends this activity, so the next open starts fresh and reads the
        // stored order.
        started.close();
        RecyclerView again = grid(pages.open(MainActivity.class, null).get());
        assertTrue(Host.until(() -> again.getChildCount() == 6));
        assertEquals(moved, urls(again));
        // The new-episode check still finds what it stored for the moved podcast.
        assertEquals("Last", DatabasePodcast.get(app).list().get(2).lastEpisode);
    }

    @Test
    public void theSearchBoxOpensTheSearchScreen() {
        MainActivity main = myPodcasts();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery("뉴스", true);
        // Submitting the query opens SearchResultActivity with the typed text as term.
        Intent searched = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), searched.getComponent().getClassName());
        assertEquals("뉴스", searched.getStringExtra("term"));
    }

    @Test
    public void theAddItemTakesAFeedAddressWithoutHttpAndConfirmingAddsThePodcast() {
        MainActivity main = myPodcasts();
        Dialog add = add(main, base.substring("http://".length()) + "feed/910000201.xml");
        // A Sandglass dialog shows while the feed loads.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof Sandglass));
        // Waits until the confirm dialog is the latest one; by then the add dialog has closed.
        assertTrue(Host.until(() -> ShadowDialog.getLatestDialog() instanceof AddPodcastConfirm));
        View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertFalse(add.isShowing());
        assertEquals("KBS 책 읽는 밤", text(confirm, R.id.podcast_title));
        assertEquals("KBS", text(confirm, R.id.podcast_owner));
        assertTrue(Pages.shows(confirm, R.id.podcast_artwork, 600));
        // The artwork is saved at the local path derived from its URL, and that file must not be
        // empty.
        String artwork = Path.getArtworkPath(base + "art/910000201.png");
        assertTrue(new File(artwork).length() > 0);

        confirm.findViewById(R.id.add_podcast_done).performClick();
        RecyclerView grid = grid(main);
        assertTrue(Host.until(() -> grid.getChildCount() == 1));
        assertEquals(View.GONE, main.findViewById(R.id.my_podcast_empty).getVisibility());
        Podcast added = DatabasePodcast.get(app).list().get(0);
        assertEquals(base + "feed/910000201.xml", added.url);
        assertEquals(artwork, added.artwork);
    }

    @Test
    public void anEmptyAddressOrOneWithoutAFeedSaysSoAndTheDialogStays() {
        MainActivity main = myPodcasts();
        // An empty address is refused at once with the invalid-URL toast.
        Dialog add = add(main, "");
        assertEquals(main.getString(R.string.add_podcast_invalid_url), ShadowToast.getTextOfLatestToast());

        // A missing page, and a page that is no feed.
        for (String address : new String[] {base + "feed/999.xml", base + "lookup?id=910000101"}) {
            // Clearing toasts keeps the first address's failure from satisfying the check for the
            // second.
            ShadowToast.reset();
            ((EditText) add.findViewById(R.id.add_podcast_url)).setText(address);
            add.findViewById(R.id.add_podcast_done).performClick();
            // The address is the assertion message, so a failure names the address that got no
            // failed-to-load toast.
            assertTrue(address, Host.until(() -> ShadowToast.showedToast(main.getString(R.string.add_podcast_failed_to_load))));
            // After a failed load the dialog stays open for another try.
            assertTrue(add.isShowing());
        }
        // None of the attempts subscribes anything.
        assertEquals(0, DatabasePodcast.get(app).size());
    }

    /**
     * Set by myPodcasts and read by the first test to pause and resume the same activity. It holds
     * only the last controller opened.
     */
    private ActivityController<MainActivity> myPodcasts;

    /** Opens the app and goes to My Podcasts through the drawer. */
    private MainActivity myPodcasts() {
        myPodcasts = pages.open(MainActivity.class, null);
        MainActivity main = myPodcasts.get();
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_my_podcast, 0);
        // 300 ms of idling lets the drawer action switch fragments.
        Host.idle(300);
        return main;
    }

    /** Types the address into the dialog that the menu's "add" item opens and taps done. */
    private static Dialog add(MainActivity main, String address) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.add, 0);
        // The add item must open AddPodcastDialog. Its field is filled and done is tapped, and the
        // dialog is returned so callers can check whether it is still showing.
        Dialog add = ShadowDialog.getLatestDialog();
        assertTrue(add instanceof AddPodcastDialog);
        ((EditText) add.findViewById(R.id.add_podcast_url)).setText(address);
        add.findViewById(R.id.add_podcast_done).performClick();
        return add;
    }

    private static RecyclerView grid(MainActivity main) {
        return (RecyclerView) main.findViewById(R.id.my_list);
    }

    /** Subscribes to the stand-in's podcasts in this order; returns their feed addresses. */
    private List<String> store(String... ids) {
        List<String> urls = new ArrayList<>();
        for (String id : ids) {
            // The URL just added is the last element, and that is what insert receives. Titles are
            // "팟캐스트 " plus the id.
            urls.add(base + "feed/" + id + ".xml");
            DatabasePodcast.get(app).insert("팟캐스트 " + id, "방송국", urls.get(urls.size() - 1), base + "art/" + id + ".png");
        }
        return urls;
    }

    private static List<String> urls(RecyclerView grid) {
        // Reads the order from the adapter rather than from laid-out children, so items not on
        // screen count too.
        MyPodcastAdapter adapter = (MyPodcastAdapter) grid.getAdapter();
        return IntStream.range(0, adapter.getItemCount()).mapToObj(i -> adapter.getPodcast(i).url).collect(Collectors.toList());
    }

    private static List<String> urls(List<Podcast> podcasts) {
        // Gives the same list-of-URLs shape for a database list, so the grid's and the database's
        // orders compare with equals.
        return podcasts.stream().map(podcast -> podcast.url).collect(Collectors.toList());
    }
}
