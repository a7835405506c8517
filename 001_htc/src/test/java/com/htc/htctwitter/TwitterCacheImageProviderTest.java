/*
 * Checks, through the application's ContentResolver, that bytes written to a picture under the
 * cache provider's URI can be read back, and that a name leading out of the cache is refused.
 */
package com.htc.htctwitter;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.net.Uri;

import com.htc.htctwitter.provider.TwitterCacheImageProvider.CacheImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;

/** The picture cache that the social feed's process shares with the app. */
@RunWith(RobolectricTestRunner.class)
public class TwitterCacheImageProviderTest {
    @Test
    public void writesAndReadsCachedPicturesButNothingOutsideTheCache() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Uri picture = Uri.withAppendedPath(CacheImage.CONTENT_URI, "42.png");
        try (OutputStream out = cr.openOutputStream(picture, "w")) {
            out.write(new byte[] { 1, 2, 3 });
        }
        try (InputStream in = cr.openInputStream(picture)) {
            // Three bytes went in, and one read into an eight-byte buffer must return exactly 3.
            assertEquals(3, in.read(new byte[8]));
        }
        try {
            // Uri.encode keeps the slashes inside one path segment; the provider is expected to
            // throw IllegalArgumentException instead of opening that file.
            cr.openInputStream(Uri.withAppendedPath(CacheImage.CONTENT_URI, Uri.encode("../databases/htcchirp.db")));
            throw new AssertionError("a name outside the cache was opened");
        } catch (IllegalArgumentException expected) {
        }
    }
}
