package com.htc.opensense.plugin;

/**
 * Stand-in for the social feed's scroll state, which the feed hands its plug-ins' images (the
 * phone holds downloads back during a fling). Opaque: nothing in the stand-ins reads it.
 */
public class HtcScrollState {
}
