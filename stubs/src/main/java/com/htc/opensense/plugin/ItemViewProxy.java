package com.htc.opensense.plugin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the social feed's row recipe: a plug-in names a layout and records calls on its
 * views; the feed builds the row with apply(), which inflates the layout and makes the calls in
 * order. setObject calls the view's public one-argument method of that name.
 */
public class ItemViewProxy {
    private interface Action {
        void apply(View view) throws Exception;
    }

    private int mLayoutId;
    private final List<Integer> mViewIds = new ArrayList<Integer>();
    private final List<Action> mActions = new ArrayList<Action>();

    public static ItemViewProxy obtain() {
        return new ItemViewProxy();
    }

    public void setItemLayout(int layoutId) {
        mLayoutId = layoutId;
    }

    public void setTextViewText(int viewId, final CharSequence text) {
        add(viewId, new Action() {
            public void apply(View view) {
                ((TextView) view).setText(text);
            }
        });
    }

    public void setViewVisibility(int viewId, final int visibility) {
        add(viewId, new Action() {
            public void apply(View view) {
                view.setVisibility(visibility);
            }
        });
    }

    public void setObject(int viewId, final String methodName, final Object value) {
        add(viewId, new Action() {
            public void apply(View view) throws Exception {
                for (Method method : view.getClass().getMethods()) {
                    if (method.getName().equals(methodName) && method.getParameterTypes().length == 1
                            && method.getParameterTypes()[0].isInstance(value)) {
                        method.invoke(view, value);
                        return;
                    }
                }
                throw new NoSuchMethodException(view.getClass().getName() + "." + methodName);
            }
        });
    }

    private void add(int viewId, Action action) {
        mViewIds.add(viewId);
        mActions.add(action);
    }

    /** The feed's part: the row, inflated in the given context (which holds the layout). */
    public View apply(Context context, ViewGroup parent) throws Exception {
        View row = LayoutInflater.from(context).inflate(mLayoutId, parent, false);
        for (int i = 0; i < mActions.size(); i++) {
            mActions.get(i).apply(row.findViewById(mViewIds.get(i)));
        }
        return row;
    }
}
