/*
 * A calculator key whose dark red text shadow keeps its up-left offset but loses its blur while
 * pressed and gets a one-pixel blur back at rest.
 */
package com.htc.android.calculator;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class CalculatorButtonRed extends CalculatorButton  {
    private static final int SHADOW_COLOR = Color.argb(255, 59, 0, 0);

    public CalculatorButtonRed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setShadowState(int state) {
        // Any state other than STATE_PRESS, including STATE_REST, gets the resting shadow.
        if (state == STATE_PRESS) {
            setShadowLayer(0.0f, -1.0f, -1.0f, SHADOW_COLOR);
        } else {
            setShadowLayer(1.0f, -1.0f, -1.0f, SHADOW_COLOR);
        }
    }
}
