package com.elrirex.radioinn.download;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.database.DatabasePodcast;
import com.elrirex.radioinn.parser.Artworker;
import com.elrirex.radioinn.utils.Broadcasting;
import com.elrirex.radioinn.utils.Media;
import com.elrirex.radioinn.utils.Network;
import com.elrirex.radioinn.utils.Path;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * The service submits this to its pool, so run() executes on the pool thread.
 */
public class DownloadWorker extends Thread {
	
	private static final int UPDATE_TERM = 480;
	private static final int TIMEOUT = 60 * 1000;
	
	private Context mContext;
	private EpisodeTrack mRequest;
	
	private String mPath;
	private long mLastUpdate = System.currentTimeMillis();
	private long mTotalSize  = 0;
	private long mDownloaded = 0;
	
	// Set on the service's thread and read on the pool thread.
	private volatile boolean mStop = false;
	// True from queueing until the worker ends or is stopped, so the service takes no second
	// start for the same episode meanwhile.
	private volatile boolean mRunning = true;
	
	private DownloadNotification mNotification;
	private DatabaseEpisode mDatabase;
	
	/**
	 * Runs on the service's thread: ensures a database row exists and marks it PENDING before
	 * queueing. That PENDING broadcast is what raises the service's queue count.
	 */
	public DownloadWorker(Context context, EpisodeTrack info) {
		mContext = context;
		mRequest = info;
		mPath    = Path.getEpisodePath(mRequest.podcast.getId(), mRequest.episode.url);
		mNotification = new DownloadNotification(mContext, mRequest.episode.title, mRequest.podcast.title);
		mDatabase = DatabaseEpisode.get(mContext);
		
		if (!mDatabase.exist(mRequest.episode.url))	{
			mDatabase.insert(mRequest);
		}
		mDatabase.updateStatus(mRequest.episode.url, DownloadStatus.PENDING);
		Broadcasting.status(mContext, mRequest.episode.getId(), DownloadStatus.PENDING);
	}
	
	public int getWorkerId() {
		return mRequest.episode.getId();
	}
	
	public Notification getNotification() {
		return mNotification.getNotification();
	}
	
	public boolean isRunning() { return mRunning; }
		
	/**
	 * downloadFailed() runs before mStop is set, so a user stop still records PAUSED. When the
	 * loop then exits, the second downloadFailed() call sees mStop and does nothing.
	 */
	public void stopDownload() {
		downloadFailed();
		mStop = true;
	}
	
	@Override
	public void run() {
		// Stopped while it waited in the queue: the stop already recorded PAUSED.
		if (mStop) return;
		
		prepareDownload();
		
		InputStream download = null;
		RandomAccessFile file = null;
		
		try {
			URL url = new URL(mRequest.episode.url);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Resumes from the bytes already on disk; with 0 the whole file is requested.
			connection.setRequestProperty("Range", "bytes=" + mDownloaded + "-");	
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			
			connection.setInstanceFollowRedirects(true);
			HttpURLConnection.setFollowRedirects(true);
			
			connection.connect();
			// Follows at most one extra hop; on IOException the original connection is kept.
			connection = handleRedirect(connection);
			// A server that ignores Range answers 200 with the whole file, written from the start.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) mDownloaded = 0;
			
			if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
				mTotalSize = connection.getContentLengthLong();
			} else {
				mTotalSize = connection.getContentLength();
			}
			
			// Content length covers only the requested remainder, e.g. 4 MB on disk plus 6 MB
			// returned gives a 10 MB total. With no content length (-1) the total stays unknown.
			if (mTotalSize >= 0) mTotalSize += mDownloaded;
			download = new BufferedInputStream(connection.getInputStream());			
			file = new RandomAccessFile(mPath, "rw");
			// Writes continue after the bytes kept on disk, or from the start for a whole file.
			file.seek(mDownloaded);							
			
			byte[] buffer = new byte[1024 * 32];
			int read = 0;
			
			while ((read = download.read(buffer)) != -1) {					
				file.write(buffer, 0, read);
				updateProgress(read);							
				// Checked after each write, so the chunk already read is saved before stopping.
				if (mStop) break;
			}
			
			// Complete only when the bytes match the expected total (or, with none, the stream
			// ended); an early end or a stop goes to the failed path and keeps the partial file
			// for resuming.
			if (isDownloadComplete()) {
				// Only a remote artwork URL is fetched; updateArtwork() replaces it with a local
				// path.
				if (mRequest.podcast.artwork.startsWith("http")) updateArtwork();
				downloadComplete();	
			} else {
				downloadFailed();
			}
		} catch (IOException e) {
			e.printStackTrace();
			downloadFailed();
		} finally {
			IOUtils.closeQuietly(download);
			IOUtils.closeQuietly(file);
		}
	}
	
	private HttpURLConnection handleRedirect(HttpURLConnection connection) {
		try {
			int code = connection.getResponseCode();
			if (Network.isRedirected(code)) {
				String location = connection.getHeaderField("Location");
				URL url = new URL(location);
				connection = (HttpURLConnection) url.openConnection();				
				connection.setRequestProperty("Range", "bytes=" + mDownloaded + "-");
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);
			}			
		} catch (IOException e) {
			e.printStackTrace();
		}				
		return connection;
	}
	
	private long getByteRange() {
		File file = new File(mPath);
		// The existing file length is the resume offset; 0 when there is no file.
		return file.exists() ? file.length() : 0;
	}
	
	private void prepareDownload() {
		mRunning = true;
		mDownloaded = getByteRange();
		mNotification.add();
		mDatabase.updateStatus(mRequest.episode.url, DownloadStatus.RUNNING);
		Broadcasting.status(mContext, mRequest.episode.getId(), DownloadStatus.RUNNING);
	}
	
	private void updateArtwork() {
		String origin = mRequest.podcast.artwork;		
		mRequest.podcast.artwork = Path.getArtworkPath(mRequest.podcast.url);		
		Artworker.saveArtwork(origin, mRequest.podcast.artwork);		
		DatabasePodcast.get(mContext).updateArtwork(mRequest.podcast.url, mRequest.podcast.artwork);
		DatabaseEpisode.get(mContext).updateArtwork(mRequest.podcast.url, mRequest.podcast.artwork);		
	}
	
	private void updateProgress(int read) {
		mDownloaded += read;				
		// Throttled to once per 480 ms and skipped after a stop or while the total is unknown.
		if (System.currentTimeMillis() - mLastUpdate > UPDATE_TERM && !mStop && mTotalSize > 0) {							
			// Computed in long to avoid overflow, e.g. 5 MB of 20 MB gives 2500.
			int progress = (int) ((mDownloaded * DownloadNotification.MAX_PROGRESS) / mTotalSize);
			mNotification.updateProgress(mRequest.episode.title, mRequest.podcast.title, progress);
			mDatabase.updateProgress(mRequest.episode.url, progress);
			mLastUpdate = System.currentTimeMillis();		
			Broadcasting.progress(mContext, mRequest.episode.getId(), progress);
		}
	}
	
	private boolean isDownloadComplete() {
		// With no known total, the end of the stream completes it unless it was stopped.
		return mTotalSize < 0 ? !mStop : mTotalSize == mDownloaded;
	}
	
	private void downloadComplete() {
		mRunning = false;
		mNotification.complete(mContext, mRequest);
		mDatabase.updateStatus(mRequest.episode.url, DownloadStatus.DONE);
		mDatabase.updateDuration(mRequest.episode.url, Media.getDuration(mPath));	
		Broadcasting.status(mContext, mRequest.episode.getId(), DownloadStatus.DONE);
	}
	
	private void downloadFailed() {
		mRunning = false;
		if (!mStop) {
			mNotification.stopped(mContext, mRequest);
			mDatabase.updateStatus(mRequest.episode.url, DownloadStatus.PAUSED);
			Broadcasting.status(mContext, mRequest.episode.getId(), DownloadStatus.PAUSED);
		}
	}
	
}
