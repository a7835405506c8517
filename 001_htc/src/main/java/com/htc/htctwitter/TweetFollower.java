/*
 * Specializes `TweetUserActivity` for followers: it syncs followers only, keeps rows matching
 * `follower = 1` and takes paging from `TwitterUtil.getNextFollowerCursor`. A long press offers a
 * single send-DM option.
 */
package com.htc.htctwitter;

import android.view.View;

import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;

public class TweetFollower extends TweetUserActivity{ 
	
    static final String TAG = "TweetFollower";

	@Override
	public boolean syncFriend() {
		return false;
	}

	@Override
	public boolean syncFollower() {
		return true;
	}

	@Override
	public String getTitleString() {
		return getString(R.string.follower);
	}

	@Override
	public String getConstraint() {
		return "follower = 1";
	}

	@Override
	public int getEmptyStringResource() {
		return R.string.no_followers;
	}

	@Override
	public String getNextCursor() {
		return TwitterUtil.getNextFollowerCursor(this);
	}

	@Override
	public boolean handleLongClick(HtcAdapterView<?> parent, View v, int position,
			long id) {
		HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
		builder.setTitle(R.string.options);
		// The pressed user is stored before the dialog opens, so this activity, as the item
		// listener, knows whom the option targets.
		mCurrentUser = mAdapter.getItem(position);
		options = new String[1];
		options[0] = getString(R.string.send_dm);
		builder.setItems(options, TweetFollower.this);
		// The dialog opens only while the window has focus, but true is returned either way, so
		// the long press counts as handled.
		if (hasWindowFocus()) {
			builder.show();
		}
		return true;
	}

}
