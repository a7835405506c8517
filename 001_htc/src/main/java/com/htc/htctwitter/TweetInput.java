/*
 * Collects a message and an optional photo, and keeps the send button and the characters-left
 * counter in step with every edit through afterTextChanged. Sending, link shortening and place
 * lookup run on worker threads and come back to the UI through mHandler. The location settings,
 * camera, gallery, quick text and login screens all answer through onActivityResult, told apart by
 * request code. isUpdating is set by the UI thread and cleared by the send worker, and blocks a
 * second send while one runs. The view fields must be set before the first text change, as
 * afterTextChanged reads them.
 */
package com.htc.htctwitter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.app.HtcProgressDialog;
import com.htc.htctwitter.misc.TwitterAccount;
import com.htc.htctwitter.misc.TwitterException;
import com.htc.widget.HtcAlertDialog;

import java.io.File;
import java.io.IOException;

/**
 * The base of the two composers, TweetInputBox (a tweet or a reply) and TweetDirectBox (a direct
 * message): the text and recipient fields, the characters left of 140, sending, a photo from the
 * camera or the gallery uploaded to the photo host that the "image_provider" preference names,
 * the nearest place name, shortened links, quick texts and smileys.
 */
public class TweetInput extends TwidroidActivity implements TextWatcher {
	/** The most characters a tweet or a direct message may have. */
	static final int MAX_CHARS = 140;

	/**
	 * Dialog ids for myShowDialog, built in onCreateDialog.
	 */
	static final int DIALOG_SELECTPHOTO = 301;
	static final int DIALOG_UPDATE_PROGRESS = 304;

	/**
	 * Request codes told apart in onActivityResult; REQUEST_LOGIN is inherited.
	 */
	static final int REQUEST_LOCATION_SETTINGS = 102;
	static final int REQUEST_CAMERA = 104;
	static final int REQUEST_GALLERY = 105;
	static final int REQUEST_QUICK_TEXT = 106;

	/**
	 * Ids of the two options menu items handled in onOptionsItemSelected.
	 */
	static final int MENU_QUICK_TEXT = 1;
	static final int MENU_SMILEY = 2;

	EditText textMessage;
	/** The recipient of a direct message; null in the tweet composer. */
	AutoCompleteTextView textRecipient;
	TextView mRemainingWords;
	/**
	 * A second view given the same counter text every time.
	 */
	TextView mRemainingWordsShadow;
	ImageButton geoButton;
	ImageButton photoButton;
	Button updateButton;
	/** True while the text is longer than MAX_CHARS. */
	boolean mMaxwords;
	/** The attached photo: a content:, file: or plain path. */
	String photoFilename;
	/**
	 * setPhoto keeps this equal to photoFilename != null.
	 */
	boolean hasPhoto;
	/** The photo host of the running upload, which the progress dialog's cancel stops. */
	PhodroidApi photoapi;
	/** The last known location that showLocationMessage names. */
	Location mLocation;
	/** The file the camera writes the picture to. */
	String mCameraFile;

	/**
	 * Nothing is done before or during a change; afterTextChanged does the work once the edit is
	 * applied.
	 */
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Shows the characters left (negative when over), each link counted as the short link it is
	 * sent as. Sending is enabled for 1 to 140 characters, or an attached photo, and for a direct
	 * message only with a recipient.
	 */
	public void afterTextChanged(Editable s) {
		// Example: if shortened_length returns 145, left is -5, the counter shows -5 and sending
		// is disabled.
		int left = MAX_CHARS - TwitterApiPlus.shortened_length(textMessage.getText().toString(),
				TwidroidPreferences.getPreference(this).getUrlService());
		mMaxwords = left < 0;
		mRemainingWords.setText(String.valueOf(left));
		mRemainingWordsShadow.setText(String.valueOf(left));
		// A photo alone can be sent with an empty text; textRecipient == null skips the recipient
		// check.
		updateButton.setEnabled(!mMaxwords && (textMessage.length() > 0 || hasPhoto)
				&& (textRecipient == null || textRecipient.length() > 0));
	}

	/**
	 * Sends the text, with the photo if one is attached; refused over 140 characters or while a
	 * send is running.
	 */
	public void sendTweet() {
		// The send worker clears isUpdating when it ends, so a second tap during a send is dropped
		// here.
		if (mMaxwords || isUpdating) {
			Log.i(TAG, "Not sent: " + (mMaxwords ? "too long" : "a send is running"));
			return;
		}
		// postPhoto handles both the text-only and the photo case.
		postPhoto();
	}

	/**
	 * Posts the text on a worker thread: long links are shortened with the chosen service, an
	 * attached photo is uploaded first and its link added, and the tweet is a reply when a reply
	 * id is set. Then the timeline is fetched (when the preference asks) and the screen closes.
	 * Without an API the login starts; its result (request 103) posts again.
	 */
	public void postPhoto() {
		// Nothing is sent now, and the text stays in the field.
		if (capi == null) {
			callLogin(this);
			return;
		}
		final String text = textMessage.getText().toString();
		// The same rule as the send button: an empty text needs a photo.
		if (text.length() == 0 && !hasPhoto) {
			return;
		}
		final TwidroidPreferences prefs = TwidroidPreferences.getPreference(this);
		// Set on the UI thread before the worker starts, so a second sendTweet sees it at once.
		isUpdating = true;
		// Shown before the thread starts; onPrepareDialog picks its style from hasPhoto.
		myShowDialog(DIALOG_UPDATE_PROGRESS);
		new Thread(new Runnable() {
			public void run() {
				boolean sent = false;
				TwitterException error = null;
				try {
					// The text is shortened even when a photo follows, and trimmed so the photo
					// link joins it with one space.
					String status = capi.shortify_text(text, prefs.getUrlService()).trim();
					String link = "";
					if (hasPhoto) {
						// Stored in the field before the upload starts, so the progress dialog's
						// cancel can reach it while updateStatusWithPhoto runs.
						photoapi = PhodroidApi.getInstance(new TwitterAccount(TweetInput.this),
								prefs.getStringPref("image_provider", "twitpic"), prefs.getImageQuality());
						link = photoLink(photoapi.updateStatusWithPhoto(null, photoFilename, TweetInput.this, prefs));
						// An empty link is a failure only when cancelUpload is not set. After a
						// cancel nothing is posted and no error is kept, so the dialog just closes
						// and the screen stays open.
						if (link.length() == 0 && !photoapi.cancelUpload) {
							throw new TwitterException("Upload failed");
						}
					}
					// Nothing is posted after a cancelled upload.
					if (!hasPhoto || link.length() > 0) {
						// Example: status "hello" and photo link L give "hello L". Without a photo
						// the link is "", and trim drops the extra space.
						status = (status + " " + link).trim();
						// -1 means the message is not a reply.
						if (tweetReplyToId != -1) {
							capi.getApi().sendReply(status, tweetReplyToId);
						} else {
							capi.getApi().updateTweet(status);
						}
						sent = true;
						// A refresh failure is caught below after the tweet is already posted.
						// sent is then true, so the success toast shows, the screen closes and the
						// error is not displayed.
						if (prefs.isUpdateAfterTweet()) {
							long user_id = new TwitterAccount(TweetInput.this).getUser_id();
							capi.UpdateMessages(true, user_id, capi.getWaterMark(user_id), -1, prefs.getMaxTweets());
						}
					}
				} catch (TwitterException e) {
					error = e;
				} catch (IOException e) {
					// IO and argument errors are wrapped so displayError always gets one type.
					error = new TwitterException(e);
				} catch (IllegalArgumentException e) {
					error = new TwitterException(e);
				}
				isUpdating = false;
				// Copied to finals so the UI runnable can read them.
				final boolean done = sent;
				final TwitterException failure = error;
				mHandler.post(new Runnable() {
					public void run() {
						// Runs on the UI thread through mHandler, where dialogs and toasts must be
						// touched.
						dismissDialogCatchException(DIALOG_UPDATE_PROGRESS);
						if (done) {
							Toast.makeText(TweetInput.this, R.string.tweet_success, Toast.LENGTH_LONG).show();
							// The composer closes only after a post; after an error the text and
							// photo stay for another try.
							finish();
						} else if (failure != null) {
							Log.e(TAG, "ERROR:", failure);
							displayError(failure);
						}
					}
				});
			}
		}).start();
	}

	/** The picture link in a photo host's answer: its mediaurl element, else the answer itself. */
	static String photoLink(String answer) {
		// null becomes "", which postPhoto reads as an upload without a link.
		if (answer == null) {
			return "";
		}
		int start = answer.indexOf("<mediaurl>");
		int end = answer.indexOf("</mediaurl>");
		// 10 is the length of "<mediaurl>". Example: "a<mediaurl> L </mediaurl>" gives "L". An
		// answer without both tags, or with them in reverse order, is returned whole and trimmed.
		return (start >= 0 && end > start ? answer.substring(start + 10, end) : answer).trim();
	}

	/**
	 * With the automatic shortening preference on, replaces the long links of the text already in
	 * the field (shared or given) by short ones, on a worker thread.
	 */
	public void doShortenUrls() {
		final TwidroidPreferences prefs = TwidroidPreferences.getPreference(this);
		final String text = textMessage.getText().toString();
		// Without an API, with the preference off, or with no "http" in the text there is nothing
		// to do, so no thread is started.
		if (capi == null || !prefs.isEnableAutoShortenUrls() || !text.contains("http")) {
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				final String shortened = capi.shortify_text(text, prefs.getUrlService()).trim();
				mHandler.post(new Runnable() {
					public void run() {
						// If the user typed in the meantime, the shortened text is dropped rather
						// than overwrite the edit.
						if (textMessage.getText().toString().equals(text)) {
							textMessage.setText(shortened);
							// The cursor goes to the end of the new text.
							textMessage.setSelection(shortened.length());
						}
					}
				});
			}
		}).start();
	}

	boolean isLocationEnabled() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Only GPS or network count as a location source here.
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * With a location source on, names the current place in the text. Otherwise a dialog offers
	 * the location settings (their return comes as request 102), or the last location known.
	 */
	public void checkLocationSources() {
		if (isLocationEnabled()) {
			if (getCurrentLocation()) {
				showLocationMessage();
			}
		} else {
			new HtcAlertDialog.Builder(this).setTitle(R.string.text_title_location_disable)
					.setMessage(R.string.text_message_location_disable)
					.setPositiveButton(R.string.dl_settings, new OpenLocationSettingsListener(this))
					.setNegativeButton(R.string.alert_dialog_ok, new LocationCheckClickListener(this)).show();
		}
	}

	/** Takes the newest last known location of the enabled providers; false (with a toast) if none. */
	public boolean getCurrentLocation() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Cleared first so an old location is never kept when no provider has one.
		mLocation = null;
		// getProviders(true) lists only enabled providers. A provider with no fix gives null and
		// is skipped.
		for (String provider : lm.getProviders(true)) {
			Location location = lm.getLastKnownLocation(provider);
			// The newest fix wins by getTime: fixes at times 100 and 250 keep the one at 250.
			if (location != null && (mLocation == null || location.getTime() > mLocation.getTime())) {
				mLocation = location;
			}
		}
		if (mLocation == null) {
			Toast.makeText(this, R.string.no_location, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Looks up the name of mLocation on a worker thread and inserts it into the text: the place
	 * name from the geocoder, or the nearest intersection (geonames) when the preference asks for
	 * it or the geocoder finds none. Dialog 4 says when nothing is found.
	 */
	public void showLocationMessage() {
		if (capi == null || mLocation == null) {
			return;
		}
		final double latitude = mLocation.getLatitude();
		final double longitude = mLocation.getLongitude();
		final boolean intersection = TwidroidPreferences.getPreference(this).isEnableIntersection();
		new Thread(new Runnable() {
			public void run() {
				String place = null;
				// With the intersection preference on, the geocoder is not asked at all.
				if (!intersection) {
					try {
						place = capi.getNearestPlaceName(latitude, longitude);
					} catch (Exception e) {
						Log.i(TAG, "No place name: " + e);
					}
				}
				// Also reached when the geocoder threw or found nothing.
				if (place == null) {
					try {
						place = capi.getNearestIntersection(latitude, longitude);
					} catch (Exception e) {
						Log.i(TAG, "No intersection: " + e);
					}
				}
				// A blank answer counts as nothing found.
				final String found = place == null ? "" : place.trim();
				mHandler.post(new Runnable() {
					public void run() {
						if (found.length() > 0) {
							insertText(found);
						} else {
							popupMessage = getString(R.string.no_location);
							myShowDialog(DIALOG_POPUP);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Puts text in place of the selection (at the end without one), after a space when it follows
	 * a word.
	 */
	void insertText(String text) {
		if (text == null) {
			return;
		}
		Editable editable = textMessage.getText();
		// The selection ends come in reverse order when the user selects backwards, hence min and
		// max.
		int start = Math.min(textMessage.getSelectionStart(), textMessage.getSelectionEnd());
		int end = Math.max(textMessage.getSelectionStart(), textMessage.getSelectionEnd());
		// -1 means the field has no cursor, so the text goes at the end.
		if (start < 0) {
			start = end = editable.length();
		}
		// Example: inserting ":-)" with the cursor after "hi" gives "hi :-)". After whitespace, or
		// at position 0, no space is added.
		if (start > 0 && !Character.isWhitespace(editable.charAt(start - 1))) {
			text = " " + text;
		}
		editable.replace(start, end, text);
	}

	/** The camera writes the picture to a new file on the external storage. */
	public void startcamera() {
		// The millisecond time gives each picture a new file name.
		File picture = new File(Environment.getExternalStorageDirectory(),
				"twitter_" + System.currentTimeMillis() + ".jpg");
		// Kept in the field because the camera's result is handled later, in onActivityResult,
		// which reads the name from here.
		mCameraFile = Uri.fromFile(picture).toString();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picture));
		startActivityForResult(intent, REQUEST_CAMERA);
	}

	public void startgallerypicker() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Any image type may be picked.
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_GALLERY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Checked before RESULT_OK, so even a cancelled login reloads the cached API.
		if (requestCode == REQUEST_LOGIN) {
			// The account the login stored; TweetInputBox then posts what it was given.
			getCachedApi(this);
		} else if (requestCode == REQUEST_LOCATION_SETTINGS) {
			// The settings screen is judged by the providers' state, not by its result code.
			if (isLocationEnabled() && getCurrentLocation()) {
				showLocationMessage();
			}
		} else if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CAMERA) {
				// mCameraFile is the file: URI that startcamera set.
				setPhoto(mCameraFile);
			} else if (requestCode == REQUEST_GALLERY && intent != null && intent.getData() != null) {
				// The gallery's content: URI is kept as a string.
				setPhoto(intent.getData().toString());
			} else if (requestCode == REQUEST_QUICK_TEXT && intent != null) {
				insertText(intent.getStringExtra("content"));
			}
		}
	}

	void setPhoto(String filename) {
		photoFilename = filename;
		hasPhoto = filename != null;
		// The text length is not checked here: a photo alone makes sending possible.
		updateButton.setEnabled(!mMaxwords && (textRecipient == null || textRecipient.length() > 0));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_SELECTPHOTO:
			return new HtcAlertDialog.Builder(this).setTitle(R.string.post_picture)
					.setItems(new CharSequence[] { getText(R.string.from_camera), getText(R.string.from_album) },
							new TweetInputPhotoSourceListener(this)).create();
		case DIALOG_UPDATE_PROGRESS:
			// The photo hosts move the bar while they upload (through mProgressDialog).
			HtcProgressDialog progress = new HtcProgressDialog(this);
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setMessage(getText(R.string.sendingtweet));
			// Cancelable, so backing out reaches the cancel-upload listener as well as the button.
			progress.setCancelable(true);
			progress.setOnCancelListener(new TweetInputCancelUploadCancelListener(this));
			progress.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.alert_dialog_cancel),
					new TweetInputCancelUploadClickListener(this));
			mProgressDialog = progress;
			return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_UPDATE_PROGRESS) {
			ProgressDialog progress = (ProgressDialog) dialog;
			// onPrepareDialog runs at every show, so the bar restarts at 0. A text-only send gets
			// an indeterminate bar with no percentage.
			progress.setProgress(0);
			progress.setIndeterminate(!hasPhoto);
			progress.setMessage(getText(hasPhoto ? R.string.uploading_photo : R.string.sendingtweet));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_QUICK_TEXT, 0, R.string.htc_qtext_title).setIcon(R.drawable.icon_menu_quicktext);
		menu.add(0, MENU_SMILEY, 0, R.string.menu_insert_smiley).setIcon(R.drawable.icon_menu_add_smiley);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_QUICK_TEXT:
			// QTextActivity answers with the picked text in "content".
			startActivityForResult(new Intent(this, QTextActivity.class), REQUEST_QUICK_TEXT);
			return true;
		case MENU_SMILEY:
			showSmileys();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** A list of the smileys (picture, name, text); a tap inserts the smiley's text. */
	void showSmileys() {
		// names is read at each text's position, so the two arrays must have the same length.
		final String[] texts = getResources().getStringArray(R.array.default_smiley_texts);
		final String[] names = getResources().getStringArray(R.array.default_smiley_names);
		// init here uses this activity's package, rebuilding the parser only if another package
		// was loaded before.
		SmileyParser.init(this);
		final SmileyParser parser = SmileyParser.getInstance();
		BaseAdapter adapter = new BaseAdapter() {
			public int getCount() {
				return texts.length;
			}

			public Object getItem(int position) {
				return texts[position];
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// A row the list hands back is reused instead of inflating a new one.
				View row = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.smiley_menu_item, parent, false);
				SpannableStringBuilder smiley = new SpannableStringBuilder(texts[position]);
				// The spans land on a throwaway builder only to find the picture: the first
				// ImageSpan's drawable becomes the icon, and no match leaves the icon empty.
				parser.addSmileySpans(smiley);
				ImageSpan[] pictures = smiley.getSpans(0, smiley.length(), ImageSpan.class);
				((ImageView) row.findViewById(R.id.smiley_icon))
						.setImageDrawable(pictures.length > 0 ? pictures[0].getDrawable() : null);
				((TextView) row.findViewById(R.id.smiley_name)).setText(names[position]);
				((TextView) row.findViewById(R.id.smiley_text)).setText(texts[position]);
				return row;
			}
		};
		new AlertDialog.Builder(this).setTitle(R.string.menu_insert_smiley)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the row position, the same index as in texts.
						insertText(texts[which]);
					}
				}).show();
	}
}
