/*
 * Drives downloads the way a user starts them and checks what results, under Robolectric. Each
 * test opens a podcast page or detail sheet and taps a control. It then calls serve(), which hands
 * the intents the app queued for DownloadService to one service instance built here; that
 * service's workers fetch for real from a local HTTP server. Outcomes are read back from the
 * episode database (status and progress), the file under Path.getEpisodePath, the single download
 * notification id, and the on-screen text. The Gate proxy throttles bytes, records Range headers
 * and varies response shapes, so queueing, stopping and resuming can be observed mid-transfer.
 */
package com.elrirex.radioinn.download;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrirex.radioinn.Host;
import com.elrirex.radioinn.Pages;
import com.elrirex.radioinn.MainActivity;
import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.Episode;
import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.episode.EpisodeActivity;
import com.elrirex.radioinn.episode.EpisodeDetailActivity;
import com.elrirex.radioinn.player.service.PlayerService;
import com.elrirex.radioinn.utils.Executor;
import com.elrirex.radioinn.utils.Path;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads as a person starts them: from an episode row or the detail sheet of a podcast page fed
 * by the iTunes stand-in. The intents the app sends to DownloadService are handed to one service
 * built by Robolectric; its workers download for real.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Every download notification the tests inspect is looked up under this one id.
     */
    private static final int ID = DownloadNotification.DOWNLOAD_NOTIFICATION_ID;

    @Rule
    public final Pages pages = new Pages();

    /**
     * Built lazily by serve() from the first DownloadService intent and then reused, so every
     * later intent in a test reaches the same instance; it stays null in tests that never serve a
     * download, which tearDown checks.
     */
    private ServiceController<DownloadService> mService;
    private Application mApp;
    /**
     * Base URL of the shared local server; podcasts built from it get their feed and artwork
     * addresses there.
     */
    private String mBase;
    /**
     * Set only by tests that need throttled or altered audio responses.
     */
    private Gate mGate;

    @Before
    public void setUp() {
        mBase = Host.server().base();
        mApp = RuntimeEnvironment.getApplication();
        // Wi-Fi is the default so a tapped download starts without the metered-network dialog;
        // tests that need another network switch after setUp.
        Host.network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        if (mService != null) {
            mService.destroy();
        }
        if (mGate != null) {
            // A delay of 0 closes the proxy without waiting for exchanges still streaming to a
            // worker.
            mGate.server.stop(0);
        }
    }

    /**
     * On Wi-Fi a row tap queues a start with no prompt; the finished file must match the served
     * bytes. The notification's tap then leads to an ask page whose confirm sends a start intent
     * to PlayerService.
     */
    @Test
    public void rowDownloadOnWifiRunsToTheServedFileAndItsNotificationAsksToPlay() throws Exception {
        Podcast podcast = podcast(mBase, "910000201");
        RecyclerView list = page(podcast);
        // Each row's tag holds its Episode; its url is both the database key and the input to the
        // local file path.
        Episode episode = (Episode) list.getChildAt(0).getTag();
        list.getChildAt(0).findViewById(R.id.episode_general).performClick();
        // The click only records the intent with the shadow application, so nothing downloads
        // until serve() delivers it.
        serve();

        File file = new File(Path.getEpisodePath(podcast.getId(), episode.url));
        // Host.until's result is asserted, so a condition that is never reached fails the test
        // instead of hanging it.
        assertTrue(Host.until(() -> status(episode) == DownloadStatus.DONE));
        assertTrue(Host.until(() -> "1min".equals(text(list.getChildAt(0), R.id.episode_information))));
        // fetch() reads the same URL straight from the server, so the whole stored file is
        // compared byte for byte.
        assertArrayEquals(fetch(episode.url), Files.readAllBytes(file.toPath()));
        EpisodeTrack stored = DatabaseEpisode.get(mApp).get(episode.url);
        assertEquals(Host.DURATION, stored.episode.duration);
        assertTrue(new File(stored.podcast.artwork).isFile());

        Notification done = shadowOf(notifications()).getNotification(ID);
        assertNotNull(done);
        done.contentIntent.send();
        // The pending intent's activity start is read only after a short Host.idle.
        Host.idle(100);
        Activity ask = pages.start(shadowOf(mApp).getNextStartedActivity());
        assertTrue(ask instanceof AskActivity);
        assertEquals(mApp.getString(R.string.download_ask_play, episode.title), text(ask.getWindow().getDecorView(), R.id.dialog_message));
        ask.findViewById(R.id.dialog_confirm).performClick();
        // Confirming sends a PlayerService intent; serve() skips it while draining and returns it
        // as the last non-download intent.
        Intent play = serve();
        assertEquals(PlayerService.class.getName(), play.getComponent().getClassName());
        assertEquals("PLAYER_ACTION_START", play.getAction());
        assertEquals(episode.url, ((EpisodeTrack) play.getParcelableExtra("track")).episode.url);
        assertTrue(ask.isFinishing());
    }

    /**
     * On a metered network the first tap shows a dialog and starts nothing until confirmed. With
     * no network, taps from the sheet and from a row only toast.
     */
    @Test
    public void meteredNetworkAsksFirstAndNoNetworkOnlyToasts() {
        Podcast podcast = podcast(mBase, "910000202");
        RecyclerView list = page(podcast);
        Host.network(ConnectivityManager.TYPE_MOBILE);
        list.getChildAt(0).findViewById(R.id.episode_general).performClick();
        // No service intent exists before the dialog is confirmed; the start only appears after
        // the confirm click.
        assertNull(shadowOf(mApp).getNextStartedService());
        assertEquals(mApp.getString(R.string.network_usage_alert), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        assertEquals(DownloadStatus.START_DOWNLOAD, shadowOf(mApp).getNextStartedService().getAction());

        // Tapping the row body rather than episode_general opens the detail sheet.
        list.getChildAt(1).performClick();
        Activity sheet = pages.start(shadowOf(mApp).getNextStartedActivity());
        sheet.findViewById(R.id.episode_cell_left).performClick();
        // Cancelling the sheet's metered dialog must neither start the service nor toast, which
        // the later counts check.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        // Passing null leaves no active network.
        Host.network(null);
        sheet.findViewById(R.id.episode_cell_left).performClick();
        list.getChildAt(2).findViewById(R.id.episode_general).performClick();
        // The confirmed start was already consumed above, so null here proves the cancel and both
        // no-network taps queued nothing.
        assertNull(shadowOf(mApp).getNextStartedService());
        // Exactly two toasts: one from the sheet tap and one from the row tap made with no
        // network.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(mApp.getString(R.string.network_required), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The Gate lets only 100000 bytes through at first, so the first download stalls mid-file
     * while the second waits. The second row is tapped twice, yet the notification counts 2
     * downloads, not 3. The first is then stopped from the sheet, the second finishes, and a
     * resume asks for "bytes=<partial>-" and completes the file.
     */
    @Test
    public void downloadsQueueOneAtATimeShowProgressAndAStoppedOneResumesToTheWholeFile() throws Exception {
        mGate = new Gate(mBase);
        mGate.allowed = 100000;
        Podcast podcast = podcast(mGate.base, "910000203");
        RecyclerView list = page(podcast);
        Episode first = (Episode) list.getChildAt(0).getTag();
        Episode second = (Episode) list.getChildAt(1).getTag();
        File file = new File(Path.getEpisodePath(podcast.getId(), first.url));
        list.getChildAt(0).findViewById(R.id.episode_general).performClick();
        list.getChildAt(1).findViewById(R.id.episode_general).performClick();
        list.getChildAt(1).findViewById(R.id.episode_general).performClick();
        serve();
        // The stalled worker has written exactly the 100000 allowed bytes while its status stays
        // RUNNING.
        assertTrue(Host.until(() -> file.length() == 100000 && status(first) == DownloadStatus.RUNNING));
        assertEquals(DownloadStatus.PENDING, status(second));
        assertFalse(new File(Path.getEpisodePath(podcast.getId(), second.url)).exists());

        // Over two seconds pass before 40000 more bytes are released, and only then is a progress
        // value above 0 awaited.
        Host.idle(2100);
        mGate.allowed = 140000;
        assertTrue(Host.until(() -> file.length() == 140000 && progress(first) > 0));
        Notification notification = shadowOf(notifications()).getNotification(ID);
        int shown = notification.extras.getInt(Notification.EXTRA_PROGRESS);
        // The notification's progress is positive but may lag the stored value, hence the upper
        // bound rather than equality.
        assertTrue(shown > 0 && shown <= progress(first));
        assertEquals(2, notification.number);
        // The row shows the stored progress divided by 100 with integer division, so a stored 2345
        // reads "23%".
        assertTrue(Host.until(() -> (progress(first) / 100 + "%").equals(text(list.getChildAt(0), R.id.episode_download_progress))));

        list.getChildAt(0).performClick();
        Activity sheet = pages.start(shadowOf(mApp).getNextStartedActivity());
        assertEquals(mApp.getString(R.string.action_stop), text(sheet.getWindow().getDecorView(), R.id.episode_detail_left));
        ProgressBar bar = sheet.findViewById(R.id.episode_download_progress);
        // The sheet's bar rescales the stored progress from MAX_PROGRESS to its own max; integer
        // division makes the expected value exact.
        assertEquals(progress(first) * bar.getMax() / DownloadNotification.MAX_PROGRESS, bar.getProgress());
        sheet.findViewById(R.id.episode_cell_left).performClick();
        serve();
        // Stopping a running download leaves it PAUSED, with its partial file kept for the resume
        // below.
        assertEquals(DownloadStatus.PAUSED, status(first));
        Host.idle(100);
        assertEquals(mApp.getString(R.string.action_download), text(sheet.getWindow().getDecorView(), R.id.episode_detail_right));

        // Lifting the limit lets the paused first file stay partial while the queued second one
        // runs to DONE.
        mGate.allowed = Integer.MAX_VALUE;
        assertTrue(Host.until(() -> status(second) == DownloadStatus.DONE));
        long partial = file.length();
        // The partial file holds more than the first 100000 bytes but less than the whole episode.
        assertTrue(partial > 100000 && partial < fetch(first.url).length);
        sheet.findViewById(R.id.episode_cell_right).performClick();
        serve();
        assertTrue(Host.until(() -> status(first) == DownloadStatus.DONE));
        assertArrayEquals(fetch(first.url), Files.readAllBytes(file.toPath()));
        // The resume's Range starts at the partial length; for a 140000-byte partial the last
        // record would be "<path> bytes=140000-".
        assertEquals(new URL(first.url).getPath() + " bytes=" + partial + "-", mGate.ranges.get(mGate.ranges.size() - 1));
        // With the queue empty the service leaves the foreground and its static count returns to
        // 0.
        assertTrue(Host.until(() -> shadowOf(mService.get()).isForegroundStopped()));
        assertEquals(0, DownloadService.getCount());
    }

    /**
     * Stopping a download that is still queued behind a stalled one marks it PAUSED. No worker
     * ever runs for it, so no file is created, while a download queued after it still completes.
     */
    @Test
    public void aDownloadStoppedWhileQueuedNeverStarts() throws Exception {
        mGate = new Gate(mBase);
        mGate.allowed = 100000;
        Podcast podcast = podcast(mGate.base, "910000502");
        RecyclerView list = page(podcast);
        Episode queued = (Episode) list.getChildAt(1).getTag();
        Episode last = (Episode) list.getChildAt(2).getTag();
        list.getChildAt(0).findViewById(R.id.episode_general).performClick();
        list.getChildAt(1).findViewById(R.id.episode_general).performClick();
        serve();
        // The stop intent is recorded before the third row's start, so serve() delivers them in
        // that order.
        Executor.stopDownload(mApp, queued.getId(), queued.url);
        list.getChildAt(2).findViewById(R.id.episode_general).performClick();
        serve();
        mGate.allowed = Integer.MAX_VALUE;
        assertTrue(Host.until(() -> status(last) == DownloadStatus.DONE));
        assertEquals(DownloadStatus.PAUSED, status(queued));
        assertFalse(new File(Path.getEpisodePath(podcast.getId(), queued.url)).exists());
    }

    /**
     * Each pass pre-writes the first i*50000 bytes (0, 50000, then 100000) and serves one odd
     * response. Pass 0 sends a chunked body with no length, pass 1 ignores the Range and sends a
     * full 200, and pass 2 redirects with a 308. Every pass must end with exactly the whole file,
     * and the last recorded Range asks from the pre-written length.
     */
    @Test
    public void withNoLengthARangeIgnoredOrARedirectTheWholeFileIsStored() throws Exception {
        mGate = new Gate(mBase);
        Podcast podcast = podcast(mGate.base, "910000503");
        RecyclerView list = page(podcast);
        for (int i = 0; i < 3; i++) {
            Episode episode = (Episode) list.getChildAt(i).getTag();
            byte[] whole = fetch(episode.url);
            File file = new File(Path.getEpisodePath(podcast.getId(), episode.url));
            // a new download with no length, then resumes of 50000 and 100000 bytes
            Files.write(file.toPath(), Arrays.copyOf(whole, i * 50000));
            mGate.chunked = i == 0;
            mGate.whole = i == 1;
            mGate.moved = i == 2;
            list.getChildAt(i).findViewById(R.id.episode_general).performClick();
            serve();
            assertTrue(Host.until(() -> status(episode) == DownloadStatus.DONE));
            assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
            // On the redirect pass the first request returns before any Range is recorded, so the
            // entry comes from the "?moved" request; getPath drops the query, making the string
            // the same.
            assertEquals(new URL(episode.url).getPath() + " bytes=" + i * 50000 + "-", mGate.ranges.get(mGate.ranges.size() - 1));
        }
    }

    /**
     * A download whose URL cannot be fetched ends PAUSED, and the sheet's left button becomes the
     * delete action. The notification's tap asks for a retry; confirming it queues a fresh start
     * for the same track.
     */
    @Test
    public void aFailedDownloadEndsPausedAndItsNotificationOffersARetry() throws Exception {
        Podcast podcast = podcast(mBase, "910000301");
        Episode missing = new Episode("Gone", "", "Mon, 03 Mar 2025 09:00:00 GMT", mBase + "audio/gone.mp3", Episode.TYPE_AUDIO);
        missing.status = -1;
        Activity sheet = pages.start(new Intent(mApp, EpisodeDetailActivity.class).putExtra("podcast", podcast).putExtra("episode", missing));
        sheet.findViewById(R.id.episode_cell_left).performClick();
        serve();
        assertTrue(Host.until(() -> mApp.getString(R.string.action_delete).equals(text(sheet.getWindow().getDecorView(), R.id.episode_detail_left))));
        assertEquals(DownloadStatus.PAUSED, status(missing));

        shadowOf(notifications()).getNotification(ID).contentIntent.send();
        Host.idle(100);
        Activity ask = pages.start(shadowOf(mApp).getNextStartedActivity());
        assertEquals(mApp.getString(R.string.download_retry), text(ask.getWindow().getDecorView(), R.id.dialog_message));
        ask.findViewById(R.id.dialog_confirm).performClick();
        // The retry intent is read straight from the shadow rather than passed to serve(), so no
        // second download runs.
        Intent retry = shadowOf(mApp).getNextStartedService();
        assertEquals(DownloadStatus.START_DOWNLOAD, retry.getAction());
        assertEquals(missing.url, ((EpisodeTrack) retry.getParcelableExtra("track")).episode.url);
    }

    /**
     * The database says RUNNING although no worker exists. A stop still has to settle it as
     * PAUSED, and a later download must finish and let the service leave the foreground.
     */
    @Test
    public void stoppingWhenNoWorkerRunsMarksItPausedAndTheQueueStillEmpties() throws Exception {
        Podcast podcast = podcast(mBase, "910000302");
        Episode stale = new Episode("Stale", "", "Mon, 03 Mar 2025 09:00:00 GMT", mBase + "audio/910000302-1.mp3", Episode.TYPE_AUDIO);
        stale.status = DownloadStatus.RUNNING;
        // The stale RUNNING row is stored before the sheet opens, so stopping acts on a row with
        // no live worker.
        DatabaseEpisode.get(mApp).insert(new EpisodeTrack(podcast, stale));
        Activity sheet = pages.start(new Intent(mApp, EpisodeDetailActivity.class).putExtra("podcast", podcast).putExtra("episode", stale));
        sheet.findViewById(R.id.episode_cell_left).performClick();
        serve();
        Host.idle(100);
        assertEquals(DownloadStatus.PAUSED, status(stale));
        assertEquals(mApp.getString(R.string.action_download), text(sheet.getWindow().getDecorView(), R.id.episode_detail_right));

        sheet.findViewById(R.id.episode_cell_right).performClick();
        serve();
        assertTrue(Host.until(() -> status(stale) == DownloadStatus.DONE));
        assertEquals(fetch(stale.url).length, new File(Path.getEpisodePath(podcast.getId(), stale.url)).length());
        assertTrue(Host.until(() -> shadowOf(mService.get()).isForegroundStopped()));
        assertEquals(0, DownloadService.getCount());
    }

    /**
     * After a finished download, deleting from the sheet removes the file and the database row.
     * The row goes back to a size in MB, the main page's bottom margin drops to 0 and the sheet
     * offers the download action again.
     */
    @Test
    public void deleteRemovesFileAndRowAndTheListsFollow() throws Exception {
        Podcast podcast = podcast(mBase, "910000303");
        RecyclerView list = page(podcast);
        Episode episode = (Episode) list.getChildAt(0).getTag();
        list.getChildAt(0).findViewById(R.id.episode_general).performClick();
        serve();
        assertTrue(Host.until(() -> "1min".equals(text(list.getChildAt(0), R.id.episode_information))));
        MainActivity main = pages.start(new Intent(mApp, MainActivity.class));
        View holder = main.findViewById(R.id.fragment_main);
        // The main page reserves a bottom margin while a downloaded episode exists; it is checked
        // again after the delete.
        assertTrue(((ViewGroup.MarginLayoutParams) holder.getLayoutParams()).bottomMargin > 0);

        list.getChildAt(0).performClick();
        Activity sheet = pages.start(shadowOf(mApp).getNextStartedActivity());
        // Delete needs no serve(): the file and row are gone after a short idle without any
        // service intent being delivered.
        sheet.findViewById(R.id.episode_cell_left).performClick();
        Host.idle(100);
        assertFalse(new File(Path.getEpisodePath(podcast.getId(), episode.url)).exists());
        assertNull(DatabaseEpisode.get(mApp).get(episode.url));
        assertEquals(0, ((ViewGroup.MarginLayoutParams) holder.getLayoutParams()).bottomMargin);
        assertTrue(text(list.getChildAt(0), R.id.episode_information).endsWith("MB"));
        assertEquals(mApp.getString(R.string.action_download), text(sheet.getWindow().getDecorView(), R.id.episode_detail_left));
    }

    // ---------------------------------------------------------------------------------------------

    private static Podcast podcast(String base, String id) {
        // Feed and artwork addresses derive from the base, so passing the Gate's base sends every
        // feed request, and the enclosures it rewrites, through the Gate.
        return new Podcast("Podcast " + id, "Owner", base + "feed/" + id + ".xml", base + "art/" + id + ".png");
    }

    private RecyclerView page(Podcast podcast) {
        Activity page = pages.start(new Intent(mApp, EpisodeActivity.class).putExtra("podcast", podcast));
        RecyclerView list = page.findViewById(R.id.episodes);
        // Waits for at least three rows, since tests reach rows 0 to 2.
        assertTrue(Host.until(() -> list.getChildCount() > 2));
        return list;
    }

    /** Hands every intent the app sent to DownloadService to the one service; returns the last other one. */
    private Intent serve() {
        Intent intent;
        Intent other = null;
        // Drains every recorded start in order; intents for other services are not run, and only
        // the last of them is kept.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            if (!DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                other = intent;
            } else {
                if (mService == null) {
                    // buildService().create() only runs onCreate, so the intent it was built with
                    // is delivered by the explicit onStartCommand below like all the others.
                    mService = Robolectric.buildService(DownloadService.class, intent).create();
                }
                mService.get().onStartCommand(intent, 0, 1);
            }
        }
        return other;
    }

    private int status(Episode episode) {
        EpisodeTrack track = DatabaseEpisode.get(mApp).get(episode.url);
        // A missing row reads as NONE, so a deleted or never-started episode has a status to
        // compare.
        return track == null ? DownloadStatus.NONE : track.episode.status;
    }

    private int progress(Episode episode) {
        return DatabaseEpisode.get(mApp).getProgress(episode.url);
    }

    private NotificationManager notifications() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static byte[] fetch(String url) throws IOException {
        // Reads the whole body in memory; the Gate uses it too, to fetch each upstream response.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * A proxy of the stand-in whose feeds point their enclosures at it, and whose audio comes only
     * up to the byte offset allowed so far, from the offset a "Range: bytes=N-" asks for. It keeps
     * each audio request's path and Range. It can also send audio with no length (chunked), ignore
     * Range (the whole file, 200), or first redirect audio to the same path with "?moved" (308).
     */
    private static final class Gate {
        final HttpServer server;
        final String base;
        /**
         * Handler threads append while the test thread reads the last entry, hence a copy-on-write
         * list.
         */
        final List<String> ranges = new CopyOnWriteArrayList<>();
        /**
         * Highest byte offset audio may be streamed to; volatile so changes made by the test reach
         * handler loops that are waiting.
         */
        volatile int allowed = Integer.MAX_VALUE;
        volatile boolean chunked, whole, moved;

        Gate(String standIn) throws IOException {
            // Bound to loopback on port 0, so the system picks a free port, which base then reads
            // back.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // A cached pool keeps a throttled audio response from blocking feed, artwork or other
            // audio requests, which would otherwise share the server's single dispatch thread.
            server.setExecutor(Executors.newCachedThreadPool());
            base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            server.createContext("/", exchange -> handle(exchange, standIn));
            server.start();
        }

        private void handle(HttpExchange exchange, String standIn) throws IOException {
            String path = exchange.getRequestURI().getPath();
            // Only audio requests without a query are redirected, so the "?moved" follow-up falls
            // through and is served normally; length -1 means no body.
            if (moved && path.startsWith("/audio/") && exchange.getRequestURI().getQuery() == null) {
                exchange.getResponseHeaders().set("Location", base + path.substring(1) + "?moved");
                exchange.sendResponseHeaders(308, -1);
                exchange.close();
                return;
            }
            byte[] body = fetch(standIn + path.substring(1));
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                // Stored as the request path plus the raw header, such as "/audio/x.mp3
                // bytes=50000-".
                ranges.add(path + " " + range);
            }
            // Non-audio, Range-less or whole-mode requests get a full 200. The upstream base is
            // replaced by the Gate's own base, so feed enclosures point back here. ISO-8859-1 maps
            // each byte to one char and back, leaving binary audio unchanged.
            if (!path.startsWith("/audio/") || range == null || whole) {
                body = new String(body, StandardCharsets.ISO_8859_1).replace(standIn, base).getBytes(StandardCharsets.ISO_8859_1);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
                return;
            }
            // Stripping every non-digit turns "bytes=50000-" into 50000, which holds only for a
            // single open-ended range.
            int at = Integer.parseInt(range.replaceAll("\\D", ""));
            // A length of 0 makes HttpServer use chunked encoding; otherwise it is the remainder,
            // so a 300000-byte body asked from 100000 declares 200000.
            exchange.sendResponseHeaders(206, chunked ? 0 : body.length - at);
            try (OutputStream out = exchange.getResponseBody()) {
                // Writes up to the lower of allowed and the body length, then polls every 20 ms
                // until allowed rises, releasing bytes in steps the test controls.
                while (at < body.length) {
                    int end = Math.min(allowed, body.length);
                    if (at < end) {
                        out.write(body, at, end - at);
                        out.flush();
                        at = end;
                    } else {
                        Thread.sleep(20);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the worker hung up
            }
        }
    }
}
