/*
 * A calculator key that hands its own clicks and long clicks to an EventListener, taken from the
 * hosting Calculator activity when that is the context and replaceable through setEventListener.
 * On touch down it vibrates for 30 ms and asks setShadowState for the pressed look; on up or
 * cancel it asks for the resting look. onTouch returns false, so the Button still detects clicks
 * and long clicks from the same touch.
 */
package com.htc.android.calculator;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class CalculatorButton extends Button implements View.OnClickListener, View.OnLongClickListener,
        View.OnTouchListener {

    private EventListener mListener;
    private Vibrator mVibrator;

    protected static int STATE_REST = 0;
    protected static int STATE_PRESS = 1;

    public CalculatorButton(Context context, AttributeSet attrs) {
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
        // A null argument is ignored, so the listener taken from the activity stays in place.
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
        // Without a listener the long press reports false, so it is left unconsumed.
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
            setShadowState(STATE_PRESS);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setShadowState(STATE_REST);
        }
        return false;
    }

    /**
     * Does nothing here; subclasses override it to redraw their text shadow.
     */
    protected void setShadowState(int state) {
    }
}
