/*
 * Turns calculator input into calls on a Logic handler. A tap on a digit, dot or operator button
 * looks up that button's label string and inserts it. Equal, del and back call onEnter, onClear
 * and onDelete instead. Long-pressing back clears everything; all other long presses go to an
 * optional default listener. For hardware keys, left and right go to the handler. '=', Enter and
 * center evaluate when the key is released, and up/down arrows are consumed.
 */
package com.htc.android.calculator;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnLongClickListener;

import com.htc.android.calculator.widget.R;

public class EventListener implements View.OnKeyListener, View.OnClickListener,
        View.OnLongClickListener {

    private static final boolean SUPPORT_MEMORY = false;
    /**
     * The only character offered to getMatch, so a key matches only if its current meta state
     * makes it produce '='.
     */
    private static final char[] EQUAL = { '=' };

    Context mContext;
    Logic mHandler;
    OnLongClickListener mOnLongClickListener;

    /**
     * Must be called before events arrive: onClick does nothing while mContext is null, but
     * onLongClick and onKey call mHandler without checking it.
     */
    public void setHandler(Context context, Logic handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * Receives every long press except back; it may stay null, and those long presses then return
     * false.
     */
    public void setDefaultOnLongClickListener(OnLongClickListener onLongClickListener) {
        mOnLongClickListener = onLongClickListener;
    }

    @Override
    public void onClick(View view) {
        int viewid = view.getId();
        if (mContext != null) {
            // -1 marks a button that inserts no text; equal, del and back act on the handler
            // directly and leave it at -1.
            int resourceid = -1;
            switch (viewid) {
            case R.id.digit7:
                resourceid = R.string.digit7;
                break;
            case R.id.digit8:
                resourceid = R.string.digit8;
                break;
            case R.id.digit9:
                resourceid = R.string.digit9;
                break;
            case R.id.digit4:
                resourceid = R.string.digit4;
                break;
            case R.id.digit5:
                resourceid = R.string.digit5;
                break;
            case R.id.digit6:
                resourceid = R.string.digit6;
                break;
            case R.id.digit1:
                resourceid = R.string.digit1;
                break;
            case R.id.digit2:
                resourceid = R.string.digit2;
                break;
            case R.id.digit3:
                resourceid = R.string.digit3;
                break;
            case R.id.digit0:
                resourceid = R.string.digit0;
                break;
            case R.id.dot:
                resourceid = R.string.dot;
                break;
            case R.id.div:
                resourceid = R.string.div;
                break;
            case R.id.mul:
                resourceid = R.string.mul;
                break;
            case R.id.minus:
                resourceid = R.string.minus;
                break;
            case R.id.plus:
                resourceid = R.string.plus;
                break;
            case R.id.equal:
                mHandler.onEnter();
                break;
            case R.id.del:
                // del clears the whole expression, while back below removes only one step through
                // onDelete.
                mHandler.onClear();
                break;
            case R.id.back:
                mHandler.onDelete();
                break;
            }
            if (-1 != resourceid) {
                String str = mContext.getString(resourceid);
                // Multi-character labels are functions and get an opening parenthesis
                if (str.length() >= 2) {
                    str = str + "(";
                }
                mHandler.insert(str);
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Stays false when no default listener is set, so the view treats the long press as
        // unhandled.
        boolean result = false;
        int viewid = view.getId();
        switch (viewid) {
        case R.id.back:
            // A long press on back clears everything, unlike the single deletion on a tap.
            mHandler.onClear();
            result = true;
            break;
        case R.id.div:
            if (mOnLongClickListener != null)
                result = mOnLongClickListener.onLongClick(view);
            break;
        case R.id.mul:
            if (mOnLongClickListener != null)
                result = mOnLongClickListener.onLongClick(view);
            break;
        case R.id.minus:
            if (mOnLongClickListener != null)
                result = mOnLongClickListener.onLongClick(view);
            break;
        case R.id.plus:
            if (mOnLongClickListener != null)
                result = mOnLongClickListener.onLongClick(view);
            break;
        default:
            if (mOnLongClickListener != null)
                result = mOnLongClickListener.onLongClick(view);
            break;
        }
        return result;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        boolean eat = false;
        int action = keyEvent.getAction();
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // The handler decides whether the cursor move is consumed; these keys never reach the
            // checks below.
            return mHandler.eatHorizontalMove(keyCode == KeyEvent.KEYCODE_DPAD_LEFT);
        }
        // ACTION_MULTIPLE with KEYCODE_UNKNOWN carries a character string, which
        // is consumed without being inserted.
        if ((action == KeyEvent.ACTION_MULTIPLE) && (keyCode == KeyEvent.KEYCODE_UNKNOWN)) {
            return true;
        }

        // getMatch returns '=' when this key with its current modifiers produces '=', and 0
        // otherwise.
        char c = keyEvent.getMatch(EQUAL, keyEvent.getMetaState());
        if (c == '=') {
            // The action runs only on release, but down and up both return true, so the key press
            // is not handled anywhere else.
            if (action == KeyEvent.ACTION_UP) {
                mHandler.onEnter();
            }
            return true;
        }

        switch (keyCode) {
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_UP:
            // Enter and center evaluate on release. Up and down do nothing, yet they are still
            // consumed, which keeps vertical arrows from being handled further.
            if (action == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER: {
                    mHandler.onEnter();
                }
                    break;
                }
            }
            eat = true;
            break;
        }
        // Any other key returns false and is left to the view's default handling.
        return eat;
    }
}
