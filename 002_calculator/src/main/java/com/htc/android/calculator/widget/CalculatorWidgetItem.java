/*
 * Describes the black square calculator widget variant to the home host, which builds a
 * CalculatorWidgetView and shows the preview icon and app-name label.
 */
package com.htc.android.calculator.widget;

import com.htc.home.WidgetItemInterface;
import com.htc.home.WidgetItemProperties;
import com.htc.home.WidgetViewInterface;

public class CalculatorWidgetItem implements WidgetItemInterface {

	public WidgetViewInterface createWidgetView() {
		return new CalculatorWidgetView();
	}

	public int getIconResource() {
		return R.drawable.pre_calculator_blksquare;
	}

	/**
	 * The fixed name is distinct from every other item in this package.
	 */
	public String getName() {
		return "CalculatorWidgetItem";
	}

	public int getTextResource() {
		return R.string.app_name;
	}

	   @Override
	    public WidgetItemProperties getExtraProperties() {
	        return new WidgetItemProperties();
	    }
}
