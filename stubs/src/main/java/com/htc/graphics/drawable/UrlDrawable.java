/*
 * Loading goes to a shared pool of two daemon threads on the first setStart call: the disk-cache
 * hook is tried first, a downloaded image is passed to the write hook, and the result is set on
 * the main thread before invalidateSelf; exceptions are only logged. Until then draw scales the
 * default bitmap to the bounds; the overlay keeps its own size, placed by overlayPos. Intrinsic
 * size takes forceDim when positive, then the current bitmap, else -1.
 */
package com.htc.graphics.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;

import com.htc.opensense.plugin.HtcScrollState;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Stand-in for the phone maker's URL image: shows the default bitmap, loads the image at the URL
 * off the UI thread once it is started (setStart(), or its first draw), then shows that. A
 * subclass can supply a disk cache through getBitmapFromDiskCache/writeBitmapToDiskCache; the
 * base keeps none. The overlay bitmap is drawn on top at overlayPos.
 */
public class UrlDrawable extends Drawable {
    private static final ReentrantReadWriteLock sFileLock = new ReentrantReadWriteLock();
    public static final Lock sFileReadLock = sFileLock.readLock();
    public static final Lock sFileWriteLock = sFileLock.writeLock();
    private static final ExecutorService sLoader = Executors.newFixedThreadPool(2, new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "UrlDrawable");
            thread.setDaemon(true);
            return thread;
        }
    });

    protected Context mContext;
    protected String mUrl;
    protected Options mOptions;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap mBitmap;
    private boolean mStarted;

    public static class Dimension {
        public int width;
        public int height;

        public Dimension(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class Options {
        /** The drawable's size; 0 takes the bitmap's. */
        public Dimension forceDim = new Dimension(0, 0);
        public Bitmap defaultBitmap;
        public int overlayPos = Gravity.CENTER;
        public Bitmap overlayBitmap;
        /** Whether a loaded image goes to the disk cache of a subclass. */
        public boolean writeDisk;
    }

    public UrlDrawable(Context context, String url, Options options) {
        mContext = context;
        mUrl = url;
        mOptions = options;
    }

    /** The scroll state is the feed host's; the stand-in loads whatever the list does. */
    public UrlDrawable(Context context, String url, Options options, HtcScrollState scrollState) {
        this(context, url, options);
    }

    /** Starts loading, once. */
    public void setStart() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        sLoader.execute(new Runnable() {
            public void run() {
                try {
                    Bitmap bitmap = getBitmapFromDiskCache();
                    if (bitmap == null) {
                        bitmap = download();
                        if (bitmap != null) {
                            writeBitmapToDiskCache(bitmap);
                        }
                    }
                    if (bitmap != null) {
                        final Bitmap loaded = bitmap;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                mBitmap = loaded;
                                invalidateSelf();
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w("UrlDrawable", "cannot load " + mUrl, e);
                }
            }
        });
    }

    private Bitmap download() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            InputStream in = connection.getInputStream();
            return BitmapFactory.decodeStream(in);
        } finally {
            connection.disconnect();
        }
    }

    public Bitmap getBitmapFromDiskCache() throws Exception {
        return null;
    }

    public void writeBitmapToDiskCache(Bitmap bitmap) throws Exception {
    }

    private Bitmap current() {
        return mBitmap != null ? mBitmap : mOptions.defaultBitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        setStart();
        Rect bounds = getBounds();
        Bitmap bitmap = current();
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, bounds, mPaint);
        }
        Bitmap overlay = mOptions.overlayBitmap;
        if (overlay != null) {
            Rect place = new Rect();
            Gravity.apply(mOptions.overlayPos, overlay.getWidth(), overlay.getHeight(), bounds, place);
            canvas.drawBitmap(overlay, null, place, mPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        Bitmap bitmap = current();
        return mOptions.forceDim.width > 0 ? mOptions.forceDim.width : bitmap != null ? bitmap.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        Bitmap bitmap = current();
        return mOptions.forceDim.height > 0 ? mOptions.forceDim.height : bitmap != null ? bitmap.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        mPaint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /** A copy of the bitmap with rounded corners; every caller passes false as the third argument. */
    public static Bitmap roundifyBitmap(Context context, Bitmap source, boolean option) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap rounded = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = Math.min(width, height) / 8f;
        new Canvas(rounded).drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        return rounded;
    }
}
