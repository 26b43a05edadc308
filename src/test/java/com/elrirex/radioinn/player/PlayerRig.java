package com.elrirex.radioinn.player;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elrirex.radioinn.Host;
import com.elrirex.radioinn.data.Episode;
import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.player.service.PlayerService;
import com.elrirex.radioinn.player.service.PodPlayer;
import com.elrirex.radioinn.utils.Path;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The test side of the player jobs: stored episodes of the stand-in's podcasts, the PlayerService
 * that Robolectric does not start by itself, and a fresh start of the app's process-wide statics.
 */
public final class PlayerRig {

    private static ServiceController<PlayerService> sService;
    private static int sStartId;

    private PlayerRig() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new process for the player: the statics that hold the last test's context, database or
     * player are dropped, the stand-in runs and MediaPlayer gets its media info.
     */
    public static void fresh() {
        Host.server();
        Host.mediaInfo();
        Host.fresh();
        set(PodPlayer.class, "sInstance", null);
        set(PlayerService.class, "sPlayer", null);
        sService = null;
    }

    /** Hands every intent started for PlayerService to it, as the system would. */
    public static void serve() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (!PlayerService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (sService == null) {
                sService = Robolectric.buildService(PlayerService.class, intent).create();
            }
            sService.withIntent(intent).startCommand(0, ++sStartId);
            if (shadowOf(sService.get()).isStoppedBySelf()) {
                sService.destroy();
                sService = null;
            }
        }
        Host.idle(100);
    }

    public static PlayerService service() {
        return sService == null ? null : sService.get();
    }

    public static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The podcast of the stand-in with that id, with its remote artwork, as the lists give it. */
    public static Podcast podcast(String id) {
        String feed = read(Host.server().base() + "feed/" + id + ".xml");
        return new Podcast(first(feed, "<title>(.*?)</title>"), first(feed, "<itunes:author>(.*?)</itunes:author>"),
                Host.server().base() + "feed/" + id + ".xml", Host.server().base() + "art/" + id + ".png");
    }

    /** The n-th item (0 = first in the feed) of the podcast's feed, not stored. */
    public static EpisodeTrack track(Podcast podcast, int n) {
        Matcher item = Pattern.compile("<item>(.*?)</item>", Pattern.DOTALL).matcher(read(podcast.url));
        for (int i = 0; i <= n; i++) {
            item.find();
        }
        String xml = item.group(1);
        Episode episode = new Episode(first(xml, "<title>(.*?)</title>"), first(xml, "<description>(.*?)</description>"),
                first(xml, "<pubDate>(.*?)</pubDate>"), first(xml, "enclosure url=\"(.*?)\""), Episode.TYPE_AUDIO);
        return new EpisodeTrack(podcast, episode);
    }

    /** The track stored as downloaded (8): its audio in Path.getEpisodePath, its artwork saved locally. */
    public static EpisodeTrack downloaded(Podcast podcast, int n) {
        EpisodeTrack track = track(podcast, n);
        fetch(track.episode.url, Path.getEpisodePath(podcast.getId(), track.episode.url));
        if (podcast.artwork.startsWith("http")) {
            String artwork = Path.getArtworkPath(podcast.url);
            fetch(podcast.artwork, artwork);
            podcast.artwork = artwork;
        }
        track.episode.status = 8;
        DatabaseEpisode.get(app()).insert(track);
        return track;
    }

    public static void fetch(String url, String path) {
        try (InputStream in = new URL(url).openStream(); FileOutputStream out = new FileOutputStream(new File(path))) {
            in.transferTo(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String first(String text, String pattern) {
        Matcher matcher = Pattern.compile(pattern, Pattern.DOTALL).matcher(text);
        return matcher.find() ? matcher.group(1).replace("&amp;", "&") : null;
    }

    private static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
