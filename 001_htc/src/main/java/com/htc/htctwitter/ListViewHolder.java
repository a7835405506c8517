/*
 * Wires a tweet list to its adapter with a non-selectable refresh header and an empty view, and
 * shows a refreshing state with an animated icon in whichever of the two is visible.
 * startAnimation posts a delayed start tagged with this holder as the token. stopAnimation cancels
 * that pending start when stop is set; then, on the handler, it fills in the refresh time and the
 * newest tweet's date, stops the animation and restores the empty text. The list, adapter and
 * handler all come from the activity, so every post runs on its handler's thread.
 */
package com.htc.htctwitter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.htctwitter.ui.ListViewTouchListener;
import com.htc.htctwitter.ui.TweetAdapter;
import com.htc.widget.HtcListItemSeparable;
import com.htc.widget.HtcListView;

import java.util.Date;

public class ListViewHolder {
	Context mContext;
	HtcListView  listView ;
	private TweetAdapter  tweetAdapter ;
	Handler mHandler;
	TextView emptytext = null ;
	CharSequence mOldText = null ;
    private boolean mIsBuzz ;
    View emptyView;
    View syncView;
    private String mDateFormat;
	public ListViewHolder(TwidroidActivity activity,View v){
	    mContext = activity;
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		listView = activity.listView;
	    
		syncView = mInflater.inflate(R.layout.line_refresh, listView,false );
		syncView.setTag(new Separable());
		tweetAdapter = activity.tweetAdapter ; 
		emptyView = v;
		mHandler = activity.mHandler;
		// The empty text is saved and blanked so nothing shows until a refresh stops; showStopped
		// puts it back.
		emptytext = (TextView)v.findViewById(R.id.empty);
        mOldText = emptytext.getText();
        emptytext.setText("");
        mIsBuzz = false;
        if(mIsBuzz){
            SetTextsize(syncView);
        }
	}
	
	/**
	 * Sizes are 11 raw pixels, not scaled units, so they do not follow screen density.
	 */
	private void SetTextsize(View v) {
        TextView now_date = (TextView) v.findViewById(R.id.date);
        TextView refresh_time = (TextView) v.findViewById(R.id.refresh_time);
        now_date.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11);
        refresh_time.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11);
    }
	
	public void init(){
		listView.setOnTouchListener (new ListViewTouchListener (-1,TwidroidActivity.getHighlineColor(mContext)));
		listView.setOnItemClickListener(tweetAdapter );
		listView.setOnItemLongClickListener(tweetAdapter );
		// Added with no data object and as not selectable, so taps on the header do nothing.
		listView.addHeaderView(syncView, null, false);
		syncView.setFocusable(false);
		listView .setAdapter(tweetAdapter);
		listView.setEmptyView(emptyView);
		listView.setTopBorderHeight(0);
		listView.setSelectionAfterHeaderView();
        listView.setSelection(0);
	    listView.setFocusableInTouchMode(false);	

	}
	
	class Separable implements  HtcListItemSeparable{
		@Override
		public boolean shouldDrawOnThis() {return false;}

		@Override
		public boolean shouldSeparate(Object next) {
			return true;
		}
	}
	
	public void startAnimation() {
	    Log.d("Start", "anim");
	    final View v ; 
	    // The view on show gets the animation: the empty view when the adapter is null or has no
	    // rows, else the header. Both layouts must hold refresh_time and updating_icon, and the
	    // icon's background must be an AnimationDrawable.
	    if (tweetAdapter == null || tweetAdapter.isEmpty()) {
	        v = emptyView ;
	    }else {
	        v = syncView;
	    }
	    final TextView time = (TextView) v.findViewById(R.id.refresh_time);
	    final ImageView img = (ImageView) v.findViewById(R.id.updating_icon);
	    final AnimationDrawable mAnim = (AnimationDrawable) img.getBackground();
	    if (!mAnim.isRunning()) {
	        // Starts after 300 ms, and only if the animation is not already running; a stop before
	        // then cancels it.
	        mHandler.postAtTime(new Runnable() {
	            @Override
	            public void run() {
				    emptytext.setText(R.string.kill_time);
	                time.setText(R.string.refreshing);
	                img.setVisibility(View.VISIBLE);
	                mAnim.start();
	            }
	        }, this, SystemClock.uptimeMillis() + 300);
	    }
	}
	
	public void stopAnimation(final long time, final boolean stop) {
	    if (stop) {
	        mHandler.removeCallbacksAndMessages(this);
	    }
	    // Runs after the list that the adapter was just handed (posted to the same thread) is in
	    // place, so that the header, not the empty view, shows the time of a list's first load.
	    mHandler.post(new Runnable() {
	        public void run() {
	            showStopped(time, stop);
	        }
	    });
	}

	private void showStopped(long time, final boolean stop) {
	    final String mHeaderDate ;
	    View v ; 
	    // With no rows the date is cleared; otherwise the header date is the first item's
	    // createdAt, or the current time if that item is null, formatted with the system date
	    // pattern.
	    if (tweetAdapter == null || tweetAdapter.isEmpty()) {
	        v = emptyView ;
	        mHeaderDate = null;
	    }else {
    	    final TwitterApiWrapper.Tweet newest = tweetAdapter.getItem(0) ; 
    	    v = syncView;
    	    if (newest != null) {
    	        mHeaderDate = DateFormat.format(getDateFormat(), newest.createdAt).toString();
    	    }	else {
    	        mHeaderDate = DateFormat.format(getDateFormat(), System.currentTimeMillis()).toString();
    	    }
	    }
	    final ImageView img = (ImageView) v.findViewById(R.id.updating_icon);
	    final AnimationDrawable mAnim = (AnimationDrawable) img.getBackground();
	    final String finishUpdate;
	    // A time of 0 or less leaves the time text empty and hides the icon, so a stop with time 0
	    // shows neither a time nor an icon.
	    if (time > 0) {
	        Date date = new Date(time) ;
	        final java.text.DateFormat timeFormat = DateFormat.getTimeFormat(mContext);
	        finishUpdate = timeFormat.format(date);
	    }
	    else {
	        finishUpdate = "";
	    }
	    
	    final TextView timeText = (TextView) v.findViewById(R.id.refresh_time);
	    final TextView dateText = (TextView) v.findViewById(R.id.date);
            // Posted again, so the view updates run after whatever is already queued on the
            // handler.
            mHandler.post(new Runnable() {
            @Override
            public void run() {
                timeText.setText(finishUpdate);
                if(dateText!=null){
            	    dateText.setText(mHeaderDate);
                }
    	        if("".equals(finishUpdate)) {
                    img.setVisibility(View.INVISIBLE);
                }else {
                    img.setVisibility(View.VISIBLE);
                }
                // Without stop the animation keeps running, and only the adapter is told to
                // redraw.
                if (stop && null != mAnim) {
                    mAnim.stop();
                    emptytext.setText(mOldText);
                } else {
                    tweetAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Reads the system date pattern on each call; when none is set it writes the default pattern
     * back into system settings, so later reads find it.
     */
    private String getDateFormat() {
        mDateFormat= Settings.System.getString(mContext.getContentResolver(), Settings.System.DATE_FORMAT);
        if(TextUtils.isEmpty(mDateFormat)){
            mDateFormat="EE, MMM dd, yyyy";
            Settings.System.putString(mContext.getContentResolver(), Settings.System.DATE_FORMAT, mDateFormat);
        }
        return mDateFormat;
    }
}
