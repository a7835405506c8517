package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the phone maker's search box: a LinearLayout whose first child is the text field.
 */
public class SearchBoxView extends LinearLayout {
    private final EditText mTextField;

    public SearchBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextField = new EditText(context);
        mTextField.setSingleLine(true);
        addView(mTextField, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public TextView getTextField() {
        return mTextField;
    }
}
