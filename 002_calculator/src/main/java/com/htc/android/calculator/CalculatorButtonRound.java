/*
 * A calculator key that swaps its text shadow on press: white and one pixel below while pressed,
 * black and one pixel up-left at rest.
 */
package com.htc.android.calculator;

import android.content.Context;
import android.util.AttributeSet;

public class CalculatorButtonRound extends CalculatorButton {
    public CalculatorButtonRound(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setShadowState(int state) {
        if (state == STATE_PRESS) {
            setShadowLayer(1.0f, 0.0f, 1.0f, 0xFFFFFFFF);
        } else {
            setShadowLayer(1.0f, -1.0f, -1.0f, 0xFF000000);
        }
    }
}
