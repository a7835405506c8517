/*
 * Uploads a photo together with status text to a photo-hosting endpoint as a multipart/form-data
 * POST, building on the HttpTransport helpers asMap, getMultiPart, setBasicAuthentication, close
 * and toString. getInstance picks the implementation class from a service name, and
 * updateStatusWithPhoto does the work. That method first decodes the image into bitmap_to_post,
 * then builds the form fields and adds coordinates if asked to. It then writes the fields,
 * compresses the JPEG part on a worker thread, joins that thread and returns the server's response
 * body. The fields mOutputStream, exception and cancelUpload are shared between the upload, its
 * worker thread and cancelUpload(), which aborts a running upload by closing the streams from
 * another thread.
 */
package com.htc.htctwitter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images;
import android.util.Log;

import com.htc.app.HtcProgressDialog;
import com.htc.htctwitter.misc.HttpTransport;
import com.htc.htctwitter.misc.OAuthFactory;
import com.htc.htctwitter.misc.TwitterAccount;
import com.htc.htctwitter.misc.TwitterException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class PhodroidApi extends HttpTransport {

	/**
	 * Both post URL constants hold the same address, so the SSL and non-SSL branches of
	 * updateStatusWithPhoto reach the same endpoint and differ only in which connection class the
	 * result is cast to.
	 */
	private final String PHOTROID_POST_URL = "https://phodroid.com/do/post/";
	private final String PHOTROID_POST_URL_SECURE = "https://phodroid.com/do/post/";
		
	protected final String API_VERIFY_CREDENTIAL = "https://api.twitter.com/1/account/verify_credentials.json";
	TwitterAccount account;
	protected final String name;
	protected final String password;
	protected final int imageQuality;
	OAuthFactory mAuthFactory;


	/**
	 * The user name and password are read once here and reused for every upload. The OAuthFactory
	 * is signed with the account's token and secret at the same time.
	 */
	public PhodroidApi(TwitterAccount account, int imageQuality) {
		this.account = account;
		this.name = account.getUsername();
		this.password = account.getPassword();		
		this.imageQuality = imageQuality;
		mAuthFactory = new OAuthFactory();	
		mAuthFactory.setSignature(account.getAuthToken(), account.getAuthSecrete());	
	}

	/**
	 * Names are matched exactly and case-sensitively. Any other string, such as "TwitPic" or an
	 * unknown service, falls through to a Twitgoo instance, and a null servicename throws
	 * NullPointerException from equals.
	 */
	public static PhodroidApi getInstance(TwitterAccount account, String servicename, int imageQuality) {
		
		if (servicename.equals("twitpic")) 
			return new TwitPic(account, imageQuality);
		else if (servicename.equals("twitgoo"))
			return new Twitgoo(account, imageQuality);
		else if (servicename.equals("yfrog"))
			return new YFrog(account, imageQuality);
		else if (servicename.equals("phodroid"))
			return new PhodroidApi(account, imageQuality);
		else
			return new Twitgoo(account, imageQuality);
		
	}

	/**
	 * Convenience overload that drives the progress dialog owned by the calling TwidroidActivity.
	 */
	public String updateStatusWithPhoto(String body, String fileurl, final TwidroidActivity twidroidActivity, final TwidroidPreferences prefs) throws TwitterException, IOException {
		return updateStatusWithPhoto(body, fileurl, twidroidActivity, prefs, twidroidActivity.mProgressDialog);
	}
	
	/**
	 * Kept as a field rather than a local so the anonymous compression thread can read it. It
	 * holds the image decoded by the most recent call.
	 */
	private Bitmap bitmap_to_post;
	public String updateStatusWithPhoto(String body, String fileurl, final Activity twidroidActivity, final TwidroidPreferences prefs, final HtcProgressDialog progressDialog) throws TwitterException, IOException {

		Log.i("PhodroidApi", "Send File: "+ fileurl);
		// inSampleSize subsamples while decoding. With imageQuality 4, a 4000x3000 photo decodes
		// to 1000x750, which is one sixteenth of the pixels, and that reduced bitmap is what gets
		// uploaded.
		BitmapFactory.Options decode_opts = new BitmapFactory.Options();
		decode_opts.inSampleSize = imageQuality;
		Log.i("UpdatePhotoWithStatus", "FileUrl: " + fileurl);
		
		// Three input forms are accepted: content: URIs are read through the content resolver,
		// file: URIs are turned into a filesystem path, and anything else is treated as a plain
		// path.
		if (fileurl.startsWith("content:")) {
			
			ParcelFileDescriptor descriptor = twidroidActivity.getContentResolver().openFileDescriptor(Uri.parse(fileurl), "r");
			Log.i("PhodroidApi", "Decode URI");
			bitmap_to_post = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null, decode_opts);
			// The descriptor can be closed straight after decoding because the bitmap already
			// holds the decoded pixels.
			close(descriptor);
		} else if (fileurl.startsWith("file:")) {
				try {
					bitmap_to_post = BitmapFactory.decodeFile(new File(new URI(fileurl)).getAbsolutePath(), decode_opts);
				} catch (URISyntaxException e) {
					// A malformed file: URI is reported with the same generic message as an
					// undecodable image.
					throw new TwitterException("Upload failed");
				}
		} else {
				Log.i("PhodroidApi", "Open File");
				bitmap_to_post = BitmapFactory.decodeFile(fileurl, decode_opts);
		}
		// The decoders return null for unreadable or non-image input, so the call stops here
		// before any network work is done.
		if (bitmap_to_post == null)
			throw new TwitterException("Upload failed");

		// asMap takes alternating key and value arguments. The credentials travel as form fields
		// here and again in the Basic authentication header set below.
		Map<String, String> vars = asMap("body", body, "user", name, "pw", password, "source", "twidroid", "apibase", account.getApiUrl(), 
				"version", twidroidActivity.getText(R.string.version_info).toString());
		
		
		// Coordinates come from the media store row for this URI when one exists. Otherwise they
		// come from the last known fix of the best enabled provider.
		if (prefs.isEnableGPS()) {
			Uri imageUri = Uri.parse(fileurl);
			Cursor cur = twidroidActivity.managedQuery(imageUri, null, null, null, null);
			// managedQuery ties the cursor to the activity's lifecycle, so it is not closed here.
			if (cur != null && cur.getCount() > 0) {	
				Log.i("PhodroidApi", "Image found in Media Library - using media library data ");
				cur.moveToFirst();
				// The media store columns are copied as they are, so an image without a geotag can
				// add null values to the form.
				vars.put("latitude", cur.getString(cur.getColumnIndex(Images.Media.LATITUDE)));
				vars.put("longitude", cur.getString(cur.getColumnIndex(Images.Media.LONGITUDE)));
			} else {
				Log.i("PhodroidApi", "Image NOT found in Media Library - using current location ");
				// Any failure, such as no enabled provider or no last known location, is
				// swallowed. The upload then goes ahead without coordinates.
				try {
					LocationManager locMgr = (LocationManager)twidroidActivity.getSystemService(Context.LOCATION_SERVICE);
					Criteria criteria = new Criteria();
					String locprovider = locMgr.getBestProvider(criteria, true);
					Location currentLocation = locMgr.getLastKnownLocation(locprovider);				
					vars.put("latitude", new Double(currentLocation.getLatitude()).toString());
					vars.put("longitude", new Double(currentLocation.getLongitude()).toString());
				} catch (Exception e) {}
			}
		}
		
		String mReturn;
		// The two branches are identical except for the connection type and the cancel check,
		// which only the non-SSL branch performs.
		if(account.isEnableSSL()) { // SSL enabled
			Log.i("Phodroid", "Phodroid is using secure connection");
			try {
				final HttpsURLConnection photroid_secure_connection = (HttpsURLConnection) new URL(PHOTROID_POST_URL_SECURE).openConnection();
				photroid_secure_connection.setRequestMethod("POST");
				photroid_secure_connection.setDoOutput(true);
				photroid_secure_connection.setDoInput(true);
				// The boundary AaB03x must match the delimiter lines written below and the
				// boundary passed to getMultiPart. Changing one without the others corrupts the
				// request body.
				photroid_secure_connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=AaB03x");
				// Both the connect and read timeouts are 60 seconds, so a stalled server fails the
				// upload with an IOException, which is wrapped below.
				photroid_secure_connection.setReadTimeout(60000);
				photroid_secure_connection.setConnectTimeout(60000);
				setBasicAuthentication(name, password, photroid_secure_connection);
				StringBuilder postData = new StringBuilder();
				for (String key : vars.keySet()) {
					postData.append(getMultiPart(key, vars.get(key), "AaB03x"));
				}					
				// The stream is stored in a field so cancelUpload can close it from another
				// thread, which makes the pending writes fail.
				mOutputStream = photroid_secure_connection.getOutputStream();
					mOutputStream.write(postData.toString().getBytes());
				// This opens the photo part. Its JPEG bytes follow the blank line written after
				// the Content-Type header.
				mOutputStream.write("--AaB03x\r\n".getBytes());
				mOutputStream.write("Content-Disposition: form-data; name=\"photo\"; filename=\"image.jpg\"\r\n".getBytes());
				mOutputStream.write("Content-Type: image/jpeg\r\n".getBytes());
				mOutputStream.write("\r\n".getBytes());
				progressDialog.setProgress(10);
				new Thread(new Runnable() {
					int i = 10;
					public void run() {
						Log.i("Phodroid","Count "+i);
						if (i<99){
							progressDialog.setProgress(i++);
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
					}
				}).start();
				// Compression runs at JPEG quality 60 on a worker thread. run() cannot throw a
				// checked exception, so an IOException from writing the closing boundary is parked
				// in the exception field. The caller still blocks on join.
				Thread t2 = new Thread(new Runnable() {
					public void run() {
						bitmap_to_post.compress(Bitmap.CompressFormat.JPEG, 60, mOutputStream);
						try {
							mOutputStream.write("\r\n--AaB03x--\r\n".getBytes());
							mOutputStream.flush();
						} catch (IOException e) {
							exception = e;
						}
					}
				});
				t2.start();						
				try {
					t2.join();
				} catch (InterruptedException e) {
				}
				progressDialog.setProgress(90);
				Log.i("Image Upload Complete", " Image Upload Complete");
				// A failure parked by the worker thread is rethrown only after join, so the
				// request is never completed once a write has failed.
				if (exception != null) throw new TwitterException(exception);
				// The output stream must be closed before getInputStream so the request body is
				// complete before the response is read.
				close(mOutputStream);
				// The raw response body becomes the return value; it is not parsed here.
				mReturn = toString(photroid_secure_connection.getInputStream());
				Log.i("Photoroid", "Upload response: " + mReturn);
				progressDialog.setProgress(100);
			} catch (IOException ex) {
				throw new TwitterException(ex);
			}
			
		} else { // SSL not enabled
			try {
				final HttpURLConnection photroid_connection = (HttpURLConnection) new URL(PHOTROID_POST_URL).openConnection();
				photroid_connection.setRequestMethod("POST");
				photroid_connection.setDoOutput(true);
				photroid_connection.setDoInput(true);
				photroid_connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=AaB03x");
				photroid_connection.setReadTimeout(60000);
				photroid_connection.setConnectTimeout(60000);
				setBasicAuthentication(name, password, photroid_connection);
				StringBuilder postData = new StringBuilder();
				for (String key : vars.keySet()) {
					postData.append(getMultiPart(key, vars.get(key), "AaB03x"));
				}
				
				Log.i("multipart data", postData.toString());
				// If cancelUpload ran before the output stream was opened, nothing is sent and an
				// empty string is returned.
				if (cancelUpload) {
					return "";
				}
				
				mOutputStream = photroid_connection.getOutputStream();
					mOutputStream.write(postData.toString().getBytes());
				mOutputStream.write("--AaB03x\r\n".getBytes());
				mOutputStream.write("Content-Disposition: form-data; name=\"photo\"; filename=\"image.jpg\"\r\n".getBytes());
				mOutputStream.write("Content-Type: image/jpeg\r\n".getBytes());
				mOutputStream.write("\r\n".getBytes());
				progressDialog.setProgress(10);
				new Thread(new Runnable() {
					int i = 10;
					public void run() {
						Log.i("Phodroid","Count "+i);
						if (i<99){
							progressDialog.setProgress(i++);
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
					}
				}).start();
				Thread t2 = new Thread(new Runnable() {
					public void run() {
						bitmap_to_post.compress(Bitmap.CompressFormat.JPEG, 60, mOutputStream);
						try {
							mOutputStream.write("\r\n--AaB03x--\r\n".getBytes());
							mOutputStream.flush();
						} catch (IOException e) {
							exception = e;
						}
					}
				});
				t2.start();						
				try {
					t2.join();
				} catch (InterruptedException e) {
				}
				progressDialog.setProgress(90);
				Log.i("Image Upload Complete", " Image Upload Complete");
				if (exception != null) throw new TwitterException(exception);
				close(mOutputStream);
				mReturn = toString(photroid_connection.getInputStream());
				Log.i("Photoroid", "Upload response: " + mReturn);
				progressDialog.setProgress(100);
			} catch (IOException ex) {
				throw new TwitterException(ex);
			}
		}
		return mReturn;
	}

	/**
	 * Written by the upload worker thread and read by the calling thread after join.
	 */
	IOException exception;
	boolean cancelUpload;
	InputStream mInputStream;
	OutputStream mOutputStream;

	/**
	 * May be called from another thread while an upload is running. It sets the flag and closes
	 * whichever streams are open, so blocked writes or reads fail and the upload ends with a
	 * TwitterException. Close errors are only printed.
	 */
	public void cancelUpload() {
		cancelUpload = true;
		if (mOutputStream != null) {
			try {
				mOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (mInputStream != null) {
			try {
				mInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.d("PhotoApi", "cancel");
	}
}
