/*
 * Runs each of the four widget styles under Robolectric with native graphics, driving a HomeScreen
 * with taps and a held touch. It prints each style's name, label and icon, then its widget class,
 * layout and cell span. After each step it prints the display, and it writes a PNG while a finger
 * is held on = so the pressed look is captured.
 */
package com.htc.android.calculator.widget;

import android.content.res.Resources;

import com.htc.home.WidgetItemInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start of the calculator widget: the home screen's part (its widget list, then each style put
 * on the screen and its buttons tapped), printing the display after each step and saving a PNG of
 * each style under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalculatorWidgetStart {
    /**
     * Taps the ids in order and prints the display text that tap returns, labelled with what was
     * pressed.
     */
    private static void step(String what, HomeScreen home, int... ids) {
        System.out.println("  " + what + " -> [" + home.tap(ids) + "]");
    }

    @Test
    public void start() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        ParentItem group = new ParentItem();
        System.out.println("== widget list: " + group.getName() + " \"" + res.getString(group.getTextResource())
                + "\" icon " + res.getResourceEntryName(group.getIconResource()));
        WidgetItemInterface[] items = group.listSubItems();
        for (int i = 0; i < items.length; i++) {
            WidgetItemInterface item = items[i];
            System.out.println("== style " + i + ": " + item.getName() + " \"" + res.getString(item.getTextResource())
                    + "\" icon " + res.getResourceEntryName(item.getIconResource()));
            HomeScreen home = new HomeScreen(i);
            System.out.println("  " + home.widget.getClass().getSimpleName() + ", layout "
                    + res.getResourceEntryName(home.widget.getLayoutResource()) + ", "
                    + home.widget.getSpanX() + "x" + home.widget.getSpanY() + " cells -> [" + home.display() + "]");
            step("1 2 + 3 × 4", home, R.id.digit1, R.id.digit2, R.id.plus, R.id.digit3, R.id.mul, R.id.digit4);
            step("=", home, R.id.equal);
            // An operator after a result goes on from it: 24 ÷ 0.5 gives 48.
            step("÷ 0 . 5 =", home, R.id.div, R.id.digit0, R.id.dot, R.id.digit5, R.id.equal);
            step("back", home, R.id.back);
            // After back has turned 48 into 4, del clears the whole display.
            step("C", home, R.id.del);
            step("7 ÷ 2 =", home, R.id.digit7, R.id.div, R.id.digit2, R.id.equal);
            // − goes on from the 3.5, so the display reads 3.5−8.5 when the finger goes down on =.
            step("− 8 . 5", home, R.id.minus, R.id.digit8, R.id.dot, R.id.digit5);
            // Press and release are separate steps, so the PNG shows = held before its release
            // evaluates to −5.
            home.touch(R.id.equal, true);
            String png = "target/calculator-" + item.getName() + ".png";
            home.savePng(png);
            System.out.println("  finger down on =, saved " + png);
            home.touch(R.id.equal, false);
            System.out.println("  finger up -> [" + home.display() + "]");
            // Each style ends on the error path: −5 ÷ 0.
            step("÷ 0 =", home, R.id.div, R.id.digit0, R.id.equal);
        }
    }
}
