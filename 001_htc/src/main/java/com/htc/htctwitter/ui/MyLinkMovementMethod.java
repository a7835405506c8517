/*
 * Tracks one pressed link at a time across all text views through static state: the view that took
 * the down, a copy of the down event and the highlight colours. A down on a ClickableSpan selects
 * and highlights that span and records the view; an up over a span, within touch slop of the down,
 * clears the highlight and calls the span's onClick. An event for another view, a cancel, or a
 * view with no layout clears the state through reset. getInstance returns one shared instance and
 * overwrites the colours on each call, so the last caller's colours apply to the next highlight.
 */
package com.htc.htctwitter.ui;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.htc.plugin.twitter.text.style.HtcHighlightSpan;

public class MyLinkMovementMethod extends LinkMovementMethod {
	private static final String LOG_TAG = "HtcLinkMovementMethod";
		
    private static MotionEvent sDownEvent = null;
    /**
     * Package-private so ListViewTouchListener can send later events to the view that took the
     * down.
     */
    static TextView sDownView = null;
	private static MyLinkMovementMethod sInstance;
    private static int sForegroundColor = 0xffffffff;
    private static int sBackgroundColor = 0xff00ff00;

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        // While another view holds the press, any event reaching this view clears the press and is
        // refused.
        if (sDownView != null && sDownView != widget) {
            reset(buffer);
            return false;
        } else if (widget.getLayout() == null || action == MotionEvent.ACTION_CANCEL) {
            reset(buffer);
            return false;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Removes padding and adds scroll to turn view coordinates into layout coordinates,
            // then finds the line and the character offset under the point.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-width range also returns spans that start or end at off; only the first span
            // found is used below.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (action == MotionEvent.ACTION_DOWN) {
                if (link.length > 0) {
                	sDownView = widget;
                    sDownEvent = MotionEvent.obtain(event);
                    // Selects and highlights the whole span range with the current colours until
                    // reset removes them.
                    Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                    HtcHighlightSpan hlSpan = new HtcHighlightSpan(sBackgroundColor, sForegroundColor);
                    buffer.setSpan(hlSpan, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return true;
                } else {
                    reset(buffer);
                    return false;
                }
            } else {
                // An up with no recorded down falls through to return false.
                if (sDownEvent != null && sDownView != null) {
                    if (sDownView != widget) {
                        reset(buffer);
                        return true;
                    }

                    if (action == MotionEvent.ACTION_UP) {
                        if (link.length > 0) {
                            // Distance from the down: e.g. down at (10,10) and up at (15,30) gives
                            // 20 on y, so with a slop under 20 no click is made.
                            float pivotX = event.getX() - sDownEvent.getX();
                            float pivotY = event.getY() - sDownEvent.getY();
                            int k = ViewConfiguration.getTouchSlop();

                            boolean isForClick = true;
                            if (Math.abs(pivotY) >= k || Math.abs(pivotX) >= k) {
                                isForClick = false;
                            }

                            // The highlight is cleared before onClick runs, so it does not remain
                            // if the click opens another screen.
                            reset(buffer);

                            if (isForClick) { // for onClick
                                link[0].onClick(widget);
                                return true;
                            }
                        } else {
                            reset(buffer);
                            return true;
                        }
                    }
                    return true;
                }
            }
        }
        // Moves and other actions return false and leave the recorded press unchanged.
        return false;
    }

    /**
     * Clears both the recorded view's text and the given buffer, since they may be different
     * texts; the recorded view's text must be Spannable for the cast.
     */
    private void reset(Spannable buffer) {
        if (sDownView != null) {
            Spannable downBuffer = (Spannable) sDownView.getText();
            Selection.removeSelection(downBuffer);
            removeHighlightSpans(downBuffer);
            sDownView = null;
        }
        sDownEvent = null;

        Selection.removeSelection(buffer);
        removeHighlightSpans(buffer);
    }

    private static void removeHighlightSpans(Spannable buffer) {
        if (buffer != null) {
            // Removes every HtcHighlightSpan in the buffer, not only the one set on the last down.
            HtcHighlightSpan[] hSpans = buffer.getSpans(0, buffer.length(), HtcHighlightSpan.class);
            for (HtcHighlightSpan hl : hSpans) {
                buffer.removeSpan(hl);
            }
        }
    }
    
	/**
	 * The instance is created on first call and reused; the colours are static, so they change for
	 * every user of the instance.
	 */
	public static MovementMethod getInstance(int highlight_fg_color, int highlight_bg_color) {
        if (sInstance == null)
        	sInstance = new MyLinkMovementMethod();

        sForegroundColor = highlight_fg_color;
        sBackgroundColor = highlight_bg_color;

        return sInstance;
    }
}
