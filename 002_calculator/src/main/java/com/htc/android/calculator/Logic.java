/*
 * Edits the expression in the display's EditText and evaluates it with a recursive-descent parser.
 * evaluate resets mExpression and mPosition, sum handles + and − over product, product handles ×
 * and ÷ over number, and take moves mPosition past a matched symbol. The operator symbols are read
 * from resources once and are also accepted in their keyboard ASCII form. mResult remembers the
 * last result shown, so insert can tell whether a digit should start a new expression.
 */
package com.htc.android.calculator;

import android.content.Context;
import android.widget.EditText;

import com.htc.android.calculator.widget.R;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * The calculator's engine. It edits the expression in the display's EditText at the cursor and
 * evaluates it: decimal numbers with + − × ÷ as the strings give them (or + - * / from a keyboard),
 * × and ÷ before + and −, a leading minus for a negative number. The result, or the error text,
 * replaces the expression and goes into the History.
 */
public class Logic {
    /**
     * Results are rounded to 12 significant digits. So 1÷3×3, which gives 0.9999999999999999 after
     * DECIMAL64 division, is shown as 1.
     */
    private static final MathContext SHOWN = new MathContext(12);

    private final History mHistory;
    private final CalculatorDisplay mDisplay;
    private final String mError;
    private final String mDot;
    private final String mPlus;
    private final String mMinus;
    private final String mMul;
    private final String mDiv;
    private String mExpression;
    private int mPosition;
    /**
     * The text last shown by onEnter, or null once the user edits anything; insert compares the
     * display with it.
     */
    private String mResult;

    public Logic(Context context, History history, CalculatorDisplay display) {
        mHistory = history;
        mDisplay = display;
        mError = context.getString(R.string.error);
        mDot = context.getString(R.string.dot);
        mPlus = context.getString(R.string.plus);
        mMinus = context.getString(R.string.minus);
        mMul = context.getString(R.string.mul);
        mDiv = context.getString(R.string.div);
    }

    public CalculatorDisplay getDisplay() {
        return mDisplay;
    }

    /**
     * Puts text in place of the selection. After an error, or a digit or point after a result, the
     * expression starts afresh; an operator goes on from the result.
     */
    void insert(String text) {
        EditText edit = mDisplay.getEditText();
        String shown = edit.getText().toString();
        // Only the first character is tested, so text counts as a number when it starts with a
        // digit or equals the point string.
        boolean number = Character.isDigit(text.charAt(0)) || text.equals(mDot);
        // After 7÷2= shows 3.5, tapping 5 clears the display and gives 5, while tapping − keeps
        // the result and gives 3.5−.
        if (shown.equals(mError) || (shown.equals(mResult) && number)) {
            show("");
        }
        mResult = null;
        int start = Math.min(edit.getSelectionStart(), edit.getSelectionEnd());
        int end = Math.max(edit.getSelectionStart(), edit.getSelectionEnd());
        edit.getText().replace(start, end, text);
    }

    /** Removes the selection, or else the character before the cursor; the error text goes whole. */
    void onDelete() {
        EditText edit = mDisplay.getEditText();
        mResult = null;
        if (edit.getText().toString().equals(mError)) {
            show("");
            return;
        }
        int start = Math.min(edit.getSelectionStart(), edit.getSelectionEnd());
        int end = Math.max(edit.getSelectionStart(), edit.getSelectionEnd());
        // With no selection, back removes the one character before the cursor; at position 0 it
        // removes nothing.
        if (start == end && start > 0) {
            start--;
        }
        edit.getText().delete(start, end);
    }

    void onClear() {
        show("");
    }

    void onEnter() {
        String expression = mDisplay.getEditText().getText().toString();
        if (expression.length() == 0) {
            return;
        }
        String result;
        try {
            // 24.000 becomes 24 through stripTrailingZeros, and toPlainString keeps 10 from
            // showing as 1E+1. The ASCII minus and point are then swapped for the resource
            // symbols.
            result = evaluate(expression).round(SHOWN).stripTrailingZeros().toPlainString()
                    .replace("-", mMinus).replace(".", mDot);
        } catch (ArithmeticException | NumberFormatException e) {
            result = mError;
        }
        mHistory.enter(expression, result);
        show(result);
        mResult = result;
    }

    /** A move left or right is eaten where the cursor can go no further that way. */
    boolean eatHorizontalMove(boolean left) {
        EditText edit = mDisplay.getEditText();
        // Left is eaten only at position 0 and right only at the end, judged by the selection's
        // start and end respectively.
        return left ? edit.getSelectionStart() <= 0 : edit.getSelectionEnd() >= edit.length();
    }

    private void show(String text) {
        EditText edit = mDisplay.getEditText();
        edit.setText(text);
        edit.setSelection(text.length());
    }

    private BigDecimal evaluate(String expression) {
        mExpression = expression;
        mPosition = 0;
        BigDecimal value = sum();
        // Text left over after a complete sum, as in 1), makes the whole expression an error
        // instead of being ignored.
        if (mPosition < mExpression.length()) {
            throw new NumberFormatException(expression);
        }
        return value;
    }

    private BigDecimal sum() {
        BigDecimal value = product();
        while (true) {
            if (take(mPlus, "+")) {
                value = value.add(product());
            } else if (take(mMinus, "-")) {
                value = value.subtract(product());
            } else {
                return value;
            }
        }
    }

    private BigDecimal product() {
        BigDecimal value = number();
        while (true) {
            if (take(mMul, "*")) {
                value = value.multiply(number());
            } else if (take(mDiv, "/")) {
                // DECIMAL64 limits the quotient to 16 digits, so a non-terminating division like
                // 1÷3 does not throw; dividing by zero still does.
                value = value.divide(number(), MathContext.DECIMAL64);
            } else {
                return value;
            }
        }
    }

    private BigDecimal number() {
        // A leading minus negates the number after it, recursively, so −3×−2 reads both operands
        // as negative and gives 6.
        if (take(mMinus, "-")) {
            return number().negate();
        }
        StringBuilder digits = new StringBuilder();
        while (mPosition < mExpression.length()) {
            char c = mExpression.charAt(mPosition);
            if (Character.isDigit(c)) {
                // Character.digit appends the numeric value, so any Unicode digit that isDigit
                // accepts reaches BigDecimal as an ASCII digit.
                digits.append(Character.digit(c, 10));
                mPosition++;
            } else if (take(mDot, ".")) {
                digits.append('.');
            } else {
                break;
            }
        }
        // With no digits the string is empty and BigDecimal throws NumberFormatException; this is
        // how ×3 and a trailing operator become errors.
        return new BigDecimal(digits.toString());
    }

    private boolean take(String symbol, String keyboard) {
        for (String s : new String[] { symbol, keyboard }) {
            if (mExpression.startsWith(s, mPosition)) {
                mPosition += s.length();
                return true;
            }
        }
        return false;
    }
}
