/*
 * Static helpers for the episode screens: one sizes the activity window to a fraction of the
 * display, and two gate a download or a stream on the value from Network.getState. State 2 shows a
 * ConfirmDialog and acts only once the user confirms, state 3 acts at once, and any other state
 * shows a toast instead.
 */
package com.elrirex.radioinn.episode;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;
import android.widget.Toast;

import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.streaming.Streamy;
import com.elrirex.radioinn.utils.Display;
import com.elrirex.radioinn.utils.Executor;
import com.elrirex.radioinn.utils.Network;
import com.elrirex.radioinn.view.ConfirmDialog;

public class EpisodeHelper
{
	/**
	 * Call on an activity whose window is attached. Width is narrowed only on phones; other
	 * devices keep the window's own width. Example: a 1080x1920 phone gets 972x1440, and the
	 * float-to-int casts truncate.
	 */
	public static void initRootSize(final Activity activity)
	{
		final WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();

		if (Display.isPhone(activity))
		{
			attributes.width = (int) (Display.getWidth(activity) * .9f);
		}

		attributes.height = (int) (Display.getHeight(activity) * (Display.isPhone(activity) ? .75f : .7f));
		activity.getWindow().setAttributes(attributes);
	}

	public static void startDownload(final Context context, final EpisodeTrack track)
	{
		switch (Network.getState(context))
		{
			// metered connection: ask before using data
			case 2:
				// The download starts inside the confirm callback, so closing the dialog without
				// confirming starts nothing.
				final ConfirmDialog dialog = new ConfirmDialog(context, R.string.network_usage_alert, new ConfirmDialog.OnConfirmListener()
				{
					@Override public void onConfirmed()
					{
						Executor.startDownload(context, track);
					}
				});
				dialog.show();
				break;

			case 3:
				Executor.startDownload(context, track);
				break;

			default:
				Toast.makeText(context, R.string.network_required, Toast.LENGTH_LONG).show();
				break;
		}
	}

	/**
	 * Uses the same network gate as startDownload, but passes the track to Streamy instead of
	 * starting a download.
	 */
	public static void startStreaming(final Context context, final EpisodeTrack track)
	{
		switch (Network.getState(context))
		{
			// metered connection: ask before using data
			case 2:
				final ConfirmDialog dialog = new ConfirmDialog(context, R.string.network_usage_alert, new ConfirmDialog.OnConfirmListener()
				{
					@Override public void onConfirmed()
					{
						Streamy.start(context, track);
					}
				});
				dialog.show();
				break;

			case 3:
				Streamy.start(context, track);
				break;

			default:
				Toast.makeText(context, R.string.network_required, Toast.LENGTH_LONG).show();
				break;
		}
	}
}
