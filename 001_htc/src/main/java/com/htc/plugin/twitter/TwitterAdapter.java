/*
 * Turns stored tweets into list rows for a host stream view. setDataBundle decides which tweets to
 * load: a people filter, a search query, the grouping and the host type. loadData queries the
 * Twitter content provider into mTweets and records the logged-in user id. getItemViewProxy turns
 * each tweet into styled row text, a timestamp line and an avatar, keeping the rendered pieces in
 * soft-reference caches keyed by row position or user name. unloadData empties those caches, and a
 * matching broadcast triggers an unload, a reload and a change notification, while menu and click
 * handlers start activities or send broadcasts for the chosen tweet.
 */
package com.htc.plugin.twitter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.htc.graphics.drawable.UrlDrawable;
import com.htc.htctwitter.FriendStreamConstants;
import com.htc.htctwitter.R;
import com.htc.htctwitter.misc.TwitterAccount;
import com.htc.opensense.plugin.ExteriorListAdapter;
import com.htc.opensense.plugin.ItemViewProxy;
import com.htc.opensense.plugin.key.DescendingTime;
import com.htc.plugin.twitter.graphics.drawable.RemoteUrlDrawable;
import com.htc.plugin.twitter.text.style.TwitterHashtagLinkSpan;
import com.htc.plugin.twitter.text.style.TwitterUserLinkSpan;
import com.htc.text.util.HtcDateUtils;
import com.htc.text.util.HtcLinkify;
import com.htc.widget.HtcAdapterView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Each row is one tweet, and positions index mTweets directly. isSorted reports the list as
 * already newest-first, which matches the query's created_at DESC order.
 */
public class TwitterAdapter extends ExteriorListAdapter 
							implements FriendStreamConstants, TwitterConstants {
	private static final String LOG_TAG = "TwitterAdapter";
	/**
	 * Kept false, so getItemViewProxy never adds the "from <source>" suffix to the subcontent
	 * line.
	 */
	private static boolean ENABLE_FROM_STR = false;
	/**
	 * Upper bound on rows read from a cursor; getTweetsFromCursor also uses it when the caller
	 * passes 0.
	 */
	private static final int MAX_ITEMS = 500;
	
	/**
	 * Single space that carries the spacer ImageSpans in row text; it is also the header text
	 * returned when no grouping applies.
	 */
	private static final CharSequence BLANK_CHAR = " ";
	
	private static final String ACTION_TWEET_ADDED = "com.htc.plugin.twitter.intent.ACTION_TWEET_ADDED";
	private static final String ACTION_TWEET_DELETED = "com.htc.plugin.twitter.intent.ACTION_TWEET_DELETED";
	private static final String ACTION_TWEET_FAVORITED = "com.htc.plugin.twitter.intent.ACTION_TWEET_FAVORITED";
	private static final String ACTION_TWEET_UNFAVORITED = "com.htc.plugin.twitter.intent.ACTION_TWEET_UNFAVORITED";
	
	/**
	 * Menu item ids given to the host in getExteriorContextMenuItems and switched on in
	 * onContextItemSelected; both places must stay in step.
	 */
	public static final int CONTEXT_MENUITEM_REPLY = 0;
	public static final int CONTEXT_MENUITEM_SHOW_PROFILE = 1;
	public static final int CONTEXT_MENUITEM_SEND_DM = 2;
	public static final int CONTEXT_MENUITEM_RETWEET = 3;
	public static final int CONTEXT_MENUITEM_ADD_FAVORITE = 4;
	public static final int CONTEXT_MENUITEM_REMOVE_FAVORITE = 5;
	public static final int CONTEXT_MENUITEM_SHARE = 6;
	public static final int CONTEXT_MENUITEM_DELETE = 7;
	
	/**
	 * Tweets in display order; setTweets replaces the whole list rather than editing it in place.
	 */
	private List<Twitter.Tweet> mTweets = new ArrayList<Twitter.Tweet>(0);
	/**
	 * Rendering caches. Integer keys are row positions, so they only hold for the current mTweets
	 * and are emptied by unloadData. String keys are user names, shared by every row of that user.
	 * Soft references let the VM drop entries under memory pressure, and the next access rebuilds
	 * them.
	 */
	private HashMap<Integer, SoftReference<CharSequence>> mContentCache =
										new HashMap<Integer, SoftReference<CharSequence>>();
	private HashMap<Integer, SoftReference<CharSequence>> mSubcontentCache =
										new HashMap<Integer, SoftReference<CharSequence>>();
	private HashMap<String, SoftReference<TwitterUserLinkSpan>> mUserLinkSpanCache =
										new HashMap<String, SoftReference<TwitterUserLinkSpan>>();
	private HashMap<String, SoftReference<View.OnClickListener>> mUserLinkClickCache =
										new HashMap<String, SoftReference<View.OnClickListener>>();
	private HashMap<Integer, SoftReference<RemoteUrlDrawable>> mAvatarCache =
										new HashMap<Integer, SoftReference<RemoteUrlDrawable>>();
	private HashMap<Integer, SoftReference<DescendingTime>> mOrderKeyCache =
										new HashMap<Integer, SoftReference<DescendingTime>>();
	/**
	 * Twitter user ids that loadData restricts senders to; null means no sender restriction.
	 */
	private ArrayList<String> mPeopleFilter = null;
	
	private Resources mHostRes = getHostContext().getResources();
	private Resources mPluginRes = getPluginContext().getResources();
	
	/**
	 * One scratch builder reused for every row's text; each result is copied out with subSequence
	 * before the builder is cleared again.
	 */
	private SpannableStringBuilder mSpannableStringBuilder = new SpannableStringBuilder();
	/**
	 * Shared spacer after the user name; the trailing spacer gets a fresh ImageSpan for each row.
	 */
	private ImageSpan mSpacerSpan = new ImageSpan(getPluginContext(), R.drawable.spacer);
	
	private int mUserLinkColor = mPluginRes.getColor(R.color.username);
	/**
	 * Set by setDataBundle; when false, loadData skips the query and leaves mTweets unchanged.
	 */
	private boolean mLoadData = false;
	private int mGroupBy;
	
	private int mHostIdentity = IDENTITY_FRIENDSTREAM_AP;
	private String mLoggedInId;
	private String mSearchQuery = null;
	
	/**
	 * Columns that the search query is matched against; loadData walks them from last to first.
	 */
	private static String[] sSearchCols = new String[] {
		"user_name",
		"user_screenname",
		"message"
	};
	
	private static final Bitmap sDefaultAvatar = BitmapFactory.decodeResource(Resources.getSystem(), 33685930);
	private static final UrlDrawable.Options sAvatarOptions = new UrlDrawable.Options();
	static {
		// Avatars are forced to a square whose side is the default avatar's width, and that
		// default bitmap is the one configured for the drawable.
		sAvatarOptions.forceDim.width = sAvatarOptions.forceDim.height = sDefaultAvatar.getWidth();
		sAvatarOptions.defaultBitmap = sDefaultAvatar;
		sAvatarOptions.overlayPos = Gravity.CENTER;
		sAvatarOptions.overlayBitmap = BitmapFactory.decodeResource(Resources.getSystem(), 33686042);
	}

	private static final StyleSpan sBoldStyleSpan = new StyleSpan(Typeface.BOLD);
	private static final StyleSpan sItalicStyleSpan = new StyleSpan(Typeface.ITALIC);

	/**
	 * Broadcasts that make onReceiveIntent reload the feed; the host receives this filter through
	 * getIntentFilter.
	 */
	private static final IntentFilter sIntentFilter = new IntentFilter();
	static {
		sIntentFilter.addAction(ACTION_TWEET_ADDED);
		sIntentFilter.addAction(ACTION_TWEET_DELETED);
		sIntentFilter.addAction(ACTION_TWEET_FAVORITED);
		sIntentFilter.addAction(ACTION_TWEET_UNFAVORITED);
		sIntentFilter.addAction("com.htc.friendstream.intent.action.SYNC_STREAM_RESPONSE");
	}

	public TwitterAdapter(Context hostContext, Context pluginContext) {
		super(hostContext, pluginContext);
	}
	
	/**
	 * Drops cached data and references; super.finalize runs from the finally block even if
	 * unloadData throws.
	 */
	protected void finalize() throws Throwable {
		try {
			unloadData();
			mPeopleFilter = null;
			mTweets = null;
			mContentCache = null;
			mSubcontentCache = null;
			mUserLinkSpanCache = null;
			mUserLinkClickCache = null;
			mAvatarCache = null;
			mOrderKeyCache = null;
			mHostRes = null;
			mPluginRes = null;
			mSpannableStringBuilder = null;
			mSpacerSpan = null;
			mLoggedInId = null;
			mSearchQuery = null;
		} finally {
			super.finalize(); 
		}
	}

	/**
	 * Reads the host settings, and only the "all" and "statuses" data types enable loading. When
	 * both people lists are present, the host counts as the people app and the lists are read as
	 * parallel arrays. Ids whose account type at the same index is not the Twitter type are
	 * removed, so types [twitter, other, twitter] with ids [a, b, c] leave the filter [a, c].
	 * Empty or unequal lists, or no Twitter ids left, disable loading.
	 */
	public void setDataBundle(Bundle bundle) {
		String datatype = bundle.getString("datatype");
		mLoadData = (datatype != null) && (datatype.equals("all") || datatype.equals("statuses"));
		mUserLinkColor = bundle.getInt("userlink_color", mUserLinkColor);
		
		mGroupBy = bundle.getInt("groupby");
		mHostIdentity = bundle.getInt("host", IDENTITY_FRIENDSTREAM_AP);
		mSearchQuery = bundle.getString("search_query");
		
		ArrayList<String> ppAccounts = bundle.getStringArrayList("com.htc.friendstream.PEOPLE_ACCOUNT_TYPE");
		ArrayList<String> ppUserIds = bundle.getStringArrayList("com.htc.friendstream.PEOPLE_USER_ID");
		if (ppAccounts != null && ppUserIds != null) {
			mHostIdentity = IDENTITY_PEOPLE_AP;
			
			if (ppAccounts.size() > 0 && ppUserIds.size() > 0 && 
					ppAccounts.size() == ppUserIds.size()) {
				
				int idx = 0;
				// idx tracks the original index in ppAccounts, which is never modified, so it
				// stays aligned after removals from ppUserIds.
				for (Iterator<String> iter = ppUserIds.iterator(); iter.hasNext(); ) {
					iter.next();
					if (!"com.htc.htctwitter".equals(ppAccounts.get(idx)))
						iter.remove();
					idx++;
				}
				if (ppUserIds.size() <= 0)
					mLoadData = false;
				else
					mPeopleFilter = ppUserIds;
			} else {
				// exceptional case return nothing directly
				mLoadData = false;
			}
		}
	}

	/**
	 * Builds the WHERE clause from the settings and fills mTweets newest first. A people filter
	 * takes precedence over a search query, and only one of the two is applied. The logged-in user
	 * id is refreshed even when loading is disabled, because the context menu compares senders
	 * against it.
	 */
	public void loadData() {
		if (mLoadData) {
			ContentResolver cr = getPluginContext().getContentResolver();
			StringBuilder constraint = new StringBuilder("deleted=0 and is_public =1 ");
			String[] binding = null;
			if (mPeopleFilter != null && mPeopleFilter.size() > 0) {
				constraint.append(" AND (");

				int size = mPeopleFilter.size();
				
				for (int i = 0; i < size; ++i) {
					// One placeholder per id, filled from binding; two ids give "(sender_id=? OR
					// sender_id=?)".
					constraint.append("sender_id").append("=?");
					if (i < size - 1)
						constraint.append(" OR ");
				}
				constraint.append(")");
				
				binding = mPeopleFilter.toArray(new String[0]);
			} else if (!TextUtils.isEmpty(mSearchQuery)) {
				constraint.append(" AND (");
				
				// The query is written in as an escaped SQL literal, not bound. For "cat" the
				// clause is "(message LIKE '%cat%' OR user_screenname LIKE '%cat%' OR user_name
				// LIKE '%cat%')".
				for (int i = sSearchCols.length - 1; i >= 0; --i) {
					constraint.append(sSearchCols[i]).append(" LIKE ");
					DatabaseUtils.appendValueToSql(constraint, "%" + mSearchQuery + "%");
					if (i > 0)
						constraint.append(" OR ");
				}
				constraint.append(")");
			}

			Cursor c = cr.query(Twitter.CONTENT_URI, new String[] { 
								"id", "created_at",
								"sender_id", "user_name", "user_screenname",
								"message", "user_avatar", "is_unread",
								"tsource", "is_public", "deleted",
								"favorite", "in_reply_to_status_id", "in_reply_to_user_id",
								"purge", "reply_user"
						}, constraint.toString(), binding, "created_at DESC");

			if (c != null) {
				try {
					// An exception while reading rows is logged instead of propagated, and the
					// cursor is closed either way.
					setTweets(c, getItemsCountLimit());
				} catch (Exception e) {
					Log.e(LOG_TAG, "loadData failed with setTweets!", e);
				} finally {
					c.close();
				}
			} else {
				Log.e(LOG_TAG, "loadData failed with a null cursor!");
			}
		}
		
		TwitterAccount ta = new TwitterAccount(getPluginContext());
		mLoggedInId = String.valueOf(ta.getUser_id());
	}

	/**
	 * Empties the tweet list and every cache and forgets the search query and the logged-in id.
	 * Callers that want to keep the search, like onReceiveIntent, must save and restore it.
	 */
	public void unloadData() {
		mLoggedInId = null;
		mTweets.clear();
		mContentCache.clear();
		mSubcontentCache.clear();
		mUserLinkSpanCache.clear();
		mUserLinkClickCache.clear();
		mAvatarCache.clear();
		mOrderKeyCache.clear();
		mSearchQuery = null;
	}

	public IntentFilter getIntentFilter() {
		return sIntentFilter;
	}

	public void onReceiveIntent(Intent intent) {
		String action = intent.getAction();
		if (!TextUtils.isEmpty(action) && 
				(action.equals("com.htc.friendstream.intent.action.SYNC_STREAM_RESPONSE") || 
						action.equals(ACTION_TWEET_ADDED) || 
						action.equals(ACTION_TWEET_DELETED) || 
						action.equals(ACTION_TWEET_FAVORITED) || 
						action.equals(ACTION_TWEET_UNFAVORITED))) {
			// Any of these actions triggers a full reload, which drops all cached rows before
			// notifying the host; the feed's search stays.
			String searchQuery = mSearchQuery;
			unloadData();
			mSearchQuery = searchQuery;
			loadData();
			notifyDataSetChanged();
		}
	}

	public int getCount() {
		// A limit of 0 means no cap. With a limit of 20 and 30 tweets the count is 20; with 12
		// tweets it is 12.
		return (getItemsCountLimit()==0 || mTweets.size()<getItemsCountLimit())?mTweets.size():getItemsCountLimit();
	}
	
	private Twitter.Tweet getTwitterTweet(int position) {
		// Out-of-range positions yield null, which callers turn into null views or default values.
		if(position <0 || position>=getCount()) return null;
		return mTweets.get(position);
		
	}

	public Object getItem(int position) {
		return getTwitterTweet(position);
	}
	
	public long getItemId(int position) {
		long id = 0;
		if(position>=0 && position<getCount()){
			Twitter.Tweet item = getTwitterTweet(position);
			// Tweet ids are expected to be numeric strings; a non-numeric id makes parseLong throw
			// here.
			id = Long.parseLong(item.id);
		}
		return id;
	}

	/**
	 * Null-safe unwrap for the caches: a missing entry and a collected referent both come back as
	 * null.
	 */
	private Object getReferent(SoftReference<?> sr) {
		return sr == null ? null : sr.get();
	}

	/**
	 * Builds the row for one position, or returns null when the position is out of range. The
	 * widget host gets a different layout and view ids, an unlinked message, a subcontent line
	 * rebuilt on every call and no avatar click handler.
	 */
	public ItemViewProxy getItemViewProxy(int position) {
		ItemViewProxy itemView = ItemViewProxy.obtain();
		if (mHostIdentity != IDENTITY_FRIENDSTREAM_WIDGET)
			itemView.setItemLayout(33751123);
		else
			itemView.setItemLayout(33751090);

		final Twitter.Tweet tweet = getTwitterTweet(position);
		
		if (tweet != null) {
			CharSequence content = (CharSequence) getReferent(mContentCache.get(position));
			// Content is the bold user name carrying a user-link span, a spacer image on a blank
			// char, the message, and a trailing spacer. For name "bob" and message "hi", the text
			// is "bob hi " with spans at 0-3, 3-4 and 6-7.
			if (content == null) {
				
				// title
				mSpannableStringBuilder.clear();
				mSpannableStringBuilder.append(tweet.user_identifier_name).
						setSpan(sBoldStyleSpan, 0, tweet.user_identifier_name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


				TwitterUserLinkSpan uls = (TwitterUserLinkSpan) getReferent(mUserLinkSpanCache.get(tweet.user_identifier_name));
				if (uls == null) {
					uls = new TwitterUserLinkSpan(tweet.user_identifier_name, mUserLinkColor, true, mHostIdentity != IDENTITY_FRIENDSTREAM_WIDGET,Long.valueOf(tweet.sender_id).longValue());
					mUserLinkSpanCache.put(tweet.user_identifier_name, new SoftReference<TwitterUserLinkSpan>(uls));
				}
				mSpannableStringBuilder.setSpan(uls, 0, tweet.user_identifier_name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				mSpannableStringBuilder.append(BLANK_CHAR).
						setSpan(mSpacerSpan, mSpannableStringBuilder.length() - 1, mSpannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				mSpannableStringBuilder.append(tweet.message);
				if (mHostIdentity != IDENTITY_FRIENDSTREAM_WIDGET) {
					// Outside the widget, the user-link and hashtag passes and linkify for web
					// URLs and email addresses run over the whole builder, name included.
					TwitterUserLinkSpan.apply(mSpannableStringBuilder, mUserLinkColor , -1L);
					TwitterHashtagLinkSpan.apply(mSpannableStringBuilder, mUserLinkColor);
					HtcLinkify.addLinks(mSpannableStringBuilder, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
				}
				
				mSpannableStringBuilder.append(BLANK_CHAR).
						setSpan(new ImageSpan(getPluginContext(), R.drawable.spacer), mSpannableStringBuilder.length() - 1, mSpannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	
				// subSequence copies the text and spans into a new object, so the cached content
				// survives the builder being cleared for the subcontent below.
				content = mSpannableStringBuilder.subSequence(0, mSpannableStringBuilder.length());
				mContentCache.put(position, new SoftReference<CharSequence>(content));
			}
			itemView.setTextViewText(34406587, content);
			
			// subcontent
			CharSequence subcontent = null;
			if (mHostIdentity != IDENTITY_FRIENDSTREAM_WIDGET) {
				// The widget never reads this cache, so its timestamp text is recomputed each
				// time, though the entry is still stored.
				subcontent = (CharSequence) getReferent(mSubcontentCache.get(position));
			}
			if (subcontent == null) {
				mSpannableStringBuilder.clear();
				// Abbreviated relative time that switches to an absolute form after a day; hosts
				// other than the stream app also get the date shown.
				mSpannableStringBuilder.append(HtcDateUtils.getRelativeDateTimeString(getHostContext(), 
										tweet.created_at.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 
										DateUtils.FORMAT_ABBREV_RELATIVE | (mHostIdentity != IDENTITY_FRIENDSTREAM_AP ? DateUtils.FORMAT_SHOW_DATE : 0)));
				if(ENABLE_FROM_STR && tweet.source!=null && tweet.source.length()>0 ){
					mSpannableStringBuilder.append(BLANK_CHAR).append(getPluginContext().getString(R.string.from)).
												append(BLANK_CHAR).append(tweet.source);
				}
				mSpannableStringBuilder.append(BLANK_CHAR);
				
				// Italic covers the whole line, trailing space included.
				mSpannableStringBuilder.setSpan(sItalicStyleSpan, 0, mSpannableStringBuilder.length(), 
													Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				subcontent = mSpannableStringBuilder.subSequence(0, mSpannableStringBuilder.length());
				mSubcontentCache.put(position, new SoftReference<CharSequence>(subcontent));
			}
			
			if (mHostIdentity != IDENTITY_FRIENDSTREAM_WIDGET){
				itemView.setTextViewText(34406617, subcontent);
			}else {
				itemView.setTextViewText(34406588, subcontent);
			}
			if (mHostIdentity != IDENTITY_FRIENDSTREAM_WIDGET)
				itemView.setViewVisibility(34406618, View.GONE);
			
			// avatar
			RemoteUrlDrawable udAvatar = (RemoteUrlDrawable) getReferent(mAvatarCache.get(position));
			if (udAvatar == null) {
				udAvatar = new RemoteUrlDrawable(getHostContext(), tweet.avatar, sAvatarOptions, getScrollState());
				mAvatarCache.put(position, new SoftReference<RemoteUrlDrawable>(udAvatar));

			}
			udAvatar.setStart();
			itemView.setObject(mHostIdentity != IDENTITY_FRIENDSTREAM_WIDGET ? 34406616 : 34406586, 
							   "setImageDrawable", udAvatar);

			// The avatar click listener captures this row's tweet but is cached by user name, so
			// later rows of the same user reuse the first listener with the same name and sender
			// id.
			if (mHostIdentity != IDENTITY_FRIENDSTREAM_WIDGET) {
				View.OnClickListener ocl = (View.OnClickListener) getReferent(mUserLinkClickCache.get(tweet.user_identifier_name));
				if (ocl == null) {
					ocl = new View.OnClickListener() {
						public void onClick(View v) {
							TwitterUserLinkSpan.performClick(v, tweet.user_identifier_name, Long.valueOf(tweet.sender_id));
						}
					};
					mUserLinkClickCache.put(tweet.user_identifier_name, new SoftReference<View.OnClickListener>(ocl));
				}
				itemView.setObject(34406616, "setOnClickListener", ocl);
			}
		} else {
			itemView = null;
		}
		return itemView;
	}

	/**
	 * Converts the cursor under the limit and installs the result.
	 */
	public void setTweets(Cursor cursor, int limit) {
		final List<Twitter.Tweet> result = getTweetsFromCursor(cursor, limit);
		setTweets(result, limit);
	}
	
	/**
	 * Trims the given list from the end until it has at most limit items (0 keeps all), then
	 * adopts that same list. The caller's list is therefore modified and shared. For 25 items and
	 * a limit of 20, indexes 24 down to 20 are dropped.
	 */
	public void setTweets(List<Twitter.Tweet> result, int limit) {
		if (mTweets != null)
			mTweets.clear();
		// adjust item count by limit
		if (limit != 0) {			
			int size = result.size();
			while(size > limit){
				result.remove(size-1);
				size = result.size();
			}
		}
		
		mTweets = result;
		notifyDataSetChanged();
	}
	
	/**
	 * Reads at most limit rows, starting from the first row. A limit of 0, or any value above
	 * MAX_ITEMS, becomes MAX_ITEMS, so a request for 800 yields at most 500 tweets. A null or
	 * empty cursor gives an empty list.
	 */
	public static List<Twitter.Tweet> getTweetsFromCursor(Cursor c, int limit) {
		List<Twitter.Tweet> result = new ArrayList<Twitter.Tweet>();
		
		if (limit == 0) limit = MAX_ITEMS;
		else if(limit > MAX_ITEMS){
			limit = MAX_ITEMS;
		}
		
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			while (limit>0 && !c.isAfterLast()) {
				result.add(new Twitter.Tweet(c));
				--limit;
				c.moveToNext();
			}
		}
		
		return result;
	}

	/**
	 * Order key built from the creation time in whole seconds and cached per position; positions
	 * out of range get time 0.
	 */
	public Comparable getItemOrderKey(int position) {
		DescendingTime dt = (DescendingTime) getReferent(mOrderKeyCache.get(position));
		if (dt == null) {
			dt = new DescendingTime(getItemTime(position));
			mOrderKeyCache.put(position, new SoftReference<DescendingTime>(dt));
		}
		return dt;
	}

	/**
	 * Rows with equal keys share a group. By date the key is the day of year in the default
	 * calendar; by user it is the screen name. Any other grouping, or a bad position, returns
	 * null.
	 */
	public Object getItemSeparationKey(int position) {
		Twitter.Tweet item = getTwitterTweet(position);
		if (item != null) {
			switch (mGroupBy) {
			case GROUPBY_DATE:
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(item.created_at.getTime());
				return c.get(Calendar.DAY_OF_YEAR);
			case GROUPBY_USERNAME:
				return item.user_screenname;
			}
		}
		return null;
	}

	/**
	 * Header text for a group, following the same mode as getItemSeparationKey; a blank space when
	 * no grouping applies.
	 */
	public CharSequence getItemSeparationText(int position) {
		Twitter.Tweet item = getTwitterTweet(position);
		if (item != null) {
			switch (mGroupBy) {
			case GROUPBY_DATE:
				return HtcDateUtils.getDate(getHostContext().getContentResolver(), item.created_at );
			case GROUPBY_USERNAME:
				return item.user_screenname; 
			}
		}
		return BLANK_CHAR;
	}

	public boolean isSorted() {
		return true;
	}

	private long getItemTime(int position) {
		long time = 0;
		if (position >= 0 && position < getCount())
			time = getTwitterTweet(position).created_at.getTime() / DateUtils.SECOND_IN_MILLIS;
		return time;
	}

	/**
	 * Builds the menu for one tweet, or returns null for a bad position. Tweets by the logged-in
	 * user get delete, while other tweets get reply, direct message, retweet and share. Every
	 * tweet gets add or remove favorite depending on its current state, and show profile is added
	 * only when the profile activity resolves on the device.
	 */
	public List<ExteriorContextMenuItem> getExteriorContextMenuItems(int position) {
		List<ExteriorContextMenuItem> menuItems = null;
		if(position>=0 && position< getCount()){
			menuItems = new ArrayList<ExteriorContextMenuItem>();
			
			Intent intent = new Intent();
			intent.setClassName("com.htc.htctwitter", "com.htc.htctwitter.TwitterProfileTab");
			
			List<ResolveInfo> dataList = getHostContext().getPackageManager().queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
			
			Twitter.Tweet item = getTwitterTweet(position);
			// Requires loadData to have run, since mLoggedInId is null before it and after
			// unloadData.
			boolean selfData = mLoggedInId.equals(item.sender_id);
			Log.d(LOG_TAG, "logind Id" + mLoggedInId +
					" sender id "+item.sender_id +
					" self "+selfData
					);
			
			if(!selfData){
				menuItems.add(new ExteriorContextMenuItem(getPluginContext().getString(R.string.twitter_reply),
						CONTEXT_MENUITEM_REPLY));
				
			
				menuItems.add(new ExteriorContextMenuItem(getPluginContext().getString(R.string.twitter_send_direct_message),
						CONTEXT_MENUITEM_SEND_DM));
			}
			if(!selfData){
				menuItems.add(new ExteriorContextMenuItem(getPluginContext().getString(R.string.twitter_retweet),
					CONTEXT_MENUITEM_RETWEET));
			}
		
			
			if (item.favorite) {
				menuItems.add(new ExteriorContextMenuItem(getPluginContext().getString(R.string.removing_from_favorites),
						CONTEXT_MENUITEM_REMOVE_FAVORITE));
			} else {
				menuItems.add(new ExteriorContextMenuItem(getPluginContext().getString(R.string.favorites), CONTEXT_MENUITEM_ADD_FAVORITE));
			}
			if(!selfData)
				menuItems.add(new ExteriorContextMenuItem(getPluginContext().getString(R.string.share), CONTEXT_MENUITEM_SHARE));
			
			if(selfData)
				menuItems.add(new ExteriorContextMenuItem(getPluginContext().getString(R.string.delete), CONTEXT_MENUITEM_DELETE));
			
			if(dataList.size()>0)
				menuItems.add(new ExteriorContextMenuItem(getPluginContext().getString(R.string.twitter_show_profile),
					CONTEXT_MENUITEM_SHOW_PROFILE));
			
			dataList.clear();
		}
			
		return menuItems;
	}
		
	/**
	 * Acts on the chosen menu id for the tweet at info.position. Reply, profile, direct message,
	 * retweet and share open activities, while favorite changes and delete go out as broadcasts
	 * carrying the tweet id string. Unknown ids return false.
	 */
	public boolean onContextItemSelected(int contextMenuItemId, HtcAdapterView.AdapterContextMenuInfo info) {
		boolean processed = false;
		
		Twitter.Tweet item = getTwitterTweet(info.position);
		
		Intent intent = new Intent();
		switch (contextMenuItemId){
			case CONTEXT_MENUITEM_REPLY:
				intent.setClassName("com.htc.htctwitter", "com.htc.htctwitter.TweetInputBox");
				intent.setAction("com.htc.htctwitter.REPLY");
				intent.putExtra("default","@"+item.user_identifier_name);
				intent.putExtra("in_reply_to_id", Long.parseLong(item.id));
				getHostContext().startActivity(intent);
				processed = true;
				break;
				
			case CONTEXT_MENUITEM_SHOW_PROFILE:
				intent.setClassName("com.htc.htctwitter", "com.htc.htctwitter.TwitterProfileTab");
				intent.putExtra("com.twidroid.theusername", item.user_identifier_name);
				intent.putExtra("com.twidroid.theuserid",Long.valueOf(item.sender_id).longValue());
				getHostContext().startActivity(intent);
				processed = true;
				break;	
				
			case CONTEXT_MENUITEM_SEND_DM:
				intent.setClassName("com.htc.htctwitter", "com.htc.htctwitter.TweetDirectBox");
				intent.setAction("com.htc.htctwitter.SEND_DM");
				intent.putExtra("user_name", item.user_identifier_name);
				getHostContext().startActivity(intent);
				processed = true;
				break;	
			case CONTEXT_MENUITEM_RETWEET:
				intent.setClassName("com.htc.htctwitter", "com.htc.htctwitter.TweetInputBox");
				intent.setAction("com.htc.htctwitter.RETWEET");
				// Retweet and share prefill the same text: user "bob" with message "hi" gives "RT
				// @bob hi".
				intent.putExtra("default", String.format("RT @%s %s", item.user_identifier_name, item.message));
				getHostContext().startActivity(intent);
				processed = true;
				break;
			case CONTEXT_MENUITEM_ADD_FAVORITE:
				intent.setAction("com.htc.htctwitter.FAVORITE");
				intent.putExtra("com.htc.htctwitter.TWEET_ID", item.id);
				getHostContext().sendBroadcast(intent);
				processed = true;
				break;
			case CONTEXT_MENUITEM_REMOVE_FAVORITE:
				intent.setAction("com.htc.htctwitter.REMOVE_FAVORITE");
				intent.putExtra("com.htc.htctwitter.TWEET_ID", item.id);
				getHostContext().sendBroadcast(intent);
				processed = true;
				break;
			case CONTEXT_MENUITEM_SHARE:
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, String.format("RT @%s %s", item.user_identifier_name, item.message));
				getHostContext().startActivity(intent);
				processed = true;
				break;
			case CONTEXT_MENUITEM_DELETE:
				intent.setAction("com.htc.htctwitter.DELETE");
				intent.putExtra("com.htc.htctwitter.TWEET_ID", item.id);
				getHostContext().sendBroadcast(intent);
				processed = true;
				break;
		}

		return processed;
	}

	/**
	 * A positive item id opens the tweet view with the id passed as a long; any other id opens the
	 * sender's profile instead.
	 */
	public void onItemClick(int position) {
		Twitter.Tweet item = getTwitterTweet(position);
		Intent i = new Intent();
		long itemId = getItemId(position);
		if(itemId>0){ // tweet
			i.setClassName("com.htc.htctwitter", "com.htc.htctwitter.TwidroidSplash");
			long id = -1;
			try{
				id = Long.parseLong(item.id);
			}catch(NumberFormatException e){
				id = -1;
			}
			i.putExtra("id", id);
		}else{ // user profile
			i.setClassName("com.htc.htctwitter", "com.htc.htctwitter.TwitterProfileTab");
			i.putExtra("com.twidroid.theusername", item.user_identifier_name);
			i.putExtra("com.twidroid.theuserid", Long.valueOf(item.sender_id).longValue());
		}
		getHostContext().startActivity(i);
	}

}
