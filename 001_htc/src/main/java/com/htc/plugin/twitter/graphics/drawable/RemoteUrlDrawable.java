/*
 * Adds a disk cache to UrlDrawable through TwitterCacheImageProvider. Each image is stored as a
 * PNG whose file name is the decimal hashCode of the URL plus ".png". Reads hold the shared
 * sFileReadLock and writes hold sFileWriteLock, each released in finally. Writes happen only when
 * mOptions.writeDisk is set.
 */
package com.htc.plugin.twitter.graphics.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.htc.graphics.drawable.UrlDrawable;
import com.htc.htctwitter.provider.TwitterCacheImageProvider;
import com.htc.opensense.plugin.HtcScrollState;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.locks.Lock;

public class RemoteUrlDrawable extends UrlDrawable {
	private final static String LOG_TAG = "RemoteUrlDrawable";

	public RemoteUrlDrawable(Context context, String url, Options op) {
		super(context, url, op);
	}

	public RemoteUrlDrawable(Context context, String url, Options op, HtcScrollState htcScrollState) {
		super(context, url, op, htcScrollState);
	}
	
	@Override
	public void setStart() {
		super.setStart();
	}

	public Bitmap getBitmapFromDiskCache() throws Exception {
        // For example a URL hash of -12345 gives the file "-12345.png" under the provider's
        // CONTENT_URI.
        final Uri uri = Uri.withAppendedPath(
                TwitterCacheImageProvider.CacheImage.CONTENT_URI,
                Integer.toString(mUrl.hashCode()) + ".png");
 
		Bitmap b = null;
		final Lock lock = RemoteUrlDrawable.sFileReadLock;
		// Waiting can be cut short by interruption, which throws InterruptedException out of the
		// method before any file is opened.
		lock.lockInterruptibly();
		try {
			try {
				ParcelFileDescriptor d = mContext.getContentResolver().openFileDescriptor(uri, "r");
                b = BitmapFactory.decodeFileDescriptor(d.getFileDescriptor());
                d.close();
			} catch (FileNotFoundException e) {
				// not cached yet
			} catch (Exception ex) {
				Log.e(LOG_TAG, "getBitmapFromDiskCache failed!  url=" + mUrl, ex);
			}
		} finally {
			lock.unlock();
		}
		// Null means the file is not cached yet, could not be read or did not decode.
		return b;
	}

	public void writeBitmapToDiskCache(Bitmap b) throws Exception {
		// With writeDisk off this does nothing, and no lock is taken.
		if (mOptions.writeDisk) {
	        Uri uri = Uri.withAppendedPath(
	                TwitterCacheImageProvider.CacheImage.CONTENT_URI,
	                Integer.toString(mUrl.hashCode()) + ".png");

	        FileOutputStream fos = null;
	    	final Lock lock = RemoteUrlDrawable.sFileWriteLock;
	    	lock.lockInterruptibly();	    	
			try {
				try {
					ParcelFileDescriptor d = mContext.getContentResolver().openFileDescriptor(uri, "w");
					fos = new FileOutputStream(d.getFileDescriptor());
					// PNG is lossless, so the quality value of 100 is ignored.
					b.compress(Bitmap.CompressFormat.PNG, 100, fos);
					d.close();
				} catch (FileNotFoundException e) {
					// cache file could not be opened; skip caching
				} catch (Exception ex) {
					Log.e(LOG_TAG, "writeBitmapToDiskCache failed!  url=" + mUrl, ex);
				}
			} finally {
				// The stream is closed before the lock is released, so the next writer cannot open
				// the file while this write is unfinished.
				if (fos != null) fos.close();
				lock.unlock();				
			}
		}
	}

}
