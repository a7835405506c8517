/*
 * Runs a profile tab. A uiHandler message picks the tab's adapter on first use and calls load,
 * whose worker fetches the user and the follow state. For the tweet tab it also fetches the next
 * page older than the last shown tweet, then posts showUser to fill the header and the list.
 * Paging goes on through onScrollToEnd while the last page was full. Follow, unfollow and profile
 * image changes run on workers and then call showTweets. onCreate must run before any uiHandler
 * message, and profileImage and mDefaultBitmap must be set before showUser.
 */
package com.htc.htctwitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.app.HtcProgressDialog;
import com.htc.graphics.drawable.UrlDrawable;
import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.htctwitter.misc.TwitterException;
import com.htc.htctwitter.ui.ListViewTouchListener;
import com.htc.htctwitter.ui.ProfileInfoAdapter;
import com.htc.htctwitter.ui.TweetAdapter;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the two profile tabs (ProfileInfoActivity, ProfileRecentTweetActivity) that
 * TwitterProfileTab hosts. It loads the user named by the extras "com.twidroid.theusername" and
 * "com.twidroid.theuserid" (users/show) and shows either the information lines or the user's
 * recent tweets, a page at a time as the list scrolls to its end. The menu follows or unfollows
 * the user, or, on your own profile, changes the profile image to a camera shot or a gallery
 * picture. The network work runs on worker threads, and the results come back through uiHandler.
 */
public abstract class TweetProfileActivity extends TwidroidActivity implements TweetAdapter.onScrollToEndListener {

	/** The uiHandler message that loads the information; 1004 loads the recent tweets. */
	static final int MSG_LOAD_INFO = 1000;

	/**
	 * Dialog ids for myShowDialog; DIALOG_PROGRESS comes from the base class.
	 */
	static final int DIALOG_SELECTPHOTO = 301;
	static final int DIALOG_UPLOAD = 304;

	/** The picture comes back to the tab host, which hands it on to the current tab. */
	static final int REQUEST_CAMERA = 106;
	static final int REQUEST_GALLERY = 107;

	/**
	 * Only one of these menu items is shown at a time, chosen in onPrepareOptionsMenu.
	 */
	static final int MENU_FOLLOW = 8;
	static final int MENU_UNFOLLOW = 9;
	static final int MENU_PROFILE_IMAGE = 10;

	String username;
	/**
	 * Sent to users/show only when username is null.
	 */
	long mUserId;
	/** The user last loaded, with isFriend telling whether you follow them; null before. */
	TwitterApiWrapper.User mUser;
	ImageView profileImage;
	/**
	 * Gives its size to the loaded avatar and a rounded copy as the UrlDrawable's default bitmap,
	 * so it must be set before a user with a profile image is shown.
	 */
	Bitmap mDefaultBitmap;
	/** Constants.TAB_PROFILE_INFO or TAB_PROFILE_RECENT_TWEET. */
	int mTab;
	/** The recent tweets shown so far, oldest last. */
	List<TwitterApiWrapper.Tweet> tweets;
	/** The next load of recent tweets starts again from the newest instead of adding older ones. */
	boolean clearTweetList;
	/** The last page of recent tweets was full, so older ones may follow. */
	boolean mHasMoreTweets;
	ProfileInfoAdapter mInfoAdapter;

	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Before the first load the title shows the bare username, which is null when only an
			// id was given.
			if (mUser == null) {
				((TextView) findViewById(R.id.title)).setText(username);
			}
			// The adapter is set only once; later messages just load again.
			if (listView.getAdapter() == null) {
				if (msg.what == MSG_LOAD_INFO) {
					listView.setAdapter(mInfoAdapter);
				} else {
					listView.setAdapter(tweetAdapter);
					// As the scroll listener, tweetAdapter is where the end of the list is noticed
					// and onScrollToEnd is called.
					listView.setOnScrollListener(tweetAdapter);
					listView.setOnItemClickListener(tweetAdapter);
					listView.setOnItemLongClickListener(tweetAdapter);
				}
			}
			// Any message other than MSG_LOAD_INFO loads tweets.
			load(msg.what == MSG_LOAD_INFO);
		}
	};

	protected abstract void showTweets();

	protected abstract int getEmptyTextResource();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.tweet_profile);

		listView = (HtcListView) findViewById(R.id.listView);
		listView.setTopBorderHeight(0);
		listView.setOnTouchListener(new ListViewTouchListener(-1, getHighlineColor(this)));
		((TextView) findViewById(R.id.empty)).setText(getEmptyTextResource());
		listView.setEmptyView(findViewById(R.id.emptyView));

		mInfoAdapter = new ProfileInfoAdapter(this);
		// Both adapters are built up front; the first uiHandler message decides which one the list
		// shows.
		tweetAdapter = new TweetAdapter(this, mHandler);
		tweetAdapter.setDialogOnClickListener(getDialogOnClickListener());
		tweetAdapter.setLoadMoreType(LOAD_MORE_PROFILE);
		tweetAdapter.setOnScrollToEndListener(this);
	}

	void setSubTitle(int resId) {
		((TextView) findViewById(R.id.subtitle)).setText(resId);
	}

	/** The framework's default avatar. */
	void setDefaultBitmap() {
		mDefaultBitmap = BitmapFactory.decodeResource(getResources(), 33685930);
	}

	boolean isMe(TwitterApiWrapper.User user) {
		// Case is ignored; the result is false with no account or no screen name.
		return account != null && user.screenName != null && user.screenName.equalsIgnoreCase(account.getUsername());
	}

	/**
	 * On a worker thread: the user (again for the information and for a fresh list of tweets) and
	 * whether you follow them, then the information lines or the next page of recent tweets.
	 */
	void load(final boolean info) {
		// A load is fresh when asked through clearTweetList or when no tweets are held yet.
		final boolean fresh = clearTweetList || tweets == null || tweets.isEmpty();
		// One below the oldest shown id, so that tweet is not fetched twice: a last id of 5000
		// gives 4999. A fresh load passes 0.
		final long maxId = fresh ? 0 : tweets.get(tweets.size() - 1).id - 1;
		new Thread() {
			public void run() {
				try {
					TwitterApiWrapper api = capi.getApi();
					TwitterApiWrapper.User user = mUser;
					// The user is fetched again for the info tab and for fresh lists; paging
					// reuses mUser.
					if (info || fresh || user == null) {
						// A numeric id is sent as text when no name was given.
						user = api.show(username != null ? username : String.valueOf(mUserId));
						// Your own profile is never counted as followed, and the friendship call
						// is skipped for it.
						user.isFriend = !isMe(user) && api.isFriendship(account.getUsername(), user.screenName);
					}
					final TwitterApiWrapper.User shown = user;
					// The info tab asks for no tweets, and the null page tells showUser to draw
					// the information lines.
					final List<TwitterApiWrapper.Tweet> page = info ? null
							: api.getUserTimeline(user.screenName, LOAD_MORE_NUMBER, maxId);
					// The list shows the author as the stored tweets carry it.
					for (int i = 0; page != null && i < page.size(); i++) {
						TwitterApiWrapper.Tweet t = page.get(i);
						t.sender_id = user.id;
						t.user_name = user.name;
						t.user_screenname = user.screenName;
						t.user_avatar = user.profileImageUrl == null ? null : user.profileImageUrl.toString();
					}
					// The result reaches the views on the main thread through uiHandler.post.
					uiHandler.post(new Runnable() {
						public void run() {
							showUser(shown, fresh, page);
						}
					});
				} catch (TwitterException e) {
					showError(DIALOG_PROGRESS, e);
				}
			}
		}.start();
	}

	void showUser(TwitterApiWrapper.User user, boolean fresh, List<TwitterApiWrapper.Tweet> page) {
		// Closes the loading dialog whichever tab loaded.
		dismissDialogCatchException(DIALOG_PROGRESS);
		mUser = user;
		((TextView) findViewById(R.id.title)).setText(TextUtils.isEmpty(user.name) ? user.screenName : user.name);
		if (user.profileImageUrl != null) {
			UrlDrawable.Options options = new UrlDrawable.Options();
			options.forceDim = new UrlDrawable.Dimension(mDefaultBitmap.getWidth(), mDefaultBitmap.getHeight());
			options.defaultBitmap = UrlDrawable.roundifyBitmap(getApplicationContext(), mDefaultBitmap, false);
			profileImage.setImageDrawable(new UrlDrawable(this, user.profileImageUrl.toString(), options));
		}
		if (page == null) {
			List<CharSequence> lines = new ArrayList<CharSequence>();
			// In order: @name, then the description, location and website when present, then the
			// following and follower counts. A user with only a location gives four lines.
			lines.add("@" + user.screenName);
			if (!TextUtils.isEmpty(user.description)) {
				lines.add(user.description);
			}
			if (!TextUtils.isEmpty(user.location)) {
				lines.add(user.location);
			}
			if (user.website != null) {
				lines.add(user.website.toString());
			}
			lines.add(getString(R.string.following) + ": " + user.friends_count);
			lines.add(getString(R.string.follower) + ": " + user.followers_count);
			mInfoAdapter.updateList(lines);
		} else {
			if (fresh) {
				// A fresh load starts a new list and clears the reload flag.
				tweets = new ArrayList<TwitterApiWrapper.Tweet>();
				clearTweetList = false;
			}
			tweets.addAll(page);
			// A full page means older tweets may exist, and a short page stops paging. If
			// LOAD_MORE_NUMBER were 20, a page of 20 keeps paging on and a page of 12 ends it.
			mHasMoreTweets = page.size() >= LOAD_MORE_NUMBER;
			// The adapter puts its day separators into the list it is given.
			tweetAdapter.updateListGroupByTime(new ArrayList<TwitterApiWrapper.Tweet>(tweets), false, account);
		}
	}

	void showError(int dialogId, TwitterException e) {
		dismissDialogCatchException(dialogId);
		displayError(e);
	}

	public boolean hasMoreTweet() {
		return mHasMoreTweets;
	}

	public void onScrollToEnd() {
		// Passes false, so whether the list restarts depends on clearTweetList and the tweets
		// held.
		load(false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt at every opening, since the follow state and the loaded user can change.
		menu.clear();
		// No items until a user is loaded.
		if (mUser != null) {
			if (isMe(mUser)) {
				menu.add(0, MENU_PROFILE_IMAGE, 0, R.string.update_profile_image).setIcon(
						R.drawable.icon_menu_update_profile_image);
			} else if (mUser.isFriend) {
				menu.add(0, MENU_UNFOLLOW, 0, R.string.unfollow).setIcon(R.drawable.icon_menu_unfollow_one_person);
			} else {
				menu.add(0, MENU_FOLLOW, 0, R.string.follow).setIcon(R.drawable.icon_menu_follow_one_person);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_FOLLOW:
		case MENU_UNFOLLOW:
			// One method serves both items; the item id picks the call.
			follow(item.getItemId() == MENU_FOLLOW);
			return true;
		case MENU_PROFILE_IMAGE:
			myShowDialog(DIALOG_SELECTPHOTO);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Follows or unfollows the user on a worker thread, then loads the tab again. */
	void follow(final boolean follow) {
		myShowDialog(DIALOG_PROGRESS);
		// The name is read on the UI thread before the worker starts.
		final String name = mUser.screenName;
		new Thread() {
			public void run() {
				try {
					if (follow) {
						capi.getApi().befriend(name);
					} else {
						capi.getApi().breakFriendship(name);
					}
					uiHandler.post(new Runnable() {
						public void run() {
							showTweets();
						}
					});
				} catch (TwitterException e) {
					showError(DIALOG_PROGRESS, e);
				}
			}
		}.start();
	}

	/** A tab's activity has the host start the picker, as the host gets the result. */
	private Activity host() {
		// Inside the tab host getParent is the host; on its own the activity starts the picker
		// itself.
		return getParent() != null ? getParent() : this;
	}

	/** The camera answers with a small picture in the extra "data", the size of a profile image. */
	public void startcamera() {
		host().startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
	}

	public void startgallerypicker() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		host().startActivityForResult(intent, REQUEST_GALLERY);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, or a result without data, does nothing.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		// A camera answer without the bitmap is ignored.
		if (requestCode == REQUEST_CAMERA && data.getParcelableExtra("data") != null) {
			updateProfileImage((Bitmap) data.getParcelableExtra("data"), null);
		} else if (requestCode == REQUEST_GALLERY && data.getData() != null) {
			updateProfileImage(null, data.getData().toString());
		}
	}

	/** Uploads the bitmap, or the picture at the content: URI or path, then loads the tab again. */
	void updateProfileImage(final Bitmap bitmap, final String imageFile) {
		// This dialog cannot be cancelled, so it stays up until the worker ends.
		myShowDialog(DIALOG_UPLOAD);
		new Thread() {
			public void run() {
				try {
					if (bitmap != null) {
						capi.getApi().updateProfileImage(bitmap);
					} else {
						capi.getApi().updateProfileImage(TweetProfileActivity.this, imageFile);
					}
					uiHandler.post(new Runnable() {
						public void run() {
							dismissDialogCatchException(DIALOG_UPLOAD);
							Toast.makeText(TweetProfileActivity.this, R.string.profile_image_updated,
									Toast.LENGTH_SHORT).show();
							showTweets();
						}
					});
				} catch (TwitterException e) {
					showError(DIALOG_UPLOAD, e);
				} catch (Exception e) {
					// Any other exception is wrapped so showError always takes one type.
					showError(DIALOG_UPLOAD, new TwitterException(e));
				}
			}
		}.start();
	}

	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_PROGRESS:
			// Leaving the loading closes the profile.
			HtcProgressDialog loading = new HtcProgressDialog(this);
			loading.setMessage(getText(R.string.please_wait));
			loading.setIndeterminate(true);
			loading.setCancelable(true);
			loading.setOnCancelListener(new TweetProfileCancelListener(this));
			return loading;
		case DIALOG_UPLOAD:
			HtcProgressDialog upload = new HtcProgressDialog(this);
			upload.setMessage(getText(R.string.uploading_profile_image));
			upload.setIndeterminate(true);
			// Unlike the loading dialog it cannot be cancelled; it closes only through
			// dismissDialogCatchException.
			upload.setCancelable(false);
			return upload;
		case DIALOG_SELECTPHOTO:
			return new HtcAlertDialog.Builder(this).setTitle(R.string.update_profile_image)
					.setItems(new CharSequence[] { getText(R.string.from_camera), getText(R.string.from_album) },
							new TweetProfilePhotoSourceListener(this)).create();
		}
		return super.onCreateDialog(id);
	}
}
