/*
 * Lets links inside the rows of an HtcListView respond to touches by passing each touch to the
 * shared MyLinkMovementMethod instance with this listener's highlight colours. For every event it
 * finds the row under the point and collects the row's text views, either the row itself or all
 * its descendants. A down goes to the first spannable text view whose text area contains the
 * point. Later events go to the view that took the down (MyLinkMovementMethod.sDownView), or to
 * the first spannable text view when that view is not in this row. The event location is rewritten
 * into the text view's coordinates for the call and restored afterwards.
 */
package com.htc.htctwitter.ui;

import android.graphics.Rect;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.htc.widget.HtcListView;

import java.util.ArrayList;
import java.util.List;

public class ListViewTouchListener implements View.OnTouchListener{
	private int mForegroundColor;
	private int mBackgroundColor;
	
	public ListViewTouchListener()
	{
		// Defaults are opaque white text on an opaque green highlight.
		this(0xffffffff, 0xff00ff00);
	}
	public ListViewTouchListener(int fgcolor, int bgcolor)
	{
		mForegroundColor =  fgcolor;
		mBackgroundColor = bgcolor;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (!(v instanceof HtcListView)) {
			return false;
		} else {
			float touchX = event.getX();
			float touchY = event.getY();
			// Adds the list's scroll offset to the touch point before it is compared with child
			// positions.
			float x = touchX + v.getScrollX();
			float y = touchY + v.getScrollY();

			HtcListView list = (HtcListView) v;
			// pointToPosition returns an adapter position; subtracting the first visible position
			// gives the child index, e.g. position 12 with first visible 10 is child 2.
			int listPos = list.pointToPosition((int)touchX, (int)touchY);
			int firstVisible = list.getFirstVisiblePosition();
			listPos -= firstVisible;
			View itemView = list.getChildAt(listPos);
			// A touch between rows gives an invalid position and so no child; the list then
			// handles the event itself.
			if (itemView == null) {
				return false;
			}

			List<TextView> tvs = null;
			if(itemView instanceof TextView)
			{
				tvs = new ArrayList<TextView>();
				tvs.add((TextView)itemView);
			}
			else if(itemView instanceof ViewGroup)
			{
				tvs = findAllTextView((ViewGroup)itemView);
			}
			if(tvs != null && tvs.size() > 0)
			{
				for(TextView tv : tvs)
				{
					// Only spannable text with a layout can carry clickable spans that the
					// movement method can find.
					if(tv.getText() instanceof Spannable && tv.getLayout() != null)
					{
						Spannable buff = (Spannable)tv.getText();
						// Converts the touch point to row coordinates.
						float rowX =  x - itemView.getLeft();
						float rowY =  y - itemView.getTop();
						boolean hit = false;
						Rect rect = new Rect();
						// getHitRect gives bounds in the parent's coordinates; the loop below adds
						// each ancestor's left and top up to the row, so the rect ends in row
						// coordinates.
						tv.getHitRect(rect);
						
						// A row that is itself the text view is already in item-view coordinates.
						ViewParent parentView = tv == itemView ? null : tv.getParent();
						if (tv == itemView) rect.offsetTo(0, 0);
						while(parentView != itemView && parentView instanceof View)
						{
							View parent = (View)parentView;
							rect.left += parent.getLeft();
							rect.right += parent.getLeft();
							rect.top += parent.getTop();
							rect.bottom += parent.getTop();
							parentView = parentView.getParent();
						}
						
						// Shrinks the rect to the text area, so a down on the padding or a
						// compound drawable does not count as a hit.
						rect.left += tv.getTotalPaddingLeft(); 
						rect.top += tv.getTotalPaddingTop();    	
						rect.right -= tv.getTotalPaddingRight();
						rect.bottom -= tv.getTotalPaddingBottom(); 
						// Events after the down skip the hit test and go to the view that took the
						// down when it is in this row; the movement method cancels them if this is
						// not that view.
						if(event.getAction() != MotionEvent.ACTION_DOWN
								&& (tv == MyLinkMovementMethod.sDownView || !tvs.contains(MyLinkMovementMethod.sDownView)))
						{
							// The movement method takes view coordinates and removes the padding.
							event.setLocation(rowX - rect.left + tv.getTotalPaddingLeft(), rowY - rect.top + tv.getTotalPaddingTop());
							hit = MyLinkMovementMethod.getInstance(mForegroundColor, mBackgroundColor).onTouchEvent(tv, buff, event);
							// The same MotionEvent goes on to the list after this listener, so its
							// original location must be put back.
							event.setLocation(touchX, touchY);
							return hit;
						}
						// A down that misses this text area moves on to the next text view in the
						// row.
						if (event.getAction() == MotionEvent.ACTION_DOWN && rect.contains((int)rowX, (int)rowY)) {
							event.setLocation(rowX - rect.left + tv.getTotalPaddingLeft(), rowY - rect.top + tv.getTotalPaddingTop());
							hit = MyLinkMovementMethod.getInstance(mForegroundColor, mBackgroundColor).onTouchEvent(tv, buff, event);
							event.setLocation(touchX, touchY);
							return hit;
						}
					}
				}
				// No text view took the event, so false lets the list handle it normally.
				tvs.clear();
			}						
			return false;
		}
	}

	/**
	 * Collects text views depth first in child order, descending into nested groups; a group with
	 * no text views gives an empty list.
	 */
	private static List<TextView> findAllTextView(ViewGroup viewGroup)
	{
		int childCount = viewGroup.getChildCount();
		ArrayList<TextView> tvs = new ArrayList<TextView>();
		for(int i = 0;i<childCount;i++)
		{
			View view = viewGroup.getChildAt(i);
			if( view instanceof TextView)
				tvs.add((TextView)view);
			else if(view instanceof ViewGroup)
				tvs.addAll(findAllTextView((ViewGroup)view));
		}
		return tvs;
	}
	
}
