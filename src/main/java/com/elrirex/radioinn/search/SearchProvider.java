/*
 * Keeps submitted search terms as recent-query suggestions through the platform's
 * SearchRecentSuggestionsProvider. The constructor registers with whatever AUTHORITY holds at that
 * moment, so init must run before the provider is built for the resource value to take effect.
 */
package com.elrirex.radioinn.search;

import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;

import com.elrirex.radioinn.R;

public class SearchProvider extends SearchRecentSuggestionsProvider {

    private static final String AUTHORITY_DEBUG
            = "com.elrirex.radioinn.search.debug.SearchProvider";
    private static final String AUTHORITY_RELEASE
            = "com.elrirex.radioinn.search.SearchProvider";

    /**
     * Starts as the release authority until init replaces it. SearchResultActivity reads it when
     * saving queries.
     */
    public static String AUTHORITY = AUTHORITY_RELEASE;
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SearchProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

    public static void init(Context context) {
        AUTHORITY = context.getString(R.string.search_authorities);

        new Thread() {
            @Override
            public void run() {
            }
        }.start();
    }
}
