/*
 * Drives MainActivity's bottom player panel under Robolectric, using episodes stored through
 * PlayerRig. It checks the drag handle, the sheet with its artwork and playlist pages, the seek
 * controls and the sleep timer. Each test gets a reset from fresh() in setUp and stores the
 * episodes it needs before calling start(), so they are in the database when the activity is
 * built. Taps go through click(), which follows every performClick with serve(), because
 * PlayerService intents are delivered only when serve() drains them. Playback state is read from
 * PlayerService's static isPlaying and from the texts and icons of the views.
 */
package com.elrirex.radioinn.player;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrirex.radioinn.Host;
import com.elrirex.radioinn.MainActivity;
import com.elrirex.radioinn.Pages;
import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.player.service.PlayerService;
import com.elrirex.radioinn.utils.Broadcasting;
import com.elrirex.radioinn.utils.Media;
import com.elrirex.radioinn.utils.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.elrirex.radioinn.player.PlayerRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The player panel at the bottom of the main screen, with its playlist and sleep timer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerPanelTest {

    /**
     * Built anew by start() in each test and null until then, so every helper that reads views
     * needs start() first.
     */
    private MainActivity activity;
    private Podcast podcast;

    /**
     * fresh() comes before podcast() because it resets the previous test's player statics and
     * calls Host.server(), whose base URL podcast() reads the feed from.
     */
    @Before
    public void setUp() {
        fresh();
        podcast = podcast("910000701");
    }

    private void start() {
        // setup() takes the activity through its lifecycle to a resumed, visible state so the
        // panel is laid out; the idle lets queued loading finish before the first assertion.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle(500);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Robolectric does not run started services by itself, so without serve() a tap that
        // starts PlayerService would leave playback unchanged.
        serve();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // Compares drawables by the resource they were created from, as Robolectric's shadow
        // records it, so the play icon can be told from the pause icon.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private RecyclerView openPlaylist() {
        // The handle opens the sheet on its artwork page, the playlist button moves the pager to
        // page 1, and the idle lets the list bind its rows.
        click(R.id.player_handle);
        click(R.id.drag_handle_play_list);
        Host.idle(500);
        return activity.findViewById(R.id.player_list);
    }

    private static ListView choices() {
        // Reads the latest popup window Robolectric recorded, so it has to be called right after
        // the sleep button opens its menu.
        return (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    private static void type(String value) {
        // Fills and confirms whichever dialog was shown last, as opened by a long press on a skip
        // button or by the typed sleep choice.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.setting_value)).setText(value);
        dialog.findViewById(R.id.setting_value_done).performClick();
        Host.idle(600);
    }

    @Test
    public void handleShowsLastEpisodeAndPlaysOrPausesIt() {
        // Only the second stored episode gets a last-access update, so the handle showing it
        // proves the panel picks the last accessed episode rather than the first stored.
        downloaded(podcast, 0);
        EpisodeTrack last = downloaded(podcast, 1);
        DatabaseEpisode.get(app()).updateLastAccess(last);
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_panel).getVisibility());
        assertEquals(podcast.title, text(R.id.drag_handle_podcast_title));
        assertEquals(last.episode.title, text(R.id.drag_handle_episode_title));

        // Starting playback is asynchronous, hence Host.until; the pause and the resume after it
        // are checked at once, and the third tap must resume the same episode.
        click(R.id.drag_handle_play);
        assertTrue(Host.until(() -> PlayerService.isPlaying(last.episode.getId())));
        assertEquals(R.drawable.ic_handle_pause, icon(R.id.drag_handle_play));
        click(R.id.drag_handle_play);
        assertFalse(PlayerService.isPlaying());
        assertEquals(R.drawable.ic_handle_play, icon(R.id.drag_handle_play));
        click(R.id.drag_handle_play);
        assertTrue(PlayerService.isPlaying(last.episode.getId()));
    }

    @Test
    public void sheetShowsArtworkThenPlaylistOfStoredEpisodesAndBackClosesIt() {
        EpisodeTrack done = downloaded(podcast, 0);
        EpisodeTrack streamed = track(podcast, 1);
        // Rows with status 32 and 8 appear in the playlist, but the row with status 4 does not.
        // The row from feed item 1 is listed before the row from item 0.
        streamed.episode.status = 32;
        DatabaseEpisode.get(app()).insert(streamed);
        EpisodeTrack paused = track(podcast, 2);
        paused.episode.status = 4;
        DatabaseEpisode.get(app()).insert(paused);
        start();
        PlayerPanel panel = activity.findViewById(R.id.player_panel);
        click(R.id.player_handle);
        Host.idle(500);
        assertTrue(panel.isOpen());
        ViewPager pager = activity.findViewById(R.id.player_pagers);
        // The sheet opens on page 0, where the sleep button is shown.
        assertEquals(0, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.player_sleep).isShown());

        click(R.id.drag_handle_play_list);
        Host.idle(500);
        assertEquals(1, pager.getCurrentItem());
        RecyclerView list = activity.findViewById(R.id.player_list);
        assertEquals(2, list.getChildCount());
        assertEquals(streamed.episode.title, ((TextView) list.getChildAt(0).findViewById(R.id.player_episode_title)).getText().toString());
        assertEquals(done.episode.title, ((TextView) list.getChildAt(1).findViewById(R.id.player_episode_title)).getText().toString());

        // Back closes the open panel instead of finishing the activity.
        activity.onBackPressed();
        Host.idle(500);
        assertFalse(panel.isOpen());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void playlistTapPlaysOrPausesAndLongPressDeletes() {
        // older comes from feed item 1 and is stored first, newer comes from item 0; the playlist
        // puts older at row 1, which the taps below rely on.
        EpisodeTrack older = downloaded(podcast, 1);
        EpisodeTrack newer = downloaded(podcast, 0);
        start();
        RecyclerView list = openPlaylist();
        list.getChildAt(1).performClick();
        serve();
        assertTrue(Host.until(() -> PlayerService.isPlaying(older.episode.getId())));
        // The short idle lets the adapter rebind so the now-playing mark shows on the tapped row.
        Host.idle(200);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.player_now_playing).getVisibility());
        list.getChildAt(1).performClick();
        serve();
        assertFalse(PlayerService.isPlaying());

        // The path is taken before the delete so the file's removal can be checked afterwards.
        String file = Path.getEpisodePath(podcast.getId(), newer.episode.url);
        // A long press at offset 5,5 on row 0 must not start playback; it opens a confirmation
        // whose message names the episode.
        Pages.hold(list.getChildAt(0), 5, 5);
        serve();
        assertFalse(PlayerService.isPlaying());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) ask.findViewById(android.R.id.message)).getText().toString().contains(newer.episode.title));
        // Confirming removes the row from the adapter, the audio file at Path.getEpisodePath and
        // the database entry.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(500);
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(new File(file).exists());
        assertNull(DatabaseEpisode.get(app()).get(newer.episode.url));
    }

    @Test
    public void panelKeepsGoingWhenATrackComesWithoutItsPodcast() {
        EpisodeTrack track = downloaded(podcast, 0);
        start();
        EpisodeTrack bare = new EpisodeTrack(null, track.episode);
        // A track with a null podcast is recorded and broadcast as the player's track, and the
        // handle must keep the podcast title it already had.
        DatabaseEpisode.get(app()).updateLastAccess(bare);
        Broadcasting.streaming(app(), track.episode.getId(), 32);
        Host.idle(100);
        Broadcasting.playerTrack(app(), bare, 2);
        Host.idle(100);
        assertEquals(podcast.title, text(R.id.drag_handle_podcast_title));
        assertEquals(track.episode.title, text(R.id.drag_handle_episode_title));
    }

    @Test
    public void controlsShowTimesSeekAndMoveByTheSecondsEditedOnLongPress() {
        EpisodeTrack track = downloaded(podcast, 0);
        start();
        // Before any change, the labels show 10 and 20 seconds.
        assertEquals("10 secs", text(R.id.player_rewind_sec));
        assertEquals("20 secs", text(R.id.player_forward_sec));
        // Seconds changed in Settings show once the sheet opens.
        PlayerHelper.setSecRewind(app(), 4);
        PlayerHelper.setSecForward(app(), 35);
        click(R.id.player_handle);
        Host.idle(500);
        assertEquals("4 secs", text(R.id.player_rewind_sec));
        assertEquals("35 secs", text(R.id.player_forward_sec));
        click(R.id.player_play);
        assertTrue(Host.until(PlayerService::isPlaying));
        click(R.id.player_play);
        // Pausing stores the position, which is the base for the worked offsets below.
        int paused = DatabaseEpisode.get(app()).getPosition(track.episode.url);
        assertTrue(paused > 0);

        activity.findViewById(R.id.player_forward).performLongClick();
        // Worked: forward set to 25 moves paused to paused + 25000 ms and leaves Host.DURATION -
        // paused - 25000 remaining; rewind set to 5 then takes 5000 off, giving paused + 20000.
        type("25");
        assertEquals("25 secs", text(R.id.player_forward_sec));
        click(R.id.player_forward);
        assertEquals(Media.decorateTime(paused + 25000), text(R.id.player_time_current));
        assertEquals(Media.decorateTime(Host.DURATION - paused - 25000), text(R.id.player_time_remain));
        activity.findViewById(R.id.player_rewind).performLongClick();
        type("5");
        click(R.id.player_rewind);
        assertEquals(Media.decorateTime(paused + 20000), text(R.id.player_time_current));

        SeekBar slider = activity.findViewById(R.id.player_slider);
        slider.setProgress(500);
        // setProgress does not call onStopTrackingTouch, so the test invokes the listener itself,
        // as a finished drag would.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        serve();
        assertEquals("00:30", text(R.id.player_time_current));
    }

    @Test
    public void sleepTimerCountsDownAndStopsPlaybackWhenTheTimeComes() {
        downloaded(podcast, 0);
        start();
        click(R.id.drag_handle_play);
        assertTrue(Host.until(PlayerService::isPlaying));
        click(R.id.player_handle);
        click(R.id.player_sleep);
        ListView choices = choices();
        // Picks the third option of the sleep menu. The countdown may read 14:xx or 15:xx, so a
        // tick that has already passed still matches.
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        Host.idle(100);
        assertFalse(activity.findViewById(R.id.player_sleep).isShown());
        assertTrue(text(R.id.player_sleep_countdown).matches("1[45]:\\d\\d"));
        ShadowAlarmManager.ScheduledAlarm alarm = sleepAlarm();
        // The scheduled alarm must trigger at the alarm time PlayerHelper stored.
        assertEquals(PlayerHelper.getAlarmTime(app()), alarm.triggerAtTime);

        // Firing the alarm through the shadow AlarmManager runs its PendingIntent at once;
        // playback stops, a toast appears and the sleep button replaces the countdown.
        shadowOf(activity.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        Host.idle(200);
        assertFalse(PlayerService.isPlaying());
        assertEquals(app().getString(R.string.sleep_alarm_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.player_sleep).isShown());
        assertFalse(activity.findViewById(R.id.player_sleep_countdown).isShown());
    }

    @Test
    public void sleepTimerTakesTypedMinutesAndTappingTheCountdownCancelsIt() {
        downloaded(podcast, 0);
        start();
        click(R.id.player_handle);
        click(R.id.player_sleep);
        ListView choices = choices();
        // Option 0 asks for minutes, and typing 7 gives a countdown of 06:xx or 07:xx.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        type("7");
        assertTrue(text(R.id.player_sleep_countdown).matches("0[67]:\\d\\d"));
        assertFalse(activity.findViewById(R.id.player_sleep).isShown());
        assertEquals(PlayerHelper.getAlarmTime(app()), sleepAlarm().triggerAtTime);

        // The countdown stops ticking while its view is detached and goes on when it is back.
        TextView countdown = activity.findViewById(R.id.player_sleep_countdown);
        View artwork = (View) countdown.getParent();
        ViewGroup pager = (ViewGroup) artwork.getParent();
        // Removing the artwork page detaches the countdown. Its cleared text staying empty after
        // more than a second shows no tick wrote to it, and re-adding the page brings the text
        // back.
        pager.removeView(artwork);
        countdown.setText("");
        Host.idle(1100);
        assertEquals("", countdown.getText().toString());
        pager.addView(artwork);
        Host.idle(100);
        assertTrue(countdown.getText().toString().matches("0[67]:\\d\\d"));

        // Tapping the running countdown cancels both the AlarmManager entry and the stored alarm,
        // and shows the sleep button again.
        click(R.id.player_sleep_countdown);
        assertNull(sleepAlarm());
        assertFalse(PlayerHelper.hasAlarm(app()));
        assertTrue(activity.findViewById(R.id.player_sleep).isShown());
    }

    private ShadowAlarmManager.ScheduledAlarm sleepAlarm() {
        // Searches every scheduled alarm for one whose PendingIntent carries the sleep action, and
        // returns null when none is scheduled, which the cancel check relies on.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if ("com.elrirex.radioinn.SLEEP_ALARM".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
