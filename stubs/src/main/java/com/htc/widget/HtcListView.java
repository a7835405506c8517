package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Stand-in for the phone maker's list view: Android's ListView that also takes the maker's
 * listener types and hands them itself as the parent. The maker's top border and empty-area
 * filling are not drawn.
 */
public class HtcListView extends ListView implements HtcAbsListView {
    public HtcListView(Context context) {
        super(context);
    }

    public HtcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTopBorderHeight(int height) {
    }

    public void setFillEmpty(boolean fill) {
    }

    public void setOnItemClickListener(final HtcAdapterView.OnItemClickListener listener) {
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(HtcListView.this, view, position, id);
            }
        });
    }

    public void setOnItemLongClickListener(final HtcAdapterView.OnItemLongClickListener listener) {
        super.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return listener.onItemLongClick(HtcListView.this, view, position, id);
            }
        });
    }

    public void setOnScrollListener(final HtcAbsListView.OnScrollListener listener) {
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                listener.onScrollStateChanged(HtcListView.this, scrollState);
            }

            public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
                listener.onScroll(HtcListView.this, first, visibleCount, totalCount);
            }
        });
    }
}
