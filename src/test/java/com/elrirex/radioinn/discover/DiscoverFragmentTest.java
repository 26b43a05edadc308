package com.elrirex.radioinn.discover;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrirex.radioinn.Host;
import com.elrirex.radioinn.MainActivity;
import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.database.DatabasePodcast;
import com.elrirex.radioinn.feeds.FeedLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.itunes.ITunesStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DiscoverFragmentTest {

    /**
     * Titles in grid order, for the tabs these tests open.
     */
    private static final List<String> RANKING = Arrays.asList("MBC 시사 한낮", "딴지 라디오 수다방", "SBS 새벽 뉴스 브리핑",
            "아침의 뉴스룸", "돈의 흐름", "하루 한 강의", "SBS 웃음 극장", "재즈 라운지", "BBC Pitchside", "개발자 라디오");
    private static final List<String> SBS = Arrays.asList("SBS 새벽 뉴스 브리핑", "SBS 경제 한 스푼", "SBS 웃음 극장");
    private static final List<String> MBC = Arrays.asList("MBC 시사 한낮", "MBC 영화 수다", "MBC 음악 여행");
    private static final List<String> DDANZI = Arrays.asList("딴지 라디오 수다방", "딴지 과학 잡담", "딴지 역사 야화");
    private static final List<String> NEWS = Arrays.asList("SBS 새벽 뉴스 브리핑", "MBC 시사 한낮", "아침의 뉴스룸", "World Brief Daily");

    private ITunesStandIn server;
    /**
     * Replaced on each start(); tearDown destroys only the last one.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        server = Host.server();
        Host.fresh();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The 200 ms idle lets the first tab's request and grid fill begin before tests read the
        // views.
        Host.idle(200);
    }

    private TabLayout tabs() {
        return (TabLayout) controller.get().findViewById(R.id.sliding_tabs);
    }

    private GridView grid(int position) {
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.discover_pager);
        // Returns null while the pager has not created that page.
        return (GridView) pager.findViewWithTag(DiscoverPagerAdapter.getTag(position));
    }

    private List<String> titles(int position) {
        List<String> titles = new ArrayList<>();
        GridView grid = grid(position);
        // The null check turns a page not yet created into an empty list, so polling can continue.
        for (int i = 0; grid != null && i < grid.getCount(); i++) {
            titles.add(((Podcast) grid.getItemAtPosition(i)).title);
        }
        return titles;
    }

    /** Taps the tab as a person would and waits until its grid shows the expected podcasts. */
    private void open(int position, List<String> expected) {
        ((ViewGroup) tabs().getChildAt(0)).getChildAt(position).performClick();
        Host.until(() -> expected.equals(titles(position)));
        // Asserted again after the wait, because the wait's own result is not checked and this
        // gives a readable difference on failure.
        assertEquals(expected, titles(position));
    }

    @Test
    public void opensOnRankingWithFourteenTabsAndTheTopChartGrid() {
        start();
        String[] names = {"Ranking", "SBS", "KBS", "MBC", "국민TV", "딴지일보", "BBC", "News", "Economy", "Education",
                "Culture", "Music", "Sport", "Tech"};
        assertEquals(names.length, tabs().getTabCount());
        for (int i = 0; i < names.length; i++) {
            View tab = tabs().getTabAt(i).getCustomView();
            assertEquals(names[i], ((TextView) tab.findViewById(R.id.category_name)).getText().toString());
            assertNotNull(((ImageView) tab.findViewById(R.id.category_symbol)).getDrawable());
        }
        assertEquals(0, tabs().getSelectedTabPosition());
        Host.until(() -> RANKING.equals(titles(0)));
        assertEquals(RANKING, titles(0));
        // The ranking comes from the top-podcast chart requested with limit 84.
        assertTrue(server.hits("kr/rss/toppodcasts/limit=84/json") > 0);
    }

    @Test
    public void stationTabsFillFromTheCompanyLookupAndGenreTabsFromTheGenreChart() {
        start();
        // The company lookup also answers the station itself, which is no podcast for the grid.
        open(1, SBS);
        open(7, NEWS);
        // Genre tabs request the genre chart with limit 57; the News tab uses genre 1311.
        assertTrue(server.hits("kr/rss/toppodcasts/limit=57/genre=1311/json") > 0);
    }

    @Test
    public void theChosenTabIsRememberedAndTheNextStartOpensOnIt() {
        start();
        open(3, MBC);
        // Destroyed so the next start() reads the stored tab choice.
        controller.pause().stop().destroy();

        start();
        assertEquals(3, tabs().getSelectedTabPosition());
        assertEquals(3, ((ViewPager) controller.get().findViewById(R.id.discover_pager)).getCurrentItem());
        Host.until(() -> MBC.equals(titles(3)));
        assertEquals(MBC, titles(3));
    }

    @Test
    public void withTheServerGoneTheTabsFillFromTheCache() {
        start();
        Host.until(() -> RANKING.equals(titles(0)));
        open(5, DDANZI);
        open(7, NEWS);
        // Gives the loads time to finish before teardown, so the later run can read them from the
        // cache.
        Host.idle(500);
        controller.pause().stop().destroy();

        String base = System.getProperty("radioinn.server");
        // Port 1 on the loopback address, where no server answers, so every request fails.
        System.setProperty("radioinn.server", "http://127.0.0.1:1/");
        ReflectionHelpers.setStaticField(FeedLoader.class, "service", null);
        try {
            start();
            Host.until(() -> NEWS.equals(titles(7)));
            assertEquals(NEWS, titles(7));
            // Tabs away from the open one read the cache when their request fails.
            open(5, DDANZI);
            open(0, RANKING);
        } finally {
            System.setProperty("radioinn.server", base);
            ReflectionHelpers.setStaticField(FeedLoader.class, "service", null);
        }
    }

    @Test
    public void anErrorStatusFillsTheTabsFromTheCache() {
        start();
        open(5, DDANZI);
        open(7, NEWS);
        open(3, MBC);
        Host.idle(500);
        controller.pause().stop().destroy();

        // The genre charts, a station's list and the details of the ranking's ids answer 503.
        server.fail("kr/rss/toppodcasts/limit=57/", "lookup");
        try {
            start();
            open(7, NEWS);
            open(5, DDANZI);
            open(0, RANKING);
        } finally {
            server.fail();
        }
    }

    @Test
    public void subscribedPodcastsCarryTheBookmarkMark() {
        // Stored with the same feed URL the ranking gives for its first entry, and with no
        // artwork.
        DatabasePodcast.get(RuntimeEnvironment.getApplication()).insert("MBC 시사 한낮", "MBC", server.base() + "feed/910000301.xml", null);
        start();
        // Waits until the grid has laid out more than two cells, so the first two can be read.
        Host.until(() -> RANKING.equals(titles(0)) && grid(0).getChildCount() > 2);
        assertEquals(View.VISIBLE, grid(0).getChildAt(0).findViewById(R.id.podcast_bookmark).getVisibility());
        assertEquals(View.GONE, grid(0).getChildAt(1).findViewById(R.id.podcast_bookmark).getVisibility());
    }
}
