/*
 * Turns a notification-tap broadcast into the AskActivity dialog, passing the track on in a new
 * task.
 */
package com.elrirex.radioinn.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elrirex.radioinn.data.EpisodeTrack;

public class DownloadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		EpisodeTrack track = intent.getParcelableExtra("track");
		Intent extra = new Intent(context, AskActivity.class);	
		
		// Only the complete action sets a status; any other action leaves it out, which
		// AskActivity reads as PAUSED.
		if (DownloadStatus.BROADCAST_DOWNLOAD_COMPLETE.equals(action)) {
			extra.putExtra("status", DownloadStatus.DONE);
		}
		extra.putExtra("track", track);
		extra.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(extra);
	}
	
}
