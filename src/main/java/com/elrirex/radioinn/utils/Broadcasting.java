package com.elrirex.radioinn.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.player.service.PlayerService;
import com.elrirex.radioinn.widget.RadioInnWidgetProvider;

/**
 * Events for activities, fragments and adapters go through LocalBroadcastManager, so receivers
 * must register there. Widget and sleep events use global broadcasts instead.
 */
public class Broadcasting {
	
	/*______________________________________________________________________________________
	 * BROADCASTING FROM ACTIVITY / FRAGMENT / ADAPTER 
	 */
	/**
	 * Broadcasting that a download is currently in progress by sending a broadcast to 
	 * an activity or fragment.
	 * 
	 * @param ctx is the Activity Context.
	 * @param id is the episode id.
	 * @param percent is how much progress is to be updated.
	 */
	public static void progress(Context ctx, int id, int percent) {
		Intent intent = new Intent("DOWNLOAD_UPDATE_PROGRESS");
		intent.putExtra("id", id);
		intent.putExtra("progress", percent);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}
	
	/**
	 * Broadcasting that the download status has changed (i.e. finish, error, processing, etc.). 
	 * This method sends a broadcast to any activity / fragment / adapter that subscribes 
	 * to DOWNLOAD_STATUS_CHANGED.  
	 * 
	 * @param ctx is the Activity Context.
	 * @param id is the episode id.
	 * @param status is the new status of this EpisodeTrack.
	 */
	public static void status(Context ctx, int id, int status) {
		Intent intent = new Intent("DOWNLOAD_STATUS_CHANGED");
		intent.putExtra("id", id);
		intent.putExtra("status", status);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}
	
	/**
	 * Broadcasting that the streaming status has changed. 
	 * This method sends a broadcast to any activity / fragment / adapter that subscribes 
	 * to STREAMING_STATUS_CHANGED.  
	 * 
	 * @param ctx is the Activity Context.
	 * @param id is the episode id.
	 * @param status is the new status of this EpisodeTrack.
	 */
	public static void streaming(Context ctx, int id, int status) {
		Intent intent = new Intent("STREAMING_STATUS_CHANGED");
		intent.putExtra("id", id);
		intent.putExtra("status", status);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	/**
	 * Broadcasting that the streaming status has changed. 
	 * And, Broadcasting total duration too.
	 * This method sends a broadcast to any activity / fragment / adapter that subscribes 
	 * to STREAMING_STATUS_CHANGED.
	 * 
	 * @param ctx is the Activity Context.
	 * @param id is the episode id.
	 * @param duration is the total duration.
	 * @param status is the new status of this EpisodeTrack.
	 */
	public static void streaming(Context ctx, int id, int duration, int status) {
		// This uses the same action as the three-argument overload. Receivers must treat
		// "duration" as optional.
		Intent intent = new Intent("STREAMING_STATUS_CHANGED");
		intent.putExtra("id", id);
		intent.putExtra("status", status);
		intent.putExtra("duration", duration);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}
	
	/**
	 * Broadcasting that the player status has changed. 
	 * This method doesn't send any information about the current-playing episode. 
	 * However, it will notify subscribed activity / fragment / adapter that the 
	 * status has changed. 
	 * 
	 * @param ctx is the Activity Context.
	 * @param id is the id of current-playing episode.
	 * @param status is the new status from the player.
	 */
	public static void playerStatus(Context ctx, int id, int status) {
		// No "position" extra is sent, so receivers reading it get their own default.
		Intent intent = new Intent("com.elrirex.player.STATUS_CHANGED");
		intent.putExtra("id", id);
		intent.putExtra("status", status);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
		
		// The app widget cannot receive local broadcasts. Every status change is therefore also
		// sent as a global broadcast aimed explicitly at the widget provider.
		Broadcasting.updatePlayerWidget(ctx, status);
	}
	
	/**
	 * Broadcasting that the player status has changed. Broadcast 
	 * information about the status of the player and position of current-playing episode.
	 * 
	 * @param ctx is the Activity Context.
	 * @param id is the id of current-playing episode.
	 * @param position is the current position.
	 * @param status is the new status from the player.
	 */
	public static void playerStatus(Context ctx, int id, int position, int status) {
		Intent intent = new Intent("com.elrirex.player.STATUS_CHANGED");
		intent.putExtra("id", id);
		intent.putExtra("position", position);
		intent.putExtra("status", status);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
		
		Broadcasting.updatePlayerWidget(ctx, status);
	}

	/**
	 * Broadcasting that the player track has changed. Broadcast 
	 * information about the status of the player, and current-playing episodeTrack.
	 * 
	 * @param ctx is the Activity Context.
	 * @param episodeTrack is the EpisodeTrack currently played by the player. 
	 * @param status is the new status from the player.
	 */
	public static void playerTrack(Context ctx, EpisodeTrack episodeTrack, int status) {
		Intent intent = new Intent("com.elrirex.player.TRACK_CHANGED");
		// episodeTrack and its episode must be non-null. The whole track travels as an extra, so
		// EpisodeTrack must be Parcelable or Serializable.
		intent.putExtra("id", episodeTrack.episode.getId());
		intent.putExtra("status", status);
		intent.putExtra("track", episodeTrack);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);

		Broadcasting.updatePlayerWidget(ctx, status);
	}
	
	/**
	 * Broadcasting that the player has updated the buffering percentage.
	 * 
	 * @param ctx is the Activity Context.
	 * @param id is the id of current-playing episode.
	 * @param percent is the percentage of buffered audio streaming.
	 */
	public static void playerBuffer(Context ctx, int id, int percent) {
		Intent intent = new Intent("com.elrirex.player.BUFFER_UPDATE");
		intent.putExtra("id", id);
		intent.putExtra("percent", percent);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	/**
	 * Broadcasting the current player position, and duration.
	 * 
	 * @param ctx is the Activity Context.
	 * @param id is the id of current-playing episode.
	 * @param position is the current position.
	 * @param duration is the total duration.
	 */
	public static void playerPosition(Context ctx, int id, int position, int duration) {
		Intent intent = new Intent("com.elrirex.player.POSITION_UPDATE");
		intent.putExtra("id", id);
		intent.putExtra("position", position);
		intent.putExtra("duration", duration);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}
	
	/**
	 * Broadcasting player's status to update the APP Widget.
	 */
	public static void updatePlayerWidget(Context ctx, int status) {
		// The explicit component means only RadioInnWidgetProvider receives this. The custom
		// action lets it tell this apart from system widget updates.
		Intent intent = new Intent(ctx, RadioInnWidgetProvider.class);
		intent.setAction("com.elrirex.player.UPDATE_WIDGET");
		intent.putExtra("status", status);
		ctx.sendBroadcast(intent);
	}
	/*____________________________________________________________________________________
	 * COMMANDING-PLAYER
	 */
	/**
	 * Pause the current media player
	 */
	public static void playerPause(Context ctx) {
		// startService can throw IllegalStateException when the app may not start services, such
		// as from the background on newer Android. Here that failure is only logged and the
		// command is dropped.
		try {
			Intent request = new Intent(ctx.getApplicationContext(), PlayerService.class);
			request.setAction("PLAYER_ACTION_PAUSE");
			ctx.startService(request);
		} catch (IllegalStateException ise) { ise.printStackTrace(); }
	}

	/**
	 * Stop the current media player
	 */
	public static void playerStop(Context ctx) {
		try {
			Intent request = new Intent(ctx.getApplicationContext(), PlayerService.class);
			request.setAction("PLAYER_ACTION_CLOSE");
			ctx.startService(request);
		} catch (IllegalStateException ise) { ise.printStackTrace(); }
	}
	
	/**
	 * Resume the current media player.
	 */
	public static void playerResume(Context ctx) {
		try {
			Intent request = new Intent(ctx.getApplicationContext(), PlayerService.class);
			request.setAction("PLAYER_ACTION_RESUME");
			ctx.startService(request);
		} catch (IllegalStateException ise) { ise.printStackTrace(); }
	}

	public static void playerToggle(Context ctx) {
		try {
			Intent request = new Intent(ctx.getApplicationContext(), PlayerService.class);
			request.setAction("PLAYER_ACTION_TOGGLE");
			ctx.startService(request);
		} catch (IllegalStateException ise) { ise.printStackTrace(); }
	}
	
	public static void playerSeek(Context ctx, int progress) {
		// Unlike pause, stop, resume and toggle, an IllegalStateException from startService here
		// reaches the caller.
		Intent request = new Intent(ctx.getApplicationContext(), PlayerService.class);
		request.setAction("PLAYER_ACTION_SEEK");
		request.putExtra("seek_progress", progress);
		ctx.startService(request);
	}
	
	public static void playerRewind(Context ctx, int seconds) {
		Intent request = new Intent(ctx.getApplicationContext(), PlayerService.class);
		request.setAction("PLAYER_ACTION_REWIND");
		request.putExtra("second", seconds);
		ctx.startService(request);
	}
	
	public static void playerForward(Context ctx, int seconds) {
		Intent request = new Intent(ctx.getApplicationContext(), PlayerService.class);
		request.setAction("PLAYER_ACTION_FORWARD");
		request.putExtra("second", seconds);
		ctx.startService(request);
	}

	public static void playerSleep(Context ctx) {
		// This is a global broadcast, not a local one. A receiver must register through a Context
		// to get it.
		Intent request = new Intent("PLAYER_REQ_SLEEP");
		ctx.sendBroadcast(request);
	}
	/*____________________________________________________________________________________
	 * FILTERING 
	 */
	/**
	 * Filter to subscribe nothing more than player updates.
	 * 
	 */
	public static IntentFilter getPlayerFilter() {
		// All these actions are sent locally, so this filter only matches when registered with
		// LocalBroadcastManager.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elrirex.player.POSITION_UPDATE");
		filter.addAction("com.elrirex.player.BUFFER_UPDATE");
		filter.addAction("com.elrirex.player.STATUS_CHANGED");
		filter.addAction("com.elrirex.player.TRACK_CHANGED");
		return filter;
	}
	
	/**
	 * Filter to subscribe task download progress and player's status.
	 * 
	 */
	public static IntentFilter myEpisodeFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elrirex.player.POSITION_UPDATE");
		filter.addAction("com.elrirex.player.STATUS_CHANGED");
		filter.addAction("com.elrirex.player.TRACK_CHANGED");
		filter.addAction("DOWNLOAD_UPDATE_PROGRESS");
		filter.addAction("DOWNLOAD_STATUS_CHANGED");
		return filter;
	}
	
	/**
	 * Filter to subscribe task download & stream progress, and player's status.
	 * 
	 */
	public static IntentFilter episodeFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("DOWNLOAD_UPDATE_PROGRESS");
		filter.addAction("DOWNLOAD_STATUS_CHANGED");
		filter.addAction("STREAMING_STATUS_CHANGED");
		filter.addAction("com.elrirex.player.TRACK_CHANGED");
		filter.addAction("com.elrirex.player.STATUS_CHANGED");
		filter.addAction("com.elrirex.player.POSITION_UPDATE");
		return filter;
	}

	/**
	 * Filter to subscribe download and streaming status changes.
	 * 
	 */
	public static IntentFilter getEpsStatusFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("DOWNLOAD_STATUS_CHANGED");
		filter.addAction("STREAMING_STATUS_CHANGED");
		return filter;
	}
	
	/**
	 * Create an IntentFilter with the choice of actions to subscribe.
	 */
	public static IntentFilter filter(String... actions) {
		IntentFilter filter = new IntentFilter();
		// A null or empty array yields a filter with no actions, which matches nothing.
		if (actions != null && actions.length > 0) {
			for (String action : actions) {
				filter.addAction(action);
			}
		}
		
		return filter;
	}
	
}
