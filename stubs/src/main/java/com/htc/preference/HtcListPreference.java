package com.htc.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Stand-in for the phone maker's list preference: Android's plain ListPreference (entries and
 * entryValues from XML, a dialog to choose one), with the maker's listener type.
 */
@SuppressWarnings("deprecation")
public class HtcListPreference extends android.preference.ListPreference implements HtcPreference {
    public HtcListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPreferenceChangeListener(final HtcPreference.OnPreferenceChangeListener listener) {
        setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return listener.onPreferenceChange(HtcListPreference.this, newValue);
            }
        });
    }
}
