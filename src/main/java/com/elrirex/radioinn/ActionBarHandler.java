/*
 * Sets up the support ActionBar for each main screen. Every screen method gets the activity's bar
 * and passes it, with a layout for that screen, through the shared setDefault(ActionBar, int). It
 * then adjusts the custom view that call installed. setDefault must run before the title lookup,
 * because the ab_title TextView is searched for in that custom view.
 */
package com.elrirex.radioinn;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * 앱 안에서 보여지는 ActionBar 를 한곳에서 관리하기 위해서 생성한 클래스
 */
public class ActionBarHandler {

    /**
     * A null activity is ignored here. This overload installs the discover layout but sets no
     * title text.
     */
    public static void setDefault(AppCompatActivity activity) {
        if (activity != null) setDefault(activity.getSupportActionBar(), R.layout.actionbar_discover);
    }

    /**
     * 기본 설정은 한 곳에서 관리함으로써 변경이 필요할 때
     * 일일이 하나씩 찾아서 바꿔주지 않고 여기만 변경해주면 모두 적용될 수 있도록 하기 위함
     * @param ab ActionBar
     * @param layout custom view layout
     */
    public static void setDefault(final ActionBar ab, int layout) {
        // A null bar is skipped without error, so an activity whose theme provides no ActionBar is
        // left as it is.
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowCustomEnabled(true);     // custom view support
            // Title and logo are hidden so that only the custom layout shows in the bar.
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayUseLogoEnabled(false);
            ab.setCustomView(layout);
        }
    }

    // 디스커버리, 내 팟캐스트, 내 에피소드, 플레이어, 세팅
    public static void setDiscover(AppCompatActivity activity) {
        // Unlike setDefault(AppCompatActivity), this method needs a non-null activity.
        ActionBar ab = activity.getSupportActionBar();
        if (ab != null) {
            setDefault(ab, R.layout.actionbar_discover);
            // The layout must contain a TextView with id ab_title; if it does not, the lookup
            // returns null and setText throws.
            TextView tv = (TextView)ab.getCustomView().findViewById(R.id.ab_title);
            tv.setText(R.string.fragment_discover);
        }
    }
    public static void setMyPodcast(AppCompatActivity activity) {
        ActionBar ab = activity.getSupportActionBar();
        if (ab != null) {
            setDefault(ab, R.layout.actionbar_my_podcast);
            TextView tv = (TextView)ab.getCustomView().findViewById(R.id.ab_title);
            tv.setText(R.string.fragment_my_podcast);
        }
    }
    public static void setMyEpisode(AppCompatActivity activity) {
        ActionBar ab = activity.getSupportActionBar();
        if (ab != null) {
            setDefault(ab, R.layout.actionbar_my_episode);
            TextView tv = (TextView)ab.getCustomView().findViewById(R.id.ab_title);
            tv.setText(R.string.fragment_my_episode);
        }
    }
    public static void setPlayer(AppCompatActivity activity) {
        ActionBar ab = activity.getSupportActionBar();
        if (ab != null) {
            setDefault(ab, R.layout.actionbar_player);
            TextView tv = (TextView)ab.getCustomView().findViewById(R.id.ab_title);
            tv.setText(R.string.fragment_player);
        }
    }
    public static void setSetting(AppCompatActivity activity) {
        ActionBar ab = activity.getSupportActionBar();
        if (ab != null) {
            setDefault(ab, R.layout.actionbar_setting);
            // The settings screen is the only one that shows the up arrow, and it sets no title
            // text.
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

}
