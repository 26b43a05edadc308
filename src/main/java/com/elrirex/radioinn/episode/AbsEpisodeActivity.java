package com.elrirex.radioinn.episode;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.transition.Transition;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.elrirex.radioinn.Config;
import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.EpisodeAdapter;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.database.DatabasePodcast;
import com.elrirex.radioinn.event.EventBus;
import com.elrirex.radioinn.event.Feed;
import com.elrirex.radioinn.network.PodCache;
import com.elrirex.radioinn.network.PodRequest;
import com.elrirex.radioinn.parser.Artworker;
import com.elrirex.radioinn.parser.EpisodeParser;
import com.elrirex.radioinn.utils.Beautifier;
import com.elrirex.radioinn.utils.Executor;
import com.elrirex.radioinn.utils.Media;
import com.elrirex.radioinn.utils.MediaResolver;
import com.elrirex.radioinn.utils.Path;
import com.elrirex.radioinn.view.TraceActivity;
import com.elrirex.radioinn.wrapper.Warhol;

import java.io.File;
import java.io.InputStream;

/**
 * Base activity that loads and parses the episodes of a podcast and
 * manages the podcast artwork.
 */
@SuppressLint("InflateParams")
public abstract class AbsEpisodeActivity extends TraceActivity implements 
EpisodeParser.OnParseListener {
	
	/** The current podcast */
    protected Podcast mPodcast;
    
    /** A flag determine whether episodes load from cache */
    protected boolean isFromCache = true;
    
    /** The path of the image being cropped */
    protected String mCropPath;
    
    /** The parser to parse downloaded episode */
    private EpisodeParser mParser;
    
    /**
     * mPodcast stays null when the launching intent carries no "podcast" extra.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
        
        // Fetch the podcast
        mPodcast = intent.getParcelableExtra("podcast");
	}
    
	/**
	 * Only a parser that is still running is cancelled. AsyncTask then skips its completion
	 * callback, so parse results do not reach a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Cancel the parser
		if (mParser != null) {
			if (mParser.getStatus() == AsyncTask.Status.RUNNING) {
				mParser.cancel(true);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, 
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// If back button was pressed
		if (RESULT_OK != resultCode)
			return;
		
		// Request 1000 returns the picked photo and 2000 returns the crop result. The picked path
		// is remembered because case 2000 falls back to it.
		switch (requestCode) {
		case Config.SELECT_PICTURE:
			// Crop the selected photo at once
			String img = MediaResolver.getPath(this, data.getData());
			
			// The crop starts only when the pick resolves to an existing file. Otherwise mCropPath
			// keeps its earlier value.
			if (img != null && new File(img).exists()) {
				Executor.cropArtwork(this, img);
				mCropPath = img;
			}
			break;
			
		case Config.CROP_PICTURE:
			// Get the cropped
			String path = null;
			Uri uri = data.getData();
			
			// If not exists, try again
			if (uri != null) {
				path = MediaResolver.getPath(this, uri);
			} else {
				// A crop result without a URI falls back to the path picked in case 1000. That
				// path is null if no pick happened in this activity instance.
				path = mCropPath;
			}
            
			// Check artwork exists
            if (path == null || !new File(path).exists()) {
            	return;
            }
            
            // Order matters here: the file is written and its cached copy invalidated before both
            // tables are updated. The event is posted last, so listeners find the new path already
            // stored.
            Bitmap src = BitmapFactory.decodeFile(path);
            String url = getPodcastURL();
            String tgt = Path.getArtworkPath(url);
			
			// Save cropped newed artwork (by the given featured image)
        	Media.saveBitmap(src, tgt);
        	
        	// Invalidate cached artwork
			Warhol.invalidate(this, tgt);
        	
        	// Update stored path
			DatabasePodcast.get(this).updateArtwork(url, tgt);

			// Update stored path of episodes (under the specific podcast)
			DatabaseEpisode.get(this).updateArtwork(url, tgt);
        	
        	// Send event (Artwork updated.)
        	EventBus.post(new Feed.Artworked(url, tgt));
        	
			break;
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, 
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.artwork, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
        // Refresh fetches the featured image again. Gallery starts a pick that comes back through
        // request 1000.
        case R.id.action_refresh:
        	// Fetch featured image again
            new Artworker(getBaseContext(), getPodcastURL()).execute();
            return true;
            
        case R.id.action_gallery:
        	// Let user choose another artwork
        	Executor.selectArtwork(this);
            return true;
            
        default:
            return super.onContextItemSelected(item);
        }
	}
	
	// ============================================================================================
	// Methods
	// ============================================================================================
	
	/**
	 * Set up the shared element transition of the artwork and load it.
	 * 
	 * @param artwork
	 * @param podcast
	 * @param transition
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void addTransitionListener(final ImageView artwork, 
			final Podcast podcast, final boolean transition) {
		// Set transition name
		ViewCompat.setTransitionName(artwork, "transition:artwork");
		
		// With a shared element transition, a placeholder-sized load runs now and the full artwork
		// loads when the transition ends or is cancelled. Without one, the artwork loads at once
		// and onTransitionEnd is notified immediately.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && transition) {
			// Listener let's you know when Transition is triggered
			Transition enterTransition = getWindow().getSharedElementEnterTransition();

			if (enterTransition != null) {
				enterTransition.addListener(new Transition.TransitionListener() {

					@Override
					public void onTransitionStart(Transition transition) {
				    }

				    @Override
				    public void onTransitionEnd(Transition transition) {
				        endTransition(transition);
				    }

				    @Override
				    public void onTransitionCancel(Transition transition) {
				        endTransition(transition);
				    }

				    // End and cancel share this path. The listener removes itself, so the full
				    // load and notifyTransitionEnd run once per transition.
				    private void endTransition(Transition transition) {
	    				Warhol.load(getApplicationContext(), artwork, 
	    						podcast.title, podcast.artwork, true);
	    				transition.removeListener(this);
	    				notifyTransitionEnd();
				    }

					@Override
					public void onTransitionPause(Transition transition) {
					}

					@Override
					public void onTransitionResume(Transition transition) {
					}
				});
			}
			
	    	// Fire off new asynchronous image load request
			Warhol.load(this, artwork, podcast.title, podcast.artwork, 
					R.drawable.artwork_placeholder, Beautifier.getGridSize(this));
		} else {
			// Fire off image load request
			Warhol.load(this, artwork, podcast.title, podcast.artwork);
			notifyTransitionEnd();
		}
	}
	
	private void notifyTransitionEnd() {
		onTransitionEnd();
	}
	
	protected void loadEpisodes(final String url) {
		// On success, parsing starts before isFromCache is cleared. Failures are passed on to the
		// subclass unchanged.
		PodRequest.get(this, url, false, new PodRequest.PodListener() {
			@Override
			public void onSuccess(byte[] data) {
				onLoadEpisodes(url, data);
				isFromCache = false;
			}
			
			@Override
			public void onError(String error) {
				onLoadEpisodesFailed(error);
			}	
		});
	}
	
	/**
	 * Load data from cache.
	 */
	protected void loadFromCache(final String url) {
		// Check whether cached
		final InputStream is = PodCache.getEpisode(url);
		// When nothing is cached no parser starts, but isFromCache is still set to true.
		if (is != null) {
			mParser = new EpisodeParser(this, url, is, this);
			mParser.execute();
		}
		
		// Update flag
		isFromCache = true;
	}
	
	protected boolean isEpisodesCached(String url) {
		return PodCache.isEpisodesCached(url);
	}
	
	protected boolean isFromCache() {
		return isFromCache;
	}
	
	/**
	 * Compose the incoming episodes.
	 * 
	 * @param url
	 * @param data
	 */
	protected void onLoadEpisodes(String url, byte[] data) {
		// A running parser, for example one started from cache, is cancelled first. Only the
		// freshest data is delivered, and it is then written to the cache.
		if (mParser != null) {
			if (mParser.getStatus() == AsyncTask.Status.RUNNING) {
				mParser.cancel(true);
			}
		}
		mParser = new EpisodeParser(this, url, data, this);
		mParser.execute();
		
		// Cache episodes
		PodCache.setEpisode(url, data);
	}
	
	// ============================================================================================
	// Definers
	// ============================================================================================
	
	/**
	 * @return The URL under current activity.
	 */
	public abstract String getPodcastURL();
	
	public abstract void onLoadEpisodesFailed(String error);
	
	public abstract void onArtworkFailed(Feed.ArtworkFailed event);
	
	public abstract void onArtworkNewed(Feed.Artworked event);
	
	@Override
	public abstract void onParseComplete(EpisodeAdapter adapter);
	
	public abstract void onTransitionEnd();
}
