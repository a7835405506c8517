package com.htc.htctwitter.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class TwitterCacheImageProvider extends ContentProvider {
	public final static String AUTHORITY = "com.htc.htctwitter.provider.CacheImageProvider";
	private final static String LOG_TAG = "TwitterCacheImageProvider";
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	private final static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static final int CACHE_IMAGE_FILENAME = 1;
	static {
		// "*" matches any text in exactly one segment, so "cache/a.png" matches and "cache" alone
		// or "cache/a/b" does not.
		sUriMatcher.addURI(AUTHORITY, CacheImage.PATH_NAME + "/*", CACHE_IMAGE_FILENAME);
	}

	/**
	 * Holds the content URI and MIME type for the single cache path; the private constructor
	 * leaves it a holder of constants only.
	 */
	public static final class CacheImage
	{
		public final static String PATH_NAME = "cache";
		public final static Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH_NAME); 
		public static final String MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.htc.htctwitter.cacheimage";
		
		private CacheImage()
		{
		}
		
	}
	
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {

		switch (sUriMatcher.match(uri)) {
		case CACHE_IMAGE_FILENAME:
			return CacheImage.MIMETYPE_ITEM;

		default:
			// Throws rather than returning null for any URI outside the cache path.
			throw new IllegalArgumentException("Unknown URL " + uri);
		}

	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Validate URL.
        if (sUriMatcher.match(uri) != CACHE_IMAGE_FILENAME) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // Validate path.
        List<String> pathSegments = uri.getPathSegments();
        // The matched pattern already yields the two segments "cache" and the file name, so this
        // only repeats that check.
        if (pathSegments.size() != 2) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // Parse mode.
        int modeBits = 0;
        // READ_ONLY and WRITE_ONLY combined equal MODE_READ_WRITE, so "rw" opens for both and
        // creates the file; "r" alone never creates.
        if (mode.contains("r") && mode.contains("w")) {
            modeBits |= ParcelFileDescriptor.MODE_READ_ONLY | ParcelFileDescriptor.MODE_WRITE_ONLY;
            modeBits |= ParcelFileDescriptor.MODE_CREATE;
        } else if (mode.contains("r")) {
            modeBits |= ParcelFileDescriptor.MODE_READ_ONLY;
        } else if (mode.contains("w")) {
            modeBits |= ParcelFileDescriptor.MODE_WRITE_ONLY;
            modeBits |= ParcelFileDescriptor.MODE_CREATE;
        }
        if (mode.contains("t")) {
            modeBits |= ParcelFileDescriptor.MODE_TRUNCATE;
        }
        if (mode.contains("a")) {
            modeBits |= ParcelFileDescriptor.MODE_APPEND;
        }

        // Validate mode.
        if (modeBits == 0) {
            throw new IllegalArgumentException("Unknown mode " + uri + " " + mode);
        }

        // An empty child name gives the cache directory itself; mkdirs makes it if absent and its
        // result is not checked.
        final File dir = new File(getContext().getCacheDir(), "");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // getPathSegments returns decoded segments, so the last one is the plain file name.
        final File file = new File(dir, pathSegments.get(pathSegments.size() - 1));
        try {
            // Canonical paths resolve ".." and symbolic links; requiring the directory path plus a
            // separator as prefix rejects names like "../x" that resolve outside, and also the
            // directory itself.
            final String dirPath = dir.getCanonicalPath();
            final String filePath = file.getCanonicalPath();
            if (!filePath.startsWith(dirPath + File.separator)) {
                throw new IllegalArgumentException("Unknown URL " + uri);
            }
        } catch (IOException e) {
            // The IOException is reported as FileNotFoundException, the only checked exception
            // openFile declares.
            Log.e(LOG_TAG, "openFile failed!", e);
            throw new FileNotFoundException();
        }

        // Check if already exist.
        if (!file.exists()) {
            //  Create file.
            if ((modeBits & ParcelFileDescriptor.MODE_CREATE) != 0) {
                try {
                	file.createNewFile();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "openFile failed!", e);
                    throw new FileNotFoundException();
                }
            }
        }
        // The same flag bits built above decide how the descriptor is opened.
        return ParcelFileDescriptor.open(file, modeBits);
    }

 
}
