/*
 * Finds YouTube watch URLs in a text buffer and makes each one a clickable span that plays the
 * video in the com.htc.flash FlashPlayer activity. The static apply keeps only the video id from
 * each match. On a click that id becomes a "vnd.youtube:" URI in an ACTION_VIEW intent aimed at
 * that component.
 */
package com.htc.htctwitter.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Links YouTube watch URLs to the HTC Flash player.
 */
public class YoutubeSpan extends ClickableSpan {

    /**
     * Prefix for the viewing URI, e.g. id "abc_1" gives "vnd.youtube:abc_1".
     */
    private static final String SCHEME_VND = "vnd.youtube:";

    // http://(www|m).youtube.com/watch?v=BIobBrZ21i8
    static final Pattern mPattern = Pattern.compile("http://(www|m).youtube.com/watch\\?v=[0-9a-zA-Z_-]+");

    private String mVideoId = null;
    private String TAG =  "YoutubeSpan";

    public YoutubeSpan(String videoId) {
        mVideoId = videoId;
    }

    public void onClick(View widget) {
        Uri uri = Uri.parse(SCHEME_VND + mVideoId);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);

        // The explicit class name sends the intent only to this component, with no chooser.
        // startActivity throws ActivityNotFoundException if that component is not installed.
        i.setClassName("com.htc.flash", "com.htc.flash.FlashPlayer");
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        widget.getContext().startActivity(i);
    }

    public static void apply(SpannableStringBuilder builder) {
        final CharSequence charSeq = builder.subSequence(0, builder.length());
        Matcher m = mPattern.matcher(charSeq);

        while (m.find()) {
            String mLink = m.group();

            if (mLink.trim().length() == 1)
                continue;

            // the video id follows "v="
            YoutubeSpan ulink = new YoutubeSpan(mLink.substring(mLink.lastIndexOf("v=") + 2));

            int start = m.start();
            int end = m.end();

            // The span covers the whole URL, from "http" to the end of the id.
            builder.setSpan(ulink, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
