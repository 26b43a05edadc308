/*
 * Exercises the My Episodes list inside MainActivity. myEpisodes optionally writes four
 * EpisodeTrack rows with progress and matching empty files, then opens the app and switches to the
 * list through the drawer. It waits until every row is laid out. The tracks array fixes both the
 * stored data and the order the list is expected to show, so tests index rows and tracks by the
 * same position. Broadcasting calls change progress, position and status while the list is live.
 * The longPress and trashSelection helpers drive the selection mode that deletes files and
 * database rows.
 */
package com.elrirex.radioinn.myepisode;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elrirex.radioinn.Host;
import com.elrirex.radioinn.MainActivity;
import com.elrirex.radioinn.Pages;
import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.Episode;
import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.episode.EpisodeDetailActivity;
import com.elrirex.radioinn.utils.Beautifier;
import com.elrirex.radioinn.utils.Broadcasting;
import com.elrirex.radioinn.utils.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.io.File;

import static com.elrirex.radioinn.Pages.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My Episodes, the stored episodes grouped by podcast, details, and deleting a selection. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class MyEpisodeFragmentTest {

    @Rule
    public final Pages pages = new Pages();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each podcast's title begins every episode title that track builds for it.
     */
    private final Podcast news = Pages.podcast("910000701", "아침의 뉴스룸", "뉴스룸 제작소");
    private final Podcast books = Pages.podcast("910000201", "KBS 책 읽는 밤", "KBS");
    /** Downloaded, downloading, streamed and downloaded: the rows in the order the list shows them. */
    private final EpisodeTrack[] tracks = {track(news, "#26", 8), track(news, "#25", 2), track(books, "#12", 32), track(books, "#11", 8)};

    @Test
    public void storedEpisodesShowUnderAHeaderPerPodcastWithLiveProgressAndPosition() {
        ListView list = myEpisodes(true);
        // A header reads as title, owner and episode count. Only the first row of each podcast
        // carries one, so rows 1 and 3 give null.
        assertEquals("아침의 뉴스룸 뉴스룸 제작소 2 Episodes", header(list, 0));
        assertNull(header(list, 1));
        assertEquals("KBS 책 읽는 밤 KBS 2 Episodes", header(list, 2));
        assertNull(header(list, 3));
        for (int i = 0; i < 4; i++) {
            assertEquals(tracks[i].episode.title, text(list.getChildAt(i), R.id.episode_title));
        }
        // The downloading row shows its stored 4500 as 45%.
        assertEquals("45%", text(list.getChildAt(1), R.id.episode_download_progress));
        // The downloaded row shows its 60000 ms duration as 1min.
        assertEquals("1min", text(list.getChildAt(0), R.id.episode_information));

        // Broadcasts progress 6200 for the downloading episode and a position of 65000 of 120000
        // ms for the first. After idling, 6200 reads as 62%, and 65000 ms (1 min 5 s) reads as
        // 01:05, without reopening the list.
        Broadcasting.progress(app, tracks[1].episode.getId(), 6200);
        Broadcasting.playerPosition(app, tracks[0].episode.getId(), 65000, 120000);
        Host.idle(100);
        assertEquals("62%", text(list.getChildAt(1), R.id.episode_download_progress));
        assertEquals("01:05", text(list.getChildAt(0), R.id.episode_information));
    }

    @Test
    public void tappingAStoredEpisodeOpensItsDetails() {
        ListView list = myEpisodes(true);
        // Row 2 is the first episode of the second podcast, so the intent must carry that podcast
        // rather than the first.
        list.performItemClick(list.getChildAt(2), 2, 0);
        // The list lives in MainActivity, so the started activity is read from that activity's
        // shadow.
        Intent details = shadowOf((MainActivity) list.getContext()).getNextStartedActivity();
        assertEquals(EpisodeDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(tracks[2].episode.url, ((Episode) details.getParcelableExtra("episode")).url);
        assertEquals(books.url, ((Podcast) details.getParcelableExtra("podcast")).url);
    }

    @Test
    public void aLongPressSelectsAndTheTrashDeletesTheSelectedFilesAndRowsButNotADownloadingOne() {
        ListView list = myEpisodes(true);
        MainActivity main = (MainActivity) list.getContext();
        // The long press selects row 0 (#26, downloaded).
        longPress(list);
        // Tapping the downloading row is refused with a toast.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals(main.getString(R.string.episode_can_not_delete_while_downloading), ShadowToast.getTextOfLatestToast());
        // Row 3 (#11, downloaded) joins the selection, so the trash should delete rows 0 and 3.
        list.performItemClick(list.getChildAt(3), 3, 0);
        trashSelection(main);

        for (int i = 0; i < 4; i++) {
            // Rows 1 and 2 survive: the downloading one and the streamed one that was never
            // selected. Their files and database rows remain.
            boolean kept = i == 1 || i == 2;
            assertEquals(kept, file(tracks[i]).exists());
            assertEquals(kept, DatabaseEpisode.get(app).exist(tracks[i].episode.url));
        }
        assertEquals(2, list.getCount());
        assertEquals(tracks[1].episode.url, ((EpisodeTrack) list.getItemAtPosition(0)).episode.url);
        assertEquals(tracks[2].episode.url, ((EpisodeTrack) list.getItemAtPosition(1)).episode.url);
        View empty = ((View) list.getParent().getParent()).findViewById(R.id.my_episode_empty);
        // With two rows left, the empty view stays hidden.
        assertEquals(View.GONE, empty.getVisibility());

        // Once the download ends, the last two go too and the empty text shows.
        Broadcasting.status(app, tracks[1].episode.getId(), 8);
        // Status 8 ends the download, and idling lets the list take the change.
        Host.idle(100);
        // The formerly downloading episode is now row 0 and is selected by the long press. Row 1
        // is the streamed one.
        longPress(list);
        list.performItemClick(list.getChildAt(1), 1, 0);
        trashSelection(main);
        // Both remaining rows are gone and the empty view appears.
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    /** Long-presses the first row, which starts the selection with it. */
    private static void longPress(ListView list) {
        // Presses at the horizontal middle, 10 pixels above the first row's bottom, which keeps
        // the touch inside the row and below the header area that row contains.
        View row = list.getChildAt(0);
        Pages.hold(list, row.getWidth() / 2f, row.getBottom() - 10);
    }

    /** Taps the action mode's trash and confirms. */
    private static void trashSelection(MainActivity main) {
        // The trash exists only while the action mode is up, so the whole window is searched for
        // it. The confirm dialog is then accepted, and 200 ms of idling lets the deletion finish.
        trash(main.getWindow().getDecorView()).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        Host.idle(200);
    }

    @Test
    public void noStoredEpisodeShowsTheEmptyView() {
        ListView list = myEpisodes(false);
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, ((View) list.getParent().getParent()).findViewById(R.id.my_episode_empty).getVisibility());
    }

    /** Opens the app and goes to My Episodes through the drawer, with the tracks stored or not. */
    private ListView myEpisodes(boolean stored) {
        // The loop condition also checks stored, so with false nothing is inserted and the list
        // starts empty.
        for (int i = 0; stored && i < tracks.length; i++) {
            DatabaseEpisode.get(app).insert(tracks[i]);
            // Every track gets progress 4500, though the tests read it only on the downloading
            // row.
            DatabaseEpisode.get(app).updateProgress(tracks[i].episode.url, 4500);
            try {
                // createNewFile must return true, so the file must not exist beforehand. An
                // IOException is rethrown unchecked so the helper needs no throws clause.
                assertTrue(file(tracks[i]).createNewFile());
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
        MainActivity main = pages.open(MainActivity.class, null).get();
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_my_episode, 0);
        // 300 ms of idling lets the drawer action swap in My Episodes.
        Host.idle(300);
        // The sticky-header view wraps a plain ListView, and clicks and child lookups go to the
        // wrapped list.
        ListView list = ((StickyListHeadersListView) main.findViewById(R.id.my_episode)).getWrappedList();
        // Returns only once every item has a laid-out child view, so tests can index rows by
        // position.
        assertTrue(Host.until(() -> list.getChildCount() == list.getCount()));
        return list;
    }

    private static EpisodeTrack track(Podcast podcast, String number, int status) {
        // For "#26" the title is the podcast title plus " #26", the description repeats it, and
        // the URL is the podcast URL followed by "26.mp3". This keeps each track's URL distinct
        // within its podcast.
        String title = podcast.title + " " + number;
        Episode episode = new Episode(title, title, "Mon, 03 Mar 2025 09:00:00 GMT", podcast.url + number.substring(1) + ".mp3", 0);
        episode.status = status;
        // 60000 ms is one minute, shown as "1min".
        episode.duration = 60000;
        return new EpisodeTrack(podcast, episode);
    }

    private static File file(EpisodeTrack track) {
        // Uses the same path helper as the app, keyed by podcast id and episode URL.
        return new File(Path.getEpisodePath(track.podcast.getId(), track.episode.url));
    }

    /** The action mode's trash item. */
    private static View trash(View view) {
        // Walks the view tree depth-first. A matching action-menu item is returned at once;
        // otherwise each child of a ViewGroup is searched in order, and null comes back when no
        // branch holds it.
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == R.id.action_trash) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = trash(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The header above the row, as "title owner count" with its artwork shown, or null when the row has none. */
    private static String header(ListView list, int position) {
        View row = list.getChildAt(position);
        View title = row.findViewById(R.id.podcast_title);
        // A header view that exists but is not shown counts as none.
        if (title == null || !title.isShown()) {
            return null;
        }
        // The artwork must be shown at the grid cell size Beautifier gives for this context.
        assertTrue(Pages.shows(row, R.id.podcast_artwork, Beautifier.getGridSize(list.getContext())));
        return text(row, R.id.podcast_title) + " " + text(row, R.id.podcast_owner) + " " + text(row, R.id.podcast_count);
    }
}
