package com.htc.widget;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the phone maker's tab activity: an activity whose content view holds a
 * TabSwitchHost. Each tab's activity is made once through Android's Instrumentation, as a child
 * of this one (its getParent()) on this one's context, and is resumed, paused, stopped and
 * restarted with this one while its tab is selected; getCurrentActivity() is that activity.
 */
public class TabSwitchActivity extends Activity {
    private final Instrumentation mInstrumentation = new Instrumentation();
    private final Map<String, Activity> mTabActivities = new HashMap<String, Activity>();
    private TabSwitchHost mTabHost;
    private Activity mCurrentActivity;
    private boolean mResumed;

    /** The TabSwitchHost in the content view set before. */
    public TabSwitchHost getTabHost() {
        if (mTabHost == null) {
            mTabHost = find(getWindow().getDecorView());
            mTabHost.setup(this);
        }
        return mTabHost;
    }

    private static TabSwitchHost find(View view) {
        if (view instanceof TabSwitchHost) {
            return (TabSwitchHost) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TabSwitchHost host = find(group.getChildAt(i));
                if (host != null) {
                    return host;
                }
            }
        }
        return null;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /** Makes the tab's activity the current one, creating it the first time; returns its view. */
    View switchTo(String tag, Intent intent) {
        if (mCurrentActivity != null && mCurrentActivity.isResumed()) {
            mInstrumentation.callActivityOnPause(mCurrentActivity);
        }
        Activity activity = mTabActivities.get(tag);
        if (activity == null) {
            try {
                PackageManager pm = getPackageManager();
                ActivityInfo info = pm.getActivityInfo(intent.getComponent(), 0);
                activity = mInstrumentation.newActivity(getClassLoader().loadClass(info.name), getBaseContext(),
                        null, getApplication(), intent, info, info.loadLabel(pm), this, tag, null);
                if (info.getThemeResource() != 0) {
                    activity.setTheme(info.getThemeResource());
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot start the activity of tab " + tag, e);
            }
            mTabActivities.put(tag, activity);
            tellHostParent(activity);
            mInstrumentation.callActivityOnCreate(activity, null);
            mInstrumentation.callActivityOnStart(activity);
        }
        mCurrentActivity = activity;
        if (mResumed) {
            mInstrumentation.callActivityOnResume(activity);
        }
        return activity.getWindow().getDecorView();
    }

    /**
     * Robolectric, the host here, answers getParent() from its own record of the activity (its
     * shadow), which attach() does not fill: the parent is handed to it as well. A phone has no
     * such record.
     */
    private void tellHostParent(Activity activity) {
        try {
            Object shadow = Class.forName("org.robolectric.shadow.api.Shadow")
                    .getMethod("extract", Object.class).invoke(null, activity);
            shadow.getClass().getMethod("setParent", Activity.class).invoke(shadow, this);
        } catch (ReflectiveOperationException e) {
            // not Robolectric
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        if (mCurrentActivity != null && !mCurrentActivity.isResumed()) {
            mInstrumentation.callActivityOnResume(mCurrentActivity);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
        if (mCurrentActivity != null && mCurrentActivity.isResumed()) {
            mInstrumentation.callActivityOnPause(mCurrentActivity);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mCurrentActivity != null) {
            mInstrumentation.callActivityOnStop(mCurrentActivity);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mCurrentActivity != null) {
            mInstrumentation.callActivityOnStart(mCurrentActivity);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (Activity activity : mTabActivities.values()) {
            mInstrumentation.callActivityOnDestroy(activity);
        }
    }
}
