/*
 * Presents History's entries to list views. It reads the shared mEntries list on every call, so
 * counts and rows follow the History as it changes.
 */
package com.htc.android.calculator;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Lists the history, one "expression = result" line for each entry. The widget registers it with
 * its History but shows no list.
 */
public class HistoryAdapter extends BaseAdapter {
    private final Context mContext;
    private final History mHistory;

    public HistoryAdapter(Context context, History history, Logic logic) {
        mContext = context;
        mHistory = history;
    }

    @Override
    public int getCount() {
        return mHistory.mEntries.size();
    }

    @Override
    public Object getItem(int position) {
        return mHistory.mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are reused after the History is cleared.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row only when it is a TextView and otherwise builds a new one; the
        // entry {"12+3×4", "24"} shows as 12+3×4 = 24.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        String[] entry = mHistory.mEntries.get(position);
        view.setText(entry[0] + " = " + entry[1]);
        return view;
    }
}
