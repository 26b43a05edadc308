/*
 * Asks for a feed URL, downloads it with PodRequest while a Sandglass spinner shows, and hands the
 * bytes to FeedParser. The dialog registers on the event bus in show and unregisters in dismiss,
 * so it receives ParseComplete or ParseFailed only while open. On success it closes and opens
 * AddPodcastConfirm with the parsed podcast. An empty entry shows a toast, and a keyword opens
 * MosimoDialog instead of loading anything.
 */
package com.elrirex.radioinn.mypodcast;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.elrirex.radioinn.R;
import com.elrirex.radioinn.event.EventBus;
import com.elrirex.radioinn.event.Feed;
import com.elrirex.radioinn.network.PodRequest;
import com.elrirex.radioinn.parser.FeedParser;
import com.elrirex.radioinn.utils.Pixar;
import com.elrirex.radioinn.view.MosimoDialog;
import com.elrirex.radioinn.view.Sandglass;
import com.elrirex.radioinn.wrapper.Tracer;
import com.squareup.otto.Subscribe;

public class AddPodcastDialog extends Dialog
        implements View.OnClickListener {

    private EditText mURL;
    private ImageButton mDone;

    public AddPodcastDialog(Context context) {
        super(context);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.dialog_add_podcast);

        mURL = (EditText) findViewById(R.id.add_podcast_url);

        mDone = (ImageButton) findViewById(R.id.add_podcast_done);
        mDone.setOnClickListener(this);

        Tracer.screen(context, "add-dialog");
    }

    @Override
    public void show() {
        super.show();
        // Registration follows super.show, and dismiss undoes it. With Otto, unregistering an
        // object that is not registered throws, so dismiss relies on show having run first.
        EventBus.register(this);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        EventBus.unregister(this);
    }

    @Override
    public void onClick(View view) {
        Pixar.jelly(mDone);

        String url = mURL.getText().toString();

        if (TextUtils.isEmpty(url)) {
            Toast.makeText(getContext(), R.string.add_podcast_invalid_url, Toast.LENGTH_LONG).show();
        } else if ("모시모".equals(url) || "mosimo".equalsIgnoreCase(url)) {
            new MosimoDialog(getContext()).show();
            dismiss();
        } else {
            if (!url.startsWith("http"))
                url = "http://" + url;

            loadFeed(url);
        }
    }

    private void loadFeed(final String url) {
        final Sandglass sandGlass = new Sandglass(getContext());
        sandGlass.show();
        PodRequest.get(getContext(), url, false, new PodRequest.PodListener() {
            @Override
            public void onSuccess(byte[] response) {
                // parseFeed returns nothing; this dialog learns the outcome only through the
                // subscribed methods below.
                parseFeed(url, response);
                sandGlass.dismiss();
            }

            @Override
            public void onError(String errorMessage) {
                // On a download error the dialog stays open, so the URL can be edited and retried.
                Toast.makeText(getContext(), R.string.add_podcast_failed_to_load, Toast.LENGTH_LONG)
                     .show();
                sandGlass.dismiss();
            }
        });
    }

    private void parseFeed(final String url, byte[] response) {
        FeedParser parser = new FeedParser(url, response);
        parser.execute();
    }

    @Subscribe
    public void onParseComplete(Feed.ParseComplete complete) {
        // dismiss unregisters from the bus before the confirm dialog is created.
        dismiss();

        // After done, we'll show the confirm dialog with inserted information.
        new AddPodcastConfirm(getContext(), complete.podcast).show();
    }

    @Subscribe
    public void onParseFailed(Feed.ParseFailed parseFailed) {
        // After a parse failure the dialog stays open and only a toast is shown.
        Toast.makeText(getContext(),
                       R.string.add_podcast_failed_to_load,
                       Toast.LENGTH_LONG).show();
    }
}
