package com.htc.widget;

import android.content.Context;
import android.database.Cursor;
import android.widget.AlphabetIndexer;

/**
 * Stand-in for the phone maker's fast-scroll index: Android's AlphabetIndexer over a blank and
 * the letters A to Z.
 */
public class HtcAlphabetIndexer extends AlphabetIndexer {
    public HtcAlphabetIndexer(Context context, Cursor cursor, int sortedColumnIndex) {
        super(cursor, sortedColumnIndex, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    }
}
