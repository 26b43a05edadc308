/*
 * Static helpers that start the app's screens, services and outside apps through intents: episode
 * lists and details, settings, search, downloads, playback by episode type, mail, sharing, store
 * rating, and picking and cropping artwork. Playback and file viewing go through Path to find a
 * downloaded file and through setDataAndType to attach it in a form the running Android version
 * accepts. Calls that may find no handling app are either checked first with the package manager
 * or wrapped in try/catch for ActivityNotFoundException. The confirm-dialog helpers at the end
 * feed back into startDownload and play.
 */
package com.elrirex.radioinn.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.View;

import com.kakao.KakaoLink;
import com.kakao.KakaoParameterException;
import com.kakao.KakaoTalkLinkMessageBuilder;
import com.kakao.helper.TalkProtocol;
import com.elrirex.radioinn.Config;
import com.elrirex.radioinn.R;
import com.elrirex.radioinn.SettingActivity;
import com.elrirex.radioinn.data.Episode;
import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.download.DownloadService;
import com.elrirex.radioinn.episode.EpisodeActivity;
import com.elrirex.radioinn.episode.EpisodeDetailActivity;
import com.elrirex.radioinn.player.service.PlayerService;
import com.elrirex.radioinn.search.SearchResultActivity;
import com.elrirex.radioinn.view.ConfirmDialog;
import com.elrirex.radioinn.wrapper.Tracer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Executor {

    /**
     * Keys for intent extras; being public, they let other code read and write the same names.
     */
    public static final String EXTRA_TRACK = "track";
    public static final String EXTRA_PODCAST = "podcast";
    public static final String EXTRA_EPISODE = "episode";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_TRANSITION = "transition";

    public static final String EXTRA_REPRESENT = "representColor";

    public static final String EXTRA_EPISODE_ID = "episode_id";
    public static final String EXTRA_EPISODE_URL = "episode_url";

    /**
     * Returns true when at least one activity can handle the intent. MATCH_DEFAULT_ONLY keeps only
     * activities that accept CATEGORY_DEFAULT, which is the category startActivity adds to
     * implicit intents.
     */
    private static boolean isExecutable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfos.size() > 0;
    }

    /**
     * The context must be an Activity; any other Context fails the cast with ClassCastException.
     */
    public static void episodes(Context context, Podcast podcast, View artwork) {
        episodes((Activity) context, podcast, artwork);
    }

    /**
     * Always asks for the transition flag to be set on the started screen.
     */
    public static void episodes(Activity activity, Podcast podcast, View artwork) {
        episodes(activity, podcast, artwork, true);
    }

    /**
     * Opens the episode list for a podcast and does nothing when the podcast is null. On Lollipop
     * and later, with an artwork view given, it starts with a scene transition. Each view that
     * exists becomes a shared element paired with a transition name. Otherwise it starts plainly.
     */
    public static void episodes(Activity activity, Podcast podcast, View artwork, boolean transition) {
        if (podcast != null) {
            Intent intent = new Intent(activity, EpisodeActivity.class);
            intent.putExtra(EXTRA_PODCAST, podcast);
            intent.putExtra(EXTRA_TRANSITION, transition);
            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT && artwork != null) {
                List<Pair<View, String>> sharedElements = new ArrayList<>();

                // Any of these lookups may return null, for example when the screen has no
                // toolbar; each is added only when found.
                View statusBar = activity.findViewById(android.R.id.statusBarBackground);
                View navigationBar = activity.findViewById(android.R.id.navigationBarBackground);
                View playerHandle = activity.findViewById(R.id.player_handle);
                View playerPanel = activity.findViewById(R.id.player_panel);
                View toolbar = activity.findViewById(R.id.toolbar);

                // These names match the platform's own transition names for the status and
                // navigation bar backgrounds, so the bars are shared rather than faded.
                if (statusBar != null) {
                    sharedElements.add(Pair.create(statusBar, "android:status:background"));
                }

                if (navigationBar != null) {
                    sharedElements.add(Pair.create(navigationBar, "android:navigation:background"));
                }

                // The drag handle is shared only while the player panel is visible, so a hidden
                // player does not take part in the animation.
                if (playerHandle != null && playerPanel != null && playerPanel.getVisibility() == View.VISIBLE) {
                    sharedElements.add(Pair.create(playerHandle, "transition:draghandle"));
                }

                if (toolbar != null) {
                    sharedElements.add(Pair.create(toolbar, "transition:toolbar"));
                }

                // The artwork is added last and always, since this branch is only reached with a
                // non-null artwork.
                sharedElements.add(Pair.create(artwork, "transition:artwork"));
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                        sharedElements.toArray(new Pair[sharedElements.size()]));
                ActivityCompat.startActivity(activity, intent, options.toBundle());
            } else {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Uses the primary color as the default represent color when the caller has none.
     */
    public static void episodeDetails(Context context, Podcast podcast, Episode episode) {
        episodeDetails(context, podcast, episode, Compat.color(context, R.color.color_primary));
    }

    public static void episodeDetails(Context context, Podcast podcast, Episode episode, int representColor) {
        Intent intent = new Intent(context, EpisodeDetailActivity.class);
        intent.putExtra(EXTRA_PODCAST, podcast);
        intent.putExtra(EXTRA_EPISODE, episode);
        intent.putExtra(EXTRA_REPRESENT, representColor);
        context.startActivity(intent);
    }

    public static void settings(Context context) {
        context.startActivity(new Intent(context, SettingActivity.class));
    }

    /**
     * The search term travels under the literal key "term", not one of the constants above.
     */
    public static void searchResult(Context context, String term) {
        Intent intent = new Intent(context, SearchResultActivity.class);
        intent.putExtra("term", term);
        context.startActivity(intent);
    }

    /**
     * The application context keeps the service intent free of the calling activity.
     * DownloadService tells this request from stopDownload by the action string.
     */
    public static void startDownload(Context context, EpisodeTrack track) {
        Intent intent = new Intent(context.getApplicationContext(), DownloadService.class);
        intent.setAction("START_DOWNLOAD");
        intent.putExtra(Executor.EXTRA_TRACK, track);
        context.startService(intent);
    }

    /**
     * The download is named by episode id and URL instead of a full track.
     */
    public static void stopDownload(Context context, int id, String url) {
        Intent intent = new Intent(context.getApplicationContext(), DownloadService.class);
        intent.setAction("STOP_DOWNLOAD");
        intent.putExtra(Executor.EXTRA_EPISODE_ID, id);
        intent.putExtra(Executor.EXTRA_EPISODE_URL, url);
        context.startService(intent);
    }

    /**
     * Any type other than audio, video or PDF matches the default case and does nothing.
     */
    public static void play(Context context, EpisodeTrack track) {
        // episode type: 0 audio, 1 video, 2 pdf
        switch (track.episode.type) {
            case Episode.TYPE_AUDIO:
                playAudio(context, track);
                break;

            case Episode.TYPE_VIDEO:
                playVideo(context, track);
                break;

            case Episode.TYPE_PDF:
                playPDF(context, track);
                break;

            default:
                break;
        }
    }

    private static void setDataAndType(Context context, Intent openIntent, File file, String mimeType) {
        if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            openIntent.setDataAndType(uri, mimeType);
            openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            openIntent.setDataAndType(Uri.fromFile(file), mimeType);
        }
    }

    /**
     * Audio is not sent to an outside app: the track goes to PlayerService with the start action.
     */
    public static void playAudio(Context context, EpisodeTrack track) {
        Intent intent = new Intent(context.getApplicationContext(), PlayerService.class);
        intent.setAction("PLAYER_ACTION_START");
        intent.putExtra(EXTRA_TRACK, track);
        context.startService(intent);
    }

    /**
     * A downloaded file wins over the network: if the file for this podcast and URL exists it is
     * opened as MP4. If not, an http or https URL is streamed. Any other URL with no local file
     * does nothing.
     */
    public static void playVideo(Context context, EpisodeTrack track) {
        File file = new File(Path.getEpisodePath(track.podcast.getId(), track.episode.url));

        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            setDataAndType(context, intent, file, "video/mp4");
            try {
                context.startActivity(Intent.createChooser(intent, "Open Video"));
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        } else if (Path.isStreaming(track.episode.url)) {
            streamVideo(context, track.episode.url);
        }
    }

    /**
     * Unlike video, a PDF has no streaming fallback, so nothing happens unless the file has been
     * downloaded.
     */
    public static void playPDF(Context context, EpisodeTrack track) {
        File file = new File(Path.getEpisodePath(track.podcast.getId(), track.episode.url));

        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            setDataAndType(context, intent, file, "application/pdf");
            try {
                context.startActivity(Intent.createChooser(intent, "Open File"));
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The remote URL is passed as is, with no FileProvider wrapping, because it is not a local
     * file.
     */
    public static void streamVideo(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/mp4");

        try {
            context.startActivity(Intent.createChooser(intent, "Play Video"));
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a mailto intent with a fixed recipient and subject. NEW_TASK lets it be started from
     * a non-activity context.
     */
    public static Intent getFeedback() {
        Uri uri = Uri.fromParts("mailto", "feedback@radioinn.example", null);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_SUBJECT, "[Radio inn] Feedback.");

        return intent;
    }

    /**
     * Lets the UI check whether any mail app can take the feedback intent before offering it.
     */
    public static boolean canMail(Context context) {
        return isExecutable(context, getFeedback());
    }

    /**
     * The mail app is started only when one exists. The screen is traced either way.
     */
    public static void feedback(Context context) {
        Intent intent = getFeedback();
        if (isExecutable(context, intent)) {
            context.startActivity(intent);
        }

        Tracer.screen(context, "settings-feedback");
    }

    /**
     * Sends the given text to any app that takes plain text, with no chooser.
     */
    public static void share(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_TEXT, link);
        intent.setType("text/plain");
        context.startActivity(intent);

        Tracer.screen(context, "settings-share-etc");
    }

    /**
     * Fills the share_episode string with the title, the episode URL and the store page URL built
     * from this app's package name, then shows a chooser.
     */
    public static void share(Context context, String title, String url) {
        Intent sharing = getShareIntent(context.getString(R.string.share_episode, title, url, "http://play.google.com/store/apps/details?id=" + context.getPackageName()));
        context.startActivity(Intent.createChooser(sharing, "Share with"));
        Tracer.action(context, "Action", "Share");
    }

    /**
     * getKakaoIntent returns null when message building fails, and that null is handed straight to
     * startActivity.
     */
    public static void kakaoLink(Context context, String title, String thumbnailUrl) {
        context.startActivity(getKakaoIntent(context, context.getString(R.string.share_podcast_kakao, title), thumbnailUrl));
    }

    public static Intent getShareIntent(String content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.setType("text/plain");
        return intent;
    }

    /**
     * Uses a 1500 by 1500 image size by default.
     */
    public static void shareKakao(Context context, String title, String thumbnailUrl) {
        shareKakao(context, title, thumbnailUrl, 1500, 1500);
    }

    /**
     * Builds a KakaoTalk link message with an optional image, the title text and an app button,
     * then sends it through the KakaoLink instance. An empty or null thumbnail URL skips the
     * image. The share is traced only after sending, so a KakaoParameterException skips both.
     */
    public static void shareKakao(Context context, String title, String thumbnailUrl, int width, int height) {
        try {
            final KakaoLink kakaoLink = KakaoLink.getKakaoLink(context);
            final KakaoTalkLinkMessageBuilder builder =
                    kakaoLink.createKakaoTalkLinkMessageBuilder();

            if (!TextUtils.isEmpty(thumbnailUrl)) {
                builder.addImage(thumbnailUrl, width, height);
            }

            builder.addText(title);
            builder.addAppButton("Open Radio inn");
            kakaoLink.sendMessage(builder.build(), context);
            Tracer.screen(context, "settings-share-kakao");
        } catch (KakaoParameterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same message as shareKakao at the fixed 1500 size, but returns the intent rather
     * than sending it. The result is null when the builder throws KakaoParameterException.
     */
    public static Intent getKakaoIntent(Context context, String title, String thumbnailUrl) {
        Intent intent = null;
        try {
            final KakaoLink kakaoLink = KakaoLink.getKakaoLink(context);
            final KakaoTalkLinkMessageBuilder builder =
                    kakaoLink.createKakaoTalkLinkMessageBuilder();

            if (!TextUtils.isEmpty(thumbnailUrl)) {
                builder.addImage(thumbnailUrl, 1500, 1500);
            }

            builder.addText(title);
            builder.addAppButton("Open Radio inn");
            intent = TalkProtocol.createKakakoTalkLinkIntent(context, builder.build());
        } catch (KakaoParameterException e) {
            e.printStackTrace();
        }

        return intent;
    }

    /**
     * The picker starts only when some activity resolves it, which avoids
     * ActivityNotFoundException. The chosen image comes back in onActivityResult under
     * Config.SELECT_PICTURE.
     */
    public static void selectArtwork(Activity activity) {
        Intent selector = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        selector.setType("image/*");
        if (selector.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(selector, Config.SELECT_PICTURE);
        }
    }

    /**
     * Asks the crop activity for a square crop: a 1:1 aspect scaled to a 720 by 720 JPEG. The file
     * goes through setDataAndType so that Android N and later get a content URI. The result comes
     * back under Config.CROP_PICTURE.
     */
    public static void cropArtwork(Activity activity, String path) {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        setDataAndType(activity, cropIntent, new File(path), "image/*");
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("crop", true);
        cropIntent.putExtra("outputX", 720);
        cropIntent.putExtra("outputY", 720);
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        cropIntent.putExtra("rectangle", "true");

        activity.startActivityForResult(cropIntent, Config.CROP_PICTURE);
    }

    /**
     * Tries the market scheme first. When no app handles it, the catch opens the store's web page
     * for the same package. Only the first path is traced.
     */
    public static void rate(Context context) {
        String packageName = context.getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Tracer.screen(context, "settings-rating");
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Shows a confirm dialog; confirming restarts the download of the same track.
     */
    public static void askRetry(final Context context, final EpisodeTrack track) {
        new ConfirmDialog(context, R.string.download_retry, new ConfirmDialog.OnConfirmListener() {
            @Override
            public void onConfirmed() {
                Executor.startDownload(context, track);
            }
        }).show();
    }

    /**
     * The dialog text names the episode title; confirming hands the track to play, which picks the
     * player by episode type.
     */
    public static void askPlay(final Context context, final EpisodeTrack track) {
        new ConfirmDialog(context, context.getString(R.string.download_ask_play, track.episode.title), new ConfirmDialog.OnConfirmListener() {
            @Override
            public void onConfirmed() {
                Executor.play(context, track);
            }
        }).show();
    }
}
