/*
 * Describes the white calculator widget variant to the home host, which builds a
 * CalculatorWidgetViewWhite with a white preview icon and the app-name label.
 */
package com.htc.android.calculator.widget;

import com.htc.home.WidgetItemInterface;
import com.htc.home.WidgetItemProperties;
import com.htc.home.WidgetViewInterface;

public class CalculatorWidgetItemWhite implements WidgetItemInterface {

	@Override
	public WidgetViewInterface createWidgetView() {
		return new CalculatorWidgetViewWhite();
	}

	@Override
	public int getIconResource() {
		return R.drawable.pre_calculator_white;
	}

	/**
	 * The returned name is unique among the four variants that ParentItem lists.
	 */
	@Override
	public String getName() {
		return "CalculatorWidgetItemWhite";
	}

	@Override
	public int getTextResource() {
		return R.string.app_name;
	}

	@Override
	public WidgetItemProperties getExtraProperties() {
		return new WidgetItemProperties();
	}
}
