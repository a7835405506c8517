package com.htc.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone maker's tab host: a strip of tabs, each with a label, an image for the
 * normal, selected and disabled states and a count badge, above the selected tab's content, an
 * activity that the TabSwitchActivity runs. A layout names it as an
 * element; it builds its strip and content area itself.
 */
public class TabSwitchHost extends LinearLayout {
    private final LinearLayout mTabStrip;
    private final FrameLayout mContent;
    private final List<TabSpec> mTabs = new ArrayList<TabSpec>();
    private TabSwitchActivity mActivity;
    private int mCurrentTab = -1;

    public TabSwitchHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTabStrip = new LinearLayout(context);
        mTabStrip.setBackgroundColor(0xFFECEFF1);
        addView(mTabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mContent = new FrameLayout(context);
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    void setup(TabSwitchActivity activity) {
        mActivity = activity;
    }

    public TabSpec newTabSpec(String tag) {
        return new TabSpec(tag);
    }

    /** Adds the tab; the first one added is selected. */
    public void addTab(TabSpec spec) {
        final int index = mTabs.size();
        mTabs.add(spec);
        View indicator = spec.createIndicator();
        indicator.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setCurrentTab(index);
            }
        });
        mTabStrip.addView(indicator, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        if (mCurrentTab == -1) {
            setCurrentTab(0);
        }
    }

    public void setCurrentTab(int index) {
        if (index < 0 || index >= mTabs.size() || index == mCurrentTab) {
            return;
        }
        mCurrentTab = index;
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            mTabStrip.getChildAt(i).setSelected(i == index);
        }
        TabSpec spec = mTabs.get(index);
        View content = mActivity.switchTo(spec.mTag, spec.mIntent);
        mContent.removeAllViews();
        if (content.getParent() != null) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        mContent.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCurrentTabByTag(String tag) {
        for (int i = 0; i < mTabs.size(); i++) {
            if (mTabs.get(i).mTag.equals(tag)) {
                setCurrentTab(i);
            }
        }
    }

    public void setCountText(int index, String text) {
        mTabs.get(index).mCount.setText(text);
    }

    public void setCountVisibility(int index, boolean visible) {
        mTabs.get(index).mCount.setVisibility(visible ? VISIBLE : GONE);
    }

    public class TabSpec {
        final String mTag;
        Intent mIntent;
        private CharSequence mLabel;
        private final StateListDrawable mImage = new StateListDrawable();
        TextView mCount;

        TabSpec(String tag) {
            mTag = tag;
        }

        public TabSpec setIndicator(CharSequence label, Drawable normal, Drawable focused, Drawable disabled) {
            mLabel = label;
            mImage.addState(new int[] { -android.R.attr.state_enabled }, disabled);
            mImage.addState(new int[] { android.R.attr.state_selected }, focused);
            mImage.addState(new int[] {}, normal);
            return this;
        }

        public TabSpec setContent(Intent intent) {
            mIntent = intent;
            return this;
        }

        View createIndicator() {
            Context context = getContext();
            FrameLayout indicator = new FrameLayout(context);
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(VERTICAL);
            column.setGravity(Gravity.CENTER_HORIZONTAL);
            column.setPadding(0, 6, 0, 6);
            ImageView image = new ImageView(context);
            image.setImageDrawable(mImage);
            column.addView(image);
            TextView label = new TextView(context);
            label.setText(mLabel);
            label.setTextColor(0xFF212121);
            column.addView(label);
            indicator.addView(column, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            mCount = new TextView(context);
            mCount.setBackgroundColor(0xFFE53935);
            mCount.setTextColor(Color.WHITE);
            mCount.setPadding(6, 0, 6, 0);
            mCount.setVisibility(GONE);
            indicator.addView(mCount, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
            return indicator;
        }
    }
}
