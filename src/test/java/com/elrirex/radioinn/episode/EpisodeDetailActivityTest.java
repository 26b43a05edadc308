/*
 * Drives the episode detail screen under Robolectric. Most tests open an EpisodeActivity for a
 * podcast id and wait for its episode list to fill. They then reach the detail screen either by
 * tapping a row or through the details helper. The store helper writes an episode with a chosen
 * status into DatabaseEpisode, and files are created at Path.getEpisodePath, so each detail screen
 * opened afterward reflects that stored state in its two action cells. Assertions check the cell
 * labels, the download bar and extra texts, and the services or activities that a cell tap starts.
 */
package com.elrirex.radioinn.episode;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.elrirex.radioinn.Host;
import com.elrirex.radioinn.Pages;
import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.Episode;
import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.utils.Executor;
import com.elrirex.radioinn.utils.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static com.elrirex.radioinn.Pages.text;
import static com.elrirex.radioinn.episode.EpisodeActivityTest.intent;
import static com.elrirex.radioinn.episode.EpisodeActivityTest.list;
import static com.elrirex.radioinn.episode.EpisodeActivityTest.podcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An episode's detail sheet, its status cells, video and PDF episodes, and sharing. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeDetailActivityTest {

    /**
     * Shared by every test. open returns an activity controller, and next returns the activity
     * that a given page started, which is how the detail screen is reached.
     */
    @Rule
    public final Pages pages = new Pages();

    /**
     * The Robolectric application. Its shadow records started services, and DatabaseEpisode is
     * reached through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tappingAnEpisodeOpensItsDetailsWithDownloadAndStream() throws Exception {
        EpisodeActivity page = pages.open(EpisodeActivity.class, intent(podcast("910000701"))).get();
        RecyclerView list = list(page);
        // Rows appear only after the episode list loads, so the click waits until at least one
        // child is laid out.
        assertTrue(Host.until(() -> list.getChildCount() > 0));
        list.getChildAt(0).performClick();
        // The row tap starts the detail activity from the page, and next picks it up as a live
        // activity.
        EpisodeDetailActivity detail = pages.next(page);

        assertEquals("아침의 뉴스룸 #26", text(detail, R.id.episode_title));
        // The date is split into a short month name and a day number, held in separate views.
        assertEquals("Feb", text(detail, R.id.episode_month));
        assertEquals("28", text(detail, R.id.episode_day));
        assertTrue(text(detail, R.id.episode_description).startsWith("아침의 뉴스룸의 26번째 이야기."));
        assertTrue(Pages.shows(detail.getWindow().getDecorView(), R.id.episode_artwork, 600));
        // An episode with nothing stored offers both cells: download (다운로드) on the left and
        // streaming (스트리밍) on the right. The progress bar stays hidden.
        assertCells(detail, "다운로드", "스트리밍");
        assertEquals(View.GONE, detail.findViewById(R.id.episode_download_progress).getVisibility());
    }

    @Test
    public void theCellsFollowTheStoredStatus() throws Exception {
        Podcast podcast = podcast("910000701");
        EpisodeActivity page = pages.open(EpisodeActivity.class, intent(podcast)).get();
        RecyclerView list = list(page);
        // Two rows are needed because the first and second episodes get different stored states.
        assertTrue(Host.until(() -> list.getChildCount() > 1));
        Episode downloading = ((EpisodeListAdapter) list.getAdapter()).getEpisode(0);
        Episode downloaded = ((EpisodeListAdapter) list.getAdapter()).getEpisode(1);
        // Status 2 marks the first episode as downloading. Its progress is set to 4500, which the
        // bar should show as 45 percent.
        store(podcast, downloading, 2);
        DatabaseEpisode.get(app).updateProgress(downloading.url, 4500);
        // Status 8 marks the second episode as downloaded. A file of zeros is then written at its
        // episode path so the size text has something to measure.
        store(podcast, downloaded, 8);
        File file = new File(Path.getEpisodePath(podcast.getId(), downloaded.url));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 3 * 1024 * 1024 = 3,145,728 bytes, which the detail screen reports as "3MB".
            out.write(new byte[3 * 1024 * 1024]);
        }

        EpisodeDetailActivity detail = details(page, podcast, downloading);
        // While downloading, only a stop (중지) cell is shown and the right cell is hidden, so
        // assertCells expects null on the right.
        assertCells(detail, "중지", null);
        ProgressBar bar = (ProgressBar) detail.findViewById(R.id.episode_download_progress);
        // Compares a whole percent so the check does not depend on the bar's max. 100 * progress /
        // max is integer division and truncates.
        assertEquals(45, 100 * bar.getProgress() / bar.getMax());
        // Stop sends a STOP_DOWNLOAD service intent carrying the episode's id as episode_id. 0 is
        // the default when the extra is absent.
        detail.findViewById(R.id.episode_cell_left).performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("STOP_DOWNLOAD", stop.getAction());
        assertEquals(downloading.getId(), stop.getIntExtra("episode_id", 0));

        // A second detail screen opened from the same page replaces the reference. The downloaded
        // episode offers delete (삭제) and play (재생).
        detail = details(page, podcast, downloaded);
        assertCells(detail, "삭제", "재생");
        assertEquals("3MB", text(detail, R.id.episode_extra_left));
        assertEquals("재생 시간 1min", text(detail, R.id.episode_extra_right));
        // Play starts the player service with the start action.
        detail.findViewById(R.id.episode_cell_right).performClick();
        assertEquals("PLAYER_ACTION_START", shadowOf(app).getNextStartedService().getAction());
        // Delete removes the file and the database row. Idling 100 ms lets that finish before the
        // checks, after which the cells fall back to download and streaming.
        detail.findViewById(R.id.episode_cell_left).performClick();
        Host.idle(100);
        assertFalse(file.exists());
        assertNull(DatabaseEpisode.get(app).get(downloaded.url));
        assertCells(detail, "다운로드", "스트리밍");
    }

    @Test
    public void videoIsStreamedOrOpenedAndPdfIsOnlyDownloadedThenOpened() throws Exception {
        Podcast podcast = podcast("910000901");
        EpisodeActivity page = pages.open(EpisodeActivity.class, intent(podcast)).get();
        RecyclerView list = list(page);
        // This podcast's list holds seven episodes. Positions 5 and 4 are the video and the PDF,
        // which the type checks guard.
        assertTrue(Host.until(() -> list.getAdapter().getItemCount() == 7));
        Episode video = ((EpisodeListAdapter) list.getAdapter()).getEpisode(5);
        Episode pdf = ((EpisodeListAdapter) list.getAdapter()).getEpisode(4);
        assertEquals(Episode.TYPE_VIDEO, video.type);
        assertEquals(Episode.TYPE_PDF, pdf.type);

        // A PDF that is not yet stored offers only the download cell, filling the row alone.
        assertCells(details(page, podcast, pdf), "다운로드", null);
        EpisodeDetailActivity detail = details(page, podcast, video);
        // Streaming a video hands it to another app rather than the player service.
        detail.findViewById(R.id.episode_cell_right).performClick();
        // On the metered network the app asks first.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        // The viewing intent is read from EXTRA_INTENT of the started one. Its data is the remote
        // episode URL and its type is video/mp4.
        Intent streamed = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(video.url, streamed.getDataString());
        assertEquals("video/mp4", streamed.getType());

        // For both types, once an episode is stored as downloaded with a file present, the right
        // cell opens the local file in another app.
        for (Episode episode : new Episode[] {video, pdf}) {
            store(podcast, episode, 8);
            new File(Path.getEpisodePath(podcast.getId(), episode.url)).createNewFile();
            detail = details(page, podcast, episode);
            detail.findViewById(R.id.episode_cell_right).performClick();
            Intent opened = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(episode == video ? "video/mp4" : "application/pdf", opened.getType());
            // The local file reaches the other app as a content: URI, not a file path.
            assertEquals("content", opened.getData().getScheme());
        }
    }

    @Test
    public void shareOpensTheChooserOrTheMessengerWhenItIsInstalled() {
        Podcast podcast = podcast("910000301");
        // The episode is built by hand with a URL derived from the podcast's, so the detail screen
        // is opened directly with both objects as extras and no list is involved.
        Episode episode = new Episode("공유할 에피소드", "", "Mon, 03 Mar 2025 09:00:00 GMT", podcast.url + ".mp3", 0);
        EpisodeDetailActivity detail = pages.open(EpisodeDetailActivity.class, new Intent(app, EpisodeDetailActivity.class)
                .putExtra("podcast", podcast).putExtra("episode", episode)).get();
        // With no messenger installed, sharing opens a chooser around an ACTION_SEND whose text
        // includes the title.
        detail.findViewById(R.id.episode_share).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(episode.title));

        // Registering a package under the messenger's name in the shadow package manager makes the
        // next share go straight to it, as an ACTION_VIEW limited to that package.
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.kakao.talk";
        shadowOf(app.getPackageManager()).installPackage(messenger);
        detail.findViewById(R.id.episode_share).performClick();
        Intent kakao = shadowOf(detail).getNextStartedActivity();
        assertEquals("com.kakao.talk", kakao.getPackage());
        assertEquals(Intent.ACTION_VIEW, kakao.getAction());
    }

    /** Opens the details as a row of the page does. */
    private EpisodeDetailActivity details(EpisodeActivity page, Podcast podcast, Episode episode) throws Exception {
        // Each call starts a new activity from page, so next must follow every call.
        Executor.episodeDetails(page, podcast, episode);
        return pages.next(page);
    }

    private void store(Podcast podcast, Episode episode, int status) {
        // The status is set on the episode before insert so the new EpisodeTrack row stores it.
        // Callers use 2 for downloading and 8 for downloaded.
        episode.status = status;
        DatabaseEpisode.get(app).insert(new EpisodeTrack(podcast, episode));
    }

    /** The left cell's label, and the right one's, or null when the left cell fills the row alone. */
    private static void assertCells(EpisodeDetailActivity detail, String left, String right) {
        assertEquals(left, text(detail, R.id.episode_detail_left));
        // The right label counts only while its cell is visible. A hidden cell maps to null
        // whatever its text.
        boolean divided = detail.findViewById(R.id.episode_cell_right).getVisibility() == View.VISIBLE;
        assertEquals(right, divided ? text(detail, R.id.episode_detail_right) : null);
    }
}
