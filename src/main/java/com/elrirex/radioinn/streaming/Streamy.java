/*
 * Starts playback of an episode track. Audio goes through a background task that stores the
 * episode, fills in a missing duration and a local artwork copy, broadcasts what changed and then
 * calls Executor.play. Video goes straight to Executor.streamVideo, and other types are ignored.
 */
package com.elrirex.radioinn.streaming;

import android.content.Context;
import android.os.AsyncTask;

import com.elrirex.radioinn.data.Episode;
import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.database.DatabasePodcast;
import com.elrirex.radioinn.download.DownloadStatus;
import com.elrirex.radioinn.parser.Artworker;
import com.elrirex.radioinn.utils.Broadcasting;
import com.elrirex.radioinn.utils.Executor;
import com.elrirex.radioinn.utils.Media;
import com.elrirex.radioinn.utils.Path;

public class Streamy {

    public static void start(Context context, EpisodeTrack track) {
        switch (track.episode.type) {
            case Episode.TYPE_AUDIO:
                // Runs on the shared thread pool, so several preparations can run at once rather
                // than queueing one after another.
                new StreamPrepareTask(context, track).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            case Episode.TYPE_VIDEO:
                Executor.streamVideo(context, track.episode.url);
                break;

            default:
                break;
        }
    }

    private static class StreamPrepareTask extends AsyncTask<Void, Void, Void> {

        /**
         * Set in doInBackground and read in onPostExecute to decide whether a refresh broadcast
         * goes out.
         */
        private boolean refreshed = false;
        private EpisodeTrack track;
        private Context context;
        /**
         * Starts as the stored duration and is replaced only when that is zero or less.
         */
        private int duration = 0;

        public StreamPrepareTask(Context context, EpisodeTrack track) {
            this.context = context;
            this.track = track;
            this.duration = track.episode.duration;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work. The status is set before the
            // insert, and only an episode not yet in the database is stored and announced with
            // STATUS_ADD.
            track.episode.status = DownloadStatus.STREAMING;

            if (!DatabaseEpisode.get(context).exist(track.episode.url)) {
                DatabaseEpisode.get(context).insert(track);
                Broadcasting.streaming(context, track.episode.getId(), StreamingStatus.STATUS_ADD);
            }
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // A duration of zero or less counts as unknown, so the length is read from the stream
            // URL and saved for that episode URL.
            if (track.episode.duration <= 0) {
                refreshed = true;

                duration = Media.getDuration(track.episode.url);
                DatabaseEpisode.get(context).updateDuration(track.episode.url, duration);
            }

            // An artwork value beginning with "http" (https included) is still remote, so it is
            // downloaded and replaced by a local path.
            if (track.podcast.artwork.startsWith("http")) {
                refreshed = true;
                updateArtwork();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (refreshed) {
                // The broadcast carries the duration, which is still the stored one when only the
                // artwork changed.
                Broadcasting.streaming(context, track.episode.getId(), duration, StreamingStatus.STATUS_REFRESH);
            }

            // Playback starts whether or not anything was refreshed.
            Executor.play(context, track);
        }

        private void updateArtwork() {
            // The remote URL is kept before the field is overwritten with the local path. The
            // download and both database updates then use that path.
            final String url = track.podcast.artwork;
            track.podcast.artwork = Path.getArtworkPath(track.podcast.url);

            //  Save Artwork
            Artworker.saveArtwork(url, track.podcast.artwork);

            //  Update Database
            DatabasePodcast.get(context).updateArtwork(track.podcast.url, track.podcast.artwork);
            DatabaseEpisode.get(context).updateArtwork(track.podcast.url, track.podcast.artwork);
        }
    }
}
