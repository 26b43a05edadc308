/*
 * Shows a non-cancelable dialog that previews a parsed podcast's title, owner and artwork, and
 * posts Feed.AddConfirmed on the event bus when the user accepts. The artwork is sized only after
 * the first global layout, once the window width is known. The constructor registers the listener;
 * onGlobalLayout removes it and calls recalculatePosition, which makes the image a square as wide
 * as the decor view and then loads the artwork into it. Cancel only dismisses.
 */
package com.elrirex.radioinn.mypodcast;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.event.EventBus;
import com.elrirex.radioinn.event.Feed;
import com.elrirex.radioinn.utils.Pixar;
import com.elrirex.radioinn.wrapper.Warhol;

public class AddPodcastConfirm extends Dialog
        implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    private Podcast mPodcast;

    private ImageView mImage;
    private TextView mTitle, mOwner;

    public AddPodcastConfirm(Context context, Podcast podcast) {
        super(context);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.dialog_add_podcast_confirm);
        // The back key and outside taps don't close it, so only the two buttons do.
        super.setCancelable(false);

        mPodcast = podcast;

        mImage = (ImageView) findViewById(R.id.podcast_artwork);

        mTitle = (TextView) findViewById(R.id.podcast_title);
        mTitle.setText(podcast.title);

        mOwner = (TextView) findViewById(R.id.podcast_owner);
        mOwner.setText(podcast.owner);

        findViewById(R.id.add_podcast_cancel).setOnClickListener(this);
        findViewById(R.id.add_podcast_done).setOnClickListener(this);

        ViewTreeObserver vto = mImage.getViewTreeObserver();
        // The listener is added only while the observer is alive; otherwise the artwork is never
        // resized or loaded.
        if (vto.isAlive())
            vto.addOnGlobalLayoutListener(this);
    }

    @Override
    public void onClick(View view) {
        Pixar.jelly(view);

        switch (view.getId()) {
            case R.id.add_podcast_cancel:
                dismiss();
                break;
            case R.id.add_podcast_done:
                // The dialog stores nothing itself; it hands the podcast to whichever subscriber
                // handles AddConfirmed, then closes.
                EventBus.post(new Feed.AddConfirmed(mPodcast));
                dismiss();
                break;
        }
    }

    @Override
    public void onGlobalLayout() {
        // The observer is fetched again rather than reusing the constructor's one. Removing the
        // listener first makes the resize and load happen once, not on every layout pass.
        ViewTreeObserver vto = mImage.getViewTreeObserver();
        if (vto.isAlive())
            vto.removeGlobalOnLayoutListener(this);

        recalculatePosition();
    }

    /**
     * According to the screen width, this calculates square of artwork.
     */
    private void recalculatePosition() {
        int screenWidth = getWindow().getDecorView().getWidth();
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) mImage.getLayoutParams();

        // Width and height both take the decor width, so a 1080-pixel-wide window gives a 1080 x
        // 1080 image.
        layoutParams.width = screenWidth;
        layoutParams.height = screenWidth;
        mImage.setLayoutParams(layoutParams);

        // Artwork is loaded after the size is set, so it goes into the final square.
        Warhol.load(getContext(), mImage, mPodcast.artwork, R.drawable.artwork_placeholder);
    }
}
