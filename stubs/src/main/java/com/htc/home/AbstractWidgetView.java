package com.htc.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * Stand-in for the home screen's base class of widget views: it keeps the home activity that holds
 * the widget and a handler on that activity's thread that hands each message to handleUiMessage.
 * The home screen itself is not rebuilt.
 */
public abstract class AbstractWidgetView implements WidgetViewInterface {
    protected Activity mHostActivity;
    protected Handler mUiHandler;

    @Override
    public void setHostActivity(Activity hostActivity) {
        mHostActivity = hostActivity;
        mUiHandler = new Handler(hostActivity.getMainLooper(), msg -> {
            handleUiMessage(msg);
            return true;
        });
    }

    public void handleUiMessage(Message msg) {
    }

    @Override
    public void onLayoutInflated(View view, int index, Intent launchIntent) {
    }

    @Override
    public void onActivityDestroy() {
    }
}
