/*
 * Feeds one podcast's episodes into a RecyclerView and creates EpisodeHolder rows tinted with a
 * shared colour. Outside code pushes changes by episode id: refresh rebinds a whole row, while
 * refreshProgress and refreshPosition update the stored episode and notify with an integer
 * payload, so only the progress or the position text is redrawn. Ids are mapped to list positions
 * by a linear scan that returns the first match.
 */
package com.elrirex.radioinn.episode;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.Episode;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.utils.Media;

import java.util.ArrayList;
import java.util.List;

public class EpisodeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * Payload tags passed to notifyItemChanged and read back in the three-argument
	 * onBindViewHolder.
	 */
	private static final int UPDATE_PROGRESS = 1;

	private static final int UPDATE_POSITION = 2;

	private ArrayList<Episode> mEpisodes;

	private Podcast mPodcast;

	private LayoutInflater mInflater;

	/**
	 * Defaults to white. The month colour and progress tint are applied only to holders created
	 * after it is set, while bind receives the current value each time.
	 */
	private int mRepresentColor = Color.WHITE;

	public EpisodeListAdapter(Context context, Podcast podcast, ArrayList<Episode> episodes)
	{
		mInflater = LayoutInflater.from(context);
		mEpisodes = episodes;
		mPodcast = podcast;
	}

	public void setRepresentColor(int representColor)
	{
		mRepresentColor = representColor;
	}

	/**
	 * Replaces the list without notifying the RecyclerView, so the view changes only after a later
	 * notify call.
	 */
	public void setEpisodeList(ArrayList<Episode> episodes)
	{
		this.mEpisodes = episodes;
	}

	/**
	 * Changes only the model; the row keeps its old duration text until it is rebound.
	 */
	public void setDuration(int episodeId, int duration)
	{
		int pos = getPosition(episodeId);
		if (pos >= 0)
		{
			mEpisodes.get(pos).duration = duration;
		}
	}

	public Episode getEpisode(int index)
	{
		// An out-of-range index returns null instead of throwing.
		return (index >= 0 && index < mEpisodes.size()) ? mEpisodes.get(index) : null;
	}

	public void refresh(final int episodeId)
	{
		int pos = getPosition(episodeId);
		if (pos >= 0)
		{
			notifyItemChanged(pos);
		}
	}

	public void refreshProgress(final int episodeId, final int progress)
	{
		int pos = getPosition(episodeId);
		if (pos >= 0)
		{
			mEpisodes.get(pos).progress = progress;
			notifyItemChanged(pos, UPDATE_PROGRESS);
		}
	}

	public void refreshPosition(final int episodeId, final int position)
	{
		int pos = getPosition(episodeId);
		if (pos >= 0)
		{
			mEpisodes.get(pos).position = position;
			notifyItemChanged(pos, UPDATE_POSITION);
		}
	}

	private int getPosition(final int episodeId)
	{
		// Returns -1 when the list is null or empty or lacks the id; each refresh method treats -1
		// as nothing to do.
		if (mEpisodes != null && mEpisodes.size() > 0)
		{
			for (int i = 0; i < mEpisodes.size(); i++)
			{
				if (mEpisodes.get(i).getId() == episodeId)
				{
					return i;
				}
			}
		}
		return -1;
	}

	@Override public int getItemCount()
	{
		return mEpisodes != null ? mEpisodes.size() : 0;
	}

	/**
	 * The tint is applied once, at creation, rather than in bind, so it is not applied again when
	 * a holder is recycled.
	 */
	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		View view = mInflater.inflate(R.layout.episode_list_item, viewGroup, false);
		EpisodeHolder holder = new EpisodeHolder(view);
		holder.month.setTextColor(mRepresentColor);
		holder.progress.bar.getProgressDrawable().setColorFilter(mRepresentColor, PorterDuff.Mode.SRC_IN);
		return holder;
	}

	@Override public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position)
	{
		Episode episode = getEpisode(position);

		if (viewHolder != null && viewHolder instanceof EpisodeHolder)
		{
			EpisodeHolder holder = (EpisodeHolder) viewHolder;
			holder.bind(mPodcast, episode, mRepresentColor);
			holder.bindListener();
		}
	}

	@Override public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, List<Object> payloads)
	{
		Episode episode = getEpisode(position);

		if (viewHolder != null && viewHolder instanceof EpisodeHolder)
		{
			final EpisodeHolder holder = (EpisodeHolder) viewHolder;

			// Only the first payload is read. RecyclerView can merge queued payloads, so a
			// progress and a position change arriving together as [1, 2] redraw only the progress.
			if (payloads != null && payloads.size() > 0 && payloads.get(0) instanceof Integer)
			{
				// Skips the partial update when the holder shows a different episode, so another
				// row's progress is not written into it.
				if (episode.getId() == holder.getEpisodeId())
				{
					switch ((Integer) payloads.get(0))
					{
						case UPDATE_PROGRESS:
							// A progress of 7312 becomes 73 on the bar and "73%" in the text.
							holder.progress.bar.setProgress(episode.progress / 100);
							holder.progress.text.setText((episode.progress / 100) + "%");
							break;

						case UPDATE_POSITION:
							holder.information.setText(Media.decorateTime(episode.position));
							break;
					}
				}
			}
			else
			{
				// An empty or non-integer payload list falls back to a full bind, the same as the
				// two-argument overload.
				holder.bind(mPodcast, episode, mRepresentColor);
				holder.bindListener();
			}
		}
	}
}
