package com.elrirex.radioinn.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.elrirex.radioinn.Host;
import com.elrirex.radioinn.Pages;
import com.elrirex.radioinn.MainActivity;
import com.elrirex.radioinn.MainActivityTest;
import com.elrirex.radioinn.R;
import com.elrirex.radioinn.SettingActivityTest;
import com.elrirex.radioinn.data.Episode;
import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.view.RecommendDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Rule
    public final Pages pages = new Pages();

    private static SharedPreferences environment() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("environment", Context.MODE_PRIVATE);
    }

    private static void store(int episodes) {
        Podcast podcast = new Podcast("Podcast", "Owner", Host.server().base() + "feed/910000701.xml", Host.server().base() + "art/910000701.png");
        for (int i = DatabaseEpisode.get(RuntimeEnvironment.getApplication()).size(); i < episodes; i++) {
            Episode episode = new Episode("Episode " + i, "", "Mon, 03 Mar 2025 09:00:00 GMT", Host.server().base() + "audio/910000701-" + i + ".mp3", 0);
            episode.status = 8;
            DatabaseEpisode.get(RuntimeEnvironment.getApplication()).insert(new EpisodeTrack(podcast, episode));
        }
    }

    /** Starts the app and gives the recommendation dialog it shows, or null when it shows none. */
    private RecommendDialog start(boolean expected) {
        ShadowDialog.reset();
        pages.open(MainActivity.class, null);
        if (expected) {
            Host.until(() -> ShadowDialog.getLatestDialog() instanceof RecommendDialog);
        } else {
            Host.idle(1500);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof RecommendDialog && dialog.isShowing() ? (RecommendDialog) dialog : null;
    }

    private static void lastShown(long ago) {
        environment().edit().putLong("last_execute", System.currentTimeMillis() - ago).commit();
    }

    @Test
    public void showsOnStartOnceMoreThanTwoPodcastsOrThreeEpisodesAreStored() {
        MainActivityTest.subscribe(2);
        store(3);
        assertNull(start(false));

        store(4);
        assertNotNull(start(true));

        MainActivityTest.subscribe(3);
        lastShown(3 * DAY);
        DatabaseEpisode.get(RuntimeEnvironment.getApplication()).delete(Host.server().base() + "audio/910000701-3.mp3");
        assertNotNull(start(true));
    }

    @Test
    public void showsAtMostOnceInTwoDays() {
        MainActivityTest.subscribe(3);
        assertNotNull(start(true));
        assertNull(start(false));

        lastShown(2 * DAY - 60000);
        assertNull(start(false));
        lastShown(2 * DAY + 60000);
        assertNotNull(start(true));
    }

    @Test
    public void neverShowsAgainOnceTheUserLeftForAnotherAppForMoreThanTenSeconds() throws Exception {
        MainActivityTest.subscribe(3);
        RecommendDialog dialog = start(true);
        // Away for a moment does not count.
        dialog.onWindowFocusChanged(false);
        dialog.onWindowFocusChanged(true);
        assertTrue(environment().getBoolean("never_recommend", true));

        dialog.onWindowFocusChanged(false);
        Thread.sleep(10100);
        dialog.onWindowFocusChanged(true);
        assertFalse(environment().getBoolean("never_recommend", true));

        lastShown(3 * DAY);
        assertNull(start(false));
    }

    @Test
    public void itsButtonsShareTheAppRateItAndUseTheMessengerWhenInstalled() {
        MainActivityTest.subscribe(3);
        RecommendDialog dialog = start(true);
        assertEquals(View.GONE, dialog.findViewById(R.id.recommend_kakao).getVisibility());
        dialog.findViewById(R.id.recommend_share).performClick();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.elrirex.radioinn"));
        dialog.findViewById(R.id.recommend_rate).performClick();
        assertEquals("market", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().getScheme());

        SettingActivityTest.installKakao();
        lastShown(3 * DAY);
        dialog = start(true);
        dialog.findViewById(R.id.recommend_kakao).performClick();
        assertEquals("com.kakao.talk", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getPackage());
    }
}
