/*
 * Shows a confirm dialog for one episode track, read from the launching intent's "status" and
 * "track" extras. A DONE status asks whether to play the episode and any other status asks whether
 * to retry. Confirm resumes the download for PAUSED, plays for DONE, and otherwise only closes, as
 * cancel does.
 */
package com.elrirex.radioinn.download;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.utils.Executor;

public class AskActivity extends Activity implements View.OnClickListener {

	private int mStatus;
	private EpisodeTrack mTrack;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.dialog_confirm);				

		// With no status extra this defaults to PAUSED, so a failed-download tap from
		// DownloadReceiver, which sets no status, gets the retry prompt.
		mStatus = getIntent().getIntExtra("status", DownloadStatus.PAUSED);
		mTrack  = getIntent().getParcelableExtra("track");
		
		TextView message = (TextView) findViewById(R.id.dialog_message);
		if (DownloadStatus.DONE == mStatus) {
			message.setText(getString(R.string.download_ask_play, mTrack.episode.title));
		} else {
			message.setText(R.string.download_retry);
		}
		
		findViewById(R.id.dialog_confirm).setOnClickListener(this);
		findViewById(R.id.dialog_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_cancel:
			this.finish();
			break;
		case R.id.dialog_confirm:
			// Any status other than PAUSED or DONE just closes the dialog.
			if (mStatus == DownloadStatus.PAUSED) {
				Executor.startDownload(this, mTrack);
			} else if (mStatus == DownloadStatus.DONE) {
				Executor.play(this, mTrack);
			}
			this.finish();
			break;
		}
	}
	
}
