/*
 * Runs a direct-message screen with a recipient field, a message field and a send button. The
 * recipient field autocompletes from `FollowersAdapter`, whose filter searches followers through
 * `capi` off the UI thread and publishes a new list. Picking a suggestion stores the user in
 * `current_user`, whose screen name then replaces the typed text when sending. `sendTweet` calls
 * `sendMessage` on a worker thread and posts every UI change back through `mHandler`. On success
 * it clears both fields, shows a toast and finishes; on failure it shows an error dialog.
 */
package com.htc.htctwitter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.htctwitter.misc.TwitterApiWrapper;
import com.htc.htctwitter.misc.TwitterException;

import java.util.ArrayList;

public class TweetDirectBox extends TweetInput {
	
	private static final String LOG_TAG = "TweetDirectBox";
	
	/**
	 * Set only when a suggestion is picked and cleared by `setRecipient`; while non-null, its
	 * `screenName` is sent instead of the recipient field's text.
	 */
	TwitterApiWrapper.User current_user = null;
	TwidroidPreferences prefs;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.inbox);
        
        textMessage = (EditText) findViewById(R.id.updateText);
        textMessage.addTextChangedListener(this);
        
        textRecipient = (AutoCompleteTextView) findViewById(R.id.recipient);
        
        mRemainingWords = (TextView) findViewById(R.id.remainingWord);
        mRemainingWordsShadow = (TextView) findViewById(R.id.remainingWordShadow);
        
        geoButton = (ImageButton) findViewById(R.id.geoButton);
        geoButton.setImageResource(R.drawable.location);
        geoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	checkLocationSources();
            }
        });
        
		String user_name = null;
		Intent it = this.getIntent();
		user_name = it.getStringExtra("user_name");
		// A `user_name` extra prefills the recipient and moves focus to the message body; without
		// it the field starts empty.
		if(user_name != null){
			textRecipient.setText(user_name);
			textMessage.requestFocus();
		}
		else {
			textRecipient.setText("");
		}
		
		// Final so the item-click listener below can read the picked row from the same adapter the
		// field displays.
		final FollowersAdapter followersAdapter = new FollowersAdapter(this);
		
		textRecipient.setAdapter(followersAdapter);
		textRecipient.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
            	current_user = (TwitterApiWrapper.User) followersAdapter.getItem(position);
            	// Shows the display name from `getName()`, while `sendTweet` sends `screenName`,
            	// so the visible text and the sent recipient can differ.
            	textRecipient.setText(current_user.getName());
            	textMessage.requestFocus();
            }
		});
		textRecipient.setOnKeyListener(new View.OnKeyListener() {  // on key press handler
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	boolean bIsPressEnter = false;
            	// Enter is consumed by returning true and only moves focus to the message; any
            	// other key returns false and keeps its default handling.
            	if (keyCode == KeyEvent.KEYCODE_ENTER) {  // go to next: msg content
            		textMessage.requestFocus();
            		bIsPressEnter = true;
            	}
            	return bIsPressEnter;
            }
        });
		
		textRecipient.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// An empty recipient always disables sending. A non-empty one enables it only when
				// the message has 1 to `MAX_CHARS` characters. Otherwise the button keeps its
				// current state, so a recipient with an empty message changes nothing.
				if( textRecipient.length() == 0 ) {
					updateButton.setEnabled(false);
				} else if (  textMessage.length() > 0 && textMessage.length() <= MAX_CHARS ) {
					updateButton.setEnabled(true);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after){} 		
			public void onTextChanged(CharSequence s, int start, int before, int count){ }
        	
        });
        
        
        geoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	checkLocationSources();
            }
        });
        photoButton = (ImageButton) findViewById(R.id.photoButton);
        photoButton.setImageResource(R.drawable.status_button_take_photo);
        photoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showDialog(DIALOG_SELECTPHOTO);
            }
        });
        updateButton = (Button) findViewById(R.id.updateButton);
        updateButton.setText(R.string.update);
        updateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
        		// The network check runs first, so `sendTweet` never starts its thread while
        		// offline.
        		if(TwidroidActivity.isNetworkAvailable(TweetDirectBox.this)){
        			sendTweet();
        		}else{
        			myShowDialog(DIALOG_NO_NETWORK);
        		}
            }
            
        });
        
    	// The message is cleared before `doShortenUrls`, so that step always starts from an empty
    	// body.
    	textMessage.setText("");
        doShortenUrls();
    }
    
	@Override
	public void sendTweet(){
				
		// Sends only when `mMaxwords` is false and either no update is running or `capi` is null;
		// any other press just logs. `isUpdating` is set before the thread starts, so a second
		// press is ignored.
		if( !mMaxwords && (!isUpdating||capi == null) ) {
			isUpdating = true;
			myShowDialog(DIALOG_UPDATE_PROGRESS);
			new Thread(new Runnable() {
				public void run() {
					Log.d("send to recipient " , textRecipient.getText().toString());
					String strRecipient = textRecipient.getText().toString();
					// A picked user, or typed text of at least two characters, is needed. For
					// example, a one-character recipient sends nothing, yet the flags below are
					// still reset and the dialog is dismissed.
					if (current_user != null || strRecipient.length() > 1) {
						if (current_user != null) strRecipient = current_user.screenName;
						Log.i("User selected"," User selected: "+strRecipient+"message "+ textMessage.getText());
						
						// An empty message also skips the call without any error shown.
						if (textMessage.getText().toString().length() > 0) {
							try {
								// The network call stays on this worker thread; the UI changes
								// after it are posted to `mHandler` because views are touched only
								// on the UI thread.
								TwidroidActivity.capi.getApi().sendMessage(strRecipient, textMessage.getText().toString());
								/* send done */
								mHandler.post(new Runnable(){
									public void run(){
										textMessage.setText("");
										textRecipient.setText("");
										Toast.makeText(TweetDirectBox.this, getString(R.string.message_sent), Toast.LENGTH_LONG).show();
										TweetDirectBox.this.finish();
									}
								});
							}catch (final TwitterException e) {
								// The progress dialog is dismissed first; the error dialog is
								// posted 100 ms later.
								dismissDialogCatchException(DIALOG_UPDATE_PROGRESS);
								mHandler.postDelayed(new Runnable(){
									public void run(){
										Log.e(TweetInput.TAG, "ERROR:", e);
										// Reason 3 gets the specific cannot-send-to-user popup;
										// every other reason goes to `displayError`.
										if (e.getReason() == 3) {
											popupMessage = getResources().getString(R.string.cannotsendtouser);
											myShowDialog(DIALOG_POPUP);
										} else {
											displayError(e);
										}
									}
								}, 100);
							}
						}
					}
					// These run on every path (success, failure or skipped send), so the next
					// press is not blocked.
					TwidroidActivity.is_sending = false;
					TwidroidActivity.isUpdating = false;
					mHandler.post(new Runnable(){
						public void run(){
							dismissDialogCatchException(DIALOG_UPDATE_PROGRESS);
						}
					});
				}
			}).start();
		} else {
			Log.i(TAG, "Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
		}
	}
    
    public void setRecipient (String username) {
    	// Clearing `current_user` makes the name passed here win over an earlier pick.
    	current_user = null;
    	textRecipient.setText(username);
    	textMessage.requestFocus();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	 super.onConfigurationChanged(newConfig);
    	 Log.d(TAG, "onChange");
    }
    
    /**
     * Rows are read straight from filter.followers, which each filter pass replaces.
     */
    public class FollowersAdapter extends BaseAdapter implements ListAdapter, Filterable {
        public final String LOG_TAG = "FollowersAdapter";
        private Context mContext;
        int mGalleryItemBackground;
        
        /**
         * Pixel values read once from dimension resources in the constructor and applied to every
         * row.
         */
        public int mTextSize;
        public int mTextHeight;
        public int mPaddingTop;
        FollowersAdapter.FollowersFilter filter;

        public FollowersAdapter(Context c) {
            mContext = c;
            filter = new FollowersFilter ();
            mTextSize = c.getResources().getDimensionPixelOffset(R.dimen.follower_text_size);
            mTextHeight = c.getResources().getDimensionPixelOffset(R.dimen.list_content_height_no_caption);
            mPaddingTop = c.getResources().getDimensionPixelOffset(R.dimen.follower_padding_top);
        }

        /**
         * Rows come from the filter's current list, which is empty until the first filter pass
         * publishes results.
         */
        public int getCount() {
            return filter.followers.size();
        }

        public Object getItem(int position) {
            return filter.followers.get(position);
        }

        public long getItemId(int position) {
            return filter.followers.get(position).getId();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new `TextView` is built on every call; `convertView` is not reused.
            TextView i = new TextView(mContext);
            i.setPadding(5, mPaddingTop, 5, 5);
            i.setHeight(mTextHeight);
            // `COMPLEX_UNIT_PX` is used because `mTextSize` is already in pixels.
            i.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			i.setTextColor(R.color.listview_background);
			
            // A failed cast or lookup is only logged, and the row is returned without text or tag.
            try {
            	TwitterApiWrapper.User twitterUser = (TwitterApiWrapper.User) getItem(position);
                i.setText(twitterUser.name);
                i.setTag(twitterUser);
			} catch (Exception e) {
				Log.i(TAG, "Autocomplete error: " + e);
			}
            
            return i;
        }
        
        @Override
		public Filter getFilter() {
			return filter;
		}
        
        public class FollowersFilter extends Filter {
        	/**
        	 * Starts empty and is replaced whole by `publishResults`, never edited in place.
        	 */
        	ArrayList<TwitterApiWrapper.User> followers; 
        	public FollowersFilter () {
        		followers = new ArrayList<TwitterApiWrapper.User> ();
        	}
			@Override
			protected FilterResults performFiltering(CharSequence Constraint) {
				FilterResults result;
				// A null constraint returns results with null `values`, so `publishResults` keeps
				// the previous list.
				if (Constraint != null) {
					Log.d(LOG_TAG, "constraint " + Constraint);
					// Single quotes become spaces before the query, so "o'neil" is searched as "o
					// neil".
					String cons = Constraint.toString().replaceAll("'", " ");
					// A new list is filled here, off the UI thread; publishResults hands it to the
					// adapter.
					ArrayList<TwitterApiWrapper.User> found = new ArrayList<TwitterApiWrapper.User>();
					// A null cursor leaves `found` empty, which publishes an empty suggestion
					// list.
					Cursor c = TwidroidActivity.capi.querySearchFollower(cons);
					if (c != null) {
						result = new FilterResults();
						int count = c.getCount();
						// The cursor is positioned on the first row, and the loop then reads
						// `count` rows, advancing once per row.
						c.moveToFirst();
						for (int i = 0; i < count; i++) {
							// Columns are read by position: an int at index 0, strings at 1
							// through 5, and a fixed `false` last.
							TwitterApiWrapper.User twitterUser = new TwitterApiWrapper.User(
								c.getInt(0),
								c.getString(1),
								c.getString(2),
								c.getString(3),
								c.getString(4),
								c.getString(5),
								false
							);
							found.add(twitterUser);
							c.moveToNext();
						}
						// Closed once all rows are copied into `found`, which no longer depends on
						// the cursor.
						c.close();
					} else {
						result = new FilterResults();
					}
					result.values = found;
		        	result.count = found.size();
				} else {
					result = new FilterResults();
				}
				return result;
			}
			
			@Override
			protected void publishResults(CharSequence Constraint, FilterResults Results) {
				// The adapter reads followers directly, so the new list replaces it here, on the UI
				// thread.
				if (Results.values != null) followers = (ArrayList<TwitterApiWrapper.User>) Results.values;
				// Called even when `values` is null, so the list redraws either way.
				notifyDataSetChanged();
			}
        }
    }
}
