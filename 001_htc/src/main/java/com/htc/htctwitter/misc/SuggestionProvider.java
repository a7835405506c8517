/*
 * Only the constructor is needed, since the base class stores and serves the queries. The
 * authority and mode here must stay identical to those used on the saving side, or the two sides
 * use different data.
 */
package com.htc.htctwitter.misc;

import android.content.SearchRecentSuggestionsProvider;

/**
 * The recent searches that SearchClient saves (SearchRecentSuggestions with this authority and
 * mode 1, queries only), offered again as suggestions in the search box (xml/searchable).
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {

    public SuggestionProvider() {
        setupSuggestions("com.htc.htctwitter.misc.SuggestionProvider", DATABASE_MODE_QUERIES);
    }
}
