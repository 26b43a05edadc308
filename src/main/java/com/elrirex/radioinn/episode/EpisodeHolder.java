/*
 * Binds one episode row and switches it between four looks, chosen by the episode's download
 * status and by whether the player is playing it: a download button, a progress view, a play or
 * stream button, or an animated equalizer that pauses playback. bind stores the podcast, episode
 * and colour that the click handlers later read. Download progress comes from DatabaseEpisode and
 * is shown divided by 100 as a percentage. The download path repeats the network gate used in
 * EpisodeHelper.
 */
package com.elrirex.radioinn.episode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.Episode;
import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.download.DownloadStatus;
import com.elrirex.radioinn.player.service.PlayerService;
import com.elrirex.radioinn.utils.Broadcasting;
import com.elrirex.radioinn.utils.Executor;
import com.elrirex.radioinn.utils.Media;
import com.elrirex.radioinn.utils.Network;
import com.elrirex.radioinn.utils.Unit;
import com.elrirex.radioinn.view.ConfirmDialog;

public class EpisodeHolder extends RecyclerView.ViewHolder
{
	/**
	 * Groups the progress bar and percentage text; bind sets episodeId to the bound episode's id.
	 */
	public static class ProgressHolder
	{
		public ProgressBar bar;

		public TextView text;

		public int episodeId;
	}

	private Context  context;
	private Episode  episode;
	private Podcast  podcast;
	private int      representColor;

	public TextView    month;
	public TextView    day;
	public TextView    title;
	public View        general;
	public View        downloading;
	public ImageView   status;
	public TextView    information;
	public ProgressHolder progress;

	/**
	 * Looks up the row views once, so rebinding a recycled holder does not search the layout
	 * again.
	 */
	public EpisodeHolder(View itemView)
	{
		super(itemView);

		context = itemView.getContext();
		progress = new ProgressHolder();

		month = (TextView) itemView.findViewById(R.id.episode_month);
		day = (TextView) itemView.findViewById(R.id.episode_day);
		title = (TextView) itemView.findViewById(R.id.episode_title);
		general = itemView.findViewById(R.id.episode_general);
		downloading = itemView.findViewById(R.id.episode_downloading);
		status = (ImageView) itemView.findViewById(R.id.episode_status);
		information = (TextView) itemView.findViewById(R.id.episode_information);
		progress.text = (TextView) itemView.findViewById(R.id.episode_download_progress);
		progress.bar = (ProgressBar) itemView.findViewById(R.id.episode_download_progress_bar);
	}

	/**
	 * Returns -1 before the first bind. The adapter compares this with the episode at a position
	 * so it can ignore payload updates meant for another row.
	 */
	public int getEpisodeId()
	{
		return episode != null ? episode.getId() : -1;
	}

	/**
	 * The episode must be non-null, since its id is read first. The tag lets other code get the
	 * episode from the row view. A status outside the listed cases leaves the views as the
	 * previous binding set them.
	 */
	public void bind(final Podcast podcast, final Episode episode, final int representColor)
	{
		this.podcast = podcast;
		this.episode = episode;
		this.progress.episodeId = episode.getId();
		this.representColor = representColor;
		this.itemView.setTag(episode);

		day.setText(String.valueOf(episode.day));
		month.setText(episode.month);
		title.setText(episode.title);

		switch (episode.status)
		{
			// download in progress or paused
			case DownloadStatus.PENDING:
			case DownloadStatus.RUNNING:
			case DownloadStatus.PAUSED:
				setDownloadingView(episode);
				break;

			// not downloaded yet
			case DownloadStatus.NONE:
				setDownloadView(podcast, episode);
				break;

			// downloaded or available for streaming
			case DownloadStatus.DONE:
			case DownloadStatus.STREAMING:
				// A downloaded or streamable episode that the player service reports as playing
				// gets the equalizer view instead of the play button.
				if (PlayerService.isPlaying(episode.getId()))
				{
					setPlayingView();
				}
				else
				{
					setDownloadedView();
				}
				break;
		}
	}

	/**
	 * Reads the fields when clicked, so it opens the episode that bind stored last. The adapter
	 * calls this right after each bind.
	 */
	public void bindListener()
	{
		this.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				Executor.episodeDetails(v.getContext(), EpisodeHolder.this.podcast, EpisodeHolder.this.episode,
					EpisodeHolder.this.representColor);
			}
		});
	}

	private void setDownloadView(final Podcast podcast, final Episode episode)
	{
		this.downloading.setVisibility(View.GONE);
		this.general.setVisibility(View.VISIBLE);
		this.general.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// episode is the value captured at bind time, so in practice the URL check decides
				// whether a download is requested.
				if (episode != null && !TextUtils.isEmpty(episode.url))
				{
					requestDownload(podcast, episode);
				}
				else
				{
					Toast.makeText(v.getContext(), R.string.episode_url_not_found, Toast.LENGTH_LONG).show();
				}
			}
		});

		// Size is shown in megabytes only when it is known; a zero or negative size hides the
		// label rather than showing it empty.
		this.information.setText(episode.size > 0 ? Unit.fromByteToMB(episode.size) + "MB" : "");
		this.information.setVisibility(episode.size > 0 ? View.VISIBLE : View.GONE);
		this.status.setImageResource(R.drawable.ic_action_download);
		this.status.setColorFilter(this.representColor);
	}

	@SuppressLint("SetTextI18n") private void setDownloadingView(final Episode episode)
	{
		this.general.setVisibility(View.GONE);
		this.downloading.setVisibility(View.VISIBLE);
		this.downloading.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// Reads the status at click time, not at bind time. A running download is stopped,
				// a paused one is resumed with a new track, and a pending one is ignored.
				switch (episode.status)
				{
					case DownloadStatus.RUNNING:
						Executor.stopDownload(context, episode.getId(), episode.url);
						break;

					case DownloadStatus.PAUSED:
						Executor.startDownload(context, new EpisodeTrack(podcast, episode));
						break;
				}
			}
		});

		// The stored value is divided by 100 with integer division before display, so 4599 shows
		// as 45%.
		int progress = DatabaseEpisode.get(this.context).getProgress(episode.url);

		switch (episode.status)
		{
			case DownloadStatus.PENDING:
				// Pending and paused show the stored progress on the secondary bar and keep the
				// primary at zero, while running uses the primary bar. The text is disabled for
				// pending and paused and enabled for running.
				this.progress.bar.setProgress(0);
				this.progress.bar.setSecondaryProgress(progress / 100);
				this.progress.text.setText((progress / 100) + "%");
				this.progress.text.setEnabled(false);
				break;

			case DownloadStatus.PAUSED:
				this.progress.bar.setProgress(0);
				this.progress.bar.setSecondaryProgress(progress / 100);
				this.progress.text.setText((progress / 100) + "%");
				this.progress.text.setEnabled(false);

				// The getColorStateList overload that takes a theme exists only from API 23, so
				// older versions use the one-argument call.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				{
					//noinspection deprecation
					this.progress.text.setTextColor(context.getResources().getColorStateList(R.color.progress_text));
				}
				else
				{
					this.progress.text.setTextColor(context.getResources().getColorStateList(R.color.progress_text, context.getTheme()));
				}
				break;

			case DownloadStatus.RUNNING:
				this.progress.bar.setSecondaryProgress(0);
				this.progress.bar.setProgress(progress / 100);
				this.progress.text.setText((progress / 100) + "%");
				this.progress.text.setEnabled(true);

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				{
					//noinspection deprecation
					this.progress.text.setTextColor(context.getResources().getColorStateList(R.color.progress_text));
				}
				else
				{
					this.progress.text.setTextColor(context.getResources().getColorStateList(R.color.progress_text, context.getTheme()));
				}
				break;
		}
	}

	private void setDownloadedView()
	{
		this.downloading.setVisibility(View.GONE);
		this.general.setVisibility(View.VISIBLE);
		this.general.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				Executor.play(v.getContext(), new EpisodeTrack(podcast, episode));
			}
		});

		// Duration is shown only when it is known. The icon separates a downloaded file (play)
		// from a streaming-only episode.
		this.information.setText(episode.duration > 0 ? Media.getMinutes(episode.duration) : "");
		this.information.setVisibility(episode.duration > 0 ? View.VISIBLE : View.GONE);
		this.status.setImageResource(episode.status == DownloadStatus.DONE ? R.drawable.ic_action_play : R.drawable.ic_action_streaming);
		this.status.setColorFilter(this.representColor);
	}

	private void setPlayingView()
	{
		this.downloading.setVisibility(View.GONE);
		this.general.setVisibility(View.VISIBLE);
		this.general.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				Broadcasting.playerPause(v.getContext());
			}
		});

		// Only visibility is set here, so the text stays as the previous binding left it until
		// refreshPosition writes the playback position.
		this.information.setVisibility(View.VISIBLE);
		this.status.setImageResource(R.drawable.ic_action_equalizer);

		this.status.setColorFilter(this.representColor);

		// The equalizer is started only if its drawable is an animation; otherwise it stays a
		// static icon.
		if (this.status.getDrawable() instanceof AnimationDrawable)
		{
			((AnimationDrawable) this.status.getDrawable()).start();
		}
	}

	/**
	 * Uses the same network confirmation as EpisodeHelper.startDownload, but builds the track from
	 * the podcast and episode passed in.
	 */
	private void requestDownload(final Podcast podcast, final Episode episode)
	{
		switch (Network.getState(context))
		{
			// metered connection: ask before using data
			case 2:
				final ConfirmDialog dialog = new ConfirmDialog(context, R.string.network_usage_alert, new ConfirmDialog.OnConfirmListener()
				{
					@Override public void onConfirmed()
					{
						Executor.startDownload(context, new EpisodeTrack(podcast, episode));
					}
				});
				dialog.show();
				break;

			case 3:
				Executor.startDownload(context, new EpisodeTrack(podcast, episode));
				break;

			default:
				Toast.makeText(context, R.string.network_required, Toast.LENGTH_LONG).show();
				break;
		}
	}
}
