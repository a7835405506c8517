/*
 * Fetches profile images over HTTP, keeps bitmaps in a process-wide map of soft references keyed
 * by user id plus URL hash, and stores images as files under a .peep/profiles directory. A
 * download either decodes straight from the stream or writes the bytes to the cache directory
 * first and decodes the file. The directory sits in the app cache directory once setCacheDir has
 * run, else under the device data directory, and it is created with a .nomedia marker on first
 * save. getProfileImage returns a drawable from a cached bitmap, or one built from the id and URL
 * when the map holds none.
 */
package com.htc.htctwitter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.htc.htctwitter.drawable.ProfileIconDrawable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

public class ImageUtilities {
    private static final String LOG_TAG = "ImageUtilities";
    
    static final String CACHE_DIRECTORY = ".peep/profiles";
    /**
     * Values are soft references so the garbage collector can drop bitmaps under memory pressure;
     * the entry then stays in the map with a null referent.
     */
    private static final HashMap<String, SoftReference<Bitmap>> sPICOCache =
        new HashMap<String, SoftReference<Bitmap>>();
    /**
     * Null until setCacheDir runs; getCacheFile falls back to the data directory while it is.
     */
    private static File cacheDir = null;

    public static void setCacheDir(Context context){
        cacheDir = context.getCacheDir();
    }

    /**
     * Tries a direct decode first and downloads to the file named pathName only when that yields
     * null, for instance after a timeout or an undecodable body.
     */
    public static Bitmap getRemoteImageSafe(String aURL,String pathName) {
    	Bitmap ret = getRemoteImage(aURL);
    	if(ret == null){
    	    ret = saveRemoteImage(aURL, pathName);
    	}
    	return ret;
    }

    public static Bitmap getRemoteImage(String aURL) {
	Bitmap bm = null;
	try {
	    // Only the last path segment is URL-encoded, so 'my pic.png' becomes 'my+pic.png' while
	    // the earlier path is kept as given; with no '/' at all the whole string is encoded, new
	    // URL then throws MalformedURLException, and null is returned.
	    String filename = aURL.substring(aURL.lastIndexOf('/') + 1, aURL.length());
	    String encodedString = aURL.substring(0, aURL.lastIndexOf('/') + 1)+ URLEncoder.encode(filename, "UTF-8");
	    URL aURLDecode = new URL(encodedString);
	    URLConnection conn = aURLDecode.openConnection();
	    // 5 second connect and read timeouts bound the wait; saveRemoteImage sets none.
	    conn.setConnectTimeout(5000);
	    conn.setReadTimeout(5000);
	    conn.setUseCaches(true);
	    conn.connect();
	    InputStream is = conn.getInputStream();
	    BufferedInputStream bis = new BufferedInputStream(is, 2*1024);
	    // decodeStream gives null for data that is not an image, and that null is returned.
	    bm =BitmapFactory.decodeStream(bis,null,null);
	    bis.close();
	    is.close();
	} catch (IOException e) {
	    Log.e("DEBUGTAG", "Image is not available on server");
	}
	return bm;
    }

    public static Bitmap saveRemoteImage(String aURL,String pathName) {
	Bitmap bm = null;
	BufferedOutputStream out = null;
	BufferedInputStream bis = null;
	try {
	    String filename = aURL.substring(aURL.lastIndexOf('/') + 1, aURL.length());
	    String encodedString = aURL.substring(0, aURL.lastIndexOf('/') + 1)+ URLEncoder.encode(filename, "UTF-8");
	    URL aURLDecode = new URL(encodedString);
	    URLConnection conn = aURLDecode.openConnection();
	    conn.setUseCaches(true);
	    conn.connect();
	    InputStream is = conn.getInputStream();
	    bis = new BufferedInputStream(is, 2*1024);
	    
	    // Null when the cache directory cannot be prepared; nothing is then written and null is
	    // returned.
	    File file = ImageUtilities.getCacheFileForSave(pathName);
	    if(file != null)
	    {
	    	out = new BufferedOutputStream(new FileOutputStream(file));
		    int read_size = 0;
		    byte[] buf = new byte[2*1024];
		    // Copies in 2 KB chunks until read returns -1 at the end of the stream.
		    while(true){
				read_size = bis.read(buf);
			    if(read_size < 0)
			    	break;
			    out.write(buf,0,read_size);
		    }
		    out.flush();
		    out.close();
		    // Decodes from the written file because the stream was used up by the copy.
		    bm = BitmapFactory.decodeFile(file.getAbsolutePath());
		    bis.close();
		    is.close();
	    } else {
	    	Log.e("DEBUGTAG", "Remote Image Exception file is null");
	    	return null;
	    }
	    
	} catch (IOException e) {
	    Log.e("DEBUGTAG", "Remote Image Exception");
	    return null;
	} finally {
		// Closes out and bis when an exception or a missing cache file skipped the close above.
		closeStream(out);
		closeStream(bis);
	}
	return bm;
    }
    


    /**
     * Recycles every bitmap still reachable and removes the map entries.
     */
    public static void clearCache() {
        for (SoftReference<Bitmap> cache : sPICOCache.values()) {
            // The bitmap is enclosed in a SoftReference
            Bitmap bitmap = cache.get();
            if (bitmap != null) bitmap.recycle();
        }
        sPICOCache.clear();
    }
    /**
     * width and height are not used: the file is decoded at full size, and null is returned when
     * no file named id exists in the cache directory.
     */
    public static Bitmap loadFromCache(String id,int width ,int height ) 	  {
		File file = new File(getCacheDirectory(), id );		
		if (file.exists() ) {
			return BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		return null;
    }



    public static synchronized ProfileIconDrawable getProfileImage(String user_id,String url,Bitmap defaultBmp ){
		SoftReference<Bitmap> reference = null;
		Bitmap bmp =null;
		ProfileIconDrawable profile = null;
		if (url == null || user_id == null)  // Guard in case the URL or user id is missing
		{
			profile = new ProfileIconDrawable(bmp);
		} else {
			// The key joins the user id with the URL's hash, the same way putToCache builds it, so
			// the same user with a new URL misses; for example, id '42' with a URL hashing to 17
			// gives the key '4217'.
			reference = sPICOCache.get(user_id+url.hashCode());
			if (reference != null) {
			    bmp = reference.get(); 
			}
			// A miss, or a soft reference already cleared, yields a drawable built from the id,
			// URL and default bitmap instead of a cached bitmap.
			if (bmp == null) {
				profile = new ProfileIconDrawable(user_id,url,defaultBmp);
			} else {
			    profile = new ProfileIconDrawable(bmp); 
			}
		}
		
		return profile;
    }
    
    public static File getCacheFileForSave(String pathName){
		File dir;
		try {
			 // Make sure the bucket exists before we do anything with it. 
		    dir = ensureCache();
		} catch (IOException e) {
			return null;
		}
		Log.d(LOG_TAG, "CacheDIR:"+dir);
		File outFile = new File(dir, pathName);
		return outFile;
    } 

   /**
    * Writes the bitmap as PNG (the quality value is ignored for PNG) to a file named key; returns
    * false when the directory cannot be prepared or the file cannot be opened.
    */
   public static synchronized boolean addProfilePicToCache(String key ,Bitmap bmp) {
		File dir;
		try {
			 // Make sure the bucket exists before we do anything with it. 
		    dir = ensureCache();
		} catch (IOException e) {
			return false; //Just don't cache it when storage not available...
		}
		Log.d(LOG_TAG, "Add to CacheDIR:"+dir);
		File outFile = new File(dir, key);
		boolean success = false;
		FileOutputStream out = null ;
		try {
		    out = new FileOutputStream(outFile);    
		    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		    success = true;
		} catch (FileNotFoundException e) {
		    success = false;
		}   
		finally{
			closeStream(out);
		}   
		return success;
    }
    
    /**
     * Creates the directory and an empty .nomedia file only when the directory is missing; if
     * mkdirs fails, createNewFile throws IOException, which callers treat as no cache.
     */
    private static File ensureCache() throws IOException {
    	File outFile = getCacheDirectory();
        if (!outFile.exists()) {
            outFile.mkdirs();
            new File(outFile, ".nomedia").createNewFile();
        }
        return outFile;
    }
    
    public static File getCacheDirectory() {
    	return getCacheFile(CACHE_DIRECTORY);
    }
    
    public static File getCacheFile(String file) {
        if (cacheDir == null) {
            return new File(Environment.getDataDirectory(), file);
        }
        return new File(cacheDir, file);
    }    
    
    /**
     * Accepts null, so callers can pass streams that were never opened; a close failure is logged,
     * not rethrown.
     */
    public static void closeStream(Closeable stream) {
        try {
	       if (stream != null) {
	           stream.close();
	       }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not close stream", e);
        }
    }

    /**
     * Uses the same key scheme as getProfileImage; url must not be null, since its hashCode is
     * taken.
     */
    public static void putToCache(String key, String url ,Bitmap bmp) {
        sPICOCache.put(key+url.hashCode(), new SoftReference<Bitmap>(bmp));
    }
}
