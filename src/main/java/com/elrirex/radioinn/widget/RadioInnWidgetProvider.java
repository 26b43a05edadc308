/*
 * Keeps the app's home-screen player widgets in step with playback. Redraws are triggered three
 * ways: the system's periodic onUpdate, a broadcast carrying the custom update action with a
 * status extra, and size changes through onAppWidgetOptionsChanged. Each path gathers widget ids
 * and a status. initWidgets or initWidget then asks getWidgetView for a RemoteViews whose layout
 * is picked from the widget's maximum height and filled from the current or last played episode.
 * The status is passed through unchanged into the play button's PendingIntent.
 */
package com.elrirex.radioinn.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.player.service.PlayerIntent;
import com.elrirex.radioinn.player.service.PlayerService;
import com.elrirex.radioinn.wrapper.Tracer;
import com.elrirex.radioinn.wrapper.Warhol;

public class RadioInnWidgetProvider extends AppWidgetProvider {

    /**
     * Height thresholds, compared strictly in getAppWidgetLayout and isVenti: above 250 uses the
     * venti layout, above 160 the grande one, and anything else the base layout.
     */
    private static final int MIN_HEIGHT_TO_GRANDE = 160;
    private static final int MIN_HEIGHT_TO_VENTI  = 250;

    public RadioInnWidgetProvider()
    {
    }

	@Override public void onEnabled(Context context) {
		super.onEnabled(context);
	}
	
	@Override public void onUpdate(Context context, 
            					   AppWidgetManager appWidgetManager, 
				                   int[] appWidgetIds) 
    {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
        // A system update carries no player status, so the player's current status is read
        // instead.
        initWidgets(context, appWidgetManager, appWidgetIds, PlayerService.getStatus());
	}
	
	@Override public void onDeleted(Context context, 
					   				int[] appWidgetIds) 
    {
		super.onDeleted(context, appWidgetIds);
	}
	
	@Override public void onDisabled(Context context) {
		super.onDisabled(context);
	}
	
	@Override public void onReceive(Context context, 
						            Intent intent) 
    {
		super.onReceive(context, intent);
        // Only this action triggers a redraw. It refreshes every instance of this provider, with
        // the status read from the intent's extra, or 0 when the extra is absent.
        if ("com.elrirex.player.UPDATE_WIDGET".equals(intent.getAction())) {
            AppWidgetManager appWidgetManager  = AppWidgetManager.getInstance(context);
            ComponentName    thisAppWidget     = new ComponentName(context.getPackageName(), RadioInnWidgetProvider.class.getName());
            int[]            appWidgetIds      = appWidgetManager.getAppWidgetIds(thisAppWidget);
            initWidgets(context, appWidgetManager, appWidgetIds, intent.getIntExtra("status", 0));
		}
	}

    @SuppressLint("NewApi")
    @Override public void onAppWidgetOptionsChanged(Context context,
                                                    AppWidgetManager appWidgetManager,
                                                    int appWidgetId,
                                                    Bundle newOptions)
    {
        // The options bundle holding the maximum height exists only from Jelly Bean on, so older
        // versions ignore size changes.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
            int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            initWidget(context, appWidgetManager, appWidgetId, PlayerService.getStatus(), maxHeight);
        }
    }

    /**
     * While playing, the track comes from the live player; otherwise it is the last episode stored
     * in the database. With no track, the chosen layout is returned with no text, artwork or click
     * handlers set. Example: a maxHeight of 300 gives the venti layout and also sets the podcast
     * title, which the smaller layouts skip.
     */
    public RemoteViews getWidgetView(Context context, int status, int maxHeight) {
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), getAppWidgetLayout(maxHeight));
        EpisodeTrack track     = PlayerService.isPlaying()?
                PlayerService.getTrack() :
                DatabaseEpisode.get(context).last();
        if (track != null) {
            if (isVenti(maxHeight)) {
                remoteView.setTextViewText(R.id.podcast_title, track.podcast.title);
            }
            remoteView.setTextViewText(R.id.episode_title, track.episode.title);
            // Warhol.get returns null for a web URL requested on the main thread, and for a file
            // it cannot decode.
            remoteView.setImageViewBitmap(R.id.podcast_artwork, Warhol.get(context, track.podcast.artwork));
            remoteView.setImageViewResource(R.id.player_play, PlayerService.isPlaying() ? R.drawable.ic_widget_pause : R.drawable.ic_widget_play);
            remoteView.setOnClickPendingIntent(R.id.podcast_artwork, PlayerIntent.launch(context));
            // The play button's intent carries the track and the status the caller supplied.
            remoteView.setOnClickPendingIntent(R.id.player_play, PlayerIntent.tailor(context, track, status));
            remoteView.setOnClickPendingIntent(R.id.player_forward, PlayerIntent.forward(context));
            remoteView.setOnClickPendingIntent(R.id.player_rewind, PlayerIntent.rewind(context));
        }
        return remoteView;
    }

    @SuppressLint("NewApi")
    public void initWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, int status)
    {
        for (int appWidgetId : appWidgetIds)
        {
            // Below Jelly Bean no height is available, so 0 selects the base layout.
            appWidgetManager.updateAppWidget(appWidgetId, getWidgetView(context, status, Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN  ?   0 :
                    appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)));
            // Records nothing unless the context is an Activity.
            Tracer.screen(context, "widget");
        }
    }

    public void initWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int status, int maxHeight)
    {
        appWidgetManager.updateAppWidget(appWidgetId, getWidgetView(context, status, maxHeight));
        Tracer.screen(context, "widget");
    }

    private int getAppWidgetLayout(int height) {
        // Example: 200 is not above 250 but is above 160, so it gets the grande layout; exactly
        // 250 also gets grande.
        return (height > MIN_HEIGHT_TO_VENTI) ? R.layout.app_widget_player_venti :
               (height > MIN_HEIGHT_TO_GRANDE)? R.layout.app_widget_player_grande : R.layout.app_widget_player;
    }

    private boolean isVenti(int height) {
        return (height > MIN_HEIGHT_TO_VENTI);
    }
}
