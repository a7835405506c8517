/*
 * Base screen that lists stored users from the content provider, with a search-box header that
 * filters them and a footer that is shown when the list is empty. Subclasses supply the title, the
 * selection that picks which users appear, the empty-list text and long-click handling.
 * setIndexerCursor queries the provider and creates or feeds the PeopleAdapter. refreshList loads
 * the list off the UI thread and posts it back through mHandler, while typing in the search box
 * reloads it synchronously. The Refresh menu starts FriendSyncService, and the static
 * backgroundUpdating flag keeps the progress indicator on across instances.
 */
package com.htc.htctwitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.htctwitter.ui.PeopleAdapter;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListItemSeparable;
import com.htc.widget.HtcListView;
import com.htc.widget.SearchBoxView;

import java.util.List;

/**
 * Also acts as the click listener for option dialogs built from the options array; see onClick.
 */
public abstract class TweetUserActivity extends Activity implements
		DialogInterface.OnClickListener, Constants {

	static final String TAG = "TweetUser";
	/**
	 * Menu item id of the Refresh entry, matched in onOptionsItemSelected.
	 */
	static final int REFRESH_ID = 0;

	PeopleAdapter mAdapter = null;
	boolean mShowMoreView = false;
	/**
	 * Static, so it is shared by every instance; onResume reads it to restore the indicator after
	 * a refresh started from any of these screens.
	 */
	static boolean backgroundUpdating;
	/**
	 * Message text of dialog 1; showErrorDialog sets it before showing that dialog.
	 */
	protected String mErrorMessage = "";
	View mEmptyView;
	/**
	 * True while mEmptyView is attached as a footer; updateFooterView checks it so the footer is
	 * never added or removed twice.
	 */
	boolean mEmptyViewAdded;
	Handler mHandler;
	/**
	 * Labels of the dialog that reports clicks to onClick, in button order, because onClick
	 * indexes this array with whichButton.
	 */
	String[] options;
	/**
	 * Adapter index of the last click or long click, after the header rows have been subtracted.
	 */
	int newposition;

	SearchBoxView mSearchBox;
	TextView mFilterText;
	/**
	 * Owned here: setIndexerCursor closes the previous cursor before it queries a new one.
	 */
	private Cursor mCursor = null;
	InputMethodManager mInputManager;
	ProgressBar mProgressBar;
	HtcListView mListView;
	View mMoreView;

	/**
	 * Must be set before an options dialog offering the send-DM entry is shown, because onClick
	 * reads its screenName.
	 */
	protected TwitterApiWrapper.User mCurrentUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutAssignment();
		setTitle("");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restores the indicator from the shared flag, since a refresh started from another
		// instance may still be running.
		if (backgroundUpdating == true) {
			setIndicator(true);
		} else {
			setIndicator(false);
		}
		// Reloads only when a cached API is available; otherwise the list keeps its previous
		// content.
		if (TwidroidActivity.getCachedApi(this) != null) {
			// Clearing the text also runs FilterTextWatcher, which reloads the unfiltered list.
			if (mFilterText != null)
				mFilterText.setText("");
			setIndexerCursor();
			refreshList();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detach the cursor before release. A null adapter makes refreshList's update skip, even
		// one its worker has already posted.
		if (mAdapter != null) {
			mAdapter.changeCursor(null);
			mAdapter.release();
			mAdapter = null;
		}
		mListView.setAdapter(null);
	}

	private void layoutAssignment() {

		setContentView(R.layout.people_list);

		mInputManager = (InputMethodManager) getBaseContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		mProgressBar = (ProgressBar) findViewById(34406753);

		// Inflated without a parent because it is added below as a list header.
		mSearchBox = (SearchBoxView) (getLayoutInflater().inflate(
				R.layout.search_box, null, false));
		mSearchBox.setTag(new Separable(false, true));

		mSearchBox.setBackgroundResource(33686960);
		View innerView = mSearchBox.getChildAt(0);
		// Clears the inner child's background so only the search box's own background shows.
		innerView.setBackgroundColor(0);
		int padding = (getApplicationContext().getResources()
				.getDimensionPixelOffset(R.dimen.search_box_view_padding));
		mSearchBox.setPadding(padding, 0, padding, 0);

		mEmptyView = getLayoutInflater()
				.inflate(R.layout.empty_user, null, false);
		mEmptyView.setTag(new Separable(false, true));
		((TextView) mEmptyView).setText(34209955);

		mListView = (HtcListView) findViewById(R.id.listView);
		mListView.addHeaderView(mSearchBox);
		// The footer starts attached, which is why mEmptyViewAdded is set to true below.
		mListView.addFooterView(mEmptyView);
		mListView.setTopBorderHeight(0);

		mEmptyViewAdded = true;

		// mHandler must exist before setIndexerCursor, which passes it to the new PeopleAdapter.
		mHandler = new Handler();

		// Creates mAdapter here, so setAdapter below and both click listeners find a non-null
		// adapter.
		setIndexerCursor();

		// List positions include the search box header, so shift them to adapter positions
		mListView
				.setOnItemLongClickListener(new HtcAdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(HtcAdapterView<?> parent,
							View v, int position, long id) {
						newposition = position
								- mListView.getHeaderViewsCount();
						// Index -1 is the search box and an index equal to the count is the
						// footer; both are consumed without action. For example, with one header,
						// list position 1 maps to adapter item 0.
						if (newposition >= 0
								&& newposition < mAdapter.getCount()) {
							return handleLongClick(parent, v, newposition, id);
						} else {
							return true;
						}
					}
				});

		mListView.setOnItemClickListener(new HtcAdapterView.OnItemClickListener() {
			public void onItemClick(HtcAdapterView<?> parent, View v,
					int position, long id) {
				newposition = position - mListView.getHeaderViewsCount();
				// Taps on the header or footer fall outside this range and are ignored.
				if (newposition >= 0 && newposition < mAdapter.getCount()) {
					Intent i = new Intent(TweetUserActivity.this,
							TwitterProfileTab.class);
					i.putExtra("com.twidroid.theusername",
							mAdapter.getItem(newposition).screenName);
					i.putExtra("com.twidroid.theuserid",
							mAdapter.getItem(newposition).id);
					startActivity(i);
				}
			}
		});
		mListView.setAdapter(mAdapter);
		mListView.setFocusableInTouchMode(true);
		mListView.setFastScrollEnabled(true);
		mListView.setVerticalScrollBarEnabled(false);
		mFilterText = mSearchBox.getTextField();
		if (mFilterText != null) {
			mFilterText.setHint(getString(34209952));
			// The watcher reloads the list after every edit; see FilterTextWatcher.
			mFilterText.addTextChangedListener(new FilterTextWatcher());
		}

	}

	/**
	 * Builds the str_twitter string, " - ", the subclass title, then the count in parentheses. A
	 * null or empty count shows as 0, so the empty string passed by onCreate gives "(0)". The same
	 * text goes into two title views.
	 */
	private void setTitle(String countString) {
		String title = getString(R.string.str_twitter) + " - "
				+ getTitleString();
		String count = " (";
		if (TextUtils.isEmpty(countString)) {
			countString = "0";
		}
		count = count + countString + ")";
		title += count;
		TextView text = (TextView) findViewById(34406749);
		text.setText(title);
		TextView text2 = (TextView) findViewById(34406748);
		text2.setText(title);
	}

	/**
	 * Adds or removes the empty-list footer only when its state actually changes; re-adding it
	 * also resets its text to the subclass's empty message.
	 */
	protected void updateFooterView(boolean show) {
		if (show && !mEmptyViewAdded) {
			mListView.addFooterView(mEmptyView);
			((TextView) mEmptyView).setText(getEmptyStringResource());
			mEmptyViewAdded = true;
		} else if (!show && mEmptyViewAdded) {
			mListView.removeFooterView(mEmptyView);
			mEmptyViewAdded = false;
		}
	}

	/**
	 * Posts the change through mHandler, so it can be called from worker threads; it does nothing
	 * until both views exist. INVISIBLE keeps the bar's space in the layout.
	 */
	public void setIndicator(final boolean run) {
		if (mProgressBar != null && mEmptyView != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (run) {
						mProgressBar.setVisibility(View.VISIBLE);
						((TextView) mEmptyView).setText(34209955);
					} else {
						mProgressBar.setVisibility(View.INVISIBLE);
						((TextView) mEmptyView).setText(getEmptyStringResource());
					}
				}
			});
		}
	}

	abstract String getTitleString();

	/**
	 * Selection clause passed both to the provider query in setIndexerCursor and to
	 * TwitterUtil.getUserList.
	 */
	abstract String getConstraint();

	abstract String getNextCursor();

	abstract boolean syncFriend();

	abstract boolean syncFollower();

	abstract int getEmptyStringResource();

	abstract boolean handleLongClick(HtcAdapterView<?> parent, View v,
			int position, long id);

	/**
	 * Tag attached to the search box and the empty footer, giving fixed answers to the list's
	 * separator queries.
	 */
	class Separable implements HtcListItemSeparable {
		boolean showDraw;
		boolean showSeparate;

		public Separable(boolean draw, boolean separate) {
			showDraw = draw;
			showSeparate = separate;
		}

		public boolean shouldDrawOnThis() {
			return showDraw;
		}

		public boolean shouldSeparate(Object next) {
			return showSeparate;
		}
	}

	/**
	 * Loads the users on a new thread and applies them on the UI thread through mHandler. For 3
	 * users the title ends in "(3)" and the footer is removed; for 0 users it ends in "(0)" and
	 * the footer is shown.
	 */
	void refreshList() {
		new Thread() {
			public void run() {
				final List<TwitterApiWrapper.User> ul = getFilterUserList(null);
				if (null != mAdapter) {
					mHandler.post(new Runnable() {
						public void run() {
							if (mAdapter == null) return;
							mAdapter.updateList(ul, "");
							TweetUserActivity.this.setTitle(Integer.toString(ul.size()));
							Log.d(TAG, "update list");
							updateFooterView(ul.size() == 0);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Single quotes become spaces, so "o'neil" is passed as "o neil". An empty constraint becomes
	 * null, which is the same call as no filter. Results are ordered by lower(screenname),
	 * matching the indexer cursor.
	 */
	protected List<TwitterApiWrapper.User> getFilterUserList(
			CharSequence constraint) {
		String filter = null;
		if (null != constraint) {
			Log.d(TAG, "constraint " + constraint);
			filter = constraint.toString().replaceAll("'", " ");
			if (filter.length() == 0) {
				filter = null;
			}
		}
		return TwitterUtil.getUserList(TweetUserActivity.this, getConstraint(),
				filter, "lower(screenname)");
	}

	/**
	 * Reruns the filter synchronously on the UI thread after each edit.
	 */
	class FilterTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			if (mFilterText != null) {
				CharSequence constraint = mFilterText.getText();
				// Fast scroll is enabled only for the unfiltered list, whose indexer cursor is
				// rebuilt here when the filter is cleared.
				if (TextUtils.isEmpty(constraint)) {
					mListView.setFastScrollEnabled(true);
					setIndexerCursor();
				} else {
					mListView.setFastScrollEnabled(false);
				}
				List<TwitterApiWrapper.User> ul = getFilterUserList(constraint);
				mAdapter.updateList(ul, constraint.toString());
				updateFooterView(ul.size() == 0);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	/**
	 * Looks up the clicked label in options. Only the send-DM label does anything: it opens
	 * TweetDirectBox, adding the user's screen name when there is one.
	 */
	public void onClick(DialogInterface dialog, int whichButton) {
		String str = options[whichButton];
		if (str.equals(getString(R.string.send_dm))) {
			Intent i = new Intent(this, TweetDirectBox.class);
			if (null != mCurrentUser.screenName)
				i.putExtra("user_name", mCurrentUser.screenName);
			this.startActivity(i);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, REFRESH_ID, 0, R.string.refresh).setIcon(
				33686736);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case REFRESH_ID:
			// Without a network connection, shows dialog 500 instead of starting the sync.
			if (!TwidroidActivity.isNetworkAvailable(this))
				myShowDialog(500);
			else {
				Intent service = new Intent(
						"com.htc.htctwitter.SYNC_FRIENDS");
				service.setClass(this, FriendSyncService.class);
				startService(service);
				// Set on the static flag so that screens resumed later keep showing the indicator.
				backgroundUpdating = true;
				Log.d(TAG, "refresh, set indicator true");
				setIndicator(true);
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Any exception from showDialog is logged with the dialog id and dropped, so callers never see
	 * it.
	 */
	public void myShowDialog(int id) {
		try {
			showDialog(id);
		} catch (Exception e) {
			Log.i(TAG, "Show dialog failed " + id);
		}
	}

	/**
	 * The message is stored first because dialog 1 is built from mErrorMessage.
	 */
	public void showErrorDialog(int id, String message) {
		mErrorMessage = message;
		myShowDialog(id);
	}

	protected Dialog onCreateDialog(int id) {
		HtcAlertDialog dialog;
		switch (id) {
		// Error dialog whose text comes from mErrorMessage; its OK and cancel listeners do nothing
		// more.
		case 1:
			dialog = new HtcAlertDialog.Builder(this).setMessage(
					mErrorMessage).setTitle(
					R.string.dialog_connectionerror_title).setPositiveButton(
					R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							/* do nothing */
						}
					}).setCancelable(true).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							/* do nothing */
						}
					}).create();
			break;
		// No-network dialog: the settings button dismisses it and opens the wireless settings, and
		// the cancel button only dismisses it.
		case 500:
			dialog = new HtcAlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(34209951)
					.setTitle(R.string.connection_error_title)
					.setPositiveButton(R.string.dl_settings,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent i = new Intent(
											Settings.ACTION_WIRELESS_SETTINGS);
									dialog.dismiss();
									startActivity(i);
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();
			break;
		default:
			// Unknown ids produce no dialog.
			dialog = null;
			break;
		}

		return dialog;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Closes the previous cursor if it is still open, then queries _id, name and screenname for
	 * the rows selected by getConstraint(), sorted by lower(screenname) like the user list. The
	 * first call creates mAdapter with mHandler; later calls hand the new cursor to the existing
	 * adapter.
	 */
	public void setIndexerCursor() {
		if (null != mCursor) {
			if (!mCursor.isClosed()) {
				mCursor.close();
			}
			mCursor = null;
		}
		mCursor = this.getContentResolver().query(
				TwitterApiWrapper.User.CONTENT_URI,
				new String[] { "_id", "name", "screenname" },
				getConstraint(), null,
				"lower(screenname)");
		if (mAdapter == null) {
			mAdapter = new PeopleAdapter(this, 33751102, mCursor,
					new String[] { "screenname" },
					new int[] { android.R.id.text1 }, mHandler, true);
		} else {
			mAdapter.changeCursor(mCursor);
		}
	}

}
