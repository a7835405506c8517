/*
 * Same calculator widget view, except that it inflates R.layout.white.
 */
package com.htc.android.calculator.widget;

public class CalculatorWidgetViewWhite extends CalculatorWidgetView{

	@Override
	public int getLayoutResource() {
		mSupportLandscape = false;
        return R.layout.white;
	}

	
	
	
	
}
