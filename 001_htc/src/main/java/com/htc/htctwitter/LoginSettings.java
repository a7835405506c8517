/*
 * Shows a dialog-style settings screen for automatic updates: one checkbox turns updates on and
 * enables an interval spinner, and another controls updating while roaming. onCreate builds the
 * views and the spinner, wires the listeners, then calls initializeState to copy the current
 * TwidroidPreferences values into the controls. Done writes the chosen interval, or 999999 when
 * updates are off, plus the roaming flag, saves and closes. Cancel closes without writing.
 */
package com.htc.htctwitter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

public class LoginSettings extends Activity {
    private static final String LOG_TAG = "Twitter-LoginSettings";
    Button bt_done;
    Button bt_cancel;

    CheckBox cb_updatenotify;
    CheckBox cb_removenotify;
    CheckBox cb_downloadraomingnotify;
    Spinner sp_updateNotifyHours;
    Spinner sp_removeNotifyDays;
    /**
     * Holds an actual value from update_interval_values, not a spinner position; initializeState
     * replaces this default with the stored preference.
     */
    int updateInterval = 60;
    private String isUpdateStr;
    private String updateIntervalStr;

    private boolean mIsCallBySetupWizard;

    ArrayAdapter<CharSequence> hourAdapter;

    ArrayAdapter<CharSequence> dayAdapter;

    TwidroidPreferences prefs;

    private String removeIntervalStr;
    private String isDownloadRaomingStr;
    private int hours;
    private int days;
    private String daysStr;
    private String hourToSecondsStr;
    private String isRemoveStr;
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView, so this order is required.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_settings);
        // This calls the overridden setTitle, which looks up views in the layout, so it has to
        // follow setContentView.
        this.setTitle(R.string.str_twitter);

        prefs = TwidroidPreferences.getPreference(this);

        bt_done = (Button) findViewById(com.htc.R.id.positive_btn);
        bt_cancel = (Button) findViewById(com.htc.R.id.negative_btn);

        mContext = this;

        sp_updateNotifyHours = (Spinner) findViewById(R.id.sp_hours);
        cb_updatenotify = (CheckBox) findViewById(R.id.cb_updatenotify);
        cb_downloadraomingnotify = (CheckBox) findViewById(R.id.cb_downloadnotify);
        // The listener is attached before initializeState runs, so a setChecked there that changes
        // the box also enables or disables the spinner.
        cb_updatenotify.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sp_updateNotifyHours.setEnabled(isChecked);

            }
        });

        // the first entry of the interval list is not offered in the spinner
        String ary[] = this.getResources().getStringArray(R.array.update_interval_list);
        hourAdapter = new ArrayAdapter<CharSequence>(mContext, android.R.layout.simple_spinner_item);
        hourAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        for (int i = 1; i < ary.length; i++) {
            hourAdapter.add(ary[i]);
        }

        sp_updateNotifyHours.setAdapter(hourAdapter);
        sp_updateNotifyHours.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner list starts at the second interval entry, so its position is shifted
                // by one; spinner position 0 reads update_interval_values[1].
                updateInterval = Integer.valueOf(getResources().getStringArray(
                        R.array.update_interval_values)[position + 1]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                LoginSettings.this.setDefaultKeyMode(DEFAULT_KEYS_DISABLE);

            }
        });

        bt_done.setText(R.string.htc_qtext_exit);
        bt_done.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "updateInterval:" + updateInterval);
                // This saves the last spinner choice or the loaded preference, or 999999 (never)
                // when automatic update is off.
                prefs.setUpdateInterval(cb_updatenotify.isChecked() ? updateInterval : 999999);
                prefs.setUpdateWhileRoaming(
                        cb_downloadraomingnotify.isChecked() ? true : false);

                prefs.saveprefs();
                finish();

            }
        });

        bt_cancel.setText(R.string.alert_dialog_cancel);
        bt_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaves without calling any preference setter, so the stored settings stay as
                // they were.
                finish();

            }
        });

        cb_updatenotify.requestFocus();
        cb_updatenotify.setNextFocusRightId(R.id.sp_hours);
        sp_updateNotifyHours.setNextFocusLeftId(R.id.cb_updatenotify);
        bt_cancel.setNextFocusUpId(R.id.cb_downloadnotify);
        // Runs last so the adapter and listeners already exist when the loaded values are applied
        // to the controls.
        initializeState();

    }

    protected void initializeState() {
        updateInterval = prefs.getUpdateInterval();
        Log.d(LOG_TAG, "update:" + updateInterval);
        String vals[] = getResources().getStringArray(R.array.update_interval_values);
        // 999999 is the value Done writes when automatic update is unchecked, so it is read back
        // here as "off".
        if (updateInterval != 999999) {
            int pos = 0;
            cb_updatenotify.setChecked(true);
            // Finds the index of the stored interval in the full values array; pos ends equal to
            // vals.length when nothing matches.
            for (String val : vals) {
                if (Integer.valueOf(val) == updateInterval) {
                    break;
                }
                pos++;
            }
            Log.d(LOG_TAG, "pos:" + pos);
            if (pos < vals.length) {
                // The spinner skips entry 0, so full-array index pos maps to spinner position pos
                // - 1; for example a match at index 3 selects spinner item 2, which shows ary[3].
                sp_updateNotifyHours.setSelection(pos - 1, true);
            }
        } else {
            cb_updatenotify.setChecked(false);
        }

        cb_downloadraomingnotify.setChecked(prefs.isUpdateWhileRoaming());
        Log.d("AccountSettings", "isUpdateStr:" + isUpdateStr);
        Log.d("AccountSettings", "updateIntervalStr:" + updateIntervalStr);
        Log.d("AccountSettings", "removeIntervalStr:" + removeIntervalStr);
        Log.d("AccountSettings", "isDownloadRaomingStr:" + isDownloadRaomingStr);
        return;

    }

    @Override
    public void setTitle(int resid) {
        TextView title = (TextView) this.findViewById(com.htc.R.id.alertTitle_String);
        title.setText(resid);
        title = (TextView) this.findViewById(com.htc.R.id.alertTitle);
        title.setText(resid);
    }
}
