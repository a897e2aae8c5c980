/*
 * Registers a recent-search suggestions provider under a fixed authority, in the mode that records
 * past queries for the search box.
 */
package com.jalvovio.crono.search;

import android.content.SearchRecentSuggestionsProvider;

public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "com.jalvovio.timecontrol.search.MySuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public MySuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
