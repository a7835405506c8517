/*
 * Uploads a photo, with an optional message, to the image host as a multipart POST, and maps
 * posted page links to image links. updateStatusWithPhoto calls loadImage twice: first to read
 * only the image size, then to decode a reduced bitmap, which it streams as JPEG after the text
 * fields. The account is checked by the host through a signed header for the credentials URL. The
 * inherited cancelUpload flag is checked between stages, and the shared streams, the connection
 * and the bitmap are released in the finally block on every exit.
 */
package com.htc.htctwitter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.htc.app.HtcProgressDialog;
import com.htc.htctwitter.misc.TwitterAccount;
import com.htc.htctwitter.misc.TwitterException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

public class YFrog extends PhodroidApi {

	private static final int timeOutMilliSecs = 60000;
	private static final int connectTimeOutMilliSecs = 60000;

	private final String yfrog_POST_URL = "https://yfrog.com/api/xauth_upload";

	private final String yfrog_Upload_URL = "https://yfrog.com/api/xauth_upload";

	private static final String LOG_TAG = "YFrog";
	private Bitmap bitmap_to_post;

	// Key Setting
	String KEY = "YOUR_YFROG_API_KEY";

	static PhotoParser mParser = new PhotoParser() {

		public String parseLink(String target) {
			String ret = null;
			if (target.startsWith("http://yfrog.com/")) {
				int last_slant = target.lastIndexOf('/');
				if (last_slant < target.length()) {
					String photo_id = target.substring(last_slant + 1);
					ret = "http://yfrog.com/" + photo_id + ":iphone";
				}
			}
			return ret;
		}
	};

	public YFrog(TwitterAccount account, int imageQualityKey) {
		super(account, imageQualityKey);
	}

	@Override
	public String updateStatusWithPhoto(String msg, String picturePath, Activity act, TwidroidPreferences prefs,
			final HtcProgressDialog progressDialog) throws TwitterException, IOException {

		String ret = null;

		// resize
		BitmapFactory.Options decode_opts = new BitmapFactory.Options();
		// get Image info.
		decode_opts.inJustDecodeBounds = true;

		if (picturePath == null) {
			throw new TwitterException("Image is not existed");
		}

		// With inJustDecodeBounds set, this call only fills outWidth and outHeight, and loadImage
		// does not reject the null bitmap it returns in this mode.
		loadImage(act, picturePath, decode_opts);
		int longer_line = decode_opts.outWidth > decode_opts.outHeight ? decode_opts.outWidth : decode_opts.outHeight;
		int ratio = 1;
		// Doubles the sample size until the longer side is at most 800 pixels: for 3000x2000 the
		// ratio goes 1, 2, 4 and stops because 3000/4 = 750.
		while (longer_line / ratio > 800) {
			ratio = ratio * 2;
		}
		decode_opts.inJustDecodeBounds = false;
		decode_opts.inSampleSize = ratio;
		bitmap_to_post = loadImage(act, picturePath, decode_opts);
		if (bitmap_to_post == null) {
			throw new TwitterException("Upload failed with null bitmap_to_post");
		}

		final HttpURLConnection conn;
		final Map<String, String> mPostValue;

		// The two branches differ only in whether the message field is sent.
		if (msg == null) {
			mPostValue = asMap("username", name, // /< User name
					"password", password, // /< Password
					"source", "yfrog", // /< Twitter client name
					"key", KEY // Key Setting
					);
			conn = (HttpURLConnection) new URL(yfrog_Upload_URL).openConnection();

		} else {
			mPostValue = asMap(
					"username", name, // /< User name
					"password", password, // /< Password
					"message", msg, // /< Tweet message
					"source", "yfrog", // /< Twitter client name
					"key", KEY // Key Setting
					);
			conn = (HttpURLConnection) new URL(yfrog_Upload_URL).openConnection();
		}

		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true); // To POST you'll need output.
			conn.setDoInput(true); // To read the response, you'll need input.
			// The header is signed for a GET of the credentials URL rather than for this POST, and
			// the same URL is named in X-Auth-Service-Provider so the host can check the account
			// with it.
			String auth = mAuthFactory.getAuthHeader(asMap(), "GET",
					"https://api.twitter.com/1/account/verify_credentials.json");
			conn.setRequestProperty("X-Auth-Service-Provider",
					"https://api.twitter.com/1/account/verify_credentials.json");
			conn.setRequestProperty("X-Verify-Credentials-Authorization", auth);
			// The token AaB03x must match the one passed to getMultiPart, the opening boundary
			// below and the closing delimiter written by the writer thread.
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=AaB03x");
			conn.setReadTimeout(timeOutMilliSecs);
			conn.setConnectTimeout(connectTimeOutMilliSecs);
			final String boundary = "--AaB03x\r\n";

			StringBuilder mPreMediaParam = new StringBuilder();
			for (final String k : mPostValue.keySet()) {
				mPreMediaParam.append(getMultiPart(k, mPostValue.get(k), "AaB03x"));
			}
			// stop if the upload was cancelled
			if (cancelUpload == true) {
				// Nothing has been sent yet; the finally block still disconnects and recycles the
				// bitmap.
				return "";
			}

			// 1) Write normal parameters as a multipart (with \r\n dividers):
			Log.d("YFrog", "read output");
			mOutputStream = conn.getOutputStream();

			mOutputStream.write(mPreMediaParam.toString().getBytes());

			// Part order matters: text fields, then the media part headers, a blank line and the
			// JPEG bytes.
			mOutputStream.write(boundary.getBytes()); // start closing the parameters to add image data.
			// then upload the data:
			mOutputStream.write("Content-Disposition: form-data; name=\"media\"; filename=\"image.jpg\"\r\n"
					.getBytes());
			mOutputStream.write("Content-Type: image/jpeg\r\n".getBytes());
			mOutputStream.write("\r\n".getBytes());
			if (progressDialog != null) {
				progressDialog.setProgress(10);
				// advance the progress bar in the background
				new Thread(new Runnable() {
					int i = 10;

					@Override
					public void run() {
						Log.i(LOG_TAG, "Count " + i);
						if (i < 99) {
							progressDialog.setProgress(i++);
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException ex) {
						}
					}
				}).start();
			}

			// write on thread
			Thread t2 = new Thread(new Runnable() {
				@Override
				public void run() {
					bitmap_to_post.compress(Bitmap.CompressFormat.JPEG, 60, mOutputStream);
					try {
						String closing_boundery = "\r\n--AaB03x--\r\n";
						mOutputStream.write(closing_boundery.getBytes());
						mOutputStream.flush();
					} catch (IOException e1) {
						// An IOException here cannot be thrown across the thread, so it is stored
						// and rethrown after the join.
						exception = e1;
						e1.printStackTrace();
					}
				}
			});
			t2.start();
			try {
				t2.join();
			} catch (InterruptedException ex) {
			}
			// upload progess finished.
			if (progressDialog != null) {
				progressDialog.setProgress(90);
			}
			Log.i(LOG_TAG, " Image Upload Complete");
			// stop if the upload was cancelled
			if (cancelUpload == true) {
				return ret;
			}
			if (exception != null) {
				throw new TwitterException(exception);
			}
			mInputStream = conn.getInputStream();
			// The response is read through toUrl with IMAGE_LINK, and its result becomes the
			// return value.
			String response = toUrl(mInputStream, IMAGE_LINK);
			// stop if the upload was cancelled
			if (cancelUpload == true) {
				return ret;
			}
			Log.i(LOG_TAG, "Upload response: " + response.toString());
			if (progressDialog != null) {
				progressDialog.setProgress(100);
			}
			ret = response;
		} catch (IOException e) {
			Log.d(LOG_TAG, "cancelUpload " + cancelUpload);

			e.printStackTrace();
			// a cancelled upload ends without a result
			if (cancelUpload == false) {
				throw new TwitterException(e);
			}
		} finally {
			close(mOutputStream);
			close(mInputStream);
			conn.disconnect();
			// Recycling frees the pixels on every path, including exceptions, so bitmap_to_post is
			// unusable once this method returns.
			if (bitmap_to_post != null) {
				bitmap_to_post.recycle();
			}
		}
		return ret;
	}

	/**
	 * Picks the source by prefix: a content URI through a file descriptor, a file: URI through its
	 * path, or a plain path. Only the plain-path branch rejects a null bitmap itself, and only on
	 * a full decode; the caller checks the others.
	 */
	private Bitmap loadImage(Context ctx, String path, BitmapFactory.Options decode_opts) throws TwitterException {
		Bitmap ret = null;

		if (path.startsWith("content:")) {
			ParcelFileDescriptor is;
			try {
				is = ctx.getContentResolver().openFileDescriptor(Uri.parse(path), "r");
			} catch (FileNotFoundException e) {
				throw new TwitterException("Upload failed");
			}
			Log.i(LOG_TAG, "Decode URI");
			ret = BitmapFactory.decodeFileDescriptor(is.getFileDescriptor(), null, decode_opts);
			// The descriptor is closed right after decoding, since the decoded bitmap does not
			// need it.
			close(is);
		} else if (path.startsWith("file:")) {
			try {
				File f = new File(new URI(path));
				ret = BitmapFactory.decodeFile(f.getAbsolutePath(), decode_opts);
			} catch (URISyntaxException e) {
				throw new TwitterException("Upload failed");
			}
		} else {
			Log.i(LOG_TAG, "Open File");
			ret = BitmapFactory.decodeFile(path, decode_opts);
			if (ret == null && !decode_opts.inJustDecodeBounds) {
				throw new TwitterException("Upload failed");
			}
		}

		return ret;
	}
}
