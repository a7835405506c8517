/*
 * Holds the app's settings as fields loaded from the default SharedPreferences and writes them
 * back through one shared editor. getPreference keeps a single static instance and rereads every
 * stored value on each call, so callers see what is in storage, not unsaved edits. Field-backed
 * setters change only memory until saveprefs writes all fields, commits and reschedules the
 * periodic update alarm. Other setters put values straight into the editor; some commit at once,
 * while others wait for the next commit. A few getters read storage directly instead of the
 * fields.
 */
package com.htc.htctwitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;

/**
 * Some default Preference
 * 
 * 
 */
public class TwidroidPreferences {

	public static final String PREFS_NAME = "TwidroidPrefs";
	/**
	 * Minutes between background updates; saveprefs converts it to milliseconds for the alarm.
	 */
	private int pref_updateInterval = 60;
	private boolean is_autofollow = false;
	private boolean enableVibrate = false;
	public boolean enableAutocomplete = false;
	private boolean enableIntersection = false;
	public boolean enableRealNames = true;
	public boolean enableFavorites = true;
	public boolean enableGPS = true;
	String apibaseURL = null;
	/**
	 * Stays -1 until a stored "user_id" is read, and -1 is also the fallback when none is stored.
	 */
	private int user_id = -1;
	private int imageQuality = -1;
	private String photoFilename = null;
	private String editText = null;

	private static final int DEFAULT_UPDATEINTERVAL = 60;
	// Ringtone

	private boolean enableRingtone = false;
	private String ringtone = null;
	private static final String DEFAULT_RINGTONE_TITLE = "Zing";
	private static final String LOG_TAG = "TwidroidPreferences";
	// Update Follower List

	private boolean isUpdateFollowers = true;

	private boolean show_tweet_notification = false;
	private boolean show_mention_notification = true;
	private boolean show_dm_notification = true;	
	private int scrollposition;

	String smileyPkg = "DEFAULT";
	boolean updateWhileRoaming = false;

	SharedPreferences settings;
	Context mContext;
	private SharedPreferences.Editor edit_settings;

	/**
	 * Single shared instance, created by getPreference only while it is still null.
	 */
	public static TwidroidPreferences mPreference;

	/**
	 * Private, so instances come only from getPreference; it opens the given context's default
	 * preferences and loads every field at once.
	 */
	private TwidroidPreferences(Context c) {
		settings = PreferenceManager.getDefaultSharedPreferences(c);
		mContext = c;
		edit_settings = settings.edit();
		readprefs();
	}

	/**
	 * Replaces the editor, so values put into the previous editor and not yet committed are left
	 * behind; then every field is reread from storage.
	 */
	void reLoad(Context c) {
		settings = PreferenceManager.getDefaultSharedPreferences(c);
		mContext = c;
		edit_settings = settings.edit();
		readprefs();
	}

	/**
	 * The first call builds the instance; each later call reloads it from the passed context, so
	 * in-memory changes not saved with saveprefs are replaced by the stored values.
	 */
	public static TwidroidPreferences getPreference(Context context) {
		if (mPreference == null) {
			mPreference = new TwidroidPreferences(context);
		} else {
			mPreference.reLoad(context);
		}
		return mPreference;
	}

	/**
	 * Each field falls back to a default when its key is missing, for example update_interval to
	 * 60 and imageQuality to 3; every field is overwritten, so unsaved in-memory changes are lost.
	 */
	public void readprefs() {		
		pref_updateInterval = settings.getInt("update_interval", DEFAULT_UPDATEINTERVAL);
		is_autofollow = settings.getBoolean("is_autofollow", false);
		isUpdateFollowers = settings.getBoolean("isUpdateFollowers", true);
		enableVibrate = settings.getBoolean("enable_vibrator", false);
		enableAutocomplete = settings.getBoolean("enable_autocomplete", false);
		// These three flags fall back to their current field values, so on the first load the
		// declared initial values apply: tweets off, mentions and direct messages on.
		show_tweet_notification = settings.getBoolean("show_tweet_notification", show_tweet_notification);
		show_mention_notification = settings.getBoolean("show_mention_notification", show_mention_notification);
		show_dm_notification = settings.getBoolean("show_dm_notification", show_dm_notification);		
		user_id = settings.getInt("user_id", -1);
		ringtone = settings.getString("ringtone", null);
		enableRingtone = settings.getBoolean("enable_ringtone", false);
		enableIntersection = settings.getBoolean("enable_intersection", false);
		apibaseURL = settings.getString("apibaseUrl", "api.twitter.com");
		photoFilename = settings.getString("photoFilename", null);
		editText = settings.getString("editText", null);
		enableRealNames = settings.getBoolean("enableRealNames", true);
		enableFavorites = settings.getBoolean("enableFavorites", true);
		enableGPS = settings.getBoolean("enableGPS", false);
		scrollposition=settings.getInt("scrollposition", 0);
		imageQuality = settings.getInt("imageQuality", 3);
		updateWhileRoaming = settings.getBoolean("update_while_roam", false);
		smileyPkg = settings.getString("smiley_pkg", "DEFAULT");
	}

	public void setUpdateWhileRoaming(boolean b) {
		updateWhileRoaming = b;
	}

	public boolean isUpdateWhileRoaming() {
		return updateWhileRoaming;
	}

	/**
	 * Writes each field under the same key readprefs reads, so a save followed by a reload returns
	 * the same values.
	 */
	public void saveprefs() {
		edit_settings.putInt("update_interval", pref_updateInterval);
		edit_settings.putBoolean("is_autofollow", is_autofollow);
		edit_settings.putBoolean("isUpdateFollowers", isUpdateFollowers);
		edit_settings.putBoolean("enable_vibrator", enableVibrate);
		edit_settings.putBoolean("enable_autocomplete", enableAutocomplete);
		edit_settings.putString("photoFilename", photoFilename);
		edit_settings.putInt("user_id", user_id);
		edit_settings.putBoolean("show_tweet_notification", show_tweet_notification);
		edit_settings.putBoolean("show_mention_notification", show_mention_notification);
		edit_settings.putBoolean("show_dm_notification", show_dm_notification);
		edit_settings.putBoolean("enable_ringtone", enableRingtone);
		edit_settings.putString("ringtone", ringtone);
		edit_settings.putBoolean("enable_intersection", enableIntersection);
		edit_settings.putString("editText", editText);
		edit_settings.putString("apibaseUrl", apibaseURL);
		edit_settings.putBoolean("enableRealNames", enableRealNames);
		edit_settings.putBoolean("enableFavorites", enableFavorites);
		edit_settings.putBoolean("enableGPS", enableGPS);
		edit_settings.putInt("scrollposition", scrollposition);
		edit_settings.putInt("imageQuality", imageQuality);
		edit_settings.putBoolean("update_while_roam", updateWhileRoaming);
		edit_settings.putString("smiley_pkg", smileyPkg);
		// This commit also stores any values that other setters put into this editor earlier.
		edit_settings.commit();
		// The interval is in minutes. For example, 15 becomes 15 * 60 * 1000 = 900000 ms. At 1000
		// or more (never) the alarm is cancelled.
		MessageReceiver.reScheduleAlarm(mContext, getUpdateInterval() * 60 * 1000, getUpdateInterval() < 1000);
	}

	public void setUpdateInterval(int p) {
		pref_updateInterval = p;
	}

	public int getUpdateInterval() {
		return pref_updateInterval;
	}

	public boolean isautofollow () {
		return is_autofollow;
	}
	
	public void setautofollow (boolean autofollow) {
		is_autofollow = autofollow;
	}
	
	public boolean isUpdateFollowers() {
		return isUpdateFollowers;
	}

	public void setUpdateFollowers(boolean isUpdateFollowers) {
		this.isUpdateFollowers = isUpdateFollowers;
	}

	public void setEnableVibrate(boolean e) {
		enableVibrate = e;
	}

	public boolean isEnableVibrate() {
		return enableVibrate;
	}

	public void setEnableAutocomplete(boolean e) {
		enableAutocomplete = e;
	}

	public boolean isEnableAutocomplete() {
		return enableAutocomplete;
	}	

	public String getPhotoFilename() {
		return photoFilename;
	}

	public void setPhotoFilename(String value) {
		photoFilename = value;
	}

	public String getEditText() {
		return editText;
	}

	public void setEditText(String value) {
		editText = value;
	}

	public boolean isShow_TweetNotification() {
		return show_tweet_notification;
	}

	public void setShow_TweetNotification(boolean show) {
		show_tweet_notification = show;
	}
	public boolean isShow_MentionNotification_icon() {
		return show_mention_notification;
	}

	public void setShow_MentionNotification(boolean show) {
		show_mention_notification = show;
	}

	public boolean isShow_DMNotification_icon() {
		return show_dm_notification;
	}

	public void setShow_DMNotification(boolean show) {
		show_dm_notification = show;
	}

	public void setEnableRingtone(boolean e) {
		enableRingtone= e;
	}

	/**
	 * Reads the stored value, not the field, so a call to setEnableRingtone shows here only after
	 * saveprefs commits it.
	 */
	public boolean isEnableRingtone() {
		return settings.getBoolean("enable_ringtone", false);
	}

	/**
	 * Sets the editor and the field together; the value reaches storage only on the next commit.
	 */
	public void setRingtone(String dbValue) {
		edit_settings.putString("ringtone", dbValue);
		ringtone = dbValue;
	}

	/**
	 * This will query and pick the default ringtone 'Zing' from the system
	 * and set it as our default tone.  If it is not found, the system 
	 * default notification tone is used.
	 */
	public String getRingtone(Context c) {
		// A stored ringtone is returned as is, and only a missing one triggers the lookup below.
		String ret =  settings.getString("ringtone", null);
		if(ret == null){
			
			// Walks the notification tones and keeps the first whose column 1 equals
			// DEFAULT_RINGTONE_TITLE.
			RingtoneManager rm = new RingtoneManager(c);
			rm.setType(RingtoneManager.TYPE_NOTIFICATION);
            Cursor cur = rm.getCursor();
            // while there are more tones to check
            String ringtone = null;
            while (cur.moveToNext()) {
            	if (cur.getString (1).equals(DEFAULT_RINGTONE_TITLE)) {
        			ringtone = cur.getString (RingtoneManager.URI_COLUMN_INDEX);
        			int ringtoneId = cur.getInt (RingtoneManager.ID_COLUMN_INDEX);
        			// The stored form is the tone's base URI, then "/", then its row id, so a row
        			// id of 42 yields the base URI followed by "/42".
        			ringtone += "/" + ringtoneId;
        			break;
            	}
            }
            // Releases the cursor once the search ends, whether or not a match was found.
            cur.deactivate ();
            // Without a match, the system default notification URI is used, so the value saved
            // below is never null.
            if (ringtone == null) {
            	ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
            }
            // saveprefs writes the chosen tone along with every other field and also reschedules
            // the update alarm; the result is then read back from storage.
            this.setRingtone(ringtone);
            this.saveprefs ();
            ret =  settings.getString("ringtone", null);
		}    	    
		return ret;
	}

	public boolean isEnableIntersection() {
		return settings.getBoolean("enable_intersection", false);
	}

	public void setEnableIntersection(boolean enableIntersection) {
		this.enableIntersection = enableIntersection;
	}
	
	public boolean isEnableRealNames() {
		return enableRealNames;
	}

	public void setEnableRealNames(boolean enableRealNames) {
		this.enableRealNames = enableRealNames;
	}
	
	public boolean isEnableFavorites() {
		return enableFavorites;
	}
	
	public void setEnableFavorites(boolean enableFavorites) {
		this.enableFavorites = enableFavorites;
	}
	
	public boolean isEnableGPS(){
		return enableGPS;
		}
	
	public void setEnableGPS(boolean enableGPS){
		this.enableGPS=enableGPS;
		}
	
	public int getScrollposition() {
		return scrollposition;
	}

	public void setScrollposition(int scrollposition) {
		this.scrollposition = scrollposition;
	}

	public int getImageQuality() {
		return imageQuality;
	}
	
	public void setImageQuality(int value) {
		imageQuality = value;
	}
	
	/**
	 * Reads storage directly, while setExternalStorage only stages the value, so this returns the
	 * new value only after a later commit.
	 */
	public boolean isExternalStorage(){
		return settings.getBoolean("externalStorage", false);		
	}
	
	public boolean isEnableAutoShortenUrls() {
		return settings.getBoolean("enableAutoShortenUrls", false);
	}
	
	public void setEnableAutoShortenUrls(boolean e) {
		// Only staged in the shared editor; it is stored by the next commit, such as saveprefs or
		// one of the setters that commit at once.
		edit_settings.putBoolean("enableAutoShortenUrls", e);
	}

	public void setExternalStorage(boolean value){
		edit_settings.putBoolean("externalStorage", value);
	}
	
	public void setUseLargeFont(boolean value){
		edit_settings.putBoolean("uselargefont", value);
	}
	
	public boolean getUseLargeFont(){
		return settings.getBoolean("uselargefont", false);		
	}
	
	public String getStringPref(String key,String defaultValue){
		return settings.getString(key, defaultValue);
	}
	
	public void setPhotoService(String value) {
		edit_settings.putString("image_provider",value);
	}

	public void setUrlService(String value) {
		edit_settings.putString("urlshortener_provider",value);
	}
	
	/**
	 * Falls back to "is.gd" when no shortener has been chosen.
	 */
	public String getUrlService() {
		return settings.getString("urlshortener_provider", "is.gd");
	}

	public void setMaxTweets(int value) {
		edit_settings.putInt("max_tweets",value);
	}
	
	/**
	 * 50 when nothing is stored.
	 */
	public int getMaxTweets() {
		return settings.getInt("max_tweets",50);
	}
	
	/**
	 * Unlike the staged setters, this commits at once, which also writes anything already staged
	 * in the shared editor.
	 */
	public void setEnableMetric(boolean value)
	{
		edit_settings.putBoolean("use_metric", value);
		edit_settings.commit();
	}
	
	public boolean isEnableMetric(){
		return settings.getBoolean("use_metric", false);
	}
	
	public void setEnableUpdateAfterTweet(boolean value)
	{
		edit_settings.putBoolean("use_update_after_tweet", value);
		edit_settings.commit();
	}
	
	/**
	 * Defaults to true, so updating after a tweet is on until it is turned off.
	 */
	public boolean isUpdateAfterTweet()
	{
		return settings.getBoolean("use_update_after_tweet", true);
	}
	
	public void setAlwaysRefresh(boolean value)
	{
		edit_settings.putBoolean("is_always_refresh", value);
		edit_settings.commit();
	}
	
	public boolean isAlwaysRefresh()
	{
		return settings.getBoolean("is_always_refresh", true);
	}	

	public String getSmileyPkg()
	{
		return smileyPkg;
	}

	public void setSmileyPkg(String  name)
	{
		smileyPkg= name;
	}
	
	/**
	 * With no stored time, the current time is returned, so a first caller sees no time elapsed
	 * since the last sync.
	 */
	public long getlastStreamSyncTime() {
		return settings.getLong("lastStreamSyncTime", System.currentTimeMillis());
	}
	
	public void setlastStreamSyncTime(long time) {
		edit_settings.putLong("lastStreamSyncTime", time);
		edit_settings.commit();
	}
	
	public long getlastFriendSyncTime() {
		return settings.getLong("lastFriendSyncTime", System.currentTimeMillis());
	}
	
	public void setlastFriendSyncTime(long time) {
		edit_settings.putLong("lastFriendSyncTime",time);
		edit_settings.commit();
	}
	
}
