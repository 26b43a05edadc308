/*
 * Runs episode downloads one at a time on a single-thread pool. START_DOWNLOAD builds a
 * DownloadWorker, queues it, records it by episode ID, goes foreground with its notification when
 * the count is zero, and holds a partial wake lock. Status-change broadcasts keep a static count:
 * PENDING adds one, while PAUSED or DONE drops the worker and subtracts one. At zero the service
 * leaves foreground and releases the lock. STOP_DOWNLOAD stops a known worker or, with none, marks
 * the episode paused itself.
 */
package com.elrirex.radioinn.download;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.utils.Broadcasting;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadService extends Service {
	
	public static final String TAG = "DownloadService";
	
	/**
	 * Registered in onCreate and unregistered in onDestroy; it counts the status broadcasts that
	 * workers send, PENDING from their constructor and PAUSED or DONE when they end.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if (DownloadStatus.BROADCAST_STATUS_CHANGED.equals(action)) {
        		int status = intent.getIntExtra("status", DownloadStatus.PENDING);
        		// RUNNING and any other status fall through the switch without touching the count.
        		switch (status) {
        		case DownloadStatus.PENDING:
        			sQueueSize++;
        			break;
        		case DownloadStatus.PAUSED:
        		case DownloadStatus.DONE:	
					int id = intent.getIntExtra("id", DownloadStatus.NONE);
					if (mWorkers != null) mWorkers.delete(id);
					sQueueSize--;
					if (sQueueSize == 0) {
						// Passing false keeps the last notification showing, so a completed or
						// stopped notification stays after foreground ends.
						stopForeground(false);
						releaseWakeLock();
					}
        			break;
        		}
        	}
        }
    };
    
    /**
     * One thread with an unbounded queue, so downloads run strictly one after another in submit
     * order.
     */
    private ExecutorService mWorkerPool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingDeque<Runnable>());
    /**
     * Keyed by episode ID; a new worker for the same episode replaces the old entry.
     */
    private SparseArray<DownloadWorker> mWorkers = new SparseArray<>();
    
    /**
     * Static so DownloadNotification can read it for its badge number.
     */
    static private int sQueueSize;
    public static int getCount() { return sQueueSize; } 
    
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Guards against a second acquire or release, since acquireWakeLock runs on every accepted
     * start.
     */
    private boolean mWakeLocked = false;
    
	@Override
	public void onCreate() {
		super.onCreate();	
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
		manager.registerReceiver(mReceiver, new IntentFilter(DownloadStatus.BROADCAST_STATUS_CHANGED));	
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (DownloadStatus.START_DOWNLOAD.equals(action)) { 
				EpisodeTrack track = intent.getParcelableExtra("track");
				// A worker that is queued or running blocks a new start; a stopped or finished one
				// does not.
				if (track != null && !isWorkerRunning(track.episode.getId())) {
					DownloadWorker worker = new DownloadWorker(getApplicationContext(), track);	
					mWorkerPool.submit(worker);
					mWorkers.put(worker.getWorkerId(), worker);
					// Foreground starts only while nothing is counted; later starts keep the
					// foreground notification already shown under that ID.
					if (sQueueSize <= 0) {
						Notification notif = worker.getNotification();
						if (notif != null) startForeground(DownloadNotification.DOWNLOAD_NOTIFICATION_ID, notif);
					}
					// Called per start but held only once; released when the count returns to zero
					// or in onDestroy.
					acquireWakeLock();
				}
			} else if (DownloadStatus.STOP_DOWNLOAD.equals(action)) {
				int id = intent.getIntExtra("episode_id", DownloadStatus.NONE);
				DownloadWorker worker = getWorker(id);
				if (worker != null) {
					worker.stopDownload();
				} else {
					resurrection(id, intent);
				}
			}
		}
		// On a restart after the system kills the service, the intent is null, which the check
		// above ignores.
		return START_STICKY;
	}
	
	@Override
    public void onLowMemory() {
        super.onLowMemory();
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
		manager.unregisterReceiver(mReceiver);
		// Queued downloads still finish; the pool thread then ends.
		mWorkerPool.shutdown();
		releaseWakeLock();
	}
	
	private boolean isWorkerRunning(int id) {
		DownloadWorker worker = getWorker(id);
		return worker != null && worker.isRunning();
	}
	
	private DownloadWorker getWorker(int id) {
		return mWorkers != null ? mWorkers.get(id) : null; 
	}
	
	private void resurrection(int id, Intent intent) {
		// no live worker for this episode: mark it as paused
		String url = intent.getStringExtra("episode_url");
		// counted like a worker's, so the PAUSED below leaves the queue count as it was
		sQueueSize++;
		DatabaseEpisode.get(getBaseContext()).updateStatus(url, DownloadStatus.PAUSED);
		Broadcasting.status(getBaseContext(), id, DownloadStatus.PAUSED);
	}
	
	protected void acquireWakeLock() {
        if (!mWakeLocked) {
        	PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadService");
            mWakeLock.acquire();
            mWakeLocked = true;
        }
    }
    
    /**
     * Does nothing when not held, so both the empty-queue path and onDestroy can call it.
     */
    protected void releaseWakeLock() {
        if (mWakeLocked) {
            if (mWakeLock != null) mWakeLock.release();
            mWakeLocked = false;
        }
    }
    
}
