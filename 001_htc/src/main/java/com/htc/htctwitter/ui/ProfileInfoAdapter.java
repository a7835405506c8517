/*
 * Shows a list of text lines, one TextView per row, with web URLs turned into links in the
 * link_text colour. Data comes only through updateList, and a null list keeps the current one. The
 * row text views are made not focusable. release drops the context, inflater and list.
 */
package com.htc.htctwitter.ui;

import android.content.Context;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.htc.htctwitter.R;
import com.htc.widget.HtcListItemSeparable;

import java.util.ArrayList;
import java.util.List;

public class ProfileInfoAdapter extends BaseAdapter {
	
	private static final String TAG = "ProfileAdapter";
	
	Context mContext;
	LayoutInflater mInflater;
	/**
	 * Starts empty so that getCount works before the first updateList.
	 */
	List<CharSequence> mInfoList = new ArrayList<CharSequence>();
	Handler mHandler;
	
	public ProfileInfoAdapter(Context context)
	{
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}
	/**
	 * update info list and notify UI
	 * @param list
	 */
	public void updateList(List<CharSequence> list)
	{
		if(list != null)
			mInfoList = list;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return mInfoList.size();
	}

	@Override
	public CharSequence getItem(int position) {
		return (mInfoList == null || mInfoList.size() == 0) ? null : mInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return (mInfoList == null || mInfoList.size() == 0) ? -1 : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		if(convertView == null)
		{
			convertView = mInflater.inflate(33751067, null);
			holder = new ViewHolder();
			holder.info = (TextView) convertView.findViewById(34406553);
			// The autolink mask takes effect on later setText calls, so links are found when each
			// row's text is set below.
			holder.info.setAutoLinkMask(Linkify.WEB_URLS);
			holder.info.setLinkTextColor(mContext.getResources().getColor(R.color.link_text));
			holder.info.setTextColor(mContext.getResources().getColor(34013240));
			// Both focus flags are turned off, so the text view cannot take focus in touch mode or
			// by keys.
			holder.info.setFocusable(false);
			holder.info.setFocusableInTouchMode(false);
		}
		else
			holder = (ViewHolder) convertView.getTag();
		
		// Reused rows keep their holder's settings and only get new text.
		holder.info.setText(getItem(position));
		
		convertView.setTag(holder);
		return convertView;
	} 
	
    /**method public void release()
     * release 
     */
     public void release()
     {
     	mContext = null;
         mInflater = null;
         if(mInfoList != null)
         {
         	mInfoList.clear();
         	mInfoList = null;
         }
     }
     
     /**
      * Same separator flags as the people rows; with no setter called, a row draws on itself and
      * does not separate.
      */
     class ViewHolder implements HtcListItemSeparable
     {

    	 TextView info;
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
}
