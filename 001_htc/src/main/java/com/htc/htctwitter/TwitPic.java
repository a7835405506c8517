/*
 * Uploads a photo to TwitPic, either alone or together with a status message, as one multipart
 * POST. The image is decoded from a content URI, a file URI or a plain path, downsampled by the
 * inherited quality, and streamed as JPEG on a worker thread. Authentication travels as a signed
 * credentials-check header that the service verifies on the user's behalf. The inherited
 * cancelUpload flag is checked between steps, and the method returns null once it is set.
 */
package com.htc.htctwitter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.htc.app.HtcProgressDialog;
import com.htc.htctwitter.misc.TwitterAccount;
import com.htc.htctwitter.misc.TwitterException;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

public class TwitPic extends PhodroidApi {
  /**
   * Used when a message accompanies the photo; the upload-only endpoint below is used when tweet
   * is null.
   */
  private final String TWITPIC_POST_URL = "https://twitpic.com/api/uploadAndPost";
  private final String TWITPIC_UPLOAD_URL = "https://twitpic.com/api/upload";
  /**
   * 60 seconds each for connecting and for reading the response.
   */
  private static final int connectTimeOutMilliSecs = 60000;
  private static final int timeOutMilliSecs = 60000;
  private Bitmap bitmap_to_post;

  public TwitPic(TwitterAccount account, int qual){
	super(account,qual);
  }

  @Override
  public String updateStatusWithPhoto(String tweet, String filename, Activity twidroidActivity, TwidroidPreferences prefs, final HtcProgressDialog progressDialog) throws TwitterException, IOException{
       
    Log.i("TwitpicApi", "Send File: " + filename);
    BitmapFactory.Options decode_opts = new BitmapFactory.Options();
    // A sample size of n decodes every n-th pixel per axis, so 2 yields half the width and height.
    decode_opts.inSampleSize = imageQuality;
 
    HttpURLConnection mUrlConnection;
    
    Log.i("UpdatePhotoWithStatus", "FileUrl: " + filename);
    if (filename.startsWith("content:"))
    {
    	ParcelFileDescriptor is = twidroidActivity.getContentResolver().openFileDescriptor(Uri.parse(filename), "r");
    	Log.i("TwitPic", "Decode URI");
    	bitmap_to_post = BitmapFactory.decodeFileDescriptor(is.getFileDescriptor(), null, decode_opts);	 
    	close(is);
    }
    else if (filename.startsWith("file:"))
    {
    	try {
			bitmap_to_post = BitmapFactory.decodeFile(new File(new URI(filename)).getAbsolutePath(), decode_opts);
		} catch (URISyntaxException e1) {
			throw new TwitterException("Upload failed");
		}
    }
    else
    {
	    Log.i("TwitPic", "Open File");
	    bitmap_to_post = BitmapFactory.decodeFile(filename, decode_opts);
    }
    // A decode that fails for any of the three sources gives null and is reported as a failed
    // upload.
    if (bitmap_to_post == null) {
      throw new TwitterException("Upload failed");
    }
    Map<String, String> multiParts;
    if (tweet == null) {
    	multiParts = asMap(
    		"username",name,
    		"password",password,
    		"source","twitpic");
      	mUrlConnection = (HttpURLConnection) new URL(TWITPIC_UPLOAD_URL).openConnection();
    } else {
        multiParts = asMap(	
        	"message",tweet, 
        	"username",name,
        	"password",password,
        	"source","twitpic");
        mUrlConnection = (HttpURLConnection) new URL(TWITPIC_POST_URL).openConnection();

    }

    String authHeader=null;
    try {
    	mUrlConnection.setRequestMethod("POST");
    	mUrlConnection.setDoOutput(true);
    	mUrlConnection.setDoInput(true);
    	// This boundary must match the literal "AaB03x" used for every part and for the closing
    	// delimiter written below.
    	mUrlConnection.setRequestProperty("Content-Type",	"multipart/form-data; boundary=AaB03x");
    	mUrlConnection.setReadTimeout(timeOutMilliSecs);
    	mUrlConnection.setConnectTimeout(connectTimeOutMilliSecs);
    	Map<String,String> parameters = asMap();
    	// Signs a GET to the credentials-check endpoint with no parameters. The realm is then
    	// inserted after "OAuth ", and the service uses this header to verify the user.
    	authHeader = mAuthFactory.getAuthHeader(parameters, "GET", "https://api.twitter.com/1/account/verify_credentials.json");
    	authHeader = authHeader.replaceFirst("OAuth ","OAuth realm=\"http://api.twitter.com/\",");
    	mUrlConnection.setRequestProperty("X-Auth-Service-Provider","https://api.twitter.com/1/account/verify_credentials.json");
    	mUrlConnection.setRequestProperty("X-Verify-Credentials-Authorization",authHeader);
	
	StringBuilder encodedData = new StringBuilder();
	// Each text field becomes one part built by getMultiPart with the same boundary.
	for (String key : multiParts.keySet() )	{
		encodedData.append(getMultiPart(key,multiParts.get(key),"AaB03x"));			
	}
	// Returns before the output stream is opened if the upload was cancelled.
	if (cancelUpload) { return null; }
	mOutputStream = mUrlConnection.getOutputStream();
	mOutputStream.write(encodedData.toString().getBytes());
	mOutputStream.write("--AaB03x\r\n".getBytes());
	// The image part always has a fixed file name and a JPEG type, because the bitmap is
	// re-encoded as JPEG regardless of its source format.
	mOutputStream.write("Content-Disposition: form-data; name=\"media\"; filename=\"image.jpg\"\r\n".getBytes());
	mOutputStream.write("Content-Type: image/jpeg\r\n".getBytes());
	mOutputStream.write("\r\n".getBytes());
	
	progressDialog.setProgress(10);
	new Thread(new Runnable() {
		  private int i = 10;
		  public void run() {
				  Log.i("Phodroid", "Count " + i);
	  		  if (i < 99) {
				  progressDialog.setProgress(i++);		  
  		  	  } 
			  try {
		 			Thread.sleep(500);
			  }	catch (InterruptedException e) {}	    	  }	 }).start();
	
	// Thread to upload data in background
	Thread t2 = new Thread(new Runnable() {
			public void run() {
		      bitmap_to_post.compress(Bitmap.CompressFormat.JPEG, 60, mOutputStream);
		      try {
			      mOutputStream.write("\r\n--AaB03x--\r\n".getBytes());
			      mOutputStream.flush();	        
		      } catch (IOException e) {
		    	  	exception = e;
		      }
	} });
	t2.start();
	try {
		t2.join();
	} catch (InterruptedException e1) {}	
	
	progressDialog.setProgress(90);
	Log.i("Image Upload Complete", " Image Upload Complete");
	 if (cancelUpload) { return null; }
	 // The response is read only after the body is complete; an error stored by the upload thread
	 // becomes a TwitterException.
	 if (exception!=null) { throw new TwitterException(exception); }
 	 mInputStream = mUrlConnection.getInputStream();
 	 
	 String result = toString(mInputStream);
	 if (cancelUpload) { return null; }
	 Log.i("TwitPic", "Upload response: " + result);
	 progressDialog.setProgress(100);
	 return result;
    } catch (IOException ex) {
    	if (cancelUpload) { return null; }
    	throw new TwitterException(ex);
    } finally {
      // The bitmap is recycled and both streams are closed on every exit, including a cancelled
      // return.
      if(bitmap_to_post != null) bitmap_to_post.recycle();
      close(mOutputStream);
      close(mInputStream);
    }
  }
}
