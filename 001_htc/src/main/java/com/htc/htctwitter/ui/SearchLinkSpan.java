/*
 * Marks each hashtag in a text buffer with a clickable span that opens SearchClient as a search
 * for that tag. The static apply scans the whole buffer with searchPattern and attaches one
 * SearchLinkSpan per match, and each span keeps its own query string. A click builds an
 * ACTION_SEARCH intent carrying that query.
 */
package com.htc.htctwitter.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.htc.htctwitter.SearchClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchLinkSpan extends ClickableSpan {
    /**
     * The optional leading character that is not a letter or digit is part of the match, and the
     * tag may be empty, so a lone "#" also matches.
     */
    static Pattern searchPattern = Pattern.compile("[^0-9a-zA-Z]?#([a-zA-Z0-9_]*)");

    private String mKeyword;

    public void onClick(View widget) {
        Context ctx = widget.getContext();
        Intent i = new Intent(ctx, SearchClient.class);
        i.setAction(Intent.ACTION_SEARCH);
        i.putExtra(SearchManager.QUERY, mKeyword);
        ctx.startActivity(i);
    }
    
    public void updateDrawState(TextPaint ds) {
        // Only the link colour is set, so the underline that ClickableSpan's default drawing adds
        // is left off.
        ds.setColor(ds.linkColor);
    }

    public SearchLinkSpan(String keyword) {
        mKeyword = keyword;
    }
    public static void apply(SpannableStringBuilder builder) {
        final CharSequence charSeq = builder.subSequence(0, builder.length());
        Matcher m = searchPattern.matcher(charSeq);
        while (m.find()) {
            // The query is the tag with its "#": " #android" and "(#android" both give "#android".
            String keyword = "#" + m.group(1);

            SearchLinkSpan ulink = new SearchLinkSpan(keyword);

            // The start includes any matched leading character, so in "(#android" the span also
            // covers the "(".
            int start = m.start();
            int end = m.end();

            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge from growing the span.
            builder.setSpan(ulink, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
