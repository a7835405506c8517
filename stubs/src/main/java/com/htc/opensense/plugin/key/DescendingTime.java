package com.htc.opensense.plugin.key;

/**
 * Stand-in for the social feed's order key of a timed row: the feed merges its plug-ins' rows by
 * these keys, the newer time first.
 */
public class DescendingTime implements Comparable<DescendingTime> {
    private final long mTime;

    public DescendingTime(long time) {
        mTime = time;
    }

    @Override
    public int compareTo(DescendingTime other) {
        return Long.compare(other.mTime, mTime);
    }
}
