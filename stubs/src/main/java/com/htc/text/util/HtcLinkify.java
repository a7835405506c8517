package com.htc.text.util;

import android.text.Spannable;
import android.text.util.Linkify;

/**
 * Stand-in for the phone maker's link finder: Android's Linkify, with the same mask bits.
 */
public class HtcLinkify {
    public static boolean addLinks(Spannable text, int mask) {
        return Linkify.addLinks(text, mask);
    }
}
