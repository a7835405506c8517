/*
 * Specializes `TweetUserActivity` for followed accounts: it syncs friends only, keeps rows
 * matching `friend = 1` and pages with `TwitterUtil.getNextFriendCursor`.
 */
package com.htc.htctwitter;

import android.view.View;

import com.htc.widget.HtcAdapterView;

public class TweetFollowing extends TweetUserActivity{ 
	
    static final String TAG = "TweetFollowing";

	@Override
	public boolean syncFriend() {
		return true;
	}

	@Override
	public boolean syncFollower() {
		return false;
	}

	@Override
	public String getTitleString() {
		return getString(R.string.following);
	}

	@Override
	public String getConstraint() {
		return "friend = 1"; 
	}
	
	@Override
	public int getEmptyStringResource() {
		return R.string.no_followings;
	}

	@Override
	public String getNextCursor() {
		return TwitterUtil.getNextFriendCursor(this);		
	}

	@Override
	public boolean handleLongClick(HtcAdapterView<?> parent, View v, int position,
			long id) {
		// Returning false leaves the long press unhandled, and no options dialog appears.
		return false;
	}

}
