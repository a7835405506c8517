package com.htc.widget;

import android.widget.ListAdapter;

/**
 * Stand-in for the phone maker's scrolling list type: the scroll listener its lists call with
 * themselves. HtcListView implements it over Android's ListView.
 */
public interface HtcAbsListView extends HtcAdapterView<ListAdapter> {
    interface OnScrollListener {
        void onScrollStateChanged(HtcAbsListView view, int scrollState);

        void onScroll(HtcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }
}
