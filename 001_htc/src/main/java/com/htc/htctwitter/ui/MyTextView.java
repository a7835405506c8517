/*
 * Draws a TextView's layout itself so that it can paint a filled band behind a character range set
 * by setSelection, in the link_highlignt colour, while the view is pressed or focused and not
 * selected. When selected it draws with the text colour for the current drawable state, falling
 * back to tweet_text, and no band. onDraw does not call the superclass, so only the text layout is
 * drawn. Every touch event empties the range before normal handling, so a range lasts only until
 * the next touch event reaches the view.
 */
package com.htc.htctwitter.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.htc.htctwitter.R;

public class MyTextView extends TextView {

	/**
	 * selStart and selEnd are character offsets into the layout; equal values mean no band.
	 */
	private int selStart;
	private int selEnd;
	/**
	 * Resolved once at construction, so a later colour change in resources is not seen.
	 */
	private int linkHighlight;

	private Paint mHighlightPaint;
	/**
	 * Created on first pressed or focused draw and then reused for each draw.
	 */
	private Path mHighlightPath;

	public MyTextView(Context context) {
		super(context);
		selStart = 0;
		selEnd = 0;
		mHighlightPath = null;
		linkHighlight = context.getResources().getColor(R.color.link_highlignt);
		mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		selStart = 0;
		selEnd = 0;
		mHighlightPath = null;
		linkHighlight = context.getResources().getColor(R.color.link_highlignt);
		mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		selStart = 0;
		selEnd = 0;
		mHighlightPath = null;
		linkHighlight = context.getResources().getColor(R.color.link_highlignt);
		mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	@Override
    protected void onDraw(Canvas canvas) {
        final int compoundPaddingLeft = getCompoundPaddingLeft();
        final int compoundPaddingRight = getCompoundPaddingRight();

        final int scrollX = getScrollX();
        final int scrollY = getScrollY();
        final int right = getRight();
        final int left = getLeft();
        final int bottom = getBottom();
        final int top = getTop();
        final TextPaint paint = getPaint();
        // The default colour is set first and replaced only in the selected case below.
        final int defaultColor = getTextColors().getDefaultColor();
        final Layout layout = getLayout();
        paint.setColor(defaultColor);
        paint.drawableState = getDrawableState();
        canvas.save();
            final int extendedPaddingTop = getExtendedPaddingTop();
            final int extendedPaddingBottom = getExtendedPaddingBottom();
            // Clips to the text area in scrolled coordinates, where the width is right minus left.
            float clipLeft = compoundPaddingLeft + scrollX;
            float clipTop = extendedPaddingTop + scrollY;
            float clipRight = right - left - compoundPaddingRight + scrollX;
            float clipBottom = bottom - top - extendedPaddingBottom + scrollY;
            canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom);
            // The layout is drawn from the top left of the text area, inside the padding.
            canvas.translate(compoundPaddingLeft, extendedPaddingTop);

            Path highlight;
            if (MyTextView.this.isSelected()) {
                paint.setColor(getTextColors().getColorForState(getDrawableState(), getContext().getResources().getColor(R.color.tweet_text)));
                highlight = null;
            } else if (this.isPressed() || this.isFocused()) {
                if (mHighlightPath == null) {
                    mHighlightPath = new Path();
                }

                // An empty range such as 3 to 3 draws no band; otherwise the path is rebuilt on
                // every draw from the current layout.
                if (selStart == selEnd) {
                    highlight = null;
                } else {
                    mHighlightPath.reset();
                    layout.getSelectionPath(selStart, selEnd, mHighlightPath);
                    mHighlightPaint.setColor(linkHighlight);
                    mHighlightPaint.setStyle(Paint.Style.FILL);

                    highlight = mHighlightPath;
                }
            } else {
                highlight = null;
            }

            // A null path draws the text with no band; the last argument is the cursor's vertical
            // offset.
            layout.draw(canvas, highlight, mHighlightPaint, 0);
        canvas.restore();
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Cleared before the superclass handles the event, so a range set earlier is gone by the
		// next draw.
		selEnd = 0;
		selStart = 0;
		return super.onTouchEvent(event);
	}
	
	public void setSelection(int start, int end) {
		selStart = start;
		selEnd = end;
	}
	
}
