/*
 * Keeps sync timestamps, oldest markers, the favorites page and a few user settings in one
 * process-wide instance backed by the "sync_setting" shared preferences. getSyncPrefs creates the
 * instance on first use, and readprefs copies the stored values into fields. Field-backed values
 * change only in memory until saveprefs writes them all and commits. The other settings are read
 * straight from the preferences, and their setters only stage edits in the shared editor. So a new
 * value is not visible to its getter until a commit runs, either through saveprefs or through a
 * setter that commits itself.
 */
package com.htc.htctwitter;

import android.content.Context;
import android.content.SharedPreferences;

public class SyncPreferences {
	
	private static final String LOG_TAG = "TwidroidPreferences";
	private static String SYNC_SETTINGS = "sync_setting";
	private long lastupdate;
	private long lastCleanupCheck = 0;
	/**
	 * The single shared instance, filled on the first getSyncPrefs call.
	 */
	public static SyncPreferences mPreference = null;
    SharedPreferences settings ;
    Context mContext;
	/**
	 * One editor is reused by every setter and by saveprefs, so edits staged by different setters
	 * go out together on the next commit.
	 */
	private SharedPreferences.Editor edit_settings = null;
	long syncAll;
	long syncReplies;
	long syncFavorites;
	long syncDM;
	long syncTrends;
	String smileyPkg = "DEFAULT";
	/**
	 * Long.MAX_VALUE means nothing has been recorded yet; the setters only ever lower these
	 * values.
	 */
	private long oldest_all_tweet = Long.MAX_VALUE;
	private long oldest_direct_message = Long.MAX_VALUE;
	private long oldest_mention = Long.MAX_VALUE;
	/**
	 * -1 is the value before anything is stored; clearSyncRecord sets 0 instead.
	 */
	private int favoritePage = -1;

	boolean updateWhileRoaming = false;
	
	/**
	 * Private, so instances come only from getSyncPrefs; stored values are loaded at once.
	 */
	private SyncPreferences(Context  aContext){
		
		settings = aContext.getSharedPreferences(SYNC_SETTINGS, Context.MODE_WORLD_READABLE);
		mContext = aContext;
		edit_settings = settings.edit();
		readprefs();
	}
	
	/**
	 * On the first call the constructor has already read the stored values, so isReload is
	 * ignored. Later calls with isReload true rebind to the given context and re-read, dropping
	 * in-memory changes that were not saved.
	 */
	public static SyncPreferences getSyncPrefs(Context aContext, boolean isReload) {
		if( mPreference == null ) {
			mPreference = new SyncPreferences(aContext);
			isReload = false;
		}
		if( isReload ) {
			mPreference.reLoad(aContext);
		}
		return mPreference ;
	}
	void reLoad(Context aContext) {
        settings = aContext.getSharedPreferences(SYNC_SETTINGS, Context.MODE_WORLD_READABLE);
        mContext = aContext;
        edit_settings = settings.edit();
		readprefs();
	}

	/**
	 * Resets timestamps to 0 and markers to Long.MAX_VALUE in memory only, and stamps
	 * lastCleanupCheck with the current time; nothing is stored until saveprefs.
	 */
	public void clearSyncRecord() {
		syncAll = 0;
		syncReplies = 0;
		syncFavorites = 0;
		syncDM = 0;
		syncTrends = 0;
		favoritePage = 0;
		oldest_all_tweet = Long.MAX_VALUE;
		oldest_direct_message = Long.MAX_VALUE;
		oldest_mention = Long.MAX_VALUE;
		lastCleanupCheck = System.currentTimeMillis();
	}

	/**
	 * Each setSync method stamps the current wall-clock time in milliseconds; a getter returning 0
	 * means no sync since the last clear or load default.
	 */
	public void setSyncAll() {
		syncAll = System.currentTimeMillis();
	}

	public void setSyncReplies() {
		syncReplies = System.currentTimeMillis();
	}

	public void setSyncFavorites() {
		syncFavorites = System.currentTimeMillis();
	}

	public void setSyncDM() {
		syncDM = System.currentTimeMillis();
	}

	public void setSyncTrends() {
		syncTrends = System.currentTimeMillis();
	}

	public long getSyncAll() {
		return syncAll;
	}

	public long getSyncReplies() {
		return syncReplies;
	}

	public long getSyncFavorites() {
		return syncFavorites;
	}

	public long getSyncDM() {
		return syncDM;
	}

	public long getSyncTrends() {
		return syncTrends;
	}

	/**
	 * Timestamps fall back to 0 when absent. The markers and favoritePage fall back to the field's
	 * current value, so a missing key keeps what the field holds, e.g. Long.MAX_VALUE right after
	 * construction.
	 */
	public void readprefs(){
		lastupdate		= settings.getLong("lastupdate", 0);
		lastCleanupCheck = settings.getLong("lastCleanupCheck", 0);
		syncAll			= settings.getLong("sync_all_time", 0);
		syncReplies		= settings.getLong("sync_replies_time", 0);
		syncFavorites	= settings.getLong("sync_favorites_time", 0);
		syncDM			= settings.getLong("sync_dm_time", 0);
		syncTrends		= settings.getLong("sync_trends_time", 0);
		updateWhileRoaming = settings.getBoolean("update_while_roam", false);
		oldest_all_tweet = settings.getLong("oldest_all_tweet", oldest_all_tweet);
		oldest_direct_message = settings.getLong("oldest_direct_message", oldest_direct_message);
		oldest_mention = settings.getLong("oldest_mention", oldest_mention);
		favoritePage = settings.getInt("favoritePage", favoritePage);
		smileyPkg			= settings.getString("smiley_pkg", "DEFAULT");

	}
	/**
	 * In memory only; saveprefs stores it under update_while_roam.
	 */
	public void setUpdateWhileRoaming(boolean update_while_roaming) {
		updateWhileRoaming = update_while_roaming;
	}

	public boolean isUpdateWhileRoaming() {
		return updateWhileRoaming;
	}
	/**
	 * Writes every field-backed value and commits, which also flushes edits staged earlier by the
	 * non-committing setters.
	 */
	public void saveprefs(){
		edit_settings.putLong("lastupdate", lastupdate);
		edit_settings.putLong("lastCleanupCheck", lastCleanupCheck);
		edit_settings.putLong("sync_all_time", syncAll);
		edit_settings.putLong("sync_replies_time", syncReplies);
		edit_settings.putLong("sync_favorites_time", syncFavorites);
		edit_settings.putLong("sync_dm_time", syncDM);
		edit_settings.putLong("sync_trends_time", syncTrends);
		edit_settings.putLong("oldest_all_tweet", oldest_all_tweet);
    	edit_settings.putLong("oldest_direct_message", oldest_direct_message);
    	edit_settings.putLong("oldest_mention", oldest_mention);
		edit_settings.putInt("favoritePage",favoritePage);
		edit_settings.putBoolean("update_while_roam", updateWhileRoaming);
		edit_settings.putString("smiley_pkg", smileyPkg);

		edit_settings.commit();

	}
	/**
	 * Stored only when saveprefs runs.
	 */
	public void setLastupdate(long lastupdate) {
		this.lastupdate = lastupdate;
	}
	public long getLastupdate() {
		return lastupdate;
	}
	public boolean isEnableRingtone(){
		return settings.getBoolean("enable_ringtone", false);
	}
	public long getLastCleanupCheck() {
		return lastCleanupCheck;
	}
	public void setLastCleanupCheck(long lastCleanupCheck) {
		this.lastCleanupCheck = lastCleanupCheck;
	}
	public  boolean isExternalStorage(){
		return settings.getBoolean("externalStorage", false);
	}
	public boolean isEnableAutoShortenUrls(){
		return settings.getBoolean("enableAutoShortenUrls", false);
	}
	public void setEnableAutoShortenUrls(boolean enableAutoShortenUrls) {
		// Staged only; isEnableAutoShortenUrls keeps returning the old value until a commit.
		edit_settings.putBoolean("enableAutoShortenUrls", enableAutoShortenUrls);
	}
	public void setExternalStorage(boolean externalStorage) {
		edit_settings.putBoolean("externalStorage", externalStorage);
	}
	public void setUseLargeFont(boolean isLarge) {
		edit_settings.putBoolean("uselargefont", isLarge);
	}
	public boolean getUseLargeFont() {
		return settings.getBoolean("uselargefont", false);
	}
	public String getStringPref(String key, String defval) {
		return settings.getString(key, defval);
	}

	public void setPhotoService(String value) {
		edit_settings.putString("image_provider", value);
	}

	public void setUrlService(String value) {
		edit_settings.putString("urlshortener_provider", value);
	}

	public String getUrlService(){
		return settings.getString("urlshortener_provider","tr.im");
	}
	public void setMaxTweets(int value) {
		edit_settings.putInt("max_tweets", value);
	}

	public int getMaxTweets(){
		// Falls back to 50 when no value is stored.
		return settings.getInt("max_tweets", 50);
	}
	
	/**
	 * Commits at once, which also flushes other staged edits such as the font or storage choice.
	 */
	public void setEnableMetric(boolean value){
		edit_settings.putBoolean("use_metric", value);
		edit_settings.commit();
	}
	
	public boolean isEnableMetric() {
		return settings.getBoolean("use_metric",false);
	}
	
	public void setEnableUpdateAfterTweet(boolean enable){
		edit_settings.putBoolean("use_update_after_tweet", enable);
		edit_settings.commit();
	}
	
	public boolean isUpdateAfterTweet() {
		// Defaults to true, as does isAlwaysRefresh, while most flags here default to false.
		return settings.getBoolean("use_update_after_tweet", true);
	}
	
	public void setAlwaysRefresh(boolean enable) {
		edit_settings.putBoolean("is_always_refresh", enable);
		edit_settings.commit();
	}
	

	public boolean isAlwaysRefresh(){
        return settings.getBoolean("is_always_refresh", true);
	}

	public String getSmileyPkg(){
		return this.smileyPkg;
	}
	public void setSmileyPkg(String value)
	{
		// Memory only; saveprefs stores it under smiley_pkg.
		this.smileyPkg = value;
	}

	public long getOldest_all_tweet() {
		return oldest_all_tweet;
	}

	/**
	 * Keeps the smaller value unless force is set. With 500 stored, 700 leaves 500 and 300 gives
	 * 300; with force true, 700 gives 700.
	 */
	public void setOldest_all_tweet(long oldest_all_tweet, boolean force) {
		if (this.oldest_all_tweet > oldest_all_tweet || force)
			this.oldest_all_tweet = oldest_all_tweet;
	}

	public long getOldest_direct_message() {
		return oldest_direct_message;
	}

	/**
	 * Only lowers the marker and has no force option; clearSyncRecord is the way to reset it to
	 * Long.MAX_VALUE.
	 */
	public void setOldest_direct_message(long oldest_direct_message) {
		if (this.oldest_direct_message > oldest_direct_message)
			this.oldest_direct_message = oldest_direct_message;
	}

	public long getOldest_mention() {
		return oldest_mention;
	}

	/**
	 * Same lowering-only rule as for direct messages.
	 */
	public void setOldest_mention(long oldest_mention) {
		if (this.oldest_mention > oldest_mention)
			this.oldest_mention = oldest_mention;
	}

	public int getfavoritePage() {
		return favoritePage;
	}

	/**
	 * Set unconditionally, unlike the markers; stored only by saveprefs.
	 */
	public void setfavoritePage(int favoritePage) {
		this.favoritePage = favoritePage;
	}

}
