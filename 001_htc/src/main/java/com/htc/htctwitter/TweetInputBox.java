/*
 * Runs the status-update compose screen. `onCreate` builds the views, then fills the message from
 * share-intent extras or a `default` extra. Shared content leads to `postPhoto` when a cached API
 * exists; otherwise it starts login first. `onActivityResult` continues with `postPhoto` once
 * login returns and `capi` is set.
 */
package com.htc.htctwitter;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class TweetInputBox extends TweetInput
{
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	    setContentView(R.layout.inputbox);
	    
		initView();
		
		// True when the intent carried `EXTRA_TEXT` or `EXTRA_STREAM`; only then is a photo post
		// or login started.
		if ( readFromIntent() ) {
			if( getCachedApi(this) != null ){
				postPhoto();
			} else {
				callLogin(this);
			}
		} else {
			if (getIntent().hasExtra("default")) {
				// A trailing space is added so typing continues after the default text.
				textMessage.setText(getIntent().getStringExtra("default") + " ");
			} else {
				textMessage.setText("");
			}		
		}
		// Puts the cursor at the end of whatever text was loaded.
		textMessage.setSelection(textMessage.getText().toString().length());
		// -1 is stored when no `in_reply_to_id` extra exists.
		this.setTweetReplyToId(getIntent().getLongExtra("in_reply_to_id", -1));
        doShortenUrls();
	}
    
    boolean readFromIntent ()
    {
    	boolean started = false;
    	Intent intent = getIntent();
    	if ( intent.hasExtra(Intent.EXTRA_TEXT) ) {
    		String message = intent.getStringExtra(Intent.EXTRA_TEXT);
    		String subject = intent.getStringExtra(Intent.EXTRA_TITLE);
    		    // `EXTRA_TITLE` wins; `EXTRA_SUBJECT` is used only when the title is missing.
    		    if (subject == null) {
    		        subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
    		    }
    		    // The subject is skipped when the source app is "appsharing" or the subject is
    		    // empty. Otherwise "hello" with subject "News" becomes "hello (News)", and an
    		    // empty message becomes just "News".
    		    if (!"appsharing".equals(intent.getStringExtra("extra.SRCAPP")) && !TextUtils.isEmpty(subject)) {
    		        if (!TextUtils.isEmpty(message)) message += " (" + subject + ")";
    		        else message = subject;
    		    }
    		textMessage.setText(message);
    		started = true;
    	}
    	if ( intent.hasExtra(Intent.EXTRA_STREAM) ) {
    		// The stream extra's `toString` becomes `photoFilename`. `hasPhoto` is set only for a
    		// non-empty value, but `started` is set either way.
    		photoFilename = intent.getExtras().get(Intent.EXTRA_STREAM).toString();
    		if( photoFilename.length() > 0 ){
    			hasPhoto = true;
    		}
    		started = true;
    	}
    	return started;
    }
    
    public void initView(){

    	setTitle(R.string.what_is_happening);
    	textMessage = (EditText) findViewById(R.id.updateText);
        textMessage.addTextChangedListener(this);
        
        mRemainingWords = (TextView) findViewById(R.id.remainingWord);
        mRemainingWords.setVisibility(View.VISIBLE);
        
        mRemainingWordsShadow = (TextView) findViewById(R.id.remainingWordShadow);
        mRemainingWordsShadow.setVisibility(View.VISIBLE);
        
        geoButton = (ImageButton) findViewById(R.id.geoButton);
        geoButton.setImageResource(R.drawable.location);
        geoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	checkLocationSources();
            }
        });
        photoButton = (ImageButton) findViewById(R.id.photoButton);
        photoButton.setImageResource(R.drawable.status_button_take_photo);
        photoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if(TwidroidActivity.isNetworkAvailable(TweetInputBox.this)){            		
    				showDialog(DIALOG_SELECTPHOTO);	            		
            	}else{
            		showDialog(DIALOG_NO_NETWORK);
            	}
            }
        });
        updateButton = (Button) findViewById(R.id.updateButton);
        updateButton.setText(R.string.update);
        // Starts disabled when no text was loaded.
        if( textMessage.length() == 0 ){
        	updateButton.setEnabled(false);
        }
        updateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
        		if(TwidroidActivity.isNetworkAvailable(TweetInputBox.this)){
        			sendTweet();
        		}else{
        			myShowDialog(DIALOG_NO_NETWORK);
        		}
            }
            
        });
    }
    
    /**
     * Dialog ids passed to `showDialog` and `myShowDialog`; the photo button opens
     * `DIALOG_SELECTPHOTO`.
     */
    static final int DIALOG_SELECTPHOTO = 301;
    static final int DIALOG_UPDATE_PROGRESS = 304;
    ImageButton geoButton;
    ImageButton inboxButton;
    ImageButton photoButton;
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
    	Log.d(TAG, "onChange");
		
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    	super.onActivityResult(requestCode, resultCode, intent);
    	// Only login results are handled, and `resultCode` is not checked; `capi` being set
    	// decides whether the photo is posted.
    	if (requestCode == REQUEST_LOGIN) {
    		if( capi!=null ){
    			postPhoto();
    		}
    	}
    }
}
