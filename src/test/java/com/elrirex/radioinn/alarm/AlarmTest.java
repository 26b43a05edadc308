package com.elrirex.radioinn.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.elrirex.radioinn.Host;
import com.elrirex.radioinn.Pages;
import com.elrirex.radioinn.MainActivity;
import com.elrirex.radioinn.R;
import com.elrirex.radioinn.SettingActivity;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.database.DatabasePodcast;
import com.elrirex.radioinn.episode.EpisodeActivity;
import com.elrirex.radioinn.network.PodCache;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.charset.StandardCharsets;

import stubs.itunes.ITunesStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The new-episode check as it runs on a phone: the 4-hour alarm, AlarmReceiver deciding by the
 * network, AlarmTask reading the subscribed podcasts' feeds from the iTunes stand-in, and the
 * notification that opens the updated podcast.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /**
     * One hour in milliseconds, 3,600,000.
     */
    private static final long HOUR = 60 * 60 * 1000;

    @Rule
    public final Pages pages = new Pages();

    private ITunesStandIn mServer;
    private Application mApp;
    private ShadowAlarmManager mAlarms;

    @Before
    public void setUp() {
        mServer = Host.server();
        mApp = RuntimeEnvironment.getApplication();
        mAlarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void theAlarmIsArmedOnDatabaseCreationBootSubscribingAndAutoUpdateOnAndCancelledWhenOff() {
        // Nothing is armed until the database is first touched; calling size() creates it, and
        // that arms the alarm.
        assertNull(mAlarms.peekNextScheduledAlarm());
        DatabasePodcast.get(mApp).size();
        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        // 4 * HOUR = 14,400,000 ms between checks.
        assertEquals(4 * HOUR, alarm.interval);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(AlarmReceiver.DEFAULT_ACTION, fired.getAction());

        // getNextScheduledAlarm removes the alarm it returns, unlike peek, so this clears the
        // schedule.
        mAlarms.getNextScheduledAlarm(); // gone, as after a reboot
        boot();
        // The boot broadcast re-arms exactly one alarm.
        assertEquals(1, mAlarms.getScheduledAlarms().size());

        mAlarms.getNextScheduledAlarm();
        pages.start(new Intent(mApp, MainActivity.class));
        subscribe("910000501");
        // Subscribing arms the alarm again, and the count of 1 shows that it does not add a
        // duplicate.
        assertEquals(1, mAlarms.getScheduledAlarms().size());

        Activity settings = pages.start(new Intent(mApp, SettingActivity.class));
        settings.findViewById(R.id.setting_auto_update).performClick();
        // Turning auto-update off cancels the alarm, and a reboot while it is off keeps it
        // cancelled.
        assertNull(mAlarms.peekNextScheduledAlarm());
        boot();
        assertNull(mAlarms.peekNextScheduledAlarm());
        settings.findViewById(R.id.setting_auto_update).performClick();
        assertEquals(1, mAlarms.getScheduledAlarms().size());
    }

    @Test
    public void aCheckNotifiesOnlyThePodcastWhoseFeedChangedAndTheTapOpensItsPageWithTheNewEpisode() throws Exception {
        Podcast changed = subscribe("910001001");
        Podcast same = subscribe("910001202");
        // Recorded before the feed changes, so it can be compared after the check.
        String before = DatabasePodcast.get(mApp).get(same.url).lastEpisode;
        mServer.addEpisode("910001001", "A new episode of 1001");
        // Wi-Fi lets the check run whatever the daily limit on a metered network.
        Host.network(ConnectivityManager.TYPE_WIFI);
        check(true);

        Notification notification = notification();
        assertEquals(changed.title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(mApp.getString(R.string.alarm_noti_updated), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.getLargeIcon());
        assertEquals("A new episode of 1001", DatabasePodcast.get(mApp).get(changed.url).lastEpisode);
        // The unchanged podcast keeps its stored last episode.
        assertEquals(before, DatabasePodcast.get(mApp).get(same.url).lastEpisode);
        // The check also writes the changed feed into the cache under the podcast's URL.
        assertTrue(IOUtils.toString(PodCache.getEpisode(changed.url), StandardCharsets.UTF_8).contains("A new episode of 1001"));

        // The notification's target is started as Android would, and the episode page it opens in
        // turn is read from the application's started intents.
        pages.start(shadowOf(notification.contentIntent).getSavedIntent());
        Intent page = shadowOf(mApp).getNextStartedActivity();
        assertEquals(EpisodeActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(changed.url, ((Podcast) page.getParcelableExtra("podcast")).url);
        // The page shows the cached feed, so the new episode comes first in the list.
        RecyclerView list = pages.start(page).findViewById(R.id.episodes);
        assertTrue(Host.until(() -> list.getChildCount() > 0));
        assertEquals("A new episode of 1001", ((TextView) list.getChildAt(0).findViewById(R.id.episode_title)).getText().toString());
    }

    @Test
    public void meteredChecksAtMostOnceADayWifiEveryTimeAndNoNetworkNever() {
        Podcast podcast = subscribe("910000801");
        String feed = "feed/910000801.xml";
        // The baseline includes the fetch made while subscribing.
        int hits = mServer.hits(feed);
        // The first check runs; the next one, on the network as the host leaves it, is skipped
        // within the same day.
        check(true);
        assertEquals(hits + 1, mServer.hits(feed));
        check(false);
        Host.network(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi it runs again, which makes hits + 2, and with no network at all it does not
        // run.
        check(true);
        Host.network(null);
        check(false);
        assertEquals(hits + 2, mServer.hits(feed));

        // Moves the last check 25 hours back, more than a day, so a metered check becomes due
        // again.
        preferences().edit().putLong("last_update", preferences().getLong("last_update", 0) - 25 * HOUR).commit();
        Host.network(ConnectivityManager.TYPE_MOBILE);
        check(true);
        assertEquals(hits + 3, mServer.hits(feed));
        // The feed did not change, so nothing is posted, and the stored last episode remains.
        assertNull(notification());
        assertNotNull(DatabasePodcast.get(mApp).get(podcast.url).lastEpisode);
    }

    @Test
    public void nothingChangedShowsNothingInAReleaseAndTheDummyInAnyOtherBuild() {
        subscribe("910000901");
        check(true);
        // A release build posts nothing when no feed changed.
        assertNull(notification());
        // Marking the app debuggable switches it to the dummy notification.
        mApp.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Wi-Fi is needed because a second metered check this soon would be skipped.
        Host.network(ConnectivityManager.TYPE_WIFI);
        check(true);
        assertEquals("Dummy Alarm", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void twoUpdatedPodcastsShareOneNotificationTitleAndIcon() {
        Podcast first = subscribe("910001401");
        Podcast second = subscribe("910001402");
        mServer.addEpisode("910001401", "New 1401");
        mServer.addEpisode("910001402", "New 1402");
        check(true);

        Notification notification = notification();
        // Both titles are joined with " / " in subscription order.
        assertEquals(first.title + " / " + second.title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Bitmap icon = notification.getLargeIcon().getBitmap();
        assertEquals(icon.getWidth(), icon.getHeight());
        // Pixels 2 px in from the left and right edges differ, so the square icon is not one plain
        // fill across its width.
        assertNotEquals(icon.getPixel(2, 2), icon.getPixel(icon.getWidth() - 3, 2));
        // The tap target carries the first updated podcast.
        assertEquals(first.url, ((Podcast) shadowOf(notification.contentIntent).getSavedIntent().getParcelableExtra("updated")).url);
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Subscribes from the podcast's page once its list shows, which stores its last episode, and
     * waits for the saved artwork.
     */
    private Podcast subscribe(String id) {
        String base = mServer.base();
        Podcast podcast = new Podcast("Podcast " + id, "Owner", base + "feed/" + id + ".xml", base + "art/" + id + ".png");
        Activity page = pages.start(new Intent(mApp, EpisodeActivity.class).putExtra("podcast", podcast));
        RecyclerView list = page.findViewById(R.id.episodes);
        assertTrue(Host.until(() -> list.getChildCount() > 0));
        // The bookmark button subscribes only after the list has loaded, which is what lets the
        // last episode be stored.
        page.findViewById(R.id.fab_bookmark).performClick();
        assertNotNull(DatabasePodcast.get(mApp).get(podcast.url).lastEpisode);
        // The artwork field stops starting with "http" once the image has been saved locally.
        assertTrue(Host.until(() -> !DatabasePodcast.get(mApp).get(podcast.url).artwork.startsWith("http")));
        return podcast;
    }

    /** Fires the armed alarm as the system does, and waits for the check to end, or 1 s when none should run. */
    private void check(boolean runs) {
        // The value before firing; a check that runs always changes it.
        long last = preferences().getLong("last_update", 0);
        try {
            // peek leaves the alarm armed, so the same alarm can be fired again later in the test.
            // send() can throw, and any failure is turned into a test failure.
            mAlarms.peekNextScheduledAlarm().operation.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        if (runs) {
            assertTrue(Host.until(() -> preferences().getLong("last_update", 0) != last));
        } else {
            // No event can be waited for when nothing should run, so a fixed second passes and the
            // timestamp must still be unchanged.
            Host.idle(1000);
            assertEquals(last, preferences().getLong("last_update", 0));
        }
    }

    private void boot() {
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A short idle lets the boot receiver run.
        Host.idle(50);
    }

    private SharedPreferences preferences() {
        // Mode 0 is MODE_PRIVATE, the same "setting" file that SettingActivity writes.
        return mApp.getSharedPreferences("setting", 0);
    }

    private Notification notification() {
        // Returns null when nothing has been posted under the alarm's id.
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(AlarmNotification.ALARM_NOTIFICATION_ID);
    }
}
