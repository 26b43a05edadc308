package com.elrirex.radioinn.episode;

import android.util.SparseArray;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrirex.radioinn.utils.Media;

/**
 * A list adapter that keeps the progress and position views of episodes
 * by their episode id.
 */
public abstract class AbsMyEpisodeListAdapter extends BaseAdapter {
	
	/**
	 * Both maps are keyed by episode id. A view can be reused for another episode, so each update
	 * rechecks which episode the view belongs to.
	 */
	private SparseArray<TextView> mPositionMap 		 = new SparseArray<>();
	private SparseArray<EpisodeHolder.ProgressHolder> mProgressMap = new SparseArray<>();
	
	public void setProgressView(int episodeId, EpisodeHolder.ProgressHolder holder) {
		mProgressMap.put(episodeId, holder);
	}
	
	public void setPlayingView(int episodeId, TextView position) {
		mPositionMap.put(episodeId, position);
	}
	
	public void onProgressUpdated(final int episodeId, final int progress) {
		// Acquire the current playing view
		final EpisodeHolder.ProgressHolder vh = mProgressMap.get(episodeId);
		if (vh == null) 
			return;
		
		// Make sure the view still belongs to this episode
		if (vh.episodeId != episodeId) 
			return;
		
		ProgressBar bar = vh.bar;
		// Progress arrives in hundredths of a percent and integer division truncates, e.g. 4599
		// becomes 45%.
		int percent = progress / 100;
		bar.setProgress(percent);
		vh.text.setText(percent + "%");
	}
	
	public void onPositionUpdated(final int episodeId, final int milliseconds) {
		// Acquire the current playing view
		if (mPositionMap.get(episodeId) == null) 
			return;
		
		// Make sure the view still belongs to this episode
		if ((Integer) mPositionMap.get(episodeId).getTag() != episodeId) 
			return;
		
		mPositionMap.get(episodeId).setText(Media.decorateTime(milliseconds));
	}
}
