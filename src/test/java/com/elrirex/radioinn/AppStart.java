/*
 * Launches MainActivity twice under Robolectric and prints what the first screen shows each time:
 * the action bar title, the discover tabs with the selected one in brackets, and the podcasts in
 * the open tab's grid. It then writes a PNG of the whole window. The first run uses the local
 * ITunesStandIn server that Host.server() starts and points the app at. The second run comes after
 * that server is stopped, so it shows what the app displays without it.
 */
package com.elrirex.radioinn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.discover.DiscoverPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.itunes.ITunesStandIn;

/**
 * Starts the app as a person would: the iTunes stand-in on 127.0.0.1, the server setting pointed
 * at it, MainActivity launched and left to load. It prints what the first screen shows and writes
 * target/start.png; then it turns the stand-in off, starts the app again and shows the cached
 * screen (target/start-cached.png). Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        ITunesStandIn server = Host.server();
        // Host.server() sets the radioinn.server property before the first activity starts, so
        // PodcastClient builds its Retrofit for the local address.
        show("with the stand-in at " + server.base(), "target/start.png");
        server.stop();
        show("again, with the stand-in turned off", "target/start-cached.png");
    }

    private static void show(String what, String png) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Ten seconds of real waiting, with the main looper moved along in step, lets the network
        // threads finish and their results reach the views before they are read.
        Host.idle(10000);
        View root = activity.getWindow().getDecorView();
        System.out.println("=== Radio inn, first screen " + what);
        System.out.println("title: " + ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.ab_title)).getText());
        TabLayout tabs = (TabLayout) root.findViewById(R.id.sliding_tabs);
        // Without the tab layout, the tab and grid listing is skipped and only the title and
        // screenshot are produced.
        if (tabs != null) {
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                TextView name = (TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.category_name);
                names.append(i == tabs.getSelectedTabPosition() ? "[" + name.getText() + "] " : name.getText() + " ");
            }
            System.out.println("tabs: " + names.toString().trim());
            ViewPager pager = (ViewPager) root.findViewById(R.id.discover_pager);
            // Each page's grid carries the tag DiscoverPagerAdapter.getTag gives for its position,
            // which picks the open page's grid out of the pages the pager holds.
            GridView grid = (GridView) pager.findViewWithTag(DiscoverPagerAdapter.getTag(pager.getCurrentItem()));
            System.out.println("grid of the open tab (" + grid.getCount() + " podcasts):");
            for (int i = 0; i < grid.getCount(); i++) {
                Podcast podcast = (Podcast) grid.getItemAtPosition(i);
                System.out.println("  " + podcast.title + " - " + podcast.owner);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
        // Pause, stop and destroy end this activity before the second run builds a new one in the
        // same process.
        controller.pause().stop().destroy();
    }
}
