package com.htc.home;

/**
 * Stand-in for the home screen's interface of one entry in its "add widget" list: its name, icon and
 * label (resources of the widget's own package) and the view it creates when it is added.
 */
public interface WidgetItemInterface {
    WidgetViewInterface createWidgetView();

    int getIconResource();

    String getName();

    int getTextResource();

    WidgetItemProperties getExtraProperties();
}
