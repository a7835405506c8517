package com.htc.opensense.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;

import com.htc.widget.HtcAdapterView;

import java.util.List;

/**
 * Stand-in for the social feed's plug-in base: the feed (the host) creates the plug-in's adapter
 * with its own context and the plug-in's, hands it a data bundle, loads its rows, forwards the
 * broadcasts of its intent filter, builds each row from getItemViewProxy, merges rows by their
 * order keys, and asks for the context menu of a row. The feed itself is not rebuilt.
 */
public abstract class ExteriorListAdapter {
    private final Context mHostContext;
    private final Context mPluginContext;
    private final HtcScrollState mScrollState = new HtcScrollState();
    private final DataSetObservable mObservable = new DataSetObservable();
    private int mItemsCountLimit;

    /** A context-menu entry of a row: its title and the id handed back to onContextItemSelected. */
    public static class ExteriorContextMenuItem {
        public final String title;
        public final int id;

        public ExteriorContextMenuItem(String title, int id) {
            this.title = title;
            this.id = id;
        }
    }

    public ExteriorListAdapter(Context hostContext, Context pluginContext) {
        mHostContext = hostContext;
        mPluginContext = pluginContext;
    }

    public Context getHostContext() {
        return mHostContext;
    }

    public Context getPluginContext() {
        return mPluginContext;
    }

    public HtcScrollState getScrollState() {
        return mScrollState;
    }

    /** The most rows the feed shows of this plug-in; 0 is no limit. */
    public int getItemsCountLimit() {
        return mItemsCountLimit;
    }

    /** The feed's part. */
    public void setItemsCountLimit(int limit) {
        mItemsCountLimit = limit;
    }

    /** The feed's part: it is told when the plug-in's rows change. */
    public void registerDataSetObserver(DataSetObserver observer) {
        mObservable.registerObserver(observer);
    }

    public void notifyDataSetChanged() {
        mObservable.notifyChanged();
    }

    public abstract void setDataBundle(Bundle bundle);

    public abstract void loadData();

    public abstract void unloadData();

    public abstract IntentFilter getIntentFilter();

    public abstract void onReceiveIntent(Intent intent);

    public abstract int getCount();

    public abstract Object getItem(int position);

    public abstract long getItemId(int position);

    public abstract ItemViewProxy getItemViewProxy(int position);

    public abstract Comparable getItemOrderKey(int position);

    public abstract Object getItemSeparationKey(int position);

    public abstract CharSequence getItemSeparationText(int position);

    public abstract boolean isSorted();

    public abstract List<ExteriorContextMenuItem> getExteriorContextMenuItems(int position);

    public abstract boolean onContextItemSelected(int menuItemId, HtcAdapterView.AdapterContextMenuInfo info);

    public abstract void onItemClick(int position);
}
