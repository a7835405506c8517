/*
 * Mirrors the followed users into the contacts provider under the account built in the
 * constructor. Every write goes through the sync-adapter form of its URI. syncFriends reads the
 * account's current raw contacts by SOURCE_ID, inserts or updates each friend in batches, and then
 * deletes the rows of anyone not in the list. getUpdatedUsersFromTweets reduces a timeline to one
 * status per screen name, which updateStatusUpdates then inserts per handle. sendFinishBroadcast
 * announces the end with the account and a result flag.
 */
package com.htc.htctwitter;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.StatusUpdates;
import android.provider.ContactsContract.SyncState;
import android.util.Log;

import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.socialnetwork.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes the Twitter account into the phone's contacts: every friend is a raw contact of the
 * account (type com.htc.htctwitter, SOURCE_ID = the Twitter user id) with the name and the Twitter
 * handle (an IM row of the custom protocol "Twitter"); the authors of new tweets get their latest
 * tweet as status update on that handle; the signed-in user's id is the account's sync state.
 */
public class TwitterContactDbWriter implements Constants {
	private static final String TAG = "TwitterContactDbWriter";
	public static final String ACTION_CONTACTS_UPDATED = "com.htc.htctwitter.CONTACTS_UPDATED";
	static final String PROTOCOL = "Twitter";
	/**
	 * A batch is sent once it reaches this size. A new friend adds three operations and an
	 * existing one adds two, so a batch can hold up to 52 (49 plus 3).
	 */
	private static final int BATCH_SIZE = 50;

	private final Context mContext;
	private final Account mAccount;

	public TwitterContactDbWriter(Context context, String accountName) {
		mContext = context;
		mAccount = new Account(accountName, TWITTER_ACCOUNT_TYPE);
	}

	/** Keeps the signed-in user's Twitter id as the account's sync state. */
	public void saveLoginUserId(String userId) {
		ContentValues v = new ContentValues();
		v.put(SyncState.ACCOUNT_NAME, mAccount.name);
		v.put(SyncState.ACCOUNT_TYPE, mAccount.type);
		// Stored as the bytes of the id string in the platform charset.
		v.put(SyncState.DATA, userId.getBytes());
		mContext.getContentResolver().insert(SyncState.CONTENT_URI, v);
	}

	/** Forgets the signed-in user's id of every Twitter account. */
	public static void removeLoginUserId(ContentResolver cr) {
		// Static and filtered only by type, so it clears the stored id of every account of this
		// type, not just one.
		cr.delete(SyncState.CONTENT_URI, SyncState.ACCOUNT_TYPE + "=?",
				new String[] { TWITTER_ACCOUNT_TYPE });
	}

	/**
	 * Makes the account's raw contacts the given friends: new friends are added, the others get
	 * their name and handle updated, raw contacts of people no longer followed are deleted.
	 */
	public void syncFriends(List<TwitterApiWrapper.User> users) throws Exception {
		ContentResolver cr = mContext.getContentResolver();
		Map<String, Long> existing = new HashMap<String, Long>();
		// Only rows not flagged DELETED count, so a friend whose raw contact is pending deletion
		// gets a fresh raw contact.
		Cursor c = cr.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID, RawContacts.SOURCE_ID },
				RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND "
						+ RawContacts.DELETED + "=0",
				new String[] { mAccount.name, mAccount.type }, null);
		if (c != null) {
			while (c.moveToNext()) {
				existing.put(c.getString(1), c.getLong(0));
			}
			c.close();
		}

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		Set<String> friends = new HashSet<String>();
		for (TwitterApiWrapper.User u : users) {
			String sourceId = String.valueOf(u.getId());
			// Ids of zero or below, and ids repeated in the list, are skipped. friends collects
			// each id once and later decides which existing rows survive.
			if (u.getId() <= 0 || !friends.add(sourceId)) {
				continue;
			}
			Long rawId = existing.get(sourceId);
			if (rawId == null) {
				// back is the index of the raw contact insert within ops, and both data rows take
				// that row's new id from it. This works only because ops is flushed after all
				// three are added, never between them.
				int back = ops.size();
				ops.add(ContentProviderOperation.newInsert(asSyncAdapter(RawContacts.CONTENT_URI))
						.withValue(RawContacts.ACCOUNT_NAME, mAccount.name)
						.withValue(RawContacts.ACCOUNT_TYPE, mAccount.type)
						.withValue(RawContacts.SOURCE_ID, sourceId).build());
				ops.add(ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI))
						.withValueBackReference(Data.RAW_CONTACT_ID, back)
						.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
						.withValue(StructuredName.DISPLAY_NAME, u.getName()).build());
				ops.add(ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI))
						.withValueBackReference(Data.RAW_CONTACT_ID, back)
						.withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
						.withValue(Im.DATA, u.getScreenName())
						.withValue(Im.PROTOCOL, Im.PROTOCOL_CUSTOM)
						.withValue(Im.CUSTOM_PROTOCOL, PROTOCOL).build());
			} else {
				// Updates match by raw contact and mimetype, so a raw contact that lacks a name or
				// IM row gets none added here.
				String where = Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?";
				ops.add(ContentProviderOperation.newUpdate(asSyncAdapter(Data.CONTENT_URI))
						.withSelection(where, new String[] { String.valueOf(rawId), StructuredName.CONTENT_ITEM_TYPE })
						.withValue(StructuredName.DISPLAY_NAME, u.getName()).build());
				ops.add(ContentProviderOperation.newUpdate(asSyncAdapter(Data.CONTENT_URI))
						.withSelection(where, new String[] { String.valueOf(rawId), Im.CONTENT_ITEM_TYPE })
						.withValue(Im.DATA, u.getScreenName()).build());
			}
			if (ops.size() >= BATCH_SIZE) {
				cr.applyBatch(ContactsContract.AUTHORITY, ops);
				ops.clear();
			}
		}
		// Deletion runs only after every friend is known. With an empty list, every raw contact of
		// the account is deleted.
		for (Map.Entry<String, Long> e : existing.entrySet()) {
			if (!friends.contains(e.getKey())) {
				// With the sync-adapter flag, the provider removes the row outright instead of
				// only marking it deleted.
				ops.add(ContentProviderOperation.newDelete(
						asSyncAdapter(Uri.withAppendedPath(RawContacts.CONTENT_URI, String.valueOf(e.getValue()))))
						.build());
			}
		}
		if (ops.size() > 0) {
			cr.applyBatch(ContactsContract.AUTHORITY, ops);
		}
		Log.d(TAG, "friends written: " + friends.size());
	}

	/** Each author's latest tweet, one user per author (the tweets come newest first). */
	public static List<User> getUpdatedUsersFromTweets(List<TwitterApiWrapper.Tweet> tweets) {
		List<User> users = new ArrayList<User>();
		Set<String> seen = new HashSet<String>();
		for (TwitterApiWrapper.Tweet t : tweets) {
			String name = t.getUser().screenName;
			// Tweets whose author has no screen name are skipped. seen drops every later tweet of
			// a name already taken, so only the first one seen counts.
			if (name != null && seen.add(name)) {
				users.add(new User(name, t.getText(), t.getCreatedAt().getTime()));
			}
		}
		return users;
	}

	/** Sets each user's status on the contacts that have the user's Twitter handle. */
	public void updateStatusUpdates(List<User> users) {
		ContentResolver cr = mContext.getContentResolver();
		for (User u : users) {
			ContentValues v = new ContentValues();
			v.put(StatusUpdates.PROTOCOL, Im.PROTOCOL_CUSTOM);
			v.put(StatusUpdates.CUSTOM_PROTOCOL, PROTOCOL);
			// The status attaches to contacts whose IM row has this handle under the custom
			// protocol, as syncFriends writes it; the screen name serves as the handle.
			v.put(StatusUpdates.IM_HANDLE, u.name);
			v.put(StatusUpdates.IM_ACCOUNT, mAccount.name);
			v.put(StatusUpdates.STATUS, u.status);
			v.put(StatusUpdates.STATUS_TIMESTAMP, u.statusTime);
			cr.insert(StatusUpdates.CONTENT_URI, v);
		}
	}

	/** Tells that the account's contacts were written. */
	public void sendFinishBroadcast(boolean result) {
		Intent i = new Intent(ACTION_CONTACTS_UPDATED);
		i.putExtra(EXTRA_ACCOUNT, mAccount);
		i.putExtra("result", result);
		mContext.sendBroadcast(i);
	}

	/**
	 * Adds the sync-adapter flag and the account to the URI, so the provider treats the change as
	 * coming from the account's own sync and does not mark rows dirty.
	 */
	private Uri asSyncAdapter(Uri uri) {
		return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(RawContacts.ACCOUNT_NAME, mAccount.name)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, mAccount.type).build();
	}
}
