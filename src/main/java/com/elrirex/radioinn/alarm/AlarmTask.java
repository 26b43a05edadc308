/*
 * Checks each stored podcast's feed for a new episode on a background thread and reports the
 * result. run loads the podcast list and requests the first feed. Each success or error callback
 * removes that podcast and calls next, so feeds are fetched one after another until the list is
 * empty. finish then posts an AlarmNotification for the updated podcasts. If none were updated and
 * Config.isReleaseMode is false, it posts a DummyNotification instead. Either way it records
 * "last_update" for AlarmReceiver's daily check.
 */
package com.elrirex.radioinn.alarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elrirex.radioinn.Config;
import com.elrirex.radioinn.data.Episode;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.database.DatabasePodcast;
import com.elrirex.radioinn.network.PodCache;
import com.elrirex.radioinn.network.PodRequest;
import com.elrirex.radioinn.parser.EpisodeParser;
import com.elrirex.radioinn.parser.core.LObject;
import com.elrirex.radioinn.parser.core.LXmlPullParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class AlarmTask extends Thread {

    private Context mContext;
    private ArrayList<Podcast> mPodcasts;
    private ArrayList<Podcast> mUpdated;

    public AlarmTask(Context context){
        mContext = context;
        mUpdated = new ArrayList<Podcast>();
    }

    @Override
    public void run(){
        mPodcasts = DatabasePodcast.get(mContext).list();
        // With a null or empty list, finish is never reached, so neither a notification nor a new
        // "last_update" time is written.
        if(hasNext()) next();
    }

    private boolean hasUpdated(){
        return mUpdated !=null && mUpdated.size() > 0;
    }

    private boolean hasNext(){
        return mPodcasts !=null && mPodcasts.size() > 0;
    }

    private void next(){
        if(hasNext()){
            requestData(mPodcasts.get(0));
        }
        else{
            finish();
        }
    }

    private void finish(){
        if(hasUpdated()){
            AlarmNotification notification = new AlarmNotification(mContext, mUpdated);
            notification.add();
        }
        else if(!Config.isReleaseMode(mContext)){
            DummyNotification notification = new DummyNotification(mContext);
            notification.add();
        }
        updateLastUpdate();
    }

    public void requestData(final Podcast podcast){

        // Both callbacks remove the podcast before calling next; otherwise next would request the
        // same first element again.
        PodRequest.get(mContext, podcast.url, false, new PodRequest.PodListener() {
            @Override
            public void onSuccess(byte[] bytes) {
                checkUpdated(podcast, bytes);
                mPodcasts.remove(podcast);
                next();
            }

            @Override
            public void onError(String message) {
                mPodcasts.remove(podcast);
                next();
            }
        });

    }

    /**
     * Reads the feed as rss > channel > item. With only one item no episode is chosen, so
     * isUpdated returns false and nothing is recorded.
     */
    private void checkUpdated(Podcast podcast, byte[] bytes){
        Episode episode = null;
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        LObject obj = new LXmlPullParser().parse(stream);
        LObject rss = obj.getChildObject("rss");
        if(rss != null){
            obj = rss.getChildObject("channel");
            ArrayList<LObject> items = obj.getChildArray("item");
            if(items !=null && items.size()>0){
                if(items.size()>=2){
                    Episode first = new Episode(mContext, items.get(0));
                    Episode last = new Episode(mContext, items.get(items.size()-1));
                    // The first and last items are compared to learn the feed's order, and
                    // getLastest then takes first when descending and last otherwise.
                    boolean descending = EpisodeParser.isDescending(first, last);
                    episode = getLastest(first, last, descending);
                }

                if(isUpdated(podcast, episode)){
                    updateLatest(podcast.url, episode);
                    PodCache.setEpisode(podcast.url, bytes);
                    mUpdated.add(podcast);
                }
            }
        }
    }

    private boolean isUpdated(Podcast podcast, Episode episode){
        // A podcast with no stored last title or date is never reported. Otherwise a change in
        // either the title or the date counts as an update.
        if(episode != null && !TextUtils.isEmpty(podcast.lastEpisode) && !TextUtils.isEmpty(podcast.lastPubdate)){
            return !podcast.lastEpisode.equals(episode.title) || !podcast.lastPubdate.equals(episode.date);
        }
        return false;
    }

    private void updateLatest(String url, Episode episode){
        DatabasePodcast.get(mContext).updateLastEpisode(url, episode.title, episode.date);
    }

    private void updateLastUpdate(){
        SharedPreferences preferences = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_update", System.currentTimeMillis());
        // commit writes synchronously, so the time is stored before the thread ends.
        editor.commit();
    }

    private Episode getLastest(Episode first, Episode last, boolean descending) {
        return descending?first:last;
    }
}
