package com.htc.home;

/**
 * Stand-in for the home screen's extra properties of a widget entry in its "add widget" list. The
 * widget asks for none beyond the defaults, so it has no members here.
 */
public class WidgetItemProperties {
}
