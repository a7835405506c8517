package com.htc.preference;

/**
 * Stand-in for the phone maker's preference item type, as the screens see it: an item whose
 * change a listener may accept or refuse, as with Android's Preference.
 */
public interface HtcPreference {
    /** Called before a new value is stored; returning false keeps the old value. */
    interface OnPreferenceChangeListener {
        boolean onPreferenceChange(HtcPreference preference, Object newValue);
    }
}
