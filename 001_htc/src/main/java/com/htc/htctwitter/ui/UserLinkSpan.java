/*
 * Turns each "@name" in a text buffer into a clickable span that opens TwitterProfileTab for that
 * name. The static apply scans the whole buffer with userPattern, skips a bare "@", and gives
 * every span the same user id that the caller passes in. A click sends the name and the id to the
 * profile screen as intent extras.
 */
package com.htc.htctwitter.ui;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.htc.htctwitter.TwitterProfileTab;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserLinkSpan extends ClickableSpan {
    /**
     * The match may begin with one character that is not a letter or digit, so the span's range
     * includes it.
     */
    static Pattern userPattern = Pattern.compile("[^0-9a-zA-Z]?@([a-zA-Z0-9_]*)");
    
    private String mUser;
    /**
     * Every span made by one apply call holds the same id, whichever name it matched.
     */
    private long mUserId; 

    public void onClick(View widget) {
        Context ctx = widget.getContext();
        Intent i = new Intent(ctx, TwitterProfileTab.class);
        i.putExtra("com.twidroid.theusername", mUser);
        // Both values go out under these keys, and the id is sent as a long.
        i.putExtra("com.twidroid.theuserid", mUserId); 
        ctx.startActivity(i);
    }
    
    public void updateDrawState(TextPaint ds) {
        // Only the colour is set, so the default underline of ClickableSpan is not drawn.
        ds.setColor(ds.linkColor);
    }

    public UserLinkSpan(String user_name, long userid) {
        mUser = user_name;
        mUserId = userid; 
    }
    
    /**
     * set UserLinkSpan instance to @xxx, carrying the given user id
     */
    public static void apply(SpannableStringBuilder builder, long user_id) {
        final CharSequence charSeq = builder.subSequence(0, builder.length());
        Matcher m = userPattern.matcher(charSeq);
        while (m.find()) {
            if (m.group(1).length() == 0)// no valid string after @
                continue;

            // The name after the "@": " @bob" and "(@bob" both give "bob".
            UserLinkSpan ulink = new UserLinkSpan(m.group(1), user_id);

            // The start covers any leading character, so in "(@bob" the span also covers the "(".
            int start = m.start();
            int end = m.end();

            builder.setSpan(ulink, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
