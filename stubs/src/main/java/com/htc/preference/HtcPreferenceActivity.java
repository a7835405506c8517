package com.htc.preference;

import android.preference.PreferenceActivity;

/**
 * Stand-in for the phone maker's preference screen: Android's plain PreferenceActivity, which
 * inflates the screen from XML (addPreferencesFromResource) and finds its items by key.
 */
@SuppressWarnings("deprecation")
public class HtcPreferenceActivity extends PreferenceActivity {
}
