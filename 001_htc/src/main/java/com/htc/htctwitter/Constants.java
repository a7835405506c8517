/*
 * Shared constants, picked up by classes that implement the interface, as the boot receiver does.
 * They cover intent action and extra names, load-more list kinds, sync bit flags, screen-size
 * names with their pixel sizes, and time values. Nothing here holds state; every field is
 * implicitly static and final.
 */
package com.htc.htctwitter;

import android.graphics.Point;

/**
 * A "constants" repository for our application.
 */

public interface Constants {
	
	/**
	 * Kinds of list a load-more row can belong to; the direct message inbox gives LOAD_MORE_DM to
	 * its adapter, and -1 is set apart from the positive kinds as the not-shown value.
	 */
	public static final int LOAD_MORE_NOT_SHOW = -1;
	public static final int LOAD_MORE_ALL_TWEET = 1;
	public static final int LOAD_MORE_MENTIONS = 2;
	public static final int LOAD_MORE_DM = 3;
	public static final int LOAD_MORE_FAVORITE = 4;
	public static final int LOAD_MORE_PROFILE = 5;
	
	
	public static final int LOAD_MORE_NUMBER = 50;
	
	public final static String TWEET_MESSAGE = "TWEET_MESSAGE";
	public final static String ERROR_MESSAGE = "ERROR_MESSAGE";
	public final static String EXTRA_ACCOUNT = "com.htc.content.Intent.EXTRA_ACCOUNT";
	public final static String TWEET_RESULT = "TWEET_RESULT";
	public final static String SHOW_ERROR = "SHOW_ERROR";
	
	public final static String AP_IN_FOREGROUND = "com.htc.htctwitter.FOREGROUND";
	public final static String AP_IN_BACKGROUND = "com.htc.htctwitter.BACKGROUND";
	
	public final static String START_ANIMATION = "com.htc.htctwitter.STARTANIM";
	public final static String STOP_ANIMATION = "com.htc.htctwitter.STOPANIM";
	
	public final static String TWEET_FINISH = "com.htc.htctwitter.TWEET_FINISH";
	public final static String TREND_FINISH = "com.htc.htctwitter.TREND_FINISH";
	public final static String UPDATE_FINISH = "com.htc.htctwitter.UPDATE_FINISH";	
	public final static String CONNECTION_FAIL = "com.htc.htctwitter.CONNECTION_FAIL";	
	
	public final static String SYNC_TWEETS = "com.htc.htctwitter.SYNC_TWEETS";
	public final static String SYNC_FRIENDS= "com.htc.htctwitter.SYNC_FRIENDS";
	public final static String TWITTER_UPDATE = "com.htc.htctwitter.TWITTER_UPDATE";
	
	public final static String SYNC_TYPE = "com.htc.htctwitter.SYNC_TYPE";
	public final static int SYNC_NEW_MESSAGE = 0;
	
	public final static String SHOW_SEARCH_WORD = "com.htc.htctwitter.SHOW_SEARCH_WORD";
	public final static String SHOW_ACCOUNT = "com.htc.htctwitter.SHOW_ACCOUNT";
	public final static String SYNC_FLAG = "com.htc.htctwitter.SYNC_FLAG";
	/**
	 * Sync flags use one bit each so they can be OR-ed together; the direct message inbox requests
	 * a sync with SYNC_FLAG_DM alone.
	 */
	public final static int SYNC_FLAG_MESSAGES = 0x01;
	public final static int SYNC_FLAG_MENTIONS = 0x02;
	public final static int SYNC_FLAG_DM 		= 0x04;
	public final static int SYNC_FLAG_FAVORITE 	= 0x08;
	public final static int SYNC_FLAG_TREND 	= 0x10;
	/**
	 * Union of the five flags above: 0x01|0x02|0x04|0x08|0x10 = 0x1F (31), so a new flag bit would
	 * also need adding here.
	 */
	public final static int SYNC_FLAG_ALL      = 0x1F;
	
	
	public final static String PEEP_LOGOUT = "com.htc.htctwitter.LOGOUT";
	public final static String PEEP_CANCEL_NOTIFY="com.htc.htctwitter.CANCELNOTIFY";
		
	public final static String TWITTER_ACCOUNT_TYPE = "com.htc.htctwitter";
	public final static String TWITTER_SERVICE_TITLE = "Twitter";
	public final static String TWITTER_SERVICE_NAME = "twitter";
	public static final String SYNC_USERS_START = "com.htc.htctwitter.SYNC_USERS_START";
	public static final String SYNC_USERS_FINISH = "com.htc.htctwitter.SYNC_USERS_FINISH";
	public static final String[] SYNCABLE_PROVIDERS = { "com.htc.chirp.provider.Tweet", "com.htc.htctwitter.Users" };
	public static final String SYNC_FROM_TRENDS = "com.htc.htctwitter.SYNC_FROM_TRENDS";
	
	public static final String RESTART_SERVICE = "com.htc.htctwitter.RESTART_SERVICE";
	
	public static final String BACKGROUND_CANCEL = "com.htc.htctwitter.BACKGROUND_CANCEL"; 
	public static final String BACKGROUND_START = "com.htc.htctwitter.BACKGROUND_START"; 
	
	public static final String STOP_BACKGROUND = "com.htc.htctwitter.STOP";
	
	public static final String DIMEN_UNKNOW = "UNKNOW";
	public static final String DIMEN_WQVGA = "WQVGA";
	public static final String DIMEN_QVGA = "QVGA";
	public static final String DIMEN_HVGA = "HVGA";
	public static final String DIMEN_WVGA = "WVGA";
	public static final String SENSE2_0 = "2.0";
	public static final String SENSE1_6 = "1.6";
	
	public static final float SIP_HEIGHT_THRESHOLD = 0.55f;
	
	/**
	 * Width-by-height pixel sizes matching the DIMEN_ names above, e.g. WVGA is 480 by 800; each
	 * Point is a single mutable object shared by every class that reads these fields.
	 */
	public static final Point WQVGA = new Point(240,400);
	public static final Point QVGA = new Point(240,320);
	public static final Point HVGA = new Point(320,480);
	public static final Point WVGA = new Point(480,800);
	
	public static final int TAB_PROFILE_INFO = 0;
	public static final int TAB_PROFILE_RECENT_TWEET = 1;
	
	public static final int DATE_FONT_SIZE = 11;
	
	/**
	 * One day in milliseconds: 24*3600*1000 = 86,400,000, computed in int arithmetic, which stays
	 * below the int limit of about 2.1 billion before being widened to long.
	 */
	public static final long DAY = 24 * 3600 * 1000;

	
}
