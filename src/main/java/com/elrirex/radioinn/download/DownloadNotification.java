/*
 * Wraps one download notification posted under a fixed ID, so every instance posts into the same
 * slot and replaces what another showed. The builder starts as an ongoing notification with a
 * progress bar, and updateProgress refreshes it at most once per UPDATE_DURATION. complete and
 * stopped turn it into a dismissable notification whose tap sends a broadcast carrying the track,
 * with the action DownloadReceiver checks for.
 */
package com.elrirex.radioinn.download;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.utils.Packages;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class DownloadNotification {

	public final static int DOWNLOAD_NOTIFICATION_ID = 840804;
	/**
	 * Progress scale in hundredths of a percent; for example 2,500,000 of 10,000,000 bytes gives
	 * 2500.
	 */
	public final static int MAX_PROGRESS = 10000;
	
	/**
	 * Minimum gap in milliseconds between shown progress updates; calls inside the gap are
	 * dropped, not delayed.
	 */
	private static final int UPDATE_DURATION = 2000;
		
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mManager;
	/**
	 * Set at construction, so updates in the first 2 seconds after creation are dropped as well.
	 */
	private long mLastUpdated;
	
	private static Intent getInProgressIntent() {
		return new Intent("xxx:undefined:intent");
	}
	
	private static Intent getRetryIntent(EpisodeTrack track) {
		Intent intent = new Intent(DownloadStatus.BROADCAST_DOWNLOAD_FAILED);
		intent.putExtra("track", track);
		return intent;
	}
	
	private static Intent getTrackIntent(EpisodeTrack track) {
		Intent intent = new Intent(DownloadStatus.BROADCAST_DOWNLOAD_COMPLETE);
		intent.putExtra("track", track);
		return intent;
	}
	
	public DownloadNotification(Context context, String title, String text) {
		mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = getBuilder(context, title, text);
		mLastUpdated = System.currentTimeMillis();
	}
	
	public NotificationCompat.Builder getBuilder(Context context, String title, String text) {
		int flag = PendingIntent.FLAG_UPDATE_CURRENT;
		PendingIntent pending = PendingIntent.getActivity(context, 0, getInProgressIntent(), flag);
		
		NotificationCompat.Builder build = new NotificationCompat.Builder(context, "download_channel");
		build.setContentTitle(title);
		build.setContentText(text);
		build.setContentIntent(pending);
		// Starts as a determinate bar at 0 of MAX_PROGRESS.
		build.setProgress(MAX_PROGRESS, 0, false);
		build.setSmallIcon(android.R.drawable.stat_sys_download);
		build.setAutoCancel(false);
		// Ongoing and not auto-cancel, so it can't be swiped away mid-download; complete and
		// stopped lift both.
		build.setOngoing(true);	
		return build;
	}
	
	/**
	 * Builds without posting; the service hands this to startForeground under the same ID, so
	 * later notify calls update that foreground notification.
	 */
	public Notification getNotification() {
		return mBuilder.build();
	}
	
	public void add() {
		mManager.notify(DOWNLOAD_NOTIFICATION_ID, mBuilder.build());
	}
	
	public void remove() {
		mManager.cancel(DOWNLOAD_NOTIFICATION_ID);
	}
	
	public void updateProgress(String title, String text, int progress) {
		long termTime = System.currentTimeMillis();
		// The gap must be strictly longer than 2000 ms: after an update at t=10000, calls up to
		// t=12000 are skipped and one at t=12001 is shown.
		if (mLastUpdated + UPDATE_DURATION < termTime) {
			mLastUpdated = System.currentTimeMillis();		
			mBuilder.setContentTitle(title);
			mBuilder.setContentText(text);	
			mBuilder.setProgress(MAX_PROGRESS, progress, false);			
			// The badge shows the queue count only when more than one download is counted;
			// otherwise 0.
			int count = DownloadService.getCount() > 1 ? DownloadService.getCount() : 0;
			mBuilder.setNumber(count);
			mManager.notify(DOWNLOAD_NOTIFICATION_ID, mBuilder.build());
		}
	}
	
	public void complete(Context context, EpisodeTrack track) {
		Intent intent = getTrackIntent(track);
		int flag = PendingIntent.FLAG_UPDATE_CURRENT;
		// A time-based request code gives each completion its own PendingIntent, so
		// FLAG_UPDATE_CURRENT doesn't overwrite another track's extras.
		int number = (int) System.currentTimeMillis();
		PendingIntent pending = PendingIntent.getBroadcast(context, number, intent, flag);
		
		long[] pattern = {100, 300, 100, 300};
		if (Packages.isRelease(context)) mBuilder.setVibrate(pattern);
		
		mBuilder.setContentIntent(pending);
		mBuilder.setSmallIcon(R.drawable.notify_download_done);
		// Zero max and progress removes the bar.
		mBuilder.setProgress(0, 0, false);
		mBuilder.setAutoCancel(true);
		mBuilder.setOngoing(false);
		mManager.notify(DOWNLOAD_NOTIFICATION_ID, mBuilder.build());
	}
	
	public void stopped(Context context, EpisodeTrack track) {
		Intent intent = getRetryIntent(track);
		int flag = PendingIntent.FLAG_UPDATE_CURRENT;
		int number = (int) System.currentTimeMillis();
		PendingIntent pending = PendingIntent.getBroadcast(context, number, intent, flag);
		
		// The progress bar stays as it was; the tap sends the failed action, which leads to the
		// retry dialog.
		mBuilder.setContentIntent(pending);
		mBuilder.setSmallIcon(android.R.drawable.stat_notify_error);
		mBuilder.setAutoCancel(true);
		mBuilder.setOngoing(false);
		mManager.notify(DOWNLOAD_NOTIFICATION_ID, mBuilder.build());
	}
	
}
