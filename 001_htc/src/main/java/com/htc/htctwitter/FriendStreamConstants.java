/*
 * Names of intent actions, extras and query parameters, plus their numeric codes, used to exchange
 * data with a friend-stream host. They cover viewing users, composing, favoriting, deleting and
 * syncing the stream.
 */
package com.htc.htctwitter;

public interface FriendStreamConstants {
	
	public static final String ACTION_PLUGIN_VIEW_USER_LIST = "com.htc.friendstream.intent.action.VIEW_USER_LIST";
	public static final String ACTION_PLUGIN_COMPOSE_MESSAGE = "com.htc.friendstream.intent.action.COMPOSE_MESSAGE";
	/**
	 * Each action ending in _RESPONSE pairs with the request action that has the same prefix.
	 */
	public static final String ACTION_PLUGIN_COMPOSE_MESSAGE_RESPONSE = "com.htc.friendstream.intent.action.COMPOSE_MESSAGE_RESPONSE";
	public static final String ACTION_PLUGIN_FAVORITE = "com.htc.htctwitter.FAVORITE";
	public static final String ACTION_PLUGIN_REMOVE_FAVORITE = "com.htc.htctwitter.REMOVE_FAVORITE";
	public static final String ACTION_PLUGIN_DELETE = "com.htc.htctwitter.DELETE";

	public static final String ACTION_PLUGIN_SYNC_STREAM = "com.htc.friendstream.intent.action.SYNC_STREAM";
	public static final String ACTION_PLUGIN_SYNC_STREAM_RESPONSE = "com.htc.friendstream.intent.action.SYNC_STREAM_RESPONSE";

	// extra
	public static final String EXTRA_MESSAGE = "com.htc.friendstream.intent.EXTRA_MESSAGE";
	public static final String EXTRA_RESULT ="com.htc.friendstream.intent.EXTRA_RESULT";
	public static final String EXTRA_ACCOUNT_TYPE = "com.htc.friendstream.intent.EXTRA_ACCOUNT_TYPE";
    public static final String EXTRA_RELOAD_TOKEN = "com.htc.friendstream.intent.EXTRA_RELOAD_TOKEN";
    
	public static final String PEOPLE_ACCOUNT_TYPE = "com.htc.friendstream.PEOPLE_ACCOUNT_TYPE";
	public static final String PEOPLE_USER_ID = "com.htc.friendstream.PEOPLE_USER_ID";	
	// Host Identity
	public static final String PARAM_HOST_IDENTITY = "host";
    /**
     * The three identity codes distinguish the friend-stream app, its widget and the people app as
     * host, as the names indicate.
     */
    public static final int IDENTITY_FRIENDSTREAM_AP = 0;
    public static final int IDENTITY_FRIENDSTREAM_WIDGET = 1;
    public static final int IDENTITY_PEOPLE_AP = 2;
    
	// Sync Parameter
	public static final String PARAM_GROUP_BY = "groupby";
	public static final String PARAM_FOR_WIDGET = "for_widget";
	
	public static final String PARAM_USER_LINK_COLOR = "userlink_color";
	public static final String PARAM_SEARCH_QUERY = "search_query";
	// Group By type
	public static final int GROUPBY_DATE = 0;
	public static final int GROUPBY_USERNAME = 1;
	
	/**
	 * datatype values are strings, with "all" alongside the three specific kinds.
	 */
	public static final String PARAM_DATA_TYPE = "datatype";
	public static final String DATA_TYPE_ALL = "all";
	public static final String DATA_TYPE_STATUSES = "statuses";
	public static final String DATA_TYPE_PHOTOS = "photos";
	public static final String DATA_TYPE_LINKS = "links";
	
	/**
	 * Unlike the friendstream-prefixed names, this key uses the app's own package prefix.
	 */
	public static final String TWEET_ID = "com.htc.htctwitter.TWEET_ID";
}
