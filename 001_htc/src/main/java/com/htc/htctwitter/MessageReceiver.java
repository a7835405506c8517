/*
 * Turns broadcast intents into background Twitter work: posting, deleting, favoriting and
 * unfavoriting tweets, asking for syncs when the user unlocks the device, and reporting or
 * changing the sync interval for the social framework. onReceive first stores the preferences,
 * context, default account and cached API in fields. For write actions it then starts a worker
 * thread that calls the API, updates the local tweet provider and posts a Message to a Handler
 * created on the receiving thread. That Handler broadcasts a result action and shows a toast.
 * Logout cleanup in onAccountLogout runs in an AsyncTask.
 */
package com.htc.htctwitter;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.htc.htctwitter.misc.TwitterAccount;
import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.htctwitter.misc.TwitterException;
import com.htc.socialnetwork.account.AccountReceiver;

public class MessageReceiver extends AccountReceiver implements Constants, FriendStreamConstants {
	
	private static final String LOG_TAG = "Twitter-MessageReceiver";    
	
	TwidroidPreferences prefs;
	Context myContext;
	TwitterAccount account;
	
	/**
	 * Created lazily by getCachedApi under mutex and reused by the worker threads started in
	 * onReceive; it stays null while the default account has no credentials.
	 */
	TwitterApiPlus capi = null;
    Object mutex = new Object();
    
    /**
     * Values for Message.what, which handleMessage uses to pick the result broadcast action; arg1
     * carries the success string resource and arg2 is 1 on success, 0 on failure.
     */
    private static final int MSG_TWEET_ADDED = 1;
	private static final int MSG_TWEET_DELETED = 2;
	private static final int MSG_TWEET_FAVORITED = 3;
	private static final int MSG_TWEET_UNFAVORITED = 4;
	
	protected PendingIntent mAlarmSender;
	/**
	 * Built in onReceive with the no-argument constructor, so it is bound to the looper of the
	 * thread running onReceive; its toasts and broadcasts run there rather than on the worker
	 * threads.
	 */
	private Handler mHandler;	

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(LOG_TAG, "action " +  intent.getAction());
		
		// Loaded before super.onReceive so that getSyncInterval and the sync-interval branches
		// below have preferences to read.
		prefs = TwidroidPreferences.getPreference(context);
		
		// handle account logout/login
		super.onReceive(context, intent);
        // Intents the parent already handled, such as account login or logout, end processing
        // here.
        if(this.isHandledByParent(intent)){
            return;
        }
    	myContext = context;
    	// Reads the row flagged defaultaccount=1; the TwitterAccount built from this cursor
    	// decides below whether any tweet action may run.
    	final Cursor c = context.getContentResolver().query(TwitterAccount.CONTENT_URI, null, "defaultaccount=1", null,null);
		account = new TwitterAccount(c);
		// Without credentials only the two sync-interval requests are still answered, and every
		// other action is dropped silently.
		if( !account.has_credentials() 
				&& !intent.getAction().equals("com.htc.social.getSyncInterval") 
				&& !intent.getAction().equals("com.htc.social.setSyncInterval")
				) return;
		
		final String action = intent.getAction();
		if ( action .equals("com.htc.htctwitter.RESTART_SERVICE")){
			TwidroidActivity.requestSync( myContext );
		} else if ( action .equals ("com.htc.friendstream.intent.action.SYNC_STREAM") ) {
			TwidroidActivity.requestSyncStreamForFriendStream( myContext, 
					intent.getIntExtra("com.htc.friendstream.intent.EXTRA_RELOAD_TOKEN",-1) );
		} else if ( action.equals("com.htc.htctwitter.CANCELNOTIFY")){
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNM = (NotificationManager) context.getSystemService(ns);
			mNM.cancel(BackgroundService.MOOD_NOTIFICATIONS);
		} else {
			// Creates the API object before any worker thread starts, because the delete and
			// favorite threads use capi directly.
			getCachedApi();
			mHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					// On failure the text starts as tweet_fail and is refined by the reason code
					// the worker put in the bundle; an unlisted reason, e.g. 3, keeps tweet_fail.
					// The bundle's message text is read but not shown.
					boolean result = (msg.arg2==1);
					int msg_id = 0;
					switch( msg.what ) {
					case MSG_TWEET_ADDED:
					case MSG_TWEET_DELETED:
					case MSG_TWEET_FAVORITED:
						case MSG_TWEET_UNFAVORITED:	
					msg_id = msg.arg1;
					if( !result ) {
						int reason = 0;
						Bundle data = msg.getData();
						msg_id = R.string.tweet_fail;
						if( data != null ) {
							reason = data.getInt("reason");
							String err_msg = data.getString("message");

							switch( reason ) {
							case 501:
								msg_id = R.string.network;
								break;
							case 2:
								msg_id = R.string.rate_limit_error;
								break;
							case 1:
								msg_id = R.string.connection_error_msg;
								break;
							case 4:
								msg_id = R.string.parseerror;
								break;
							}

						}
					}
					
					// The result action is broadcast on both success and failure, so it carries
					// only the event kind, not whether it worked.
					Intent intent = new Intent();
					switch( msg.what ) {
					case MSG_TWEET_ADDED:
						intent.setAction("com.htc.plugin.twitter.intent.ACTION_TWEET_ADDED");
						break;
					case MSG_TWEET_DELETED:
						intent.setAction("com.htc.plugin.twitter.intent.ACTION_TWEET_DELETED");
						break;
					case MSG_TWEET_FAVORITED:
						intent.setAction("com.htc.plugin.twitter.intent.ACTION_TWEET_FAVORITED");
						break;
					case MSG_TWEET_UNFAVORITED:
						intent.setAction("com.htc.plugin.twitter.intent.ACTION_TWEET_UNFAVORITED");
						break;
					}
					
					myContext.sendBroadcast(intent);
					Toast.makeText(myContext, myContext.getResources().getString(msg_id), Toast.LENGTH_LONG).show();
					
					break;
				}
				}
			};
			if( action.equals("com.htc.htctwitter.TWITTER_UPDATE") ||
					action.equals("com.htc.friendstream.intent.action.COMPOSE_MESSAGE") ) {
				// The key of the text extra depends on the action: EXTRA_TEXT for TWITTER_UPDATE,
				// the FriendStream message extra for COMPOSE_MESSAGE; the worker thread repeats
				// the same choice.
				String textExtra = intent.getAction().equals("com.htc.htctwitter.TWITTER_UPDATE") ? Intent.EXTRA_TEXT : "com.htc.friendstream.intent.EXTRA_MESSAGE";
				String content = intent.getStringExtra(textExtra);
				
				if( content.length() > 0 ){
					int count = new Integer(139 - 
							TwitterApiPlus.shortened_length(content,prefs.getUrlService()));
					if( count > 160 ) {
						throw new IllegalArgumentException("Message too long");
					}
				}

				// Network calls run on a new thread per intent, and results reach the user only
				// through mHandler.
				new Thread(new Runnable() {
					public void run() {
						Intent i = new Intent("com.htc.htctwitter.TWEET_FINISH");
						Message msg = new Message();
						msg.what = MSG_TWEET_ADDED;
						msg.arg1 = R.string.tweet_success;
						try {
							String textExtra = intent.getAction().equals("com.htc.htctwitter.TWITTER_UPDATE") ? Intent.EXTRA_TEXT : "com.htc.friendstream.intent.EXTRA_MESSAGE";
							String content = intent.getStringExtra(textExtra);
							
							// Links are shortened before the length cut, and if shortening throws,
							// the original text is sent. After that the text is cut to its first
							// 160 chars.
							if (content.contains("http://"))
								try {
									content = getCachedApi().shortify_text(content, prefs.getUrlService());
								} catch(Exception e) {
									Log.i("SendTweet", "URL shortening failed");
								}	
							if (content.length() > 160)
								content = content.substring(0, 160);
							capi.getApi().updateTweet( content );
							// A negative stored user id means it was never fetched, so it is taken
							// from the API once and kept on the account for the message refresh.
							if( account.getUser_id() < 0 )
								account.setUser_id(capi.getApi().getUserId());
							if (getCachedApi() != null) {
								// After posting, messages newer than the stored watermark are
								// fetched, up to the maxTweets preference, and only then are
								// TWEET_FINISH and the success Message sent.
								long msgwatermark = capi.getWaterMark(account.getUser_id());
								capi.UpdateMessages(true, account.getUser_id(), msgwatermark, -1, prefs.getMaxTweets());
								i.putExtra("TWEET_RESULT", true);
								i.putExtra("TWEET_MESSAGE", content);
								myContext.sendBroadcast(i);
								msg.arg2 = 1;
								mHandler.sendMessage( msg );
								Log.d(LOG_TAG, "Tweet sent");
							}
						} catch (TwitterException e) {
							Log.i("SendTweet", "update message throws twitterexception: " + e.toString());
							i.putExtra("TWEET_RESULT", false);
							myContext.sendBroadcast(i);
							msg.arg2 = 0;
							Bundle bundle = new Bundle();
							bundle.putInt("reason", e.getReason());
							bundle.putString("message", e.getMessage());
							msg.setData(bundle);
							mHandler.sendMessage( msg );
						}
					}
				}).start();
			} else if( action.equals("com.htc.htctwitter.DELETE") ){
				Log.d(LOG_TAG, "receive delete");
				new Thread(new Runnable() {
					public void run() {
						Message msg = new Message();
						msg.what = MSG_TWEET_DELETED;
						try {
							// The tweet id arrives as a string extra; an id of zero or less ends
							// the thread without posting any Message.
							long TweetId = Long.valueOf(intent.getStringExtra("com.htc.htctwitter.TWEET_ID"));
							if (TweetId > 0) {
								capi.getApi().destroyTweet(TweetId);
								ContentValues v = new ContentValues();
								// The local row is flagged deleted=1 rather than removed from the
								// provider.
								v.put("deleted", 1);
								myContext.getContentResolver().update(TwitterApiWrapper.Tweet.CONTENT_URI, v, "id=" + TweetId, null);
								final Intent i = new Intent("com.htc.htctwitter.TWEET_FINISH");
								i.putExtra("TWEET_RESULT", false);
								myContext.sendBroadcast(i);
								msg.arg2 = 1;
								msg.arg1 = R.string.delete_message;
								mHandler.sendMessage( msg );
							}
						} catch (TwitterException e) {
							Log.i("SendTweet", "update message throws twitterexception: " + e.toString());
							msg.arg2 = 0;
							Bundle bundle = new Bundle();
							bundle.putInt("reason", e.getReason());
							bundle.putString("message", e.getMessage());
							msg.setData(bundle);
							mHandler.sendMessage( msg );
						}
					}
				}).start();
			} else if( action.equals( "com.htc.htctwitter.FAVORITE" ) ) {
				new Thread(new Runnable() {
					public void run() {
						Message msg = new Message();
						msg.what = MSG_TWEET_FAVORITED;
						msg.arg1 = R.string.add_favorite;
						try {
							long TweetId = Long.valueOf(intent.getStringExtra("com.htc.htctwitter.TWEET_ID"));
							if (TweetId > 0) {
								// After the API call succeeds, the local row's favorite column
								// mirrors it (1 here, 0 in the remove branch), matched by id.
								capi.getApi().createFavorite(TweetId);
								ContentValues v = new ContentValues();
								v.put("favorite", 1);
								myContext.getContentResolver().update(TwitterApiWrapper.Tweet.CONTENT_URI, v, "id=" + TweetId, null);
								msg.arg2 = 1;
								mHandler.sendMessage( msg );
							}
						} catch (TwitterException e) {
							Log.i("SendTweet", "update message throws twitterexception: " + e.toString());
							msg.arg2 = 0;
							Bundle bundle = new Bundle();
							bundle.putInt("reason", e.getReason());
							bundle.putString("message", e.getMessage());
							msg.setData(bundle);
							mHandler.sendMessage( msg );
						}
					}
				}).start();
			} else if( action.equals( "com.htc.htctwitter.REMOVE_FAVORITE" ) ) {
				new Thread(new Runnable() {
					public void run() {
						Message msg = new Message();
						msg.what = MSG_TWEET_UNFAVORITED;
						msg.arg1 = R.string.remove_favorite;
						try {
							long TweetId = Long.valueOf(intent.getStringExtra("com.htc.htctwitter.TWEET_ID"));
							if (TweetId > 0) {
								capi.getApi().destroyFavorite(TweetId);
								ContentValues v = new ContentValues();
								v.put("favorite", 0);
								myContext.getContentResolver().update(TwitterApiWrapper.Tweet.CONTENT_URI, v, "id=" + TweetId, null);
								msg.arg2 = 1;
								mHandler.sendMessage( msg );
							}
						} catch (TwitterException e) {
							Log.i("SendTweet", "update message throws twitterexception: " + e.toString());
							msg.arg2 = 0;
							Bundle bundle = new Bundle();
							bundle.putInt("reason", e.getReason());
							bundle.putString("message", e.getMessage());
							msg.setData(bundle);
							mHandler.sendMessage( msg );
						}
					}
				}).start();
			} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
				// sync twitter stream or friends if necessary				
				
				long currTime = System.currentTimeMillis();
				// The interval is in ms; e.g. an update interval of 15 minutes gives 900000, so a
				// sync is asked for once more than 15 minutes have passed since the last one.
				long SYNCINTERVAL = getSyncInterval( context );
				long lastFriendSyncTime = prefs.getlastFriendSyncTime();
				long lastStreamSyncTime = prefs.getlastStreamSyncTime();
				
				Log.d(LOG_TAG, "Intent.ACTION_USER_PRESENT "+ "SyncInterval=" + SYNCINTERVAL + ",currTime=" + currTime);
				Log.d(LOG_TAG, "Intent.ACTION_USER_PRESENT "+ "lastStreamSyncTime=" + lastStreamSyncTime + ",lastFriendSyncTime=" + lastFriendSyncTime);
				

				// Call requestSync, not startService!
				Bundle extras = new Bundle();
				// Syncs go through ContentResolver.requestSync on the single logged-in account of
				// this type; with no such account, neither authority is synced.
				final Account account = getSingleLoginAccountForType( context, "com.htc.htctwitter" );
				if ( ((currTime - lastStreamSyncTime) > SYNCINTERVAL) && (account != null) ) {
					Log.d(LOG_TAG, "start com.htc.htctwitter.BackgroundService");	
					ContentResolver.requestSync(account, "com.htc.chirp.provider.Tweet", extras);
				}
				
				if ( ( (currTime - lastFriendSyncTime) > SYNCINTERVAL) && (account != null) ) {
					Log.d(LOG_TAG, "start com.htc.htctwitter.FriendSyncService");
					ContentResolver.requestSync(account, "com.htc.htctwitter.Users", extras);
				}
			} else if (action.equals("com.htc.social.getSyncInterval")) {
				// The reply is tagged social_service=twitter; requests for other services are
				// logged and get no reply.
				String service = intent.getStringExtra( "social_service" );
				
				Intent intentResp = new Intent( "com.htc.social.SyncInterval");
			    intentResp.putExtra("social_service", "twitter");
					
			    if( ! "twitter".equals( service ) ) {
			    	Log.d(LOG_TAG, "service=" + service);
			    } else if( null == prefs ) {
					Log.e(LOG_TAG, "prefs == null");
					intentResp.putExtra("twitter", "-1");
			        context.sendBroadcast( intentResp );
				} else {
					// ( min -> sec )
					String sSyncInterval = String.valueOf( (long)(60*prefs.getUpdateInterval()) );  
					Log.d(LOG_TAG, "sSyncInterval=" + sSyncInterval);
					
					intentResp.putExtra("twitter", sSyncInterval );
			        context.sendBroadcast( intentResp );
				}
			} else if (action.equals("com.htc.social.setSyncInterval")) {
				String[] vals = context.getResources().getStringArray(R.array.update_interval_values);
								
				Intent intentResp = new Intent( "com.htc.social.SyncInterval");
			    intentResp.putExtra("social_service", "twitter");
					
			    String service = intent.getStringExtra("social_service");
			    if( ! "twitter".equals( service ) ) {
			    	Log.d(LOG_TAG, "service=" + service);
			    } else if( null == prefs || null == vals ){
				    Log.e(LOG_TAG, "prefs == null or vals == null");
				    intentResp.putExtra("twitter", "-1");
				    context.sendBroadcast( intentResp );
				} else {
					// get interval ( sec -> min )
					String interval = intent.getStringExtra(service);					
					
					int SyncInterval;
					
					try {
					    // Incoming seconds become minutes by integer division, e.g. "900" gives 15
					    // and "90" gives 1; a non-number gets "-1".
					    SyncInterval = Integer.valueOf( interval ) / 60;
					} catch (NumberFormatException ex) {
					    Log.e(LOG_TAG, "NumberFormatException interval=" + interval);
						intentResp.putExtra("twitter", "-1");
				        context.sendBroadcast( intentResp );
				        return ;
					}
					
					Log.d(LOG_TAG, "SyncInterval=" + SyncInterval + ",interval=" + interval);
					
									
					// Error checking
					boolean illegal = true;
					// The minutes must equal one of the update_interval_values entries; otherwise
					// "-1" is returned and nothing is saved.
					for (String s : vals)
					    if (Integer.valueOf(s) == SyncInterval) {
					        illegal = false;
					        break;
					    }

					if (illegal) {
						Log.e(LOG_TAG, "Illegal interval =" + interval);
						intentResp.putExtra("twitter", "-1");
				        context.sendBroadcast( intentResp );
				        return ;
					}

				    // On success the new value is persisted and the original seconds string is
				    // echoed back.
				    prefs.setUpdateInterval(SyncInterval);
				    prefs.saveprefs();
				    intentResp.putExtra("twitter", interval );
				    context.sendBroadcast( intentResp );
				}
			} 
		}
		
	}
	
	// lazily creates the cached api
	public TwitterApiPlus getCachedApi() {
        // The lock keeps two worker threads from each building an API; the method returns null
        // while the account has no credentials.
        synchronized (mutex) {
            if (capi == null && account.has_credentials() ) {
            	setTwitterApi( new TwitterApiWrapper(account) );           	
            }
            return capi;
        }
    }
	/**
	 * Wraps the given wrapper in TwitterApiPlus with myContext, so myContext must already be set;
	 * it replaces any cached instance.
	 */
	public void setTwitterApi(TwitterApiWrapper twitterApi) {
        capi = new TwitterApiPlus(myContext,twitterApi);
	}

	/**
	 * Runs the cleanup in AccountLogoutTask so the provider update and delete happen off the
	 * receiving thread.
	 */
	public void onAccountLogout(Context context) {
		new AccountLogoutTask().execute(context);
    }

	public String getAccountType() {
		return "com.htc.htctwitter";
	}
	 
    public String[] getSyncableProviders() {
        return SYNCABLE_PROVIDERS;    
    }
	
	/**
	 * Converts the update interval from minutes to ms, using 5 minutes (300000 ms) when there are
	 * no prefs; values of 1000 or more give -1.
	 */
	public long getSyncInterval( Context context ) {
		long SyncInterval = 5;
		if( prefs != null ) {
			SyncInterval = prefs.getUpdateInterval();
		}
		if( SyncInterval < 1000 ) {
			SyncInterval *=60L*1000;
		} else SyncInterval = -1;
		return SyncInterval;
	}

	/**
	 * Sets (enable) or cancels the repeating alarm that sends RESTART_SERVICE to this receiver every
	 * interval ms, the first one interval ms from now.
	 */
	public static void reScheduleAlarm(Context context, int interval, boolean enable) {
		Intent intent = new Intent("com.htc.htctwitter.RESTART_SERVICE");
		intent.setClass(context, MessageReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancelling first means each call replaces the old schedule, and with enable false or an
		// interval of 0 or less the alarm stays cancelled. FLAG_UPDATE_CURRENT with request code 0
		// makes every call address the same PendingIntent.
		am.cancel(sender);
		if (enable && interval > 0) {
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval,
					interval, sender);
		}
	}

	private class AccountLogoutTask extends AsyncTask<Context, Void, Void>{
		
		/**
		 * Clears the default flag and password on the default account, deletes every cached tweet,
		 * broadcasts UPDATE_FINISH and STOP, cancels the notification and removes the login user
		 * id from contacts.
		 */
		protected void accountLogout(Context context) {
			Log.d(LOG_TAG, "on logout");
			ContentValues v = new ContentValues();
		    v.put("defaultaccount", "0");
		    v.put("password", "");
		    context.getContentResolver().update(TwitterAccount.CONTENT_URI,v, "defaultaccount=1", null);
		    context.getContentResolver().delete(TwitterApiWrapper.Tweet.CONTENT_URI, null, null);

		    Intent i = new Intent("com.htc.htctwitter.UPDATE_FINISH");
		    context.sendBroadcast(i);
		    i = new Intent("com.htc.htctwitter.STOP");
		    context.sendBroadcast(i);

		    String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNM = (NotificationManager) context.getSystemService(ns);
			mNM.cancel(BackgroundService.MOOD_NOTIFICATIONS);
			TwitterContactDbWriter.removeLoginUserId( context.getContentResolver() );		
		}
		
		@Override
		protected Void doInBackground(Context... params) {
			// Only the first Context passed to execute is used.
			accountLogout(params[0]); 
			return null;
		}
		 	
	}
}
