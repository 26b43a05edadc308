/*
 * Holds constants shared across the app: the names of two preference stores, the keys read from
 * them with their default values, screen and transition names, request codes and an image size
 * limit. isReleaseMode decides the build mode at runtime from the application's debuggable flag
 * rather than from a constant.
 */
package com.elrirex.radioinn;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Common prefix and settings for this project
 */
public class Config {

    public static final String LAST_UPDATE = "last_update";
    public static final String LAST_EXECUTE = "last_execute"; // 가장 마지막에 앱을 실행 시킨 시간

    /**
     * Names of the preference stores themselves, separate from the keys stored inside them.
     */
    public static final String PREFERENCE_ENV = "environment";
    public static final String PREFERENCE_SETTING = "setting";


    // 자동으로 팟캐스트 정보를 업데이트 받을 것인가 아닌가
    public static final String SETTING_AUTO_UPDATE = "auto_update";
    public static final boolean DEFAULT_AUTO_UPDATE = true;

    // 팟캐스트 이미지의 최대 크기
    public static final int MAX_PODCAST_IMAGE_SIZE = 720;

    /**
     * Defaults pair with the SETTING_ keys below: DEFAULT_CONVENIENT with SETTING_USE_CONVENIENT,
     * DEFAULT_KEEP_VOLUME with SETTING_KEEP_VOLUME, and the rewind and forward seconds with
     * SETTING_REWIND and SETTING_FORWARD.
     */
    public static final boolean DEFAULT_CONVENIENT = true;
    public static final boolean DEFAULT_KEEP_VOLUME = false;
    public static final int DEFAULT_REWIND = 10; // 10초 전
    public static final int DEFAULT_FORWARD = 20; // 20초 후
    public static final String NEVER_RECOMMEND = "never_recommend";

    public static final String SETTING_USE_CONVENIENT = "use_convenient";
    public static final String SETTING_KEEP_VOLUME = "keep_volume";
    public static final String SETTING_REWIND = "rewind";
    public static final String SETTING_FORWARD = "forward";
    public static final String LAST_CATEGORY = "last_category";

    public static final String SETTING_SLEEP = "sleep";
    public static final String SETTING_SLEEP_TIME = "sleep_time";

    /**
     * No trailing slash, so any path appended to it must start with one. As a string prefix,
     * "http" also matches "https".
     */
    public static final String ASSET_PREFIX = "file:///android_asset";
    public static final String HTTP_PREFIX = "http";


    // 화면 이름
    public static final String SCREEN_DISCOVER = "discover";
    /**
     * Separators are mixed, an underscore in some names and a hyphen in others, so copy the exact
     * strings when matching them.
     */
    public static final String SCREEN_MY_PODCAST = "my_podcast";
    public static final String SCREEN_MY_EPISODE = "my_episode";
    public static final String SCREEN_PLAYER = "player";
    public static final String SCREEN_SETTINGS = "settings";

    public static final String SCREEN_EPISODES = "episodes";
    public static final String SCREEN_ADD_DIALOG = "add-dialog";
    public static final String SCREEN_DETAIL_DIALOG = "detail-dialog";
    public static final String SCREEN_WIDGET = "widget";
    public static final String SCREEN_SEARCH_RESULT = "search_result";
    public static final String SCREEN_SHARE_KAKAO = "settings-share-kakao";
    public static final String SCREEN_SHARE_ETC = "settings-share-etc";
    public static final String SCREEN_RATING = "settings-rating";
    public static final String SCREEN_FEEDBACK = "settings-feedback";

    //----------------------------------------------------------------------------------------------
    public static final String GOOGLE_PLAY_URL = "http://play.google.com/store/apps/details?id=com.elrirex.radioinn";
    /**
     * Shared-element transitions match views by name, so both sides of a transition must use the
     * same constant.
     */
    public static final String TRANSITION_ARTWORK = "transition:artwork";
    public static final String TRANSITION_DRAGHANDLE = "transition:draghandle";
    public static final String TRANSITION_TOOLBAR = "transition:toolbar";
    /**
     * Read as a percentage, 96 of a 50-minute length is 48 minutes.
     */
    public static final int LISTEN_COMPLETE_PERCENT = 96;
    public static final int MIN_MYPODCAST_TO_START_WITH = 6;
    /**
     * The two codes differ so that results returned for picking and for cropping can be told
     * apart.
     */
    public static final int SELECT_PICTURE = 1000;
    public static final int CROP_PICTURE = 2000;

    public static final String BANNER_URL = "https://lh3.ggpht.com/eSdsMX6dQbXmCVQfG7hlYQBuwYrG4-2rI3vPYAq0KW1_HfnCHL0-9bXPPSmP04andg";

    /**
     * 디버그 가능한 빌드가 아니면 릴리즈 모드로 본다
     * @param context context
     * @return boolean
     */
    public static boolean isReleaseMode(Context context) {
        // Any build with FLAG_DEBUGGABLE set counts as non-release; the bitwise AND isolates that
        // one flag from the rest.
        boolean isDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        return !isDebuggable;
    }
}
