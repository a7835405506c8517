/*
 * Shows a timeline as a list: tweet rows, date separator rows, user rows from a search, and a
 * trailing "load more" row that lives outside the backing list. Each update method stops the
 * text-formatting thread, resolves the account, clears the span cache, reloads smiley settings and
 * inserts date headers into the caller's list. It then posts the list swap to the handler, which
 * starts a new background TextFormatThread and notifies the list. That thread and getView share
 * spanCache and the one SpannableStringBuilder `builder`, whose monitor guards both. Scrolling to
 * the end either asks an onScrollToEndListener for more or starts a BackgroundService sync, and
 * clicks or long clicks open an options dialog for the tweet tagged on the row.
 */
package com.htc.htctwitter.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.graphics.drawable.UrlDrawable;
import com.htc.htctwitter.BackgroundService;
import com.htc.htctwitter.Constants;
import com.htc.htctwitter.ImageUtilities;
import com.htc.htctwitter.R;
import com.htc.htctwitter.SmileyParser;
import com.htc.htctwitter.SyncPreferences;
import com.htc.htctwitter.TwidroidPreferences;
import com.htc.htctwitter.TwitterProfileTab;
import com.htc.htctwitter.misc.TwitterAccount;
import com.htc.htctwitter.misc.TwitterApiWrapper.Tweet;
import com.htc.htctwitter.misc.TwitterApiWrapper.User;
import com.htc.text.util.HtcDateUtils;
import com.htc.widget.HtcAbsListView;
import com.htc.widget.HtcAbsListView.OnScrollListener;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAdapterView.OnItemClickListener;
import com.htc.widget.HtcAdapterView.OnItemLongClickListener;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListItemSeparable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as the list's adapter and also as its scroll, click and long-click listener, so the owner
 * must register this one instance for all four roles.
 */
public class TweetAdapter extends BaseAdapter implements OnScrollListener, OnItemLongClickListener, Constants,
		OnItemClickListener {

	private LayoutInflater mInflater;

	/**
	 * Items in display order: tweets, separators and user rows, all as Tweet objects.
	 * sendDataChanged's posted runnable replaces it with the caller's list by reference, so later
	 * changes the caller makes to that list show up here.
	 */
	private List<Tweet> tweets;

	public static final int REPLIES_TYPE = 1;
	public static final int DM_TYPE = 2;
	public static final int TWEET_TYPE = 0;
	/**
	 * View types returned by getItemViewType; getViewTypeCount reports 3 so each type recycles its
	 * own row views.
	 */
	public static final int ITEM_TYPE_TWEET = 0;
	public static final int ITEM_TYPE_LOAD_MORE = 1;
	public static final int ITEM_TYPE_SEPARATOR = 2; // add separator type for
														// time group by
	private int loadMoreType = LOAD_MORE_NOT_SHOW;

	/**
	 * Static, so every constructor call overwrites it; formatStr uses it for keyword highlight
	 * spans.
	 */
	private static int BG_SPAN_COLOR; // Background-span Color

	/**
	 * When true, getCount adds one row after the last item for the load-more view.
	 */
	boolean showLoadMore = false;
	/**
	 * When set, the trailing row shows the retry text with no progress, and tapping it in
	 * onItemClick starts the load again.
	 */
	public boolean showFail = false;
	/**
	 * Receives the chosen index from the options dialog; indexes follow the order of the list
	 * built in showTweetDialog.
	 */
	DialogInterface.OnClickListener mListener;
	Context mContext;
	/**
	 * Resource ids shown for other users' tweets, translated in this order; showTweetDialog finds
	 * the add_favorite entry by its text, not by position.
	 */
	int[] tweetOptions = { R.string.reply, R.string.send_dm, R.string.retweet, R.string.add_favorite,
			R.string.show_user_profile, R.string.share };
	/**
	 * Resource ids shown when the account owns the tweet; when the tweet is a favorite,
	 * showTweetDialog overwrites entry 0 with remove_favorite, so the favorite entry must come
	 * first.
	 */
	int[] myTweetOptions = { R.string.add_favorite, R.string.delete, R.string.show_user_profile };
	/**
	 * Tweet whose options dialog was opened last; onClick and onItemLongClick set it before
	 * showing the dialog, and the dialog listener can read it back.
	 */
	public Tweet currentStatus;
	final String LOG_TAG = "TweetAdapter";
	int mScrollState = 0;
	boolean fasterFling = true;
	View findPeopleView;
	final CharSequence htmlBeforeName = "<b><font color=\"0x000084B4\">";
	final CharSequence htmlBeforeText = "</font></b> <font color=\"0x00333333\">";
	/**
	 * Compared with a tweet's screen name to pick the owner's options; each update path sets it,
	 * from the default account row when none is passed.
	 */
	TwitterAccount account;
	String lastetUpdateDate;

	HashMap<Integer, String> stringCache = new HashMap<Integer, String>();
	/**
	 * Formatted message text keyed by tweet id, written by formatStr from both the UI thread and
	 * the formatting thread, and cleared under the builder lock on every data update.
	 */
	ConcurrentHashMap<Long, CharSequence> spanCache = new ConcurrentHashMap<Long, CharSequence>();
	/**
	 * The current formatting thread; stopping it only sets a flag, so a stopped thread may still
	 * finish the item it is on while a new one starts.
	 */
	TextFormatThread mFormatThread = null;
	TwidroidPreferences prefs = null;
	StringBuilder tmpStrBuf = new StringBuilder();
	/**
	 * Static and overwritten by each constructor; every list swap and notifyDataSetChanged runs
	 * through it, so it must post to the thread that owns the list view.
	 */
	private static Handler mHandler;
	/**
	 * Reused by every formatStr call; its monitor is also the lock that orders cache clearing
	 * against formatting.
	 */
	final SpannableStringBuilder builder = new SpannableStringBuilder();
	/**
	 * Search words to highlight; processGroup resets it to null and only updateListWithSearchUser
	 * sets it afterwards.
	 */
	String[] keywords = null;
	private String mDateFormat;
	/**
	 * When true, profile links take the id from the tweet's embedded user (0 if absent) instead of
	 * sender_id.
	 */
	public boolean IsSearchList = false;
	private SyncPreferences syncPrefs;
	/**
	 * Reused on the UI thread by getView to build the time-and-source line.
	 */
	private SpannableStringBuilder mSpannableStringBuilder;
	/**
	 * Placeholder avatar; its width and height also set the forced size of every loaded avatar.
	 */
	private Bitmap mIcon;

	public TweetAdapter(Context context, Handler handler) {
		mHandler = handler;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		tweets = new ArrayList<Tweet>();
		mIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.stream_pic_28);
		ImageUtilities.setCacheDir(mContext);
		// Init background-span Color
		BG_SPAN_COLOR = context.getResources().getColor(R.color.bg_span);
		mSpannableStringBuilder = new SpannableStringBuilder();
		syncPrefs = SyncPreferences.getSyncPrefs(mContext, false);
	}

	public void setTweetOptions(int[] options) {
		this.tweetOptions = options;
	}

	/**
	 * Linear scan that returns the first matching position or -1. Separators and user rows count
	 * as positions, so for [separator, t1, t2] the id of t2 gives 2.
	 */
	public int getLocationByTweetId(long id) {
		int location = -1;
		for (int i = 0; i < tweets.size(); i++) {
			if (id == tweets.get(i).id) {
				location = i;
				break;
			}
		}
		return location;
	}

	public void setMyTweetOptions(int[] options) {
		this.myTweetOptions = options;
	}

	public void setLoadMoreType(int type) {
		this.loadMoreType = type;
	}

	/**
	 * Mutates the given list in place and returns the same object.
	 */
	private List<Tweet> getGroupedList(List<Tweet> tweets, boolean removeAllHeader) {
		processGroup();
		clusterList(tweets, removeAllHeader);
		return tweets;
	}

	/**
	 * Same steps as updateListGroupByTime with removeAllHeader fixed to true. The thread is
	 * stopped first so it cannot refill the cache after the clear.
	 */
	public void updateFavoriteGroupByTime(List<Tweet> tweetsTmp, TwitterAccount account) {
		if (mFormatThread != null) {
			mFormatThread.stopThread();
			mFormatThread = null;
		}

		// The cursor's default-account row becomes the account; a passed account replaces any
		// earlier one.
		if (account == null) {
			Cursor c = mContext.getContentResolver().query(TwitterAccount.CONTENT_URI, null,
					"defaultaccount=1", null, null);
			this.account = new TwitterAccount(c);
		} else {
			this.account = account;
		}
		clearSpanCache();
		processGroup();
		clusterList(tweetsTmp, true);
		sendDataChanged(tweetsTmp);
	}

	/**
	 * Stop the thread, resolve the account, clear cached spans, then group by day and post the
	 * swap; formatting needs the prefs that getGroupedList loads.
	 */
	public void updateListGroupByTime(List<Tweet> tweetsTmp, boolean removeAllHeader, TwitterAccount account) {
		if (mFormatThread != null) {
			mFormatThread.stopThread();
			mFormatThread = null;
		}

		if (account == null) {
			Cursor c = mContext.getContentResolver().query(TwitterAccount.CONTENT_URI, null,
					"defaultaccount=1", null, null);
			this.account = new TwitterAccount(c);
		} else {
			this.account = account;
		}
		clearSpanCache();
		sendDataChanged(getGroupedList(tweetsTmp, removeAllHeader));
	}

	/**
	 * Must run before any formatting: it loads prefs, which getView and formatStr read, and it
	 * resets keywords. A smiley package that no longer exists is replaced by DEFAULT and saved, so
	 * later calls skip the failed lookup.
	 */
	public void processGroup() {
		keywords = null;
		prefs = TwidroidPreferences.getPreference(mContext);
		if (prefs.getSmileyPkg() == null || prefs.getSmileyPkg().equals("DEFAULT")) {
			SmileyParser.init(mContext);
		} else {
			try {
				Log.d("JLNDBG", "Use smiley:" + prefs.getSmileyPkg());
				Context smileyPkg = mContext.createPackageContext(prefs.getSmileyPkg(), 0);
				SmileyParser.init(smileyPkg);
			} catch (PackageManager.NameNotFoundException e) {
				SmileyParser.init(mContext);
				prefs.setSmileyPkg("DEFAULT");
				prefs.saveprefs();
			}
		}

	}

	/**
	 * Inserts a separator Tweet before each tweet whose calendar day differs from the one before
	 * it. Inserting at i shifts that tweet to i+1, where its day now matches, so it is not headed
	 * twice. For days [Mar 3, Mar 3, Mar 2], false gives [H, t1, t2, H, t3] and true gives [t1,
	 * t2, H, t3]. Days form single groups only if the input is ordered by date, and the list must
	 * allow add.
	 */
	public void clusterList(List<Tweet> tweets, boolean removeAllHeader) {
		// add header to distinguish groups.
		if (tweets.size() > 0) {
			int nYear = 0;
			int nMonth = 0;
			int nDate = 0;
			int nBeginLoccation = 0;

			// With zero seeds no real date matches, so without this branch the first tweet always
			// gets a header; seeding from the first tweet and starting at 1 suppresses it.
			if (removeAllHeader) {
				nYear = tweets.get(0).createdAt.getYear();
				nMonth = tweets.get(0).createdAt.getMonth();
				nDate = tweets.get(0).createdAt.getDate();
				nBeginLoccation = 1;
			}
			// Fetched once, outside the loop, and applied to every header.
			String dateFormat = getDateFormat();
			for (int i = nBeginLoccation; i < tweets.size(); i++) {
				Tweet tweet = tweets.get(i);
				int cusYear = tweet.createdAt.getYear();
				int cusMonth = tweet.createdAt.getMonth();
				int cusDate = tweet.createdAt.getDate();
				if (nYear != cusYear || nMonth != cusMonth || nDate != cusDate) {
					String thisDayStr = DateFormat.format(dateFormat, tweet.createdAt).toString();
					tweets.add(i, new Tweet(thisDayStr));
					nYear = cusYear;
					nMonth = cusMonth;
					nDate = cusDate;
				}
			}
		}
	}

	/**
	 * Positions past the list are the load-more row; id 0 user rows and positive ids share the
	 * tweet type, and negative ids are separators.
	 */
	@Override
	public int getItemViewType(int position) {
		if (position >= tweets.size()) {
			return ITEM_TYPE_LOAD_MORE;
		}
		return tweets.get(position).id >= 0 ? ITEM_TYPE_TWEET : ITEM_TYPE_SEPARATOR;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	/**
	 * showLoadMore is decided at once on the calling thread, while the list swap waits for the
	 * handler, so getCount can briefly pair the new flag with the old list. loading is reset so
	 * onScroll can trigger again.
	 */
	private void sendDataChanged(final List<Tweet> tweets) {
		loading = false;
		if (tweets != null && tweets.size() > 0) {
			showLoadMore = loadMoreType != LOAD_MORE_NOT_SHOW;
			if (showLoadMore)
				setShouldLoadMore();
		} else {
			showLoadMore = false;
		}

		// Stops any thread started since the call, swaps or clears the list, then starts
		// formatting the new items before notifying.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mFormatThread != null) { // remove old thread
					mFormatThread.stopThread();
					mFormatThread = null;
				}
				if (tweets == null)
					TweetAdapter.this.tweets.clear();
				else
					TweetAdapter.this.tweets = tweets;
				mFormatThread = new TextFormatThread();
				mFormatThread.start();
				notifyDataSetChanged();
			}
		});

	}

	/**
	 * Headers always include one before the first day group. Users are each inserted at index 1,
	 * so [A, B, C] appears as header, C, B, A, followed by the dated groups. Unlike the other
	 * update paths, an existing account is kept.
	 */
	public void updateListWithSearchUser(List<Tweet> tweets, List<User> users, String keyword) {
		if (mFormatThread != null) {
			mFormatThread.stopThread();
			mFormatThread = null;
		}

		// Queried only when no account is set yet.
		if (account == null) {
			Cursor c = mContext.getContentResolver().query(TwitterAccount.CONTENT_URI, null,
					"defaultaccount=1", null, null);
			account = new TwitterAccount(c);
		}

		clearSpanCache();
		processGroup();
		clusterList(tweets, false);
		if (users != null && users.size() > 0) {
			tweets.add(0, new Tweet(mContext.getResources().getString(R.string.search_result_people)));
			for (User user : users) {
				Log.d(LOG_TAG, "add User");
				tweets.add(1, new Tweet(user));
			}
		}
		// Must follow processGroup, which nulls keywords.
		if (keyword != null) {
			keywords = keyword.split(" ");
		}
		sendDataChanged(tweets);
	}

	/**
	 * Posts an empty list and hides the load-more row.
	 */
	public void clear() {
		sendDataChanged(null);
	}

	/**
	 * An empty list reports 0 even when showLoadMore is set, so a lone load-more row never shows.
	 */
	public int getCount() {
		Log.d(LOG_TAG, "showLoadMore = " + showLoadMore + " loadMoreType " + loadMoreType);
		if (tweets.size() == 0)
			return 0;
		return showLoadMore ? tweets.size() + 1 : tweets.size();
	}

	/**
	 * Returns a placeholder "Load More" tweet for positions past the end of the list.
	 */
	public Tweet getItem(int position) {
		return (position < tweets.size() ? tweets.get(position) : new Tweet("Load More"));
	}

	/**
	 * The load-more row gets -1; separators and user rows return their own ids.
	 */
	public long getItemId(int position) {
		return (position < tweets.size() ? tweets.get(position).id : -1);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		Log.d(LOG_TAG, "type " + type);
		// One layout serves both states; the progress view is hidden only when the row offers
		// retry.
		if (type == ITEM_TYPE_LOAD_MORE) {
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.load_more_list_item, null, false);

			TextView tv = (TextView) convertView.findViewById(R.id.cellText);
			View progress = convertView.findViewById(R.id.loadingProgress);
			if (showFail) {
				tv.setText(R.string.fail_retry);
				progress.setVisibility(View.GONE);
			} else {
				tv.setText(R.string.load_more);
				Log.d(LOG_TAG, "show provress");
				progress.setVisibility(View.VISIBLE);
			}
		} else if (type == ITEM_TYPE_SEPARATOR) {
			// Separator rows get a holder with shouldDraw false so the holder's separation check
			// treats them as boundaries.
			Tweet tweet = getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_tweet_separator_for_groupby, null, false);
				holder = new ViewHolder(true);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The first position keeps the layout's own background; later separators get the
			// separator drawable.
			if (position != 0) {
				convertView.setBackgroundResource(R.drawable.htc_list_seperator_background_holo_dark);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.cellText);
			tv.setText(tweet.getText());
			holder.message = tv;
			holder.shouldDraw = false;
			convertView.setTag(holder);
		} else {
			final Tweet tweet;
			// A recycled row can hold both a people view and a tweet view inflated from their
			// stubs; both are hidden and only the one matching this item is shown below.
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.list_item_tweet2, null);
			else {
				View tmpView = convertView.findViewById(R.id.people_item);
				if (tmpView != null)
					tmpView.setVisibility(View.GONE);

				tmpView = convertView.findViewById(R.id.tweet_item);
				if (tmpView != null)
					tmpView.setVisibility(View.GONE);
			}

			tweet = getItem(position);
			Log.d(LOG_TAG, "tweet " + tweet.text);
			ViewHolder holder;

			// An id of 0 marks a user row.
			if (tweet.getId() == 0) {// user item
				findPeopleView = convertView.findViewById(R.id.people_item);
				if (findPeopleView == null) {
					// The stub inflates once per row view; afterwards the people view is found by
					// id and its tagged holder is reused.
					ViewStub stub = ((ViewStub) convertView.findViewById(R.id.stub_people_item));
					findPeopleView = stub.inflate();
					holder = new ViewHolder(true);
					holder.message = (TextView) findPeopleView.findViewById(R.id.message);
					holder.icon = (ImageView) findPeopleView.findViewById(R.id.icon);
					findPeopleView.setTag(holder);
				} else {
					holder = (ViewHolder) findPeopleView.getTag();
				}
				Log.d(LOG_TAG, "avastar " + tweet.user_avatar);
				UrlDrawable.Options options = new UrlDrawable.Options();
				options.forceDim = new UrlDrawable.Dimension(mIcon.getWidth(), mIcon.getHeight());
				options.defaultBitmap = mIcon;
				options.writeDisk = true;
				UrlDrawable avatarDrawable = new UrlDrawable(mContext, tweet.user_avatar, options);
				holder.icon.setImageDrawable(avatarDrawable);
				// Rebuilt on each bind so the click opens the profile of the user now shown in
				// this row.
				findPeopleView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(mContext, TwitterProfileTab.class);
						intent.putExtra("com.twidroid.theusername", tweet.user_screenname);
						intent.putExtra("com.twidroid.theuserid", tweet.sender_id);
						mContext.startActivity(intent);
					}
				});
				holder.message.setText(prefs.enableRealNames ? tweet.user_screenname : tweet.user_name);
				findPeopleView.setVisibility(View.VISIBLE);
				holder.shouldDraw = true;
				// This holder has no more view, so onItemLongClick opens no dialog for user rows.
				convertView.setTag(holder);
			} else {
				View displayView = null;
				// Only positive ids bind the tweet layout.
				if (tweet.getId() > 0) {
					displayView = convertView.findViewById(R.id.tweet_item);

					if (displayView == null) {
						ViewStub stub = ((ViewStub) convertView.findViewById(R.id.stub_tweet_item));
						displayView = stub.inflate();
						holder = new ViewHolder(true);
						displayView.setTag(holder);
						// Looked up in the tweet view: a people view inflated before it in the same
						// row has a message and an icon too.
						holder.message = (TextView) displayView.findViewById(R.id.message);
						holder.icon = (ImageView) displayView.findViewById(R.id.icon);
						holder.from = (TextView) displayView.findViewById(R.id.from);
						holder.more = (ImageView) displayView.findViewById(R.id.show_tweet);
						holder.message.setTag(holder);
						holder.from.setTag(holder);
						displayView.setFocusableInTouchMode(false);
					}
				}
				displayView.setVisibility(View.VISIBLE);
				// The holder comes from the tweet view's tag, replacing any people holder the row
				// was tagged with before.
				holder = (ViewHolder) displayView.getTag();
				convertView.setTag(holder);

				// Any exception while binding is printed, and the row keeps whatever was already
				// set on it.
				try {
					UrlDrawable.Options options = new UrlDrawable.Options();
					options.forceDim = new UrlDrawable.Dimension(mIcon.getWidth(), mIcon.getHeight());
					options.defaultBitmap = mIcon;
					options.writeDisk = true;
					UrlDrawable avatarDrawable = new UrlDrawable(mContext, tweet.user_avatar, options);
					holder.icon.setImageDrawable(avatarDrawable);
					holder.icon.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							long userid;
							Intent intent = new Intent(mContext, TwitterProfileTab.class);
							intent.putExtra("com.twidroid.theusername", tweet.user_screenname);
							if (IsSearchList)
								userid = (tweet.user!=null)?tweet.user.id:0;
							else
								userid = tweet.sender_id;
							intent.putExtra("com.twidroid.theuserid", userid);
							mContext.startActivity(intent);
						}
					});

					// Built as relative time, then " from <source>" when a source exists, then a
					// trailing space; subSequence copies the text so the shared builder can be
					// cleared for the next row.
					mSpannableStringBuilder.clear();
					mSpannableStringBuilder.append(HtcDateUtils.getRelativeDateTimeString(mContext,
							tweet.getCreatedAt().getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE));
					if (tweet.source != null && tweet.source.length() > 0) {
						mSpannableStringBuilder.append(" ").append(mContext.getString(R.string.from)).append(" ")
								.append(tweet.source);
					}
					mSpannableStringBuilder.append(" ");
					holder.from.setText(mSpannableStringBuilder.subSequence(0, mSpannableStringBuilder.length()));
					// On a cache miss the text is formatted here on the UI thread and cached for
					// later binds.
					CharSequence charseq = spanCache.get(tweet.id);
					if (charseq == null)
						charseq = formatStr(tweet);
					holder.message.setText(charseq, TextView.BufferType.SPANNABLE);
					holder.message.setMovementMethod(null);
					// onClick and onItemLongClick read the tweet back from this tag.
					holder.more.setTag(tweet);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		return convertView;
	}

	/** Under the builder's lock, so a formatting thread stores nothing after the clear. */
	private void clearSpanCache() {
		synchronized (builder) {
			spanCache.clear();
		}
	}

	/**
	 * Builds the message as a bold, sized, colored name, a space, then the text, with user,
	 * search, keyword, web or email and smiley spans added in that order. The whole build holds
	 * the builder lock because the formatting thread uses the same builder; the snapshot is cached
	 * after the lock is released.
	 */
	private CharSequence formatStr(Tweet tweet) {
		// Copies the preference onto the tweet as well as using it to pick the name shown.
		tweet.enableRealNames = prefs.enableRealNames;
		String name = tweet.enableRealNames ? tweet.user_screenname : tweet.user_name;

		int name_color = mContext.getResources().getColor(R.color.username);
		CharSequence charseq;
		synchronized (builder) {
			builder.clear();
			builder.append(getText(name_color, mContext.getResources().getDimensionPixelSize(R.dimen.tweet_font_size),
					name, Typeface.BOLD));
			builder.append(" ");
			long userid;
			if (IsSearchList)
				userid = (tweet.user!=null)?tweet.user.id:0;
			else
				userid = tweet.sender_id;
			UserLinkSpan userLink = new UserLinkSpan(tweet.user_screenname, userid);
			// The user link covers only the leading name, 0..name.length().
			builder.setSpan(userLink, 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.append(tweet.text);

			// [UserLinkSpan] Show user link span
			UserLinkSpan.apply(builder, -1);

			SearchLinkSpan.apply(builder);

			// Highlight keywords with a background span
			if (keywords != null) {
				for (String k : keywords) {
					// Matches are case-insensitive over the whole built text, name included, and
					// each search restarts one past the last hit, so overlapping matches all get
					// spans: "aa" in "aaa" highlights from 0 and from 1.
					int idx = builder.toString().toLowerCase().indexOf(k.toLowerCase());
					while (idx >= 0) {
						BackgroundColorSpan bSpan = new BackgroundColorSpan(BG_SPAN_COLOR);
						builder.setSpan(bSpan, idx, idx + k.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						idx = builder.toString().toLowerCase().indexOf(k.toLowerCase(), idx + 1);
					}
				}
			}

			Linkify.addLinks(builder, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			SmileyParser parser = SmileyParser.getInstance();
			parser.addSmileySpans(builder);
			// Copies text and spans out so the shared builder can be reused.
			charseq = builder.subSequence(0, builder.length());
		}
		spanCache.put(tweet.id, charseq);
		return charseq;
	}

	/**
	 * Tweets and user rows are tappable and separators are not; the trailing row is enabled at
	 * least while showFail is set, so it can be tapped to retry.
	 */
	public boolean isEnabled(int position) {
		return getItem(position).getId() >= 0 || ((showFail) && position == tweets.size());
	}

	public void setDialogOnClickListener(DialogInterface.OnClickListener listener) {
		mListener = listener;
	}

	/**
	 * Keeps the order of the ids, so dialog indexes match the option arrays.
	 */
	String[] translate(int[] strIDs) {
		String[] ret = new String[strIDs.length];
		int i = 0;
		for (int strId : strIDs) {
			ret[i++] = mContext.getString(strId);
		}
		return ret;
	}

	/**
	 * Needs account and currentStatus set. The account's owner gets myTweetOptions with slot 0
	 * switched to remove_favorite for favorites; others get tweetOptions with the add_favorite
	 * entry, found by its text, switched likewise.
	 */
	void showTweetDialog(boolean favorite) {
		HtcAlertDialog.Builder dialog = new HtcAlertDialog.Builder(mContext);
		dialog.setTitle(R.string.options);
		List<String> list = new ArrayList<String>();
		Log.d("JLNDBG", "1." + account.getUsername());
		Log.d("JLNDBG", "2." + currentStatus.user_screenname);
		if (account.getUsername().equals(currentStatus.user_screenname)) {
			list.addAll(Arrays.asList(translate(myTweetOptions)));
			if (favorite) {
				list.set(0, mContext.getResources().getString(R.string.remove_favorite));
			}
		} else {
			list.addAll(Arrays.asList(translate(tweetOptions)));
			if (favorite) {
				int index = -1;
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).equals(mContext.getResources().getString(R.string.add_favorite))) {
						index = i;
						break;
					}
				}
				if (index > 0) {
					list.set(index, mContext.getResources().getString(R.string.remove_favorite));
				}

			}
		}

		dialog.setItems(list.toArray(new String[0]), mListener);
		dialog.show();
	}

	/**
	 * Size, color and style spans each cover the whole source text.
	 */
	public CharSequence getText(int color, int size, CharSequence src, int style) {
		SpannableStringBuilder st = new SpannableStringBuilder(src);
		AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(size);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
		StyleSpan styleSpan = new StyleSpan(style);
		st.setSpan(sizeSpan, 0, src.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		st.setSpan(colorSpan, 0, src.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		st.setSpan(styleSpan, 0, src.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return st.subSequence(0, st.length());
	}

	/**
	 * Guards against starting several loads during one scroll; sendDataChanged and the retry in
	 * onItemClick reset it.
	 */
	boolean loading = false;
	onScrollToEndListener mScrollToEndListener = null;

	/**
	 * Triggers when the last visible position reaches the end of the backing list: with 20 items,
	 * 15 first visible and 5 visible, 15 + 5 >= 20 starts a load. A listener decides whether more
	 * exist; without one, sync preferences decide and the service fetches, but not while a failure
	 * is shown.
	 */
	public void onScroll(HtcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (!loading && showLoadMore && firstVisibleItem + visibleItemCount >= tweets.size()) {
			loading = true;
			if (mScrollToEndListener != null) {
				boolean oldShowMore = showLoadMore;
				showLoadMore = mScrollToEndListener.hasMoreTweet();
				if (showLoadMore) {
					mScrollToEndListener.onScrollToEnd();
				} else if (oldShowMore) {
					// The row was visible before and no more exist, so the list is redrawn to drop
					// it.
					notifyDataSetChanged();
				}
			} else if (!showFail) {
				setShouldLoadMore();
				if (showLoadMore) {
					loadMore();
				}
			}
		}
	}

	/**
	 * Asks BackgroundService to sync the kind of items named by loadMoreType.
	 */
	private void loadMore() {
		Intent intent = new Intent("com.htc.htctwitter.SYNC_TWEETS");
		intent.setClass(mContext, BackgroundService.class);
		intent.putExtra("com.htc.htctwitter.SYNC_TYPE", loadMoreType);
		mContext.startService(intent);
	}

	/**
	 * For tweets, mentions and direct messages a positive stored oldest value means more can be
	 * fetched; favorites stop at a page of Integer.MAX_VALUE; profiles ask the listener. Other
	 * types hide the row.
	 */
	void setShouldLoadMore() {
		switch (loadMoreType) {
		case LOAD_MORE_ALL_TWEET:
			showLoadMore = syncPrefs.getOldest_all_tweet() > 0l;
			break;
		case LOAD_MORE_MENTIONS:
			showLoadMore = syncPrefs.getOldest_mention() > 0l;
			break;
		case LOAD_MORE_DM:
			showLoadMore = syncPrefs.getOldest_direct_message() > 0l;
			break;
		case LOAD_MORE_FAVORITE:
			showLoadMore = syncPrefs.getfavoritePage() != Integer.MAX_VALUE;
			break;
		case LOAD_MORE_PROFILE:
			showLoadMore = mScrollToEndListener != null && mScrollToEndListener.hasMoreTweet();
			break;
		default:
			showLoadMore = false;
			break;
		}
	}

	public void onScrollStateChanged(HtcAbsListView view, int scrollState) {
		mScrollState = scrollState;
	}

	/**
	 * Only views tagged with a Tweet, such as a row's more icon, open the dialog.
	 */
	public void onClick(View v) {
		if (v != null && v.getTag() != null && v.getTag() instanceof Tweet) {
			currentStatus = ((Tweet) v.getTag());
			showTweetDialog(currentStatus.favorite == 1);
		}
	}

	/**
	 * Always consumes the long click, even on rows that open no dialog.
	 */
	@Override
	public boolean onItemLongClick(HtcAdapterView<?> parent, View view, int position, long id) {
		if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
			ViewHolder holder = (ViewHolder) view.getTag();
			Log.d(LOG_TAG, "long click");
			if (holder.more != null && holder.more.getTag() instanceof Tweet) {
				currentStatus = (Tweet) holder.more.getTag();
				showTweetDialog(currentStatus.favorite == 1);
			}
		}
		return true;
	}

	/**
	 * Row tag that tells the list whether to draw a divider: a pair is separated when either side
	 * is a separator holder or the next tag is missing or of another type.
	 */
	static class ViewHolder implements HtcListItemSeparable {

		TextView message;
		ImageView icon;
		ImageView more;
		TextView from;
		boolean shouldDraw = true;

		public ViewHolder(boolean shouldDraw) {
			this.shouldDraw = shouldDraw;
		}

		@Override
		public boolean shouldDrawOnThis() {
			return shouldDraw;
		}

		@Override
		public boolean shouldSeparate(Object listitem) {
			if (listitem == null)
				return true;
			if (!(listitem instanceof ViewHolder))
				return true;
			ViewHolder nextTag = (ViewHolder) listitem;
			return (!shouldDraw || !nextTag.shouldDraw);
		}

	}

	/**
	 * Pre-formats tweet text in the background at lowest priority, pausing 30 ms between items so
	 * the UI thread is not starved. It iterates the list that was current when it started; a stop
	 * request ends it between items.
	 */
	private class TextFormatThread extends Thread {
		private AtomicBoolean isStop = new AtomicBoolean(false);

		public void stopThread() {
			Log.d(LOG_TAG, "stopThread " + this.getId());
			isStop.compareAndSet(false, true);
		}

		@Override
		public void run() {
			Log.d(LOG_TAG, "FormatThread run " + this.getId());
			setName("TextFormatting");
			Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
			if (tweets == null || tweets.size() == 0)
				return;
			Iterator<Tweet> i = tweets.iterator();
			try {
				while (!isStop.get() && i.hasNext()) {
					Tweet tweet = i.next();
					// Separators and user rows are skipped since getView formats only positive
					// ids.
					if (tweet != null && tweet.getId() > 0) {
						CharSequence charseq = spanCache.get(tweet.getId());
						// Under the lock a stopped thread stores nothing after the cache is cleared.
						synchronized (builder) {
							// formatStr takes the builder lock again, which a Java monitor allows
							// for the thread already holding it.
							if (charseq == null && !isStop.get())
								charseq = formatStr(tweet);
						}
					}
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
					}
				}
			} catch (Exception e) {
				// An error, such as the list changing during iteration, ends formatting early;
				// getView then formats uncached rows itself.
				Log.e(LOG_TAG, "TextFormatThread failed! " + this.getId(), e);
			}
			// Clears the field only if no newer thread has replaced this one.
			if (mFormatThread == this)
				mFormatThread = null;
		}
	}

	/**
	 * hasMoreTweet decides whether the load-more row stays, and onScrollToEnd asks for the next
	 * page.
	 */
	public interface onScrollToEndListener {
		public boolean hasMoreTweet();

		public void onScrollToEnd();
	}

	@Override
	public void onItemClick(HtcAdapterView<?> adapter, View view, int position, long id) {
		// Only the trailing row in its failed state reacts: it restarts the load, shows progress
		// again and lets onScroll trigger once more.
		if (position >= tweets.size() && showFail) {
			loadMore();
			showFail = false;
			loading = false;
			notifyDataSetChanged();
		}
	}

	/**
	 * Shows the load-more row at once; the listener decides on the first scroll to the end.
	 */
	public void setOnScrollToEndListener(onScrollToEndListener listener) {
		this.showLoadMore = true;
		mScrollToEndListener = listener;
	}

	/**
	 * An empty system setting is replaced by a weekday, month, day and year pattern, which is also
	 * written back to the system settings.
	 */
	private String getDateFormat() {
		mDateFormat = Settings.System.getString(mContext.getContentResolver(), "date_format");

		if (TextUtils.isEmpty(mDateFormat)) {
			mDateFormat = "EE, MMM dd, yyyy";
			Settings.System.putString(mContext.getContentResolver(), "date_format", mDateFormat);
		}

		return mDateFormat;
	}

	/**
	 * Stops formatting but keeps the field; the thread clears it itself when it ends.
	 */
	public void dismiss() {
		if (mFormatThread != null)
			mFormatThread.stopThread();
	}
	
	/**
	 * Drops references held by the adapter; getView needs mInflater and mIcon, so no rows may be
	 * bound after this.
	 */
	public void release(){
		if (mFormatThread != null) {
			mFormatThread.stopThread();
			mFormatThread = null;
		}
		if (tweets != null)
			tweets.clear();
		mInflater = null;
		currentStatus = null;
		mIcon = null;
		account = null;
	}

}
