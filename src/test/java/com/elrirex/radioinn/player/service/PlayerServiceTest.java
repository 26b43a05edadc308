/*
 * Exercises PodPlayer through PlayerService under Robolectric: local playback and streaming
 * started from EpisodeDetailActivity, the foreground notification and its buttons, stored
 * positions, media keys and audio focus. setUp resets the player statics with fresh() and captures
 * each MediaPlayer Robolectric creates into player. It also registers a local receiver that keeps
 * the last broadcast position and logs every other player event with its status in told. Tests
 * start playback, call serve() to hand the started intents to PlayerService, then compare told,
 * position and PodPlayer's status with expected values.
 */
package com.elrirex.radioinn.player.service;

import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.elrirex.radioinn.Host;
import com.elrirex.radioinn.R;
import com.elrirex.radioinn.SettingActivity;
import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.episode.EpisodeDetailActivity;
import com.elrirex.radioinn.utils.Broadcasting;
import com.elrirex.radioinn.utils.Executor;
import com.elrirex.radioinn.utils.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static com.elrirex.radioinn.player.PlayerRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** PodPlayer run by PlayerService: playing, streaming, its notification, media keys and focus. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /** What the views were told, e.g. "TRACK_CHANGED 4", "STATUS_CHANGED 2", "POSITION_UPDATE". */
    private final List<String> told = new ArrayList<>();
    /**
     * Stays -1 until a broadcast carries EXTRA_POSITION, so position >= 0 proves one arrived;
     * later broadcasts without the extra leave it unchanged.
     */
    private int position = -1;
    /**
     * Set by the create listener to the latest MediaPlayer, so after a replay it refers to the new
     * instance.
     */
    private MediaPlayer player;
    private Podcast podcast;

    @Before
    public void setUp() {
        fresh();
        podcast = podcast("910000701");
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the action prefix so told holds short names; events without EXTRA_STATUS
                // are logged with -1.
                String action = intent.getAction().replace("com.elrirex.player.", "");
                position = intent.getIntExtra(PlayerEvent.EXTRA_POSITION, position);
                // The stripped action is tested as a suffix of the constant, so position updates
                // are recognised either way. Keeping them out of told keeps told independent of
                // how many updates were sent.
                if (!PlayerEvent.POSITION_UPDATE.endsWith(action)) {
                    told.add(action + " " + intent.getIntExtra(PlayerEvent.EXTRA_STATUS, -1));
                }
            }
        }, Broadcasting.getPlayerFilter());
    }

    private void play(EpisodeTrack track) {
        // Executor.play only starts the service intent; serve() delivers it, and Host.until waits
        // for the asynchronous start to reach playing.
        Executor.play(app(), track);
        serve();
        assertTrue(Host.until(() -> PlayerService.isPlaying(track.episode.getId())));
    }

    private static Notification notification() {
        // Null once the notification is cancelled, which the close and stop checks use.
        return shadowOf(notifications()).getNotification(PlayerNotification.PLAYER_NOTIFICATION_ID);
    }

    private static View show(RemoteViews views) {
        // Inflates the RemoteViews into a real view tree so its texts can be read and its buttons
        // clicked.
        return views.apply(app(), new FrameLayout(app()));
    }

    private static void press(int keyCode) {
        // Sends a down and an up event through RemoteControlReceiver, as a real key press does;
        // the idle lets the receiver run and serve() delivers what it started.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .setComponent(new ComponentName(app(), RemoteControlReceiver.class))
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
        Host.idle(50);
        serve();
    }

    @Test
    public void playsDownloadedEpisodeFromItsSheetWithTheNotification() {
        EpisodeTrack track = downloaded(podcast, 0);
        Intent intent = new Intent(app(), EpisodeDetailActivity.class)
                .putExtra(Executor.EXTRA_PODCAST, podcast).putExtra(Executor.EXTRA_EPISODE, track.episode);
        EpisodeDetailActivity sheet = Robolectric.buildActivity(EpisodeDetailActivity.class, intent).setup().get();
        sheet.findViewById(R.id.episode_cell_right).performClick();
        serve();
        assertTrue(Host.until(PlayerService::isPlaying));
        // Exactly one track change with status 4 and then one status change with status 1 are
        // expected, and the data source must be the local file.
        assertEquals(List.of("TRACK_CHANGED 4", "STATUS_CHANGED 1"), told);
        assertEquals(DataSource.toDataSource(Path.getEpisodePath(podcast.getId(), track.episode.url)), shadowOf(player).getDataSource());
        assertEquals(app().getString(R.string.action_playing), ((TextView) sheet.findViewById(R.id.episode_detail_right)).getText().toString());
        assertTrue(position >= 0);

        // The posted notification must be the service's foreground one. Both the small and the
        // expanded layout must show the titles, episode text that is not white, and artwork other
        // than the placeholder.
        assertSame(notification(), shadowOf(service()).getLastForegroundNotification());
        for (RemoteViews views : new RemoteViews[] {notification().contentView, notification().bigContentView}) {
            View shown = show(views);
            assertEquals(podcast.title, ((TextView) shown.findViewById(R.id.podcast_title)).getText().toString());
            TextView episode = shown.findViewById(R.id.episode_title);
            assertEquals(track.episode.title, episode.getText().toString());
            assertNotEquals(Color.WHITE, episode.getCurrentTextColor());
            assertNotEquals(R.drawable.artwork_placeholder_player,
                    shadowOf(((ImageView) shown.findViewById(R.id.podcast_artwork)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void streamsEpisodeNotDownloadedAfterStoringItsDurationAndArtwork() {
        Host.network(ConnectivityManager.TYPE_WIFI);
        EpisodeTrack track = track(podcast, 1);
        // The track starts with status -1 and has no database row before the tap.
        track.episode.status = -1;
        Intent intent = new Intent(app(), EpisodeDetailActivity.class)
                .putExtra(Executor.EXTRA_PODCAST, podcast).putExtra(Executor.EXTRA_EPISODE, track.episode);
        EpisodeDetailActivity sheet = Robolectric.buildActivity(EpisodeDetailActivity.class, intent).setup().get();
        sheet.findViewById(R.id.episode_cell_right).performClick();
        // The sheet queues the service start later, so this waits for it; otherwise serve() would
        // find no intent and return at once.
        assertTrue(Host.until(() -> shadowOf(app()).peekNextStartedService() != null));
        serve();
        assertTrue(Host.until(PlayerService::isPlaying));

        EpisodeTrack stored = DatabaseEpisode.get(app()).get(track.episode.url);
        // Streaming stores the row with status 32, a duration equal to Host.DURATION and artwork
        // saved at Path.getArtworkPath, while the player reads the remote URL.
        assertEquals(32, stored.episode.status);
        assertEquals(Host.DURATION, stored.episode.duration);
        assertEquals(Path.getArtworkPath(podcast.url), stored.podcast.artwork);
        assertTrue(new File(stored.podcast.artwork).length() > 0);
        assertEquals(DataSource.toDataSource(track.episode.url), shadowOf(player).getDataSource());
        assertEquals(List.of("TRACK_CHANGED 4", "STATUS_CHANGED 1"), told);
    }

    @Test
    public void notificationButtonsPauseResumeSkipAndClose() {
        play(downloaded(podcast, 0));
        // Play on the small layout pauses (status 2). Worked with the default skips: forward gives
        // paused + 20000, then rewind gives paused + 10000, each pressed on its own inflation.
        show(notification().contentView).findViewById(R.id.player_play).performClick();
        serve();
        assertEquals(2, sPlayerStatus());
        int paused = position;
        View expanded = show(notification().bigContentView);
        expanded.findViewById(R.id.player_forward).performClick();
        serve();
        assertEquals(paused + 20000, position);
        expanded.findViewById(R.id.player_rewind).performClick();
        serve();
        assertEquals(paused + 10000, position);
        show(notification().contentView).findViewById(R.id.player_play).performClick();
        serve();
        assertTrue(PlayerService.isPlaying());

        // Close cancels the notification and ends with status 0; the service stops itself, so
        // serve() destroys it and service() returns null.
        show(notification().contentView).findViewById(R.id.player_close).performClick();
        serve();
        assertNull(notification());
        assertNull(service());
        assertEquals("STATUS_CHANGED 0", told.get(told.size() - 1));
    }

    @Test
    public void positionIsStoredAndTheNextPlayResumesThereUnlessHeardToTheEnd() {
        EpisodeTrack track = downloaded(podcast, 0);
        play(track);
        // After 1.5 s of playback, a stop stores at least 1000 ms, and the next play resumes at or
        // past that position.
        Host.idle(1500);
        Broadcasting.playerStop(app());
        serve();
        int stored = DatabaseEpisode.get(app()).getPosition(track.episode.url);
        assertTrue(stored >= 1000);
        play(track);
        assertTrue(player.getCurrentPosition() >= stored);

        // After a seek with 999, the track plays to its end and the stored position equals
        // Host.DURATION, so the next play starts again below 1000 ms.
        Broadcasting.playerSeek(app(), 999);
        serve();
        assertTrue(Host.until(() -> !PlayerService.isPlaying()));
        assertEquals(Host.DURATION, DatabaseEpisode.get(app()).getPosition(track.episode.url));
        assertEquals("STATUS_CHANGED 0", told.get(told.size() - 1));
        play(track);
        assertTrue(player.getCurrentPosition() < 1000);
    }

    @Test
    public void mediaButtonsReachThePlayerWithTheSecondsSetInSettings() {
        play(downloaded(podcast, 0));
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(2, sPlayerStatus());
        int at = position;
        // Defaults: fast forward adds 20000 and rewind takes 10000, leaving at + 10000.
        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(at + 20000, position);
        press(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(at + 10000, position);

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Setting backward skip to 7 in SettingActivity changes the keys at once: REWIND gives at
        // + 10000 - 7000 = at + 3000, NEXT adds 20000 for at + 23000, and PREVIOUS takes 7000 for
        // at + 16000.
        settings.findViewById(R.id.setting_skip_backward_value).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.setting_value)).setText("7");
        dialog.findViewById(R.id.setting_value_done).performClick();
        press(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(at + 3000, position);
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(at + 23000, position);
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(at + 16000, position);
        ((android.widget.CheckBox) settings.findViewById(R.id.setting_use_convenience)).setChecked(false);
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(at + 16000, position);

        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(PlayerService.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(2, sPlayerStatus());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(PlayerService.isPlaying());
        // STOP ends the service and removes the notification.
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        assertNull(service());
        assertNull(notification());
    }

    @Test
    public void unpluggingAHeadsetOrLosingFocusPausesAndADuckLowersTheVolume() {
        play(downloaded(podcast, 0));
        // A plug event with state 1 leaves playback running, and state 0 pauses it.
        app().sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Host.idle(50);
        assertTrue(PlayerService.isPlaying());
        app().sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Host.idle(50);
        assertEquals(2, sPlayerStatus());

        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(app().getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // A duck lowers the left volume to 0.2, while with keep_volume set it stays at 1. A
        // transient loss pauses and the next gain resumes, but after a full loss a gain leaves it
        // paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, shadowOf(player).getLeftVolume(), 0.01f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        app().getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("keep_volume", true).commit();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0.01f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(2, sPlayerStatus());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(PlayerService.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(2, sPlayerStatus());
    }

    @Test
    public void aSourceThatCannotBeOpenedEndsStopped() {
        EpisodeTrack track = track(podcast, 3);
        track.episode.status = 32;
        DatabaseEpisode.get(app()).insert(track);
        // Opening this URL throws, so nothing plays and the only event sent is a single status 0,
        // with no track change.
        ShadowMediaPlayer.addException(DataSource.toDataSource(track.episode.url), new IOException("unreachable"));
        Executor.play(app(), track);
        serve();
        assertFalse(PlayerService.isPlaying());
        assertEquals(List.of("STATUS_CHANGED 0"), told);
    }

    private static int sPlayerStatus() {
        // Read straight from the PodPlayer singleton, which reports 2 after each pause above.
        return PodPlayer.getInstance(app()).getStatus();
    }
}
