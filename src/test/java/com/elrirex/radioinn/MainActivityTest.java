package com.elrirex.radioinn;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;

import com.elrirex.radioinn.database.DatabasePodcast;
import com.elrirex.radioinn.discover.DiscoverFragment;
import com.elrirex.radioinn.myepisode.MyEpisodeFragment;
import com.elrirex.radioinn.mypodcast.MyPodcastFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Holds the activity that start() built last; tearDown destroys only this one, so an earlier
     * activity has to be destroyed before start() is called again.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        Host.server();
        Host.fresh();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Tops the database up to count rather than adding count rows, because the loop starts at the
     * current size. For example, subscribe(5) and then subscribe(6) adds only "Podcast 5", with id
     * "910000706".
     */
    public static void subscribe(int count) {
        DatabasePodcast database = DatabasePodcast.get(RuntimeEnvironment.getApplication());
        for (int i = database.size(); i < count; i++) {
            String id = "91000070" + (i + 1);
            database.insert("Podcast " + i, "Owner", Host.server().base() + "feed/" + id + ".xml", Host.server().base() + "art/" + id + ".png");
        }
    }

    private Fragment start() {
        // setup() drives the activity through create, start and resume, and the 300 ms idle lets
        // the first fragment transaction settle before the fragment is read.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle(300);
        return screen();
    }

    private Fragment screen() {
        // Reads whatever fragment sits in the main container now, so a swap made by the drawer
        // shows up here.
        return controller.get().getFragmentManager().findFragmentById(R.id.fragment_main);
    }

    @Test
    public void opensOnDiscoverBelowSixSubscriptionsAndOnMyPodcastsFromSix() {
        // With five subscriptions the app is still below its threshold, so it opens on Discover.
        subscribe(5);
        assertEquals(DiscoverFragment.class, start().getClass());
        // Destroyed here because the next start() overwrites the controller and tearDown would
        // only close the second activity.
        controller.pause().stop().destroy();

        // Adds just one row, bringing the total to six.
        subscribe(6);
        assertEquals(MyPodcastFragment.class, start().getClass());
    }

    /** Waits, drawing the screen as frames do, so the drawer's slide moves on. */
    private static void until(View root, BooleanSupplier condition) {
        // The bitmap takes the decor view's size, so the view must already be laid out;
        // createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Each poll draws the whole tree onto the bitmap before the condition is tested, and a
        // poll that never comes true fails the assertion.
        assertTrue(Host.until(() -> {
            root.draw(new Canvas(bitmap));
            return condition.getAsBoolean();
        }));
    }

    @Test
    public void theDrawerSwitchesBetweenTheScreens() {
        start();
        MainActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer);
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation)).getMenu();
        // Parallel arrays: the menu item at index i must lead to the fragment class at the same
        // index.
        int[] items = {R.id.nav_my_podcast, R.id.nav_my_episode, R.id.nav_discover};
        Class<?>[] screens = {MyPodcastFragment.class, MyEpisodeFragment.class, DiscoverFragment.class};
        for (int i = 0; i < items.length; i++) {
            // The home item stands for the toolbar's drawer button.
            shadowOf(activity).clickMenuItem(android.R.id.home);
            until(root, () -> drawer.isDrawerOpen(Gravity.LEFT));
            menu.performIdentifierAction(items[i], 0);
            // Waits until the drawer is both closed and no longer visible, so the slide has ended
            // before the fragment is compared.
            until(root, () -> !drawer.isDrawerOpen(Gravity.LEFT) && !drawer.isDrawerVisible(Gravity.LEFT));
            assertEquals(screens[i], screen().getClass());
        }

        // The settings item starts a separate activity instead of swapping the fragment, so the
        // check reads the recorded started intent.
        menu.performIdentifierAction(R.id.nav_setting, 0);
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A rotation keeps the chosen screen.
        menu.performIdentifierAction(R.id.nav_my_episode, 0);
        // The idles before and after recreate let the fragment swap commit and the new activity
        // restore its state before the screen is read.
        Host.idle(300);
        controller.recreate();
        Host.idle(300);
        assertEquals(MyEpisodeFragment.class, screen().getClass());
    }
}
