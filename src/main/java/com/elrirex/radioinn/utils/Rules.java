/*
 * Decides whether the recommendation prompt is due and shows it. showRecommender runs isRequired
 * on an AsyncTask worker thread, keeping the database size queries and preference reads off the
 * main thread, then opens a RecommendDialog in onPostExecute, which runs on the main thread. State
 * is shared through the "environment" preferences: RecommendDialog writes "never_recommend" as
 * false, and this class reads it and also keeps "last_execute".
 */
package com.elrirex.radioinn.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.database.DatabasePodcast;
import com.elrirex.radioinn.view.RecommendDialog;

public class Rules {

    /**
     * Equals 172,800,000 ms.
     */
    private static final long INTERVAL = 1000 * 60 * 60 * 24 * 2; // 2 days

    private static boolean isRequired(Context context) {
        // Needs more than 2 podcasts or more than 3 episodes. For example, 1 podcast and 4
        // episodes passes, while 2 podcasts and 3 episodes returns false without touching
        // preferences.
        if (DatabasePodcast.get(context).size() > 2 || DatabaseEpisode.get(context).size() > 3) {
            SharedPreferences shared = context.getSharedPreferences("environment", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = shared.edit();
            // A missing key reads as true. Once RecommendDialog stores false, this method returns
            // false from then on.
            boolean require = shared.getBoolean("never_recommend", true);
            if (require) {
                // A missing timestamp reads as 0, so the first eligible check is due at once.
                long last = shared.getLong("last_execute", 0);
                require = System.currentTimeMillis() - last > INTERVAL;
            }
            // Written only when the prompt is due, so the 2 days count from the last prompt.
            if (require) {
                editor.putLong("last_execute", System.currentTimeMillis());
                editor.apply();
            }

            return require;
        }

        return false;
    }

    public static void showRecommender(final Context context) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                return isRequired(context);
            }

            @Override
            protected void onPostExecute(Boolean required) {
                if (required) {
                    new RecommendDialog(context).show();
                }
            }
        }.execute();
    }
}
