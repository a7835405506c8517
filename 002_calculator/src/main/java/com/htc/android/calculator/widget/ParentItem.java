/*
 * Groups the four calculator widget variants under one entry with its own icon and label. The
 * group builds no view itself; each view comes from the createWidgetView of the chosen sub-item.
 */
package com.htc.android.calculator.widget;

import android.app.Activity;

import com.htc.home.WidgetGroupItemInterface;
import com.htc.home.WidgetItemInterface;
import com.htc.home.WidgetItemProperties;
import com.htc.home.WidgetViewInterface;

public class ParentItem implements WidgetGroupItemInterface {
    private WidgetItemInterface[] items = {
    		new CalculatorWidgetItem(),
    		new CalculatorWidgetItemRound(),
    		new CalculatorWidgetItemRed(),
    		new CalculatorWidgetItemWhite()
    	};

    /**
     * Returns null because views are created only by the sub-items.
     */
    public WidgetViewInterface createWidgetView() {
        return null;
    }

    public int getIconResource() {
        return R.drawable.icon;
    }

    public String getName() {
        return "CalculatorWidget.ParentItem";
    }

    public int getTextResource() {
        return R.string.text_calculator;
    }

    /**
     * Returns the same array instance on every call, so a caller that changes an entry changes
     * what later calls see.
     */
    public WidgetItemInterface[] listSubItems() {
        return this.items;
    }

    /**
     * Returns false for any index and activity.
     */
    public boolean onSelectedAt(int select, Activity activity) {
        return false;
    }

    @Override
    public WidgetItemProperties getExtraProperties() {
        return new WidgetItemProperties();
    }
}
