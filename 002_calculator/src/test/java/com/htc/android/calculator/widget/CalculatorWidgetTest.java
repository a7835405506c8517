/*
 * Checks the calculator widget end to end under Robolectric. Each test drives a HomeScreen of one
 * style by tapping buttons, typing or sending keys into the display's EditText, long-pressing, or
 * sending home messages, and then reads the display back. Together the tests pin down the four
 * styles' names, icons and button classes, the evaluator's precedence and errors, the editing
 * keys, focus handling, teardown, touch feedback and the full-screen activity.
 */
package com.htc.android.calculator.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import com.htc.android.calculator.Calculator;
import com.htc.android.calculator.CalculatorButton;
import com.htc.android.calculator.CalculatorButtonRed;
import com.htc.android.calculator.CalculatorButtonRound;
import com.htc.android.calculator.CalculatorButtonWhite;
import com.htc.android.calculator.CalculatorDisplay;
import com.htc.home.WidgetItemInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CalculatorWidgetTest {
    @Test
    public void homeScreenAddsEachOfTheFourStyles() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        ParentItem group = new ParentItem();
        // The group item only lists the styles: it has the shared icon and makes no view of its
        // own.
        assertEquals("icon", res.getResourceEntryName(group.getIconResource()));
        assertNull(group.createWidgetView());
        String[] names = { "CalculatorWidgetItem", "CalculatorWidgetItemRound", "CalculatorWidgetItemRed",
                "CalculatorWidgetItemWhite" };
        String[] icons = { "pre_calculator_blksquare", "pre_calculator_blkround", "pre_calculator_red",
                "pre_calculator_white" };
        Class<?>[] buttons = { CalculatorButton.class, CalculatorButtonRound.class, CalculatorButtonRed.class,
                CalculatorButtonWhite.class };
        WidgetItemInterface[] items = group.listSubItems();
        assertEquals(4, items.length);
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], items[i].getName());
            assertEquals(icons[i], res.getResourceEntryName(items[i].getIconResource()));
            assertEquals("Calculator", res.getString(items[i].getTextResource()));
            HomeScreen home = new HomeScreen(i);
            // Each style's layout is identified by the class of one button, digit7.
            assertEquals(buttons[i], home.root.findViewById(R.id.digit7).getClass());
            assertEquals("7", home.tap(R.id.digit7));
        }
    }

    @Test
    public void digitsPointAndOperatorsEvaluateWithPrecedence() throws Exception {
        HomeScreen home = new HomeScreen(0);
        // × binds tighter, so 12+3×4 is 12+12 = 24, not 60.
        assertEquals("12+3×4", home.tap(R.id.digit1, R.id.digit2, R.id.plus, R.id.digit3, R.id.mul, R.id.digit4));
        assertEquals("24", home.tap(R.id.equal));
        assertEquals("a digit after a result starts afresh", "7", home.tap(R.id.digit7));
        // 7÷2 = 3.5; the operator keeps the 7 instead of starting afresh.
        assertEquals("3.5", home.tap(R.id.div, R.id.digit2, R.id.equal));
        assertEquals("3.5−0.5", home.tap(R.id.minus, R.id.digit0, R.id.dot, R.id.digit5));
        // 3.5−0.5 gives 3.0, shown as 3 once trailing zeros are stripped.
        assertEquals("3", home.tap(R.id.equal));
        assertEquals("Error", home.tap(R.id.div, R.id.digit0, R.id.equal));
        assertEquals("back takes the error whole", "", home.tap(R.id.back));
    }

    /** Expressions typed on a keyboard into the display, then =. */
    @Test
    public void evaluatorRulesAndErrors() throws Exception {
        HomeScreen home = new HomeScreen(0);
        // Keyboard text bypasses insert, so these strings reach evaluate as written. 1÷3×3 depends
        // on the 12-digit rounding, (1) fails because ( is not a digit, and 8/2*3-1 shows the
        // ASCII forms parsed like the resource symbols.
        String[][] cases = { { "10−2−3", "5" }, { "8÷4÷2", "1" }, { "2+3×4−6÷2", "11" }, { "0.1+0.2", "0.3" },
                { "1÷3×3", "1" }, { "2−5", "−3" }, { "−3×−2", "6" }, { "8/2*3-1", "11" }, { "1+", "Error" },
                { "1.2.3", "Error" }, { "×3", "Error" }, { "(1)", "Error" } };
        for (String[] c : cases) {
            home.edit().setText(c[0]);
            assertEquals(c[0], c[1], home.tap(R.id.equal));
        }
        // The last case leaves the error text shown, so insert clears it before adding the 5.
        assertEquals("after an error the next digit starts afresh", "5", home.tap(R.id.digit5));
        home.tap(R.id.del);
        // onEnter returns at once on empty text, so = records nothing and the display stays empty.
        assertEquals("= on nothing shows nothing", "", home.tap(R.id.equal));
    }

    @Test
    public void clearDeleteAndLongPressOnBack() throws Exception {
        HomeScreen home = new HomeScreen(0);
        assertEquals("12", home.tap(R.id.digit1, R.id.digit2, R.id.digit3, R.id.back));
        home.edit().setSelection(1);
        // With the cursor moved to 1, back removes the 1, leaves 2, and puts the cursor at 0.
        assertEquals("2", home.tap(R.id.back));
        // The cursor sits at 0, so the 9 goes in before the 2.
        assertEquals("92", home.tap(R.id.digit9));
        // A long press on back clears everything and reports the press as handled.
        assertTrue(home.root.findViewById(R.id.back).performLongClick());
        assertEquals("", home.display());
        // del clears the whole display instead of removing one character.
        assertEquals("", home.tap(R.id.digit4, R.id.digit5, R.id.del));
    }

    private static boolean key(EditText edit, int action, int keyCode) {
        // Dispatches one key event to the EditText and returns whether it was handled.
        return edit.dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    @Test
    public void keysOnTheDisplay() throws Exception {
        HomeScreen home = new HomeScreen(0);
        EditText edit = home.edit();
        home.tap(R.id.digit1, R.id.plus, R.id.digit2);
        // = acts only on key up; key down is consumed but leaves 1+2 on the display.
        assertTrue(key(edit, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_EQUALS));
        assertEquals("1+2", home.display());
        assertTrue(key(edit, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_EQUALS));
        assertEquals("3", home.display());
        home.tap(R.id.plus, R.id.digit4);
        assertTrue(key(edit, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("7", home.display());
        // Right at the end of the text is eaten: it returns true and the cursor does not move.
        assertTrue(key(edit, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Left inside the text is not eaten, so one press moves the cursor from 1 to 0 in the
        // single-character 7.
        key(edit, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("left inside the text moves the cursor", 0, edit.getSelectionStart());
        // At position 0, left is now eaten. Up and an ACTION_MULTIPLE event carrying 12 are also
        // consumed, and the display stays 7.
        assertTrue(key(edit, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(key(edit, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(edit.dispatchKeyEvent(new KeyEvent(0, "12", 0, 0)));
        assertEquals("7", home.display());
    }

    @Test
    public void longPressOnTheWidgetOrAButtonPicksItUp() throws Exception {
        HomeScreen home = new HomeScreen(2);
        // A long press on the root or on either button, digit or operator, adds the root to the
        // activity's pickedUp list.
        assertTrue(home.root.performLongClick());
        assertTrue(home.root.findViewById(R.id.digit3).performLongClick());
        assertTrue(home.root.findViewById(R.id.mul).performLongClick());
        assertEquals(Arrays.asList(home.root, home.root, home.root), home.activity.pickedUp);
    }

    @Test
    public void focusMessagesFromTheHome() throws Exception {
        HomeScreen home = new HomeScreen(3);
        EditText edit = home.edit();
        // Message what 2 leaves the EditText unfocusable, and what 1 makes it focusable and
        // focused; each is checked after HomeScreen.idle.
        home.widget.handleMessage(Message.obtain(null, 2));
        HomeScreen.idle();
        assertFalse(edit.isFocusable());
        home.widget.handleMessage(Message.obtain(null, 1));
        HomeScreen.idle();
        assertTrue(edit.isFocusable());
        assertTrue(edit.isFocused());
    }

    @Test
    public void tearDownReleasesTheWidget() throws Exception {
        HomeScreen home = new HomeScreen(1);
        home.tap(R.id.digit1, R.id.digit2);
        // Once destroyed, the widget ignores taps: 3, del and = leave 12 as it was, and a long
        // press picks nothing up.
        home.widget.onActivityDestroy();
        assertEquals("12", home.tap(R.id.digit3, R.id.del, R.id.equal));
        home.root.findViewById(R.id.del).performLongClick();
        assertEquals(Collections.emptyList(), home.activity.pickedUp);
    }

    @Test
    public void touchVibratesAndPressedButtonsChangeTheirShadow() throws Exception {
        HomeScreen home = new HomeScreen(1);
        Button five = (Button) home.root.findViewById(R.id.digit5);
        home.touch(R.id.digit5, true);
        Vibrator vibrator = (Vibrator) home.activity.getSystemService(Vibrator.class);
        // Touch down vibrates for 30 ms and turns the button's text shadow white; release restores
        // black, and the touch enters 5.
        assertEquals(30, shadowOf(vibrator).getMilliseconds());
        assertEquals(0xFFFFFFFF, five.getShadowColor());
        home.touch(R.id.digit5, false);
        assertEquals(0xFF000000, five.getShadowColor());
        assertEquals("5", home.display());
    }

    @Test
    public void fullScreenCalculatorsButtonsTakeItsListener() {
        // The activity's buttons reach the Logic built in onCreate through mListener: 6×7 = 42.
        Calculator calculator = Robolectric.buildActivity(Calculator.class).setup().get();
        for (int id : new int[] { R.id.digit6, R.id.mul, R.id.digit7, R.id.equal }) {
            calculator.findViewById(id).performClick();
        }
        assertEquals("42", ((CalculatorDisplay) calculator.findViewById(R.id.display)).getEditText().getText().toString());
    }
}
