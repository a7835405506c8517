/*
 * Marks @mentions with spans that color them, optionally make them bold, and when tapped open a
 * profile screen in a fixed external app. apply uses the same pattern shape as the hashtag spans,
 * but with '@'. Every span it adds is non-bold and carries the one user id passed in. performClick
 * is static, so callers can open a profile without a span. It starts the activity only when the
 * package manager resolves the intent, so a tap does nothing if no activity matches.
 */
package com.htc.plugin.twitter.text.style;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterUserLinkSpan extends ClickableSpan{

    private static final String USERNAME_PATTERN = "(^|\\s+)@((?:[A-Za-z0-9]_?)*[A-Za-z](?:_?[A-Za-z0-9])*)\\b";

    private static final Pattern sUsernamePattern = Pattern.compile(USERNAME_PATTERN);
    
    private String mUsername;
    private int mColor;
    private boolean mBold;
    private boolean mClickable;
    private long mUserId;

    /**
     * By default the name is drawn bold and the span reacts to taps.
     */
    public TwitterUserLinkSpan(String username, int color, long userid) {
        this(username, color, true, userid);
    }

    public TwitterUserLinkSpan(String username, int color, boolean bold, long userid) {
        this(username, color, bold, true, userid);
    }

    public TwitterUserLinkSpan(String username, int color, boolean bold, boolean clickable, long userid) {
        this.mUsername = username;
        this.mColor = color;
        this.mBold = bold;
        this.mClickable = clickable;
        this.mUserId = userid;
    }

    public static void performClick(View widget, String username, long userid) {
        Context context = widget.getContext();
        
        Intent i = new Intent();
        i.setComponent(new ComponentName("com.htc.htctwitter", "com.htc.htctwitter.TwitterProfileTab"));
        i.putExtra("com.twidroid.theusername", username);
        i.putExtra("com.twidroid.theuserid", userid);
        // NEW_TASK lets the start succeed from a non-activity context, such as the application
        // context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Checking for a matching activity first keeps startActivity from throwing
        // ActivityNotFoundException when none is installed.
        List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        if (resInfos.size() > 0) {
            context.startActivity(i);
        }
        
        resInfos.clear();
    }

    @Override
    public void onClick(View widget) {
        // A non-clickable span still draws its color and weight but ignores taps.
        if (mClickable) {
            performClick(widget, mUsername, mUserId);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(mColor);
        if (mBold) {
            // Without bold, the paint keeps whatever typeface it already had.
            ds.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    public static boolean matchesName(CharSequence input) {
        Matcher m = sUsernamePattern.matcher(input);
        return m.matches();
    }

    public static void apply(SpannableStringBuilder input, int color, long userid) {
        Matcher m = sUsernamePattern.matcher(input.subSequence(0, input.length()));
        while (m.find()) {
            String username = m.group(2);
            
            TwitterUserLinkSpan userSpan = new TwitterUserLinkSpan(username, color, false, userid);
            
            // Adding group 1's length skips the leading whitespace, so the span covers only
            // "@name"; for " @bob" it covers 1 to 5.
            input.setSpan(userSpan, m.start()+m.group(1).length(), m.end(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
