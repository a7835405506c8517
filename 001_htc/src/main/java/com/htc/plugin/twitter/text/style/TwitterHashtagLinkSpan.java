/*
 * Finds hashtags in text and attaches clickable spans that color each tag and, when tapped, send
 * the tag text as a search query to a fixed external search activity. apply scans a
 * SpannableStringBuilder with the shared precompiled pattern and adds one span per match.
 */
package com.htc.plugin.twitter.text.style;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterHashtagLinkSpan extends ClickableSpan {

    /**
     * A tag must start the text or follow whitespace and contain at least one letter, and
     * underscores may only sit between letters or digits; "#123" fails, while in "a #go_2" group 1
     * is " " and group 2 is "go_2".
     */
    private static final String HASHTAG_PATTERN = "(^|\\s+)#((?:[A-Za-z0-9]_?)*[A-Za-z](?:_?[A-Za-z0-9])*)\\b";

    private static final Pattern sHashtagPattern = Pattern.compile(HASHTAG_PATTERN);

    private String mKeyword;
    private int mColor;

    public TwitterHashtagLinkSpan(int color, String keyword) {
        super();

        this.mKeyword = keyword;
        this.mColor = color;
    }

    @Override
    public void onClick(View widget) {
        Context context = widget.getContext();

        Intent it = new Intent();
        it.setComponent(new ComponentName("com.htc.htctwitter", "com.htc.htctwitter.SearchClient"));
        it.setAction(Intent.ACTION_SEARCH);
        it.putExtra(SearchManager.QUERY, mKeyword);

        context.startActivity(it);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(mColor);
    }

    /**
     * The whole input must be a single hashtag, optionally after leading whitespace, unlike apply,
     * which searches inside longer text.
     */
    public static boolean matches(CharSequence input) {
        Matcher m = sHashtagPattern.matcher(input);
        return m.matches();
    }

    public static void apply(SpannableStringBuilder input, int color) {

        Matcher m = sHashtagPattern.matcher(input.subSequence(0, input.length()));
        while (m.find()) {
            String hashtag = m.group(2);

            TwitterHashtagLinkSpan hashSpan = new TwitterHashtagLinkSpan(color, hashtag);

            // Adding group 1's length skips the leading whitespace, so only "#tag" is clickable;
            // for " #go" the span covers 1 to 4.
            input.setSpan(hashSpan, m.start() + m.group(1).length(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

    }

}
