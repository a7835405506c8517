/*
 * Decodes the picture at reduced size, either through the content resolver or from a path, and
 * re-encodes it in memory as JPEG at quality 60. It then streams a multipart body to the photo
 * host and reads the picture link from the reply. The output and input stream fields and the
 * cancel flag are inherited. The cancel flag is checked before the body is written and again after
 * it is sent, and a cancel turns any later IOException into a null result. The progress dialog, if
 * given, moves to 10 before writing, 90 after sending and 100 once a link is found.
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Uploads one photo to twitgoo as a multipart POST signed with OAuth Echo: the host checks the
 * user with Twitter's verify_credentials. Without a tweet only the photo is uploaded; with one,
 * the host posts the tweet too. Returns the photo's link from the host's reply.
 */
public class Twitgoo extends PhodroidApi {
	private final String TWITGOO_POST_URL = "http://twitgoo.com/api/uploadAndPost";
	private final String TWITGOO_UPLOAD_URL = "http://twitgoo.com/api/upload";
	private static final int timeOutMilliSecs = 60000;

	public Twitgoo(TwitterAccount account, int imageQuality) {
		super(account, imageQuality);
	}

	@Override
	public String updateStatusWithPhoto(String tweet, String filename, Activity activity, TwidroidPreferences prefs,
			HtcProgressDialog progressDialog) throws TwitterException, IOException {
		Log.i("Twitgoo", "Send File: " + filename);
		// imageQuality is the sample size: 2 decodes at half width and half height.
		BitmapFactory.Options decode_opts = new BitmapFactory.Options();
		decode_opts.inSampleSize = imageQuality;
		Bitmap bitmap;
		// Content addresses can only be opened through the content resolver; the descriptor is
		// closed right after decoding.
		if (filename.startsWith("content:")) {
			ParcelFileDescriptor descriptor = activity.getContentResolver().openFileDescriptor(Uri.parse(filename), "r");
			bitmap = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null, decode_opts);
			descriptor.close();
		} else {
			// A file: address is reduced to its path, and anything else is taken to be a path
			// already.
			bitmap = BitmapFactory.decodeFile(filename.startsWith("file:") ? Uri.parse(filename).getPath() : filename,
					decode_opts);
		}
		// BitmapFactory returns null when the data cannot be decoded as an image, so a missing or
		// non-image file ends here before any connection is opened.
		if (bitmap == null) {
			throw new TwitterException("Upload failed");
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 60, jpeg);
		// Recycled once compressed, because only the JPEG bytes are sent from here on.
		bitmap.recycle();

		// Without a tweet the map is empty and the upload-only address is used, so the body holds
		// just the media part.
		Map<String, String> multiParts = tweet == null ? asMap() : asMap("message", tweet);
		HttpURLConnection conn = (HttpURLConnection) new URL(tweet == null ? TWITGOO_UPLOAD_URL : TWITGOO_POST_URL)
				.openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// The boundary here must match the one written in every part and in the closing line
			// below.
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=AaB03x");
			conn.setReadTimeout(timeOutMilliSecs);
			conn.setConnectTimeout(timeOutMilliSecs);
			conn.setRequestProperty("X-Auth-Service-Provider", API_VERIFY_CREDENTIAL);
			// Signed as a parameterless GET of the verify_credentials address, not as this POST:
			// the host replays the header to Twitter to learn who is uploading.
			conn.setRequestProperty("X-Verify-Credentials-Authorization",
					mAuthFactory.getAuthHeader(asMap(), "GET", API_VERIFY_CREDENTIAL));
			StringBuilder encodedData = new StringBuilder();
			for (String key : multiParts.keySet()) {
				encodedData.append(getMultiPart(key, multiParts.get(key), "AaB03x"));
			}
			encodedData.append("--AaB03x\r\nContent-Disposition: form-data; name=\"media\"; filename=\"image.jpg\"\r\n"
					+ "Content-Type: image/jpeg\r\n\r\n");
			// Checked before the output stream is opened, so a cancel at this point sends nothing.
			if (cancelUpload) {
				return null;
			}
			if (progressDialog != null) {
				progressDialog.setProgress(10);
			}
			mOutputStream = conn.getOutputStream();
			// Body order: text fields, the media part header, the raw JPEG bytes, then the closing
			// boundary. getBytes uses the platform charset.
			mOutputStream.write(encodedData.toString().getBytes());
			jpeg.writeTo(mOutputStream);
			mOutputStream.write("\r\n--AaB03x--\r\n".getBytes());
			mOutputStream.flush();
			if (progressDialog != null) {
				progressDialog.setProgress(90);
			}
			if (cancelUpload) {
				return null;
			}
			mInputStream = conn.getInputStream();
			// toUrl returns the text of the first mediaurl element in the reply, or null when the
			// reply has none.
			String link = toUrl(mInputStream, IMAGE_LINK);
			if (link == null) {
				throw new TwitterException("Upload failed");
			}
			Log.i("Twitgoo", "Upload response: " + link);
			if (progressDialog != null) {
				progressDialog.setProgress(100);
			}
			return link;
		} catch (IOException e) {
			// An IOException that follows a cancel is reported as null, like the earlier checks;
			// only other failures become a TwitterException.
			if (cancelUpload) {
				return null;
			}
			throw new TwitterException(e);
		} finally {
			// Runs on every exit, including the early null returns; close ignores null streams and
			// close errors.
			close(mOutputStream);
			close(mInputStream);
			conn.disconnect();
		}
	}
}
