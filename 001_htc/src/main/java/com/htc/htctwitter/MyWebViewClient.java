/*
 * Routes links tapped in the timeline WebView: custom schemes call back into TwidroidActivity to
 * show a profile, select a tweet, open a reply box or delete a tweet, and other links except tel:
 * open in an external activity.
 */
package com.htc.htctwitter;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class MyWebViewClient extends WebViewClient {
	
	private TwidroidActivity twidroidClient;
	
	public MyWebViewClient (TwidroidActivity twidroidClient) {
		super();
		this.twidroidClient = twidroidClient;
	}

	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		if (url.startsWith("twitter://")) {
			Log.i("WebView", "Profile " + url.substring(10));
			twidroidClient.showProfile(url.substring(10), 0);
		} else if (url.startsWith("tfavorite://")) {
			// Posted to the activity's handler; the part before the first colon is the tweet id,
			// and a parse failure shows the error dialog.
			twidroidClient.mHandler.post(new Runnable(){
				public void run() {
					String st = url.substring(12);
					try {
						Log.i("MyWebViewClient","open tweetid: " + Long.parseLong((String)st.subSequence(0, st.indexOf(":"))));
						twidroidClient.setCurrentStatus(Long.parseLong((String)st.subSequence(0, st.indexOf(":"))));
					} catch (Exception e) {
						twidroidClient.showDialog(TwidroidActivity.DIALOG_ERROR);
					}
				}
			});
		} else if (url.startsWith("reply://")) {
			Log.i("MyWebClient",url);
			String st = url.substring(8);
			twidroidClient.setTweetReplyToId(Long.parseLong((String)st.subSequence(0, st.indexOf(":"))));
			twidroidClient.setUpdateText("@" + st.substring(st.indexOf(":") + 1));
			twidroidClient.showTweetBox(null);
		} else if (url.startsWith("deletemessage://")) {
			Log.i("DMWebviewClient", "Destroy Direct Message" + url.substring(16));
			try {
				// Delete failures are ignored without notice, and the timeline is redrawn either
				// way.
				TwidroidActivity.capi.getApi().destroyTweet(Long.parseLong(url.substring(16)));
				TwidroidActivity.capi.deleteMessage(Long.parseLong(url.substring(16)));
				Toast.makeText(twidroidClient, "Tweet deleted", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				
			}
			try {
				twidroidClient.showTweets();
			} catch (Exception e) {
				twidroidClient.mHandler.post(new Runnable(){
					public void run() {
						twidroidClient.myShowDialog(TwidroidActivity.DIALOG_ERROR);
					}
				});
			}
		} else if (!url.startsWith("tel:")) {
			try {
				Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
				twidroidClient.startActivity(myIntent);
			}
			catch (Exception e) {}
		}
		return true;
	}
	public void onPageFinished(WebView view, String url) {
	}
}
