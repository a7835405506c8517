/*
 * An image key that sends its clicks and long clicks to the shared EventListener the same way
 * CalculatorButton does, but has no shadow states. The listener comes from the Calculator activity
 * when that is the context, and setEventListener can replace it. Touch down only triggers a 30 ms
 * vibration. onTouch returns false, so the view's own click and long-click detection still runs.
 */
package com.htc.android.calculator;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class CalculatorImageButton extends ImageButton implements View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener {

    private EventListener mListener;
    private Vibrator mVibrator;

    public CalculatorImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof Calculator) {
            mListener = ((Calculator)context).mListener;
        }
        setOnClickListener(this);
        setOnLongClickListener(this);
        setOnTouchListener(this);
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void setEventListener(EventListener listener) {
        // A null argument keeps the current listener.
        if (listener != null) {
            mListener = listener;
        }
    }

    @Override
    public void onClick(View view) {
        if (mListener != null) {
            mListener.onClick(this);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        boolean result = false;
        if (mListener != null) {
            result = mListener.onLongClick(this);
        }

        return result;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            mVibrator.vibrate(30);
        }
        return false;
    }
}
