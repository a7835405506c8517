package com.htc.app;

import android.app.ListActivity;
import android.view.View;
import android.widget.ListView;

import com.htc.widget.HtcListView;

/**
 * Stand-in for the phone maker's list activity: Android's ListActivity over an HtcListView (the
 * layout's list has the id android:id/list), reporting taps to onListItemClick with that list.
 */
public class HtcListActivity extends ListActivity {
    @Override
    public HtcListView getListView() {
        return (HtcListView) super.getListView();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        onListItemClick((HtcListView) l, v, position, id);
    }

    protected void onListItemClick(HtcListView l, View v, int position, long id) {
    }
}
