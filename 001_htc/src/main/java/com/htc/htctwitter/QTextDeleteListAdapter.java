/*
 * Binds each cursor row into an inflated list_item_normal row for the delete screen. Text from
 * column 1 goes into the body view, and a checkbox is shown and checked when the owning list view
 * reports that row's position as checked. Because it reads the list's checked state rather than
 * holding its own, the marks follow the list's choice mode. After any data change it moves the
 * list's selection to its end.
 */
package com.htc.htctwitter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.htc.widget.HtcListView;

public class QTextDeleteListAdapter extends CursorAdapter {

    // message block
    static final int mCOLUMN_ID = 0;
    /**
     * Index into the cursor's columns, so the cursor must carry the message text as its second
     * column.
     */
    static final int mCOLUMN_MSG = 1;

    /**
     * These point at the views of the row currently being bound. initViews resets them on every
     * bindView, so they are meaningless outside it.
     */
    private CheckBox mCheckIcon;
    private TextView mBodyView;

    private final LayoutInflater mInflater;
    private final boolean mSimpleMode = true;
    private final HtcListView mListView;

    public QTextDeleteListAdapter(Context context, Cursor cursor, HtcListView lv) {
        super(context, cursor);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListView = lv;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        initViews(view);
        bindTextView(view, context, cursor);

        mCheckIcon.setVisibility(View.VISIBLE);
        // CursorAdapter moves the cursor to the row being bound, so its position is the list
        // position to look up.
        if (mListView.isItemChecked(cursor.getPosition())) {
            mCheckIcon.setChecked(true);
        } else {
            mCheckIcon.setChecked(false);
        }
    }

    private void initViews(View view) {

        mBodyView = (TextView) view.findViewById(R.id.body_text_view);
        mCheckIcon = (CheckBox) view.findViewById(R.id.check_icon);
        mCheckIcon.setButtonDrawable(R.drawable.custom_checkbox);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list adds the row itself; the parent still supplies
        // layout params.
        return mInflater.inflate(R.layout.list_item_normal, parent, false);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // Selects position getCount(), one past the last row, after every refresh.
        mListView.setSelection(mListView.getCount());
    }

    private void bindTextView(View view, Context context, Cursor cursor) {

        String body = cursor.getString(mCOLUMN_MSG);
        mBodyView.setText(body);
    }

}
