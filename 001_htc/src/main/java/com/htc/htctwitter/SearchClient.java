/*
 * Runs a Twitter search for a query taken from a search or main intent, and lists the matching
 * users and tweets. The query is read from the intent and saved as a recent suggestion. A
 * background thread started on this activity then calls run(), which fetches both result sets and
 * passes them, with the query, to the tweet adapter. queryString is the state shared by the menu,
 * the refresh path and run(); while it is null, no search starts and no refresh item appears. The
 * adapter gets the four tweet options and the dialog listener that acts on the chosen one.
 */
package com.htc.htctwitter;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.htctwitter.misc.TwitterException;
import com.htc.htctwitter.ui.ListViewTouchListener;
import com.htc.htctwitter.ui.TweetAdapter;
import com.htc.widget.HtcListView;

import java.util.List;

public class SearchClient extends TwidroidActivity implements Runnable {
	String queryString;
	HtcListView listView;
	View empty;

	/**
	 * Keep this order in step with the dialog listener's switch, which treats which values 0 to 3
	 * as reply, retweet, favorite and profile.
	 */
	int[] tweetOptions = { R.string.reply, R.string.retweet,
			R.string.add_favorite, R.string.show_user_profile };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		listView = (HtcListView) findViewById(R.id.listView);
		listView.setTopBorderHeight(0);
		listView.setFocusableInTouchMode(false);

		setTitle(R.string.search_result);

		// capi is set before doSearchWithIntent can start the search thread, whose run() calls it.
		capi = getCachedApi(this);
		mHandler = new Handler();

		Intent intent = getIntent();
		String action = intent.getAction();
		// Only search and main intents with a query start a search. Any other action leaves
		// queryString null, which also keeps the refresh menu item hidden.
		if (Intent.ACTION_SEARCH.equals(action)
				|| Intent.ACTION_MAIN.equals(action)) {
			doSearchWithIntent(intent);
		}
		((TextView) findViewById(R.id.empty)).setText(R.string.no_search_result);
        empty = findViewById(R.id.emptyView);
		listView.setEmptyView(empty);
		
		tweetAdapter = new TweetAdapter(this, mHandler);

		tweetAdapter.IsSearchList = true;
		tweetAdapter.setDialogOnClickListener(getDialogOnClickListener());
		tweetAdapter.setTweetOptions(tweetOptions);
		// Own tweets get the same options as other tweets, so the same dialog indices apply to
		// both.
		tweetAdapter.setMyTweetOptions(tweetOptions);
		listView.setAdapter(tweetAdapter);
		listView.setOnTouchListener(new ListViewTouchListener(-1, TwidroidActivity
				.getHighlineColor(getApplicationContext())));
		listView.setOnItemLongClickListener(tweetAdapter);
	}

	/**
	 * Re-fetches the cached API on each resume, before the base class resumes; refresh() has an
	 * empty body, so resuming does not rerun the search.
	 */
	protected void onResume() {
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.WHITE));
		getCachedApi(this);
		super.onResume();
		refresh();
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clear old menu items
		menu.clear();
		if (queryString != null) {
			// framework refresh icon
			menu.add(0, MENU_REFRESH, 0, R.string.refresh).setIcon(33686736);
		}
		return true;
	}

	/**
	 * A missing SearchManager.QUERY extra leaves queryString null and starts nothing; when the
	 * boolean extra is true, the title shows the query instead of the search-result title.
	 */
	private void doSearchWithIntent(Intent intent) {
		queryString = intent.getStringExtra(SearchManager.QUERY);
		
		boolean isShow = intent.getBooleanExtra("com.htc.htctwitter.SHOW_SEARCH_WORD", false);
		if (isShow)
			setTitle(queryString);
		
		if (queryString != null)
			doSearchWithQuery();
	}

	private void doSearchWithQuery() {
		Log.d("search", queryString);
		// Saves the query to the recent-suggestions provider so it can be offered again in later
		// searches.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
				"com.htc.htctwitter.misc.SuggestionProvider", 1);
		suggestions.saveRecentQuery(queryString, null);
		getCachedApi(this);
        // Without credentials the query is still saved, but no dialog or search runs.
        if (this.account.has_credentials()){
        	final int ID_SEARCH = 305;//let searching progress dialog owns its own ID
            showDialog(ID_SEARCH);
        	// The activity itself is the Runnable, so this thread executes run() off the UI
        	// thread.
        	Thread thread = new Thread(this);
            thread.start();
        }
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_REFRESH:
		// Offline, only the no-network dialog shows; a TwitterException from update() is only
		// printed, and the item still counts as handled.
		if (!isNetworkAvailable(this)) {
			showDialog(DIALOG_NO_NETWORK);
		} else {
			Toast.makeText(this, getResources().getString(R.string.sync_msg),
					Toast.LENGTH_SHORT).show();
			try {
				update();
			} catch (TwitterException e) {
				e.printStackTrace();
			}
		}
		break;
		}
		return true;
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent() calls return this newer intent.
		setIntent(intent);
		String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)
				|| Intent.ACTION_MAIN.equals(action)) {
			// Old results are cleared before the new search; if the new intent has no query, the
			// list stays empty.
			tweetAdapter.clear();
			doSearchWithIntent(intent);

		}
	}

	void refresh() {

	}
	DialogInterface.OnClickListener getDialogOnClickListener(){
	    return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Takes the status the adapter recorded for the pressed row, so every action below
				// works on that tweet.
				currentStatus = tweetAdapter.currentStatus;
				switch (which) {
				case 0:
					setReply();
					break;
				case 1:
					// For example, screen name bob with text hi gives "RT @bob hi".
					setReTweet("RT @" + currentStatus.user_screenname + " " + currentStatus.text);
					break;
				case 2:
					// A favorite value of 1 makes this option remove the favorite; any other value
					// adds it.
					if (currentStatus.favorite!=1)
					    makeFavorite(currentStatus.id);
					else
						destroyFavorite(currentStatus.id);
					break;
				case 3:
					// Without a user object, 0 is passed as the user id.
					if (currentStatus.user != null)
						showProfile(currentStatus.user_name, currentStatus.user.id);
					else
						showProfile(currentStatus.user_name,0L);
					break;
				}
				dialog.dismiss();
			}
		};
	}
	/**
	 * Starts the same search thread as doSearchWithQuery, but does not save the query again; it
	 * does nothing without credentials.
	 */
	void update() throws TwitterException {
		if (this.account.has_credentials()){
        	
	    	final int ID_SEARCH = 305;//let searching progress dialog owns its own ID
	    	showDialog(ID_SEARCH);
	    	
            Thread thread = new Thread(this);
            thread.start();
        }
	}

	/**
	 * Runs on the search thread. Users and then tweets for queryString are fetched, and both go to
	 * the adapter in one call. If either fetch throws TwitterException, the adapter is left
	 * unchanged and the error is displayed; DIALOG_PROGRESS is dismissed on both paths.
	 */
	public void run() {
		try {
			List<TwitterApiWrapper.User> result_user = capi.getApi().searchUser(queryString);

			tweetAdapter.updateListWithSearchUser(capi.searchTwitter(queryString), result_user,queryString);
		} catch (TwitterException e) {
			dismissDialogCatchException(DIALOG_PROGRESS);
			displayError(e);
		}
		dismissDialogCatchException(DIALOG_PROGRESS);
	}
}
