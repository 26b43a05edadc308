/*
 * Exercises the podcast page EpisodeActivity under Robolectric against the shared local server. It
 * covers opening from the Discover grid, showing a cached list before the fresh one, load
 * failures, paging a long feed, subscribing and unsubscribing with the bookmark button, and the
 * artwork long-press menu (refresh, or a gallery pick followed by a crop). Results are checked
 * through row text built by row(), the podcast and episode databases, the feed cache, saved
 * artwork files, alarms, toasts and dialogs. Gallery answers the app's content query for the
 * picked image; the package-visible static helpers build podcasts, intents and row strings.
 */
package com.elrirex.radioinn.episode;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;

import com.android.volley.RequestQueue;
import com.elrirex.radioinn.Host;
import com.elrirex.radioinn.MainActivity;
import com.elrirex.radioinn.Pages;
import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.Episode;
import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.database.DatabasePodcast;
import com.elrirex.radioinn.discover.DiscoverPagerAdapter;
import com.elrirex.radioinn.network.PodCache;
import com.elrirex.radioinn.network.PodRequest;
import com.elrirex.radioinn.utils.Compat;
import com.elrirex.radioinn.utils.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubs.itunes.ITunesStandIn;

import static com.elrirex.radioinn.Pages.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A podcast's page, its episode list, subscribing and the artwork menu. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeActivityTest {

    @Rule
    public final Pages pages = new Pages();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shared server's addEpisode and hits let tests change a feed and count its fetches.
     */
    private final ITunesStandIn server = Host.server();

    /**
     * A Discover tap opens the page for the fourth item. The page shows the feed's title and its
     * first 20 rows newest first. The bookmark button's tint matches a status bar colour that
     * differs from the app's primary colour.
     */
    @Test
    public void aDiscoverTapOpensThePageWithItsTintedArtworkAndTheFeedsEpisodes() throws Exception {
        MainActivity main = pages.open(MainActivity.class, null).get();
        GridView grid = grid(main);
        // Index 3 is safe because grid() waits for more than three children.
        int at = 3;
        assertTrue(((Podcast) grid.getItemAtPosition(at)).url.endsWith("910000701.xml"));
        grid.performItemClick(grid.getChildAt(at), at, 0);
        EpisodeActivity page = pages.next(main);
        RecyclerView list = list(page);
        assertTrue(Host.until(() -> list.getChildCount() > 1));

        assertEquals("아침의 뉴스룸", text(page, R.id.episode_title));
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("Feb 28 아침의 뉴스룸 #26 0MB", row(list.getChildAt(0)));
        assertEquals("Feb 27 아침의 뉴스룸 #25 0MB", row(list.getChildAt(1)));
        assertTrue(Pages.shows(page.getWindow().getDecorView(), R.id.episode_artwork, 600));
        FloatingActionButton bookmark = (FloatingActionButton) page.findViewById(R.id.fab_bookmark);
        assertTrue(Host.until(() -> bookmark.getBackgroundTintList() != null
                && bookmark.getBackgroundTintList().getDefaultColor() == page.getWindow().getStatusBarColor()));
        assertNotEquals(Compat.color(page, R.color.color_primary), page.getWindow().getStatusBarColor());
    }

    /**
     * A second open shows the cached 12 rows at once. The fresh feed, now with one more episode,
     * replaces them once requests flow again.
     */
    @Test
    public void aSecondOpenShowsTheCachedListAtOnceThenTheFreshOne() {
        Podcast podcast = podcast("910000201");
        RecyclerView list = list(pages.open(EpisodeActivity.class, intent(podcast)).get());
        assertTrue(Host.until(() -> list.getChildCount() > 0));
        assertEquals(12, list.getAdapter().getItemCount());

        server.addEpisode("910000201", "새 에피소드");
        // The shared queue is held while the page opens, so the list is seen before the fresh
        // answer arrives.
        RequestQueue queue = PodRequest.getRequestQueue(app);
        queue.stop();
        RecyclerView again;
        try {
            again = list(pages.open(EpisodeActivity.class, intent(podcast)).get());
            assertTrue(Host.until(() -> again.getChildCount() > 0));
            assertEquals(12, again.getAdapter().getItemCount());
            assertEquals("Feb 27 KBS 책 읽는 밤 #12 0MB", row(again.getChildAt(0)));
        } finally {
            // Restarting in finally keeps a failed assertion from leaving the shared queue stopped
            // for later steps and tests.
            queue.start();
        }
        assertTrue(Host.until(() -> row(again.getChildAt(0)).contains("새 에피소드")));
        assertEquals(13, again.getAdapter().getItemCount());
        // Two hits: one fetch of the feed per open.
        assertEquals(2, server.hits("feed/910000201.xml"));
    }

    /**
     * A cached feed declaring an encoding the parser cannot read must not block the fresh fetch,
     * which fills 5 rows.
     */
    @Test
    public void aCachedFeedInAnEncodingTheParserLacksStillLetsTheFreshListShow() {
        Podcast podcast = podcast("910000402");
        PodCache.setEpisode(podcast.url, "<?xml version=\"1.0\" encoding=\"ISO-8859-8-I\"?><rss/>".getBytes());
        RecyclerView list = list(pages.open(EpisodeActivity.class, intent(podcast)).get());
        assertTrue(Host.until(() -> list.getChildCount() > 0));
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void aFeedThatCannotLoadGivesTheToast() {
        // No feed is served for id 999, so loading fails, the toast shows and the list stays
        // empty.
        EpisodeActivity page = pages.open(EpisodeActivity.class, intent(podcast("999"))).get();
        assertTrue(Host.until(() -> ShadowToast.showedToast(page.getString(R.string.episode_load_failed))));
        assertEquals(0, list(page).getAdapter().getItemCount());
    }

    /**
     * A feed listed oldest first with 23 episodes shows 20 rows newest first (#23 down to #4).
     * Scrolling to the end appends the remaining three, so positions 20 to 22 hold #3 to #1.
     */
    @Test
    public void aLongOldestFirstFeedShowsTwentyNewestFirstThenTheRestAtItsEnd() {
        RecyclerView list = list(pages.open(EpisodeActivity.class, intent(podcast("910001202"))).get());
        assertTrue(Host.until(() -> list.getChildCount() > 0));
        assertEquals(20, list.getAdapter().getItemCount());
        assertTrue(row(list.getChildAt(0)).contains("#23 "));
        List<String> inserted = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start + "+" + count);
            }
        });

        list.scrollToPosition(19);
        assertTrue(Host.until(() -> !inserted.isEmpty()));
        // One insert of 3 rows at position 20 is expected, recorded as "20+3".
        assertEquals("[20+3]", inserted.toString());
        list.scrollToPosition(22);
        Host.idle(500);
        assertTrue(row(list.getLayoutManager().findViewByPosition(20)).contains("#3 "));
        assertTrue(row(list.getLayoutManager().findViewByPosition(22)).contains("#1 "));
    }

    /**
     * The bookmark subscribes: it stores the podcast, saves 600-pixel artwork and schedules a
     * repeating alarm. Discover's grid then shows the mark. Tapping again unsubscribes, empties
     * the database and hides the mark.
     */
    @Test
    public void theBookmarkSubscribesAndUnsubscribesAndDiscoverFollows() throws Exception {
        ActivityController<MainActivity> mainController = pages.open(MainActivity.class, null);
        MainActivity main = mainController.get();
        GridView grid = grid(main);
        Podcast podcast = (Podcast) grid.getItemAtPosition(1);
        View mark = grid.getChildAt(1).findViewById(R.id.podcast_bookmark);
        assertEquals(View.GONE, mark.getVisibility());

        grid.performItemClick(grid.getChildAt(1), 1, 0);
        // Main is paused and stopped while the page is on top, and restarted afterwards, so its
        // grid is shown again only after the change.
        mainController.pause().stop();
        EpisodeActivity page = pages.next(main);
        AlarmManager alarms = (AlarmManager) page.getSystemService(AlarmManager.class);
        // Clearing all alarms first means the next scheduled one read below is the one the
        // subscribe set.
        alarms.cancelAll();
        page.findViewById(R.id.fab_bookmark).performClick();
        DatabasePodcast database = DatabasePodcast.get(page);
        assertEquals(podcast.title, database.get(podcast.url).title);
        String path = Path.getArtworkPath(podcast.url);
        // Discover takes the saved artwork from Feed.Artworked.
        assertTrue(Host.until(() -> path.equals(podcast.artwork)));
        assertEquals(path, database.get(podcast.url).artwork);
        assertEquals(600, BitmapFactory.decodeFile(path).getWidth());
        // 4 * 60 * 60 * 1000 is four hours, 14400000 ms.
        assertEquals(4 * 60 * 60 * 1000, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
        page.finish();
        mainController.restart().resume();
        assertTrue(Host.until(() -> mark.getVisibility() == View.VISIBLE));

        grid.performItemClick(grid.getChildAt(1), 1, 0);
        mainController.pause().stop();
        pages.next(main).findViewById(R.id.fab_bookmark).performClick();
        assertFalse(database.exist(podcast.getId()));
        assertEquals(0, database.list().size());
        mainController.restart().resume();
        assertTrue(Host.until(() -> mark.getVisibility() == View.GONE));
    }

    /**
     * Menu item 0 refreshes the artwork and stores its path with a 600-pixel image; for feed id
     * 998 the refresh fails and a toast says so.
     */
    @Test
    public void theArtworkMenuRefreshesTheArtworkOrSaysItFailed() {
        Podcast podcast = podcast("910000301");
        DatabasePodcast.get(app).insert(podcast);
        EpisodeActivity page = pages.open(EpisodeActivity.class, intent(podcast)).get();
        menu(page, 0);
        String path = Path.getArtworkPath(podcast.url);
        assertTrue(Host.until(() -> path.equals(DatabasePodcast.get(app).get(podcast.url).artwork)));
        assertEquals(600, BitmapFactory.decodeFile(path).getWidth());

        menu(pages.open(EpisodeActivity.class, intent(podcast("998"))).get(), 0);
        assertTrue(Host.until(() -> ShadowToast.showedToast(page.getString(R.string.episode_failed_to_refresh_artwork))));
    }

    /**
     * Menu item 1 asks a registered gallery for an image and then sends it to a crop action. The
     * cropped image becomes the artwork for the podcast and its stored episode. A crop result
     * without data stores the picked image itself.
     */
    @Test
    public void aGalleryPickIsCroppedAndStoredForThePodcastAndItsEpisodes() throws Exception {
        Podcast podcast = podcast("910000401");
        DatabasePodcast.get(app).insert(podcast);
        Episode episode = new Episode("저장된 에피소드", "", "Mon, 03 Mar 2025 09:00:00 GMT", podcast.url + ".mp3", 0);
        DatabaseEpisode.get(app).insert(new EpisodeTrack(podcast, episode));
        IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
        pick.addDataType("image/*");
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        // The package manager is given an activity that accepts ACTION_PICK for image types, so
        // the app's pick intent resolves.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, pick);
        Robolectric.setupContentProvider(Gallery.class, "gallery.stand.in");
        Gallery.picked = new File(Environment.getExternalStorageDirectory(), "picked.png").getPath();
        // The picked image is solid blue and the cropped one solid red, so a single pixel tells
        // which file was stored.
        Files.move(Paths.get(image(Color.BLUE, "picked.png")), Paths.get(Gallery.picked));
        String cropped = image(Color.RED, "cropped.png");
        EpisodeActivity page = pages.open(EpisodeActivity.class, intent(podcast)).get();

        menu(page, 1);
        Intent selector = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, selector.getAction());
        // -1 is RESULT_OK; the URI's authority matches the Gallery provider registered above.
        shadowOf(page).receiveResult(selector, -1, new Intent().setData(Uri.parse("content://gallery.stand.in/images/7")));
        Intent crop = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop app reads the picked image through the app's file provider.
        assertTrue((crop.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(Color.blue(BitmapFactory.decodeStream(app.getContentResolver().openInputStream(crop.getData())).getPixel(5, 5)) > 240);
        shadowOf(page).receiveResult(crop, -1, new Intent().setData(Uri.fromFile(new File(cropped))));

        String path = Path.getArtworkPath(podcast.url);
        // The page shows it from Feed.Artworked.
        assertTrue(Pages.shows(page.getWindow().getDecorView(), R.id.episode_artwork, 100));
        assertEquals(path, DatabasePodcast.get(app).get(podcast.url).artwork);
        assertEquals(path, DatabaseEpisode.get(app).get(episode.url).podcast.artwork);
        assertTrue(Color.red(BitmapFactory.decodeFile(path).getPixel(5, 5)) > 240);
        // A crop that returns no address stores the picked image itself.
        shadowOf(page).receiveResult(crop, -1, new Intent());
        assertTrue(Color.blue(BitmapFactory.decodeFile(path).getPixel(5, 5)) > 240);
    }

    /** The gallery app's media store: every image it is asked for is the picked file. */
    public static class Gallery extends ContentProvider {
        static String picked;

        @Override public boolean onCreate() { return true; }
        /**
         * Every query, whatever its arguments, returns one row whose _data column is the picked
         * file path.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {picked});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** Long-presses the artwork and picks the context menu's item at index (0 refresh, 1 gallery). */
    private static void menu(EpisodeActivity page, int index) {
        page.findViewById(R.id.episode_artwork).performLongClick();
        // The long press opens an alert dialog with a list, and clickOnItem picks the entry at
        // index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    private String image(int color, String name) throws Exception {
        // Writes a 100 by 100 solid PNG into the app's files directory and returns its absolute
        // path; PNG is lossless, so the colour is read back exactly.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    static Podcast podcast(String id) {
        return Pages.podcast(id, "팟캐스트 " + id, "방송국");
    }

    /** The intent a page is opened with when no artwork is shared (as from the new-episode notification). */
    static Intent intent(Podcast podcast) {
        return new Intent(RuntimeEnvironment.getApplication(), EpisodeActivity.class).putExtra("podcast", podcast);
    }

    static RecyclerView list(EpisodeActivity page) {
        return (RecyclerView) page.findViewById(R.id.episodes);
    }

    static String row(View row) {
        // Joins month, day, title and information with spaces, giving strings such as "Feb 27 ...
        // #25 0MB".
        return text(row, R.id.episode_month) + " " + text(row, R.id.episode_day) + " "
                + text(row, R.id.episode_title) + " " + text(row, R.id.episode_information);
    }

    /** The open Discover tab's grid, once the stand-in's answer fills it. */
    private static GridView grid(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.discover_pager);
        // A one-element array lets the lambda keep the grid it finds; the wait ends only when the
        // current page's grid has more than three children.
        GridView[] grid = new GridView[1];
        assertTrue(Host.until(() -> (grid[0] = (GridView) pager.findViewWithTag(
                DiscoverPagerAdapter.getTag(pager.getCurrentItem()))) != null && grid[0].getChildCount() > 3));
        return grid[0];
    }
}
