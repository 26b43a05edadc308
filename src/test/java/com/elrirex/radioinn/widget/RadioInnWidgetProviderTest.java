package com.elrirex.radioinn.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrirex.radioinn.Host;
import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.player.service.PlayerService;
import com.elrirex.radioinn.utils.Broadcasting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static com.elrirex.radioinn.player.PlayerRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget: its layout by height, its buttons, and the player's changes. */
@RunWith(RobolectricTestRunner.class)
public class RadioInnWidgetProviderTest {

    private ShadowAppWidgetManager widgets;
    private Podcast podcast;

    @Before
    public void setUp() {
        fresh();
        widgets = shadowOf(AppWidgetManager.getInstance(app()));
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        podcast = podcast("910000701");
    }

    private void resize(int id, int maxHeight) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
        AppWidgetManager.getInstance(app()).updateAppWidgetOptions(id, options);
        widgets.getAppWidgetProviderFor(id).onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
    }

    private void click(int widget, int id) {
        widgets.getViewFor(widget).findViewById(id).performClick();
        serve();
    }

    private int playIcon(int widget) {
        return shadowOf(((ImageView) widgets.getViewFor(widget).findViewById(R.id.player_play)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheLastEpisodeInTheLayoutThatFitsItsHeight() {
        EpisodeTrack last = downloaded(podcast, 0);
        int id = widgets.createWidget(RadioInnWidgetProvider.class, R.layout.app_widget_player);
        View small = widgets.getViewFor(id);
        assertEquals(last.episode.title, ((TextView) small.findViewById(R.id.episode_title)).getText().toString());
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) small).getOrientation());
        assertNull(small.findViewById(R.id.podcast_title));
        BitmapDrawable artwork = (BitmapDrawable) ((ImageView) small.findViewById(R.id.podcast_artwork)).getDrawable();
        assertNotNull(artwork.getBitmap());
        assertNotEquals(R.drawable.artwork_placeholder_player, shadowOf(artwork).getCreatedFromResId());

        resize(id, 250);
        View grande = widgets.getViewFor(id);
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) grande).getOrientation());
        assertNull(grande.findViewById(R.id.podcast_title));
        resize(id, 251);
        View venti = widgets.getViewFor(id);
        assertEquals(podcast.title, ((TextView) venti.findViewById(R.id.podcast_title)).getText().toString());
        assertEquals(last.episode.title, ((TextView) venti.findViewById(R.id.episode_title)).getText().toString());
        resize(id, 160);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) widgets.getViewFor(id)).getOrientation());
    }

    @Test
    public void itsButtonsStartToggleAndSkipAndItFollowsEveryStatus() {
        EpisodeTrack last = downloaded(podcast, 0);
        int id = widgets.createWidget(RadioInnWidgetProvider.class, R.layout.app_widget_player);
        assertEquals(R.drawable.ic_widget_play, playIcon(id));
        click(id, R.id.player_play);
        assertTrue(Host.until(() -> PlayerService.isPlaying(last.episode.getId())));
        assertEquals(R.drawable.ic_widget_pause, playIcon(id));

        click(id, R.id.player_play);
        assertFalse(PlayerService.isPlaying());
        assertEquals(R.drawable.ic_widget_play, playIcon(id));
        int paused = DatabaseEpisode.get(app()).getPosition(last.episode.url);
        click(id, R.id.player_forward);
        click(id, R.id.player_rewind);
        click(id, R.id.player_forward);
        click(id, R.id.player_play);
        assertTrue(PlayerService.isPlaying());
        assertEquals(R.drawable.ic_widget_pause, playIcon(id));
        click(id, R.id.player_play);
        assertEquals(paused + 30000, DatabaseEpisode.get(app()).getPosition(last.episode.url), 500);

        Broadcasting.playerStop(app());
        serve();
        assertEquals(R.drawable.ic_widget_play, playIcon(id));
        click(id, R.id.player_play);
        assertTrue(Host.until(PlayerService::isPlaying));
    }
}
