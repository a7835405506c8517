package com.htc.text.util;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the phone maker's date formatting: Android's DateUtils for relative times, and a
 * date in the phone's date-format setting (else the locale's medium date).
 */
public class HtcDateUtils {
    public static CharSequence getRelativeDateTimeString(Context context, long time, long minResolution,
            long transitionResolution, int flags) {
        return DateUtils.getRelativeDateTimeString(context, time, minResolution, transitionResolution, flags);
    }

    public static CharSequence getDate(ContentResolver resolver, Date date) {
        String pattern = Settings.System.getString(resolver, Settings.System.DATE_FORMAT);
        DateFormat format = TextUtils.isEmpty(pattern)
                ? DateFormat.getDateInstance(DateFormat.MEDIUM) : new SimpleDateFormat(pattern);
        return format.format(date);
    }
}
