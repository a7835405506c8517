package com.htc.home;

import android.app.Activity;

/**
 * Stand-in for the home screen's interface of a group of entries in its "add widget" list, such as
 * the styles of one widget. onSelectedAt returns true when the group handles a choice itself.
 */
public interface WidgetGroupItemInterface extends WidgetItemInterface {
    WidgetItemInterface[] listSubItems();

    boolean onSelectedAt(int select, Activity activity);
}
