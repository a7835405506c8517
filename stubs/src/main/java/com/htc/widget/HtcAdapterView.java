package com.htc.widget;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * Stand-in for the phone maker's adapter view type: the listener types its lists hand the parent
 * to, and the context-menu info of a row. HtcListView implements it over Android's ListView.
 */
public interface HtcAdapterView<T extends Adapter> {
    interface OnItemClickListener {
        void onItemClick(HtcAdapterView<?> parent, View view, int position, long id);
    }

    interface OnItemLongClickListener {
        boolean onItemLongClick(HtcAdapterView<?> parent, View view, int position, long id);
    }

    /** The row a context menu was opened on; {@code position} is what the plug-ins read. */
    class AdapterContextMenuInfo extends AdapterView.AdapterContextMenuInfo {
        public AdapterContextMenuInfo(View targetView, int position, long id) {
            super(targetView, position, id);
        }
    }
}
