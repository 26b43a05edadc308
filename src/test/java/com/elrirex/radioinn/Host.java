package com.elrirex.radioinn;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.database.DatabaseHelper;
import com.elrirex.radioinn.database.DatabasePodcast;
import com.elrirex.radioinn.player.PlayerHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.itunes.ITunesStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a test run: one iTunes stand-in per sandbox with the app's server setting
 * pointed at it, media info for Robolectric's MediaPlayer, and waits that move the main looper and
 * its clock along with real time (the network threads run for real).
 */
public final class Host {

    public static final int DURATION = 60000;

    private static ITunesStandIn sServer;

    private Host() {
    }

    public static synchronized ITunesStandIn server() {
        if (sServer == null) {
            try {
                sServer = ITunesStandIn.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("radioinn.server", sServer.base());
        }
        return sServer;
    }

    /**
     * The database is new per test, but the app keeps its handle, the podcast and episode caches
     * and the preferences in statics that outlive a test: they are cleared so the app opens the new
     * ones.
     */
    public static void fresh() {
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "adapter", null);
        ReflectionHelpers.setStaticField(DatabasePodcast.class, "instance", null);
        ReflectionHelpers.setStaticField(DatabasePodcast.class, "size", -1);
        ReflectionHelpers.setStaticField(DatabaseEpisode.class, "instance", null);
        ReflectionHelpers.setStaticField(DatabaseEpisode.class, "last", null);
        ReflectionHelpers.setStaticField(PlayerHelper.class, "sPref", null);
        // The file provider keeps the folders of the first test that asked it for an address.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
    }

    /** Every data source plays for DURATION ms, as a real file of that length would. */
    public static void mediaInfo() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    /** The active network the app sees: a ConnectivityManager.TYPE_ value, or null for none. */
    public static void network(Integer type) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    public static void idle(long millis) {
        for (long waited = 0; waited < millis; waited += 50) {
            sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Idles until the condition holds, for 20 s at most; returns whether it held. */
    public static boolean until(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            idle(50);
        }
        return condition.getAsBoolean();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
