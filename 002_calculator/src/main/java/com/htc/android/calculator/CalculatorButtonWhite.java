/*
 * A calculator key whose look stays the same when pressed, because its shadow hook is empty;
 * touches still vibrate.
 */
package com.htc.android.calculator;

import android.content.Context;
import android.util.AttributeSet;

public class CalculatorButtonWhite extends CalculatorButton {
    public CalculatorButtonWhite(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setShadowState(int state) {
    }

}
