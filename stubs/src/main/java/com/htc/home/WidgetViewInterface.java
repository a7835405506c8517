package com.htc.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.view.View;

/**
 * Stand-in for the home screen's interface of a widget on the screen: the calls the home screen makes
 * on it, from its size and layout through its messages to the end of the home activity.
 */
public interface WidgetViewInterface {
    int getLayoutResource();

    int getSpanX();

    int getSpanY();

    int getNotifyType();

    void setHostActivity(Activity hostActivity);

    void onLayoutInflated(View view, int index, Intent launchIntent);

    void setPosition(int position);

    void handleMessage(Message msg);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onActivityDestroy();
}
