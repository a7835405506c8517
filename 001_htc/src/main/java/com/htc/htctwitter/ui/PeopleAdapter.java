/*
 * Lists Twitter users from a list passed to updateList, showing each user's profile image and
 * screen name with the current search keyword highlighted. The cursor passed to the constructor or
 * changeCursor feeds only the alphabet section indexer; row count, items and ids come from
 * userList. In group mode each row separates from the next unless both screen names start with the
 * same letter, ignoring case. release frees the placeholder icon and drops the list, handler,
 * context, inflater and builder.
 */
package com.htc.htctwitter.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.htc.graphics.drawable.UrlDrawable;
import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.widget.HtcAlphabetIndexer;
import com.htc.widget.HtcListItemSeparable;

import java.util.ArrayList;
import java.util.List;

public class PeopleAdapter  extends SimpleCursorAdapter implements SectionIndexer {
	private String TAG = "PeopleAdapter";
	
	Context mContext;
	LayoutInflater mInflater;
	List<TwitterApiWrapper.User> userList;
	Handler mHandler;
	private Bitmap mIcon;
	private int mWordColIndex;
	private AlphabetIndexer mIndexer;
	SpannableStringBuilder builder;
	String keyword;
	boolean mGroup = false;
	
	public PeopleAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, Handler handler, boolean bGroup) {
		super(context, layout, c, from, to);
		// The first from column names the indexed column; getColumnIndexOrThrow throws if it is
		// missing, and the cursor must not be null.
		mWordColIndex = c.getColumnIndexOrThrow(from[0]);
		mIndexer = new HtcAlphabetIndexer(
				context,
				c,
				mWordColIndex);
		userList = new ArrayList<TwitterApiWrapper.User>();
		mHandler = handler;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		// mIcon is the placeholder bitmap, and its size fixes the size of every profile image
		// below.
		mIcon =  BitmapFactory.decodeResource(context.getResources(), 33685930);
		builder = new SpannableStringBuilder();
		mGroup = bGroup;
	}
	/**
	 * update user list and search keyword, and notify UI
	 * @param list
	 * @param keyword
	 */
	public void updateList(List<TwitterApiWrapper.User> list, String keyword)
	{
		// A null list keeps the previous list, while the keyword is always replaced and must not
		// be null by the time rows are drawn.
		if(list != null)
			userList = list;
		this.keyword = keyword;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return userList.size();
	}

	@Override
	public TwitterApiWrapper.User getItem(int position) {
		// position is not range-checked; an empty list gives null.
		return userList == null||userList.size() == 0 ? null : userList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return userList == null||userList.size() == 0 ? -1 : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		TwitterApiWrapper.User user = getItem(position);
		ViewHolder holder;
		// A new row gets a new holder; both paths store the holder as the row's tag below.
		if(convertView == null)
		{
			convertView = mInflater.inflate(33751106, null, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(34406549);
			holder.name = (TextView) convertView.findViewById(34406553);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		if(mGroup)
		{
			// Separate by default; e.g. "alice" followed by "Adam" share "a", so no separator is
			// drawn under alice, and the last row always separates.
			holder.setShouldSeparate(true);
			if(position != getCount()-1)
			{
				TwitterApiWrapper.User nextUser = getItem(position+1);
				if(nextUser.getScreenName().substring(0,1).equalsIgnoreCase(user.getScreenName().substring(0,1)))
				{
					holder.setShouldSeparate(false);
				}
				
			}
		}
		convertView.setTag(holder);
		
		// The image is forced to the placeholder's size, shows the placeholder first and is
		// written to disk once loaded.
		UrlDrawable.Options options = new UrlDrawable.Options();
		options.forceDim = new UrlDrawable.Dimension(mIcon.getWidth(), mIcon.getHeight());
		options.defaultBitmap = mIcon;
		options.writeDisk = true;
		UrlDrawable d = new UrlDrawable(mContext, user.profileImageUrl.toString(), options);
		holder.icon.setImageDrawable(d); 

		// One builder is shared by all rows, so it is locked, cleared and refilled for each row.
		synchronized(builder)
		{
		    builder.clear();
		    builder.append(user.screenName);
			if(keyword.length() > 0)
			{
				// The keyword match is drawn white on green.
				BackgroundColorSpan bSpan = new BackgroundColorSpan(0xff7fb118);
				ForegroundColorSpan fSpan = new ForegroundColorSpan(0xffffffff);

				String wholeName = builder.toString().toLowerCase();
				// Both sides are lowercased for a case-insensitive search; no match gives -1 and
				// no spans.
				int idx = wholeName.indexOf(keyword.toLowerCase());
				Log.d(TAG, "wholeName = " + wholeName);
				Log.d(TAG, "keyword idx " + keyword + " " + idx);
				// prefer a match that starts right after '['
				if( (idx > 0) && (wholeName.charAt(idx-1) != '[') )
				{
					// For example "abo [bob]" with "bo": the first match is at 1 after 'a', so
					// "[bo" is found at 4 and the highlight starts at 5; a match at 0, or one in a name
					// with no "[bo", is kept.
					String regexKeyword = "[" + keyword.toLowerCase();
					int bracketed = wholeName.indexOf(regexKeyword);
					if (bracketed >= 0)
						idx = bracketed + 1;
				}
				if(idx >= 0)
				{
				    // The spans cover keyword.length() characters from idx.
				    builder.setSpan(fSpan, idx, idx + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				    builder.setSpan(bSpan, idx, idx + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}		
		// subSequence gives a separate copy with its spans, so the text view does not share the
		// builder that the next row clears.
		holder.name.setText(builder.subSequence(0, builder.length()));

		return convertView;
	} 
	
    /**method public void release()
     * release
     */
     public void release()
     {
     	// The recycled icon and the nulled list and builder must not be used by getView
     	// afterwards.
     	if(mIcon != null)
     	{
     		mIcon.recycle();
     		mIcon = null;
     	}
     	if(userList != null)
     	{
     		userList.clear();
     		userList = null;
     	}
     	mHandler = null;
         mContext = null;
         mInflater = null;
         builder = null;
     }
     
     /**
      * Holds a row's views and the separator flags read by the list; shouldSeparate ignores the
      * next item and returns the flag set in getView.
      */
     class ViewHolder implements HtcListItemSeparable 
    {
		ImageView icon;
		TextView name;
        // for HtcListItemSeparable
        View topSeparator;
        View bottomSeparator;
        boolean shouldDrawOnThis = true;
        boolean shouldSeparate = false;
        
		@Override
		public void setShouldDrawOnThis(boolean bool) {
			shouldDrawOnThis = bool;
		}
		
		@Override
		public void setShouldSeparate(boolean bool) {
			shouldSeparate = bool;
		}
		
		@Override
		public boolean shouldDrawOnThis() {
			return shouldDrawOnThis;
		}
		
		@Override
		public boolean shouldSeparate(Object next) {
			return shouldSeparate;
		}
    }
     
     
 	/**
 	 * Sections come from the cursor's indexed column, not from userList.
 	 */
 	public int getPositionForSection(int section) {
        return mIndexer.getPositionForSection(section);
    }

    public int getSectionForPosition(int position) {
        return mIndexer.getSectionForPosition(position);
    }

    public Object[] getSections() {
        return mIndexer.getSections();
    }
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        // A null cursor leaves the indexer on its previous cursor.
        if (cursor != null) {
            updateIndexer(cursor);
        }
    }
    
    private void updateIndexer(Cursor cursor) {
        // Builds an indexer on the stored column index if none exists; otherwise it points the
        // current one at the new cursor.
        if (mIndexer == null) {
            mIndexer = new HtcAlphabetIndexer(
                    mContext, 
                    cursor,
                    mWordColIndex);
        } else {
            mIndexer.setCursor(cursor);
        }
    }
    
}
