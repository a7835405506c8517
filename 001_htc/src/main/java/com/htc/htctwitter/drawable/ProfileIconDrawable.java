/*
 * Draws its bitmap stretched to the drawable's bounds, with filtering. The loading constructor
 * shows the default bitmap at once and starts a thread that looks up the cache key and downloads
 * on a miss. That thread stores the result and posts the swap to the main thread, where
 * invalidateSelf asks the owner to redraw. Without any bitmap, draw paints nothing and the
 * intrinsic size is -1.
 */
package com.htc.htctwitter.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.htc.htctwitter.ImageUtilities;

/**
 * A profile picture: the given bitmap, or the default one while the picture of a user is read from
 * the disk cache or downloaded; the loaded picture then goes to the memory cache.
 */
public class ProfileIconDrawable extends Drawable {
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private Bitmap mBitmap;

    public ProfileIconDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public ProfileIconDrawable(final String userId, final String url, Bitmap defaultBitmap) {
        mBitmap = defaultBitmap;
        // The handler is bound to the main looper, so the swap runs on the UI thread whichever
        // thread builds the drawable.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                // Joins the user id with the URL's hash as text, so a user whose picture URL
                // changes gets a new cache entry.
                String key = userId + url.hashCode();
                Bitmap loaded = ImageUtilities.loadFromCache(key, 0, 0);
                if (loaded == null) {
                    loaded = ImageUtilities.getRemoteImageSafe(url, key);
                }
                // When both the cache and the download fail, the default bitmap stays and nothing
                // is posted.
                if (loaded != null) {
                    ImageUtilities.putToCache(userId, url, loaded);
                    final Bitmap bitmap = loaded;
                    handler.post(new Runnable() {
                        public void run() {
                            mBitmap = bitmap;
                            invalidateSelf();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 tells the caller that the drawable has no intrinsic width.
        return mBitmap == null ? -1 : mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap == null ? -1 : mBitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, since the bitmap may contain transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
