/*
 * Shows one episode's detail box with two action cells, a share button, a progress bar and extra
 * size or duration labels, all driven by the episode's download status. onCreate takes the
 * podcast, the episode and a tint color from intent extras. onDownloadStatusChanged stores each
 * new status on mEpisode and redraws through setDownloadView, setProgressView and setExtraView,
 * the same three calls onCreate makes. Clicks go to onLeftClicked or onRightClicked, which switch
 * on that stored status. Whether playback counts as streaming depends on whether the episode file
 * is absent on disk.
 */
package com.elrirex.radioinn.episode;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jumpingbeans.JumpingBeans;
import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.Episode;
import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.download.DownloadStatus;
import com.elrirex.radioinn.event.EventBus;
import com.elrirex.radioinn.player.service.PlayerService;
import com.elrirex.radioinn.utils.Broadcasting;
import com.elrirex.radioinn.utils.Executor;
import com.elrirex.radioinn.utils.Media;
import com.elrirex.radioinn.utils.Packages;
import com.elrirex.radioinn.utils.Path;
import com.elrirex.radioinn.utils.Unit;

import java.io.File;

public class EpisodeDetailActivity extends AbsEpisodeDetailActivity
        implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
    private Podcast mPodcast;
    private Episode mEpisode;
    private ProgressBar mProgressBar;
    private TextView mLeft;
    private TextView mRight;
    private TextView mExtraLeft;
    private TextView mExtraRight;
    private ImageView mImgLeft;
    private ImageView mImgRight;
    /**
     * Animated dots on the right label while connecting; they are stopped and cleared at each play
     * status change and in onDestroy.
     */
    private JumpingBeans mBeans;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tint falls back to white when no "representColor" extra is given.
        int color = getIntent().getIntExtra("representColor", Color.WHITE);
        mPodcast = getIntent().getParcelableExtra("podcast");
        mEpisode = getIntent().getParcelableExtra("episode");

        mProgressBar = (ProgressBar) findViewById(R.id.episode_download_progress);
        // SRC_IN recolors the progress drawable with the podcast's tint.
        mProgressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        mLeft = (TextView) findViewById(R.id.episode_detail_left);
        mRight = (TextView) findViewById(R.id.episode_detail_right);
        mExtraLeft = (TextView) findViewById(R.id.episode_extra_left);
        mExtraRight = (TextView) findViewById(R.id.episode_extra_right);
        mImgLeft = (ImageView) findViewById(R.id.episode_detail_img_left);
        mImgRight = (ImageView) findViewById(R.id.episode_detail_img_right);
        mImgLeft.setColorFilter(color);
        mImgRight.setColorFilter(color);

        findViewById(R.id.episode_share).setOnClickListener(this);
        findViewById(R.id.episode_cell_left).setOnClickListener(this);
        findViewById(R.id.episode_cell_right).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.episode_share)).setColorFilter(color);

        // The episode data is bound first, then the three status views are drawn from the initial
        // status.
        setEpisodeData(mEpisode, mPodcast.artwork);
        setDownloadView(mEpisode.status);
        setProgressView(mEpisode.status);
        setExtraView(mEpisode.status);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBeans != null) {
            mBeans.stopJumping();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.episode_cell_left:
                onLeftClicked(mEpisode.status);
                break;
            case R.id.episode_cell_right:
                onRightClicked(mEpisode.status);
                break;
            case R.id.episode_share:
                // Shares through the messaging app's link when that package is installed;
                // otherwise it uses a generic share with the podcast and episode titles.
                if (Packages.isInstalled(this, "com.kakao.talk")) {
                    Executor.kakaoLink(this, mEpisode.title, mPodcast.artwork);
                } else {
                    Executor.share(this, mPodcast.title, mEpisode.title);
                }
                break;
        }
    }

    @Override
    public void onDownloadStatusChanged(int status) {
        // The new status is stored so later clicks switch on it.
        mEpisode.status = status;
        setDownloadView(status);
        setProgressView(status);
        setExtraView(status);
    }

    @Override
    public void onDownloadProgressUpdated(int progress) {
        if (mProgressBar != null)
            mProgressBar.setProgress(progress);
    }

    @Override
    public void onPlayStatusChanged(int status) {
        // The streaming check reads the file system, so it is done once before the labels are
        // chosen.
        boolean shouldStream = isStreaming();
        if (mBeans != null) {
            mBeans.stopJumping();
            mBeans = null;
        }
        // Any running equalizer animation is stopped before the image is replaced.
        if (mImgRight.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) mImgRight.getDrawable()).stop();
        }
        // Status 4 shows the connecting label with jumping dots, status 1 shows the active label,
        // and any other value shows the idle play or stream label.
        switch (status) {
            case 4:
                mRight.setText(R.string.action_connecting);
                mImgRight.setImageResource(R.drawable.ic_action_streaming);
                mBeans = JumpingBeans.with(mRight).appendJumpingDots().build();
                break;
            case 1:
                mRight.setText(shouldStream ? R.string.action_streaming : R.string.action_playing);
                mImgRight.setImageResource(R.drawable.ic_action_equalizer);
                // The animation starts only when the equalizer resource is an AnimationDrawable.
                if (mImgRight.getDrawable() instanceof AnimationDrawable)
                    ((AnimationDrawable) mImgRight.getDrawable()).start();
                break;
            default:
                mRight.setText(shouldStream ? R.string.action_stream : R.string.action_play);
                mImgRight.setImageResource(shouldStream ? R.drawable.ic_action_streaming : R.drawable.ic_action_play);
                break;
        }
    }

    @Override
    public void onPlayPositionUpdated(int pos) {
        // The position is shown only while the player is on this episode, so updates meant for
        // other tracks are ignored.
        if (mExtraRight != null && PlayerService.isPlaying(mEpisode.getId())) {
            mExtraRight.setText(Media.decorateTime(pos));
        }
    }

    private void onLeftClicked(int status) {
        switch (status) {
            case DownloadStatus.NONE:
                // An episode without an id can't be downloaded; the user gets a toast instead.
                if (Episode.NO_ID == mEpisode.getId()) {
                    Toast.makeText(this, R.string.episode_url_not_found, Toast.LENGTH_LONG).show();
                } else {
                    EpisodeHelper.startDownload(this, new EpisodeTrack(mPodcast, mEpisode));
                }
                break;

            case DownloadStatus.PENDING:
            case DownloadStatus.RUNNING:
                // Stopping a queued or running download passes both the episode id and its URL.
                Executor.stopDownload(this, mEpisode.getId(), mEpisode.url);
                break;

            case DownloadStatus.PAUSED:
            case DownloadStatus.DONE:
            case DownloadStatus.STREAMING:
                if (mEpisode != null) {
                    mEpisode.delete(this, mPodcast.getId());
                    // After deleting the local data, a Deleted event carrying the episode id is
                    // posted on the bus.
                    EventBus.post(new com.elrirex.radioinn.event.Episode.Deleted(mEpisode.getId()));
                }
                break;
        }
    }

    /**
     * The right cell streams a new episode, resumes a paused download, or toggles play and pause
     * for a finished or streaming one.
     */
    private void onRightClicked(int status) {
        switch (status) {
            case DownloadStatus.NONE:
                if (Episode.NO_ID == mEpisode.getId()) {
                    Toast.makeText(this, R.string.episode_url_not_found, Toast.LENGTH_LONG).show();
                } else {
                    EpisodeHelper.startStreaming(this, new EpisodeTrack(mPodcast, mEpisode));
                }
                break;

            case DownloadStatus.PAUSED:
                EpisodeHelper.startDownload(this, new EpisodeTrack(mPodcast, mEpisode));
                break;

            case DownloadStatus.DONE:
            case DownloadStatus.STREAMING:
                if (PlayerService.isPlaying(mEpisode.getId())) {
                    Broadcasting.playerPause(this);
                } else {
                    Executor.play(this, new EpisodeTrack(mPodcast, mEpisode));
                }
                break;
        }
    }

    private void setDownloadView(int status) {
        switch (status) {
            case DownloadStatus.NONE:
                mLeft.setText(R.string.action_download);
                mRight.setText(R.string.action_stream);
                mImgLeft.setImageResource(R.drawable.ic_action_download);
                mImgRight.setImageResource(R.drawable.ic_action_streaming);

                // PDF episodes get the combined cell layout; others keep separate download and
                // stream cells.
                if (mEpisode.type == Episode.TYPE_PDF)
                    combineCells();
                else
                    divideCells();
                break;
            case DownloadStatus.PENDING:
            case DownloadStatus.RUNNING:
                mLeft.setText(R.string.action_stop);
                mImgLeft.setImageResource(R.drawable.ic_action_cancel);
                combineCells();
                break;
            case DownloadStatus.PAUSED:
                mLeft.setText(R.string.action_delete);
                mRight.setText(R.string.action_download);
                mImgLeft.setImageResource(R.drawable.ic_action_delete);
                mImgRight.setImageResource(R.drawable.ic_action_download);
                divideCells();
                break;
            case DownloadStatus.DONE:
            case DownloadStatus.STREAMING:
                mLeft.setText(R.string.action_delete);
                mImgLeft.setImageResource(R.drawable.ic_action_delete);

                // The right label follows the player: an equalizer while this episode plays,
                // otherwise a play or stream action chosen by whether the file exists.
                if (PlayerService.isPlaying(mEpisode.getId())) {
                    mRight.setText(isStreaming() ? R.string.action_streaming : R.string.action_playing);
                    mImgRight.setImageResource(R.drawable.ic_action_equalizer);
                    if (mImgRight.getDrawable() instanceof AnimationDrawable)
                        ((AnimationDrawable) mImgRight.getDrawable()).start();
                } else {
                    mRight.setText(isStreaming() ? R.string.action_stream : R.string.action_play);
                    mImgRight.setImageResource(isStreaming() ? R.drawable.ic_action_streaming : R.drawable.ic_action_play);
                }
                // The right cell and the divider are made visible before the cells are divided.
                findViewById(R.id.episode_cell_right).setVisibility(View.VISIBLE);
                findViewById(R.id.episode_box_divider).setVisibility(View.VISIBLE);
                divideCells();
                break;
        }
    }

    /**
     * A running download shows its stored progress as primary progress; pending or paused ones
     * show it as secondary progress with primary 0; other statuses hide the bar.
     */
    private void setProgressView(int status) {
        switch (status) {
            case DownloadStatus.RUNNING:
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setSecondaryProgress(0);
                mProgressBar.setProgress(DatabaseEpisode.get(this).getProgress(mEpisode.url));
                break;
            case DownloadStatus.PENDING:
            case DownloadStatus.PAUSED:
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(0);
                mProgressBar.setSecondaryProgress(DatabaseEpisode.get(this).getProgress(mEpisode.url));
                break;
            default:
                mProgressBar.setVisibility(View.GONE);
                break;
        }
    }

    private void setExtraView(int status) {
        // The path is built for every status but read only in the DONE case.
        String path = Path.getEpisodePath(mPodcast.getId(), mEpisode.url);
        File file = new File(path);

        switch (status) {
            case DownloadStatus.DONE:
                mExtraLeft.setVisibility(View.VISIBLE);
                mExtraRight.setVisibility(View.VISIBLE);
                // file.length() / Unit.MB is integer division, so the size is shown in whole units
                // with the fraction dropped.
                mExtraLeft.setText(getString(R.string.common_size_in_mb, file.length() / Unit.MB));
                mExtraRight.setText(getString(R.string.common_duration_in_min, Media.getMinute(path)));
                break;
            case DownloadStatus.STREAMING:
                mExtraLeft.setVisibility(View.GONE);
                // While streaming, only the right label shows; onPlayPositionUpdated fills it with
                // the play position.
                mExtraRight.setVisibility(View.VISIBLE);
                break;
            default:
                mExtraLeft.setVisibility(View.GONE);
                mExtraRight.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Streaming means no file exists at the episode path, so a DONE episode whose file is gone is
     * treated as streaming.
     */
    private boolean isStreaming() {
        String path = Path.getEpisodePath(mPodcast.getId(), mEpisode.url);
        return !(new File(path).exists());
    }
}
