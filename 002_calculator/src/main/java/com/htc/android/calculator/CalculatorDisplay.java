/*
 * Wraps the EditText that shows the expression, so callers reach it through the display. The field
 * is set only when inflation finishes, so getEditText, setEditTextFocusable and setOnKeyListener
 * rely on that having happened.
 */
package com.htc.android.calculator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * The calculator's screen: holds the EditText (its child in the layout) that shows the expression
 * and the result. A key listener set on the display goes to that EditText, which has the focus.
 */
public class CalculatorDisplay extends FrameLayout {
    private EditText mEditText;

    public CalculatorDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Takes the first child as the EditText; a layout whose first child is another view fails
        // here with ClassCastException.
        mEditText = (EditText) getChildAt(0);
    }

    public EditText getEditText() {
        return mEditText;
    }

    public void setEditTextFocusable(boolean focusable) {
        mEditText.setFocusable(focusable);
        mEditText.setFocusableInTouchMode(focusable);
    }

    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        mEditText.setOnKeyListener(listener);
    }
}
