package com.htc.widget;

/**
 * Stand-in for the phone maker's list-row separator contract: a row's tag tells the list whether a
 * separator is drawn on it and after it. The stand-in HtcListView draws Android's plain dividers
 * and does not ask. Some rows also take the two flags through the setters.
 */
public interface HtcListItemSeparable {
    boolean shouldDrawOnThis();

    boolean shouldSeparate(Object next);

    default void setShouldDrawOnThis(boolean draw) {
    }

    default void setShouldSeparate(boolean separate) {
    }
}
