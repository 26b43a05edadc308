/*
 * Shared constants for the download code: episode download states, action names for status and
 * progress broadcasts, notification-tap broadcasts, and service commands.
 */
package com.elrirex.radioinn.download;

public class DownloadStatus {

	/**
	 * Default read when a status or ID extra is missing.
	 */
	public final static int NONE        = -1;
	
	/**
	 * States are distinct powers of two.
	 */
	public final static int PENDING     = 1;
	public final static int RUNNING     = 2;
	public final static int PAUSED      = 4;
	public final static int DONE 	    = 8;
	public final static int STREAMING   = 32;
	
	public final static String BROADCAST_UPDATE_PROGRESS  = "DOWNLOAD_UPDATE_PROGRESS";
	public final static String BROADCAST_STATUS_CHANGED   = "DOWNLOAD_STATUS_CHANGED";
	/**
	 * Actions of the notification-tap broadcasts that DownloadReceiver turns into the dialog.
	 */
	public final static String BROADCAST_DOWNLOAD_COMPLETE = "DOWNLOAD_COMPLETE_FROM_NOTIFICATION";
	public final static String BROADCAST_DOWNLOAD_FAILED  = "DOWNLOAD_FAILED_FROM_NOTIFICATION";
	
	/**
	 * The two actions DownloadService.onStartCommand handles.
	 */
	public final static String START_DOWNLOAD = "START_DOWNLOAD";
	public final static String STOP_DOWNLOAD  = "STOP_DOWNLOAD";
	
}
