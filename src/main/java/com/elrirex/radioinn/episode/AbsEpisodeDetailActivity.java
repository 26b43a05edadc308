/*
 * Backs an episode detail dialog. onCreate reads the episode id from the intent, inflates the
 * dialog layout, registers a local broadcast receiver and a global layout listener on the artwork,
 * then asks EpisodeHelper to size the root. Broadcasts for other episode ids are dropped, and
 * matching ones are routed by action to the abstract play and download callbacks a subclass
 * implements. After the first layout pass the listener removes itself, and two posted runnables
 * set the artwork's height from its width and size the window to fit the artwork, download box and
 * a capped description. onDestroy undoes both registrations through removeListeners.
 */
package com.elrirex.radioinn.episode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.Episode;
import com.elrirex.radioinn.download.DownloadStatus;
import com.elrirex.radioinn.utils.Beautifier;
import com.elrirex.radioinn.utils.Broadcasting;
import com.elrirex.radioinn.utils.Compat;
import com.elrirex.radioinn.utils.Display;
import com.elrirex.radioinn.view.TraceActivity;
import com.elrirex.radioinn.wrapper.Warhol;

/**
 * The abstract class of the detail.
 */
public abstract class AbsEpisodeDetailActivity extends TraceActivity
		implements ViewTreeObserver.OnGlobalLayoutListener {

	/** The view of the whole dialog */
	private View mRoot;
	
	/** The artwork (needs to recalculated size) */
	private ImageView mImage;
	
	/** The local broadcast receiver */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without an "id" extra reads as -1, the same value mEpisodeId keeps when
			// the intent carried no episode.
			if (mEpisodeId != intent.getIntExtra("id", -1)) 
				return;
			
			// Get the correct action
			final String action = intent.getAction();
			
			// Track changes and status changes both go to onPlayStatusChanged. A streaming
			// broadcast is reported as download status STREAMING, and any other action is ignored.
			switch (action) {
			case "com.elrirex.player.TRACK_CHANGED":
			case "com.elrirex.player.STATUS_CHANGED":
				onPlayStatusChanged(intent.getExtras().getInt("status"));
				break;
			case "com.elrirex.player.POSITION_UPDATE":
				onPlayPositionUpdated(intent.getIntExtra("position", 0));
				break;
			case "DOWNLOAD_UPDATE_PROGRESS":
				onDownloadProgressUpdated(intent.getIntExtra("progress", 0));
				break;
			case "DOWNLOAD_STATUS_CHANGED":
				// A missing status extra is treated as PENDING.
				onDownloadStatusChanged(intent.getIntExtra("status", DownloadStatus.PENDING));
				break;
			case "STREAMING_STATUS_CHANGED":
				onDownloadStatusChanged(DownloadStatus.STREAMING);
				break;
			}
		}
	};
	
	/** The episode to play and download */
	private int mEpisodeId = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Android only accepts window feature requests before content is added, so this must stay
		// ahead of setContentView.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.dialog_episode_detail);
		
		Episode episode = getIntent().getParcelableExtra("episode");
		if (episode != null) {
			// Without an episode extra the id stays -1.
			mEpisodeId = episode.getId();
		}
		
		// Initialize basic references
		mRoot = findViewById(R.id.episode_root);
		// mImage must be assigned before initListeners, which attaches the layout listener to it.
		mImage = (ImageView) findViewById(R.id.episode_artwork);
		
		// Initialize listeners
		initListeners();
		
		// Initialize the root size
		EpisodeHelper.initRootSize(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Clear
		removeListeners();
	}

	@Override
	public void onGlobalLayout() {
		final ViewTreeObserver obs = mImage.getViewTreeObserver();
		
		// Ensure it is alive
		if (obs.isAlive()) {
			// Resizing the artwork changes the layout and would fire this callback again, so
			// removing the listener first keeps the resize to one pass.
			obs.removeGlobalOnLayoutListener(this);
		}
		
		recalculatePosition();
	}

	// ================================================================================================
	// Methods
	// ================================================================================================
	
	protected void setEpisodeData(final Episode episode, final String url) {
		// View holders
		ImageView image  = (ImageView) findViewById(R.id.episode_artwork);
		TextView title 	 = (TextView) findViewById(R.id.episode_title);
		TextView desc 	 = (TextView) findViewById(R.id.episode_description);
		TextView day   	 = (TextView) findViewById(R.id.episode_day);
		TextView month 	 = (TextView) findViewById(R.id.episode_month);
		
		// Assign info
		title.setText(episode.title);
		month.setText(episode.month);
		// The month takes the caller's color, or white if none was passed.
		month.setTextColor(getIntent().getIntExtra("representColor", Color.WHITE));
		day.setText(String.valueOf(episode.day));
		
		// A null or whitespace-only description hides the view. resizeRootHeight then adds no
		// height for it, since it only counts a visible description.
		if (episode.description != null && !TextUtils.isEmpty(episode.description.trim())) {
			Beautifier.highlight(desc, episode.description);
		} else {
			desc.setVisibility(View.GONE);
		}
				
		// url is the artwork source, with the placeholder shown until it loads.
		Warhol.load(this, image, url, R.drawable.artwork_placeholder);
	}
	
	/**
	 * This is paired with removeListeners: onCreate registers and onDestroy unregisters the same
	 * receiver and layout listener.
	 */
	protected void initListeners() {
		// Register broadcast receiver
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, 
				Broadcasting.episodeFilter());
		
		// Initialize listener
		Compat.addLayoutListener(mImage, this);
	}
	
	protected void removeListeners() {
		// Remove the global layout listener
		Compat.removeLayoutListener(mImage, this);
		
		// Remove broadcast receiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
	}
	
	/**
	 * The left cell fills the whole row (MATCH_PARENT, weight 2) while the divider and right cell
	 * are hidden. divideCells reverses this.
	 */
	protected void combineCells() {
		View box = findViewById(R.id.episode_cell_left);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) box.getLayoutParams();
		lp.weight = 2f;
		lp.width  = LinearLayout.LayoutParams.MATCH_PARENT;
		box.setLayoutParams(lp);
		
		findViewById(R.id.episode_box_divider).setVisibility(View.GONE);
		findViewById(R.id.episode_cell_right).setVisibility(View.GONE);
	}
	
	protected void divideCells() {
		View box = findViewById(R.id.episode_cell_left);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) box.getLayoutParams();
		lp.weight = 1f;
		// Width 0 lets the weight decide the left cell's share beside the visible right cell.
		lp.width  = 0;
		box.setLayoutParams(lp);
		
		
		findViewById(R.id.episode_box_divider).setVisibility(View.VISIBLE);
		findViewById(R.id.episode_cell_right).setVisibility(View.VISIBLE);
	}
	
	// ================================================================================================
	// Helpers
	// ================================================================================================

	private void recalculatePosition() {
		resizeArtwork();
		resizeRootHeight();
	}
	
	/**
	 * Set the exactly same width and the taller height.
	 */
	private void resizeArtwork() {
		// Reset the bounds
		mImage.post(new Runnable() {
			@Override
			public void run() {
				// Layout not ready, do it later
				if (mImage == null || mImage.getWidth() == 0) {
					// Until the image has a nonzero width, the method re-posts itself, so it
					// retries on later message-loop turns.
					resizeArtwork();
					return;
				}
				
				// Assign the bounds
				ViewGroup.LayoutParams lp = mImage.getLayoutParams();
				lp.width  = mImage.getWidth();
				// The height is the width plus 15dp. If 15dp converts to 30px, a 300px-wide image
				// becomes 330px tall.
				lp.height = mImage.getWidth() + Display.dpToPixel(getBaseContext(), 15);
				
				mImage.setLayoutParams(lp);
			}
		});
	}
	
	private void resizeRootHeight() {
		// Recalculate height of the root
		mRoot.post(new Runnable() {
			@Override
			public void run() {
				final View box  = findViewById(R.id.episode_download_box);
				final View desc = findViewById(R.id.episode_description);
				
				// Layout not ready, do it later
				if (mImage == null || mImage.getWidth() == 0 || box == null 
						|| box.getHeight() == 0) {
					// The window height depends on both the image width and the download box
					// height, so the method waits until both are laid out.
					resizeRootHeight();
					return;
				}
				
				// Assign the vertical bound
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				// The height is the sum of image width, 15dp (matching the artwork's extra), 74dp,
				// download box height and 35dp. With 300px width, a 120px box and 1dp = 2px, that
				// is 300+30+148+120+70 = 668px before the description.
				lp.height  = mImage.getWidth();
				lp.height += Display.dpToPixel(getBaseContext(), 15);
				lp.height += Display.dpToPixel(getBaseContext(), 74);
				lp.height += box.getHeight();
				lp.height += Display.dpToPixel(getBaseContext(), 35);
				
				// The description adds its laid-out height, capped at
				// episode_detail_desc_max_height, and only when visible and already measured.
				if (desc != null && desc.getHeight() > 0 
						&& desc.getVisibility() == View.VISIBLE) {
					// Upper limit of the description height
					final int max = (int) getResources().getDimension(
							R.dimen.episode_detail_desc_max_height);
					
					// The height of description is too big
					lp.height += Math.min(max, desc.getHeight());
				}
				
				// Writing the attributes back is what applies the new height to the dialog window.
				getWindow().setAttributes(lp);
			}
		});
	}
	
	// ================================================================================================
	// Definer
	// ================================================================================================
	@Override
	public String getScreenName() {
		return "detail-dialog";
	}
	
	/**
	 * Notify the downloading percentage.
	 * @param progress
	 */
	public abstract void onDownloadProgressUpdated(int progress);

	/**
	 * Notify the download status.
	 * @param status
	 */
	public abstract void onDownloadStatusChanged(int status);

	/**
	 * Notify the play status.
	 * @param status
	 */
	public abstract void onPlayStatusChanged(int status);
	
	/**
	 * Point the current playing time.
	 * @param position
	 */
	public abstract void onPlayPositionUpdated(int position);
}
