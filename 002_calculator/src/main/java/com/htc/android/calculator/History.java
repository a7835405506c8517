/*
 * Keeps expression/result pairs in memory and tells a single BaseAdapter after every enter or
 * clear, so a list bound to it can redraw.
 */
package com.htc.android.calculator;

import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * The expressions evaluated so far, each with its result, oldest first. Its observer hears of each
 * change.
 */
public class History {
    /** Each entry is { expression, result }. */
    final ArrayList<String[]> mEntries = new ArrayList<String[]>();
    private BaseAdapter mObserver;

    public void setObserver(BaseAdapter observer) {
        mObserver = observer;
    }

    void enter(String expression, String result) {
        mEntries.add(new String[] { expression, result });
        notifyChanged();
    }

    public void clear() {
        mEntries.clear();
        notifyChanged();
    }

    private void notifyChanged() {
        // The observer is optional: until setObserver is called, changes are stored but nobody is
        // told.
        if (mObserver != null) {
            mObserver.notifyDataSetChanged();
        }
    }
}
