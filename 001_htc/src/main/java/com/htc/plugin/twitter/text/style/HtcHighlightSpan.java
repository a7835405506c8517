/*
 * Colors a run of text by setting the paint's background and foreground colors each time it is
 * drawn, without touching text metrics, so the layout does not change.
 */
package com.htc.plugin.twitter.text.style;

import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * A style span that applies only character styling without affecting the layout like size or space.
 */
public class HtcHighlightSpan extends CharacterStyle implements UpdateAppearance {
    
    private final int mBackgroundColor;
    private final int mForegroundColor;
    
    public HtcHighlightSpan(int backgroundColor, int foregroundColor) {
        mBackgroundColor = backgroundColor;
        mForegroundColor = foregroundColor;
    }
    
    @Override
    public void updateDrawState(TextPaint ds) {
        // A nonzero bgColor makes the text renderer fill a rectangle behind the glyphs, and both
        // values are ARGB ints applied as stored.
        ds.bgColor = mBackgroundColor;
        ds.setColor(mForegroundColor);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mBackgroundColor);
    }
}
