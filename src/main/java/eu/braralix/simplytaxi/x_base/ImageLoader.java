/*
 * Wraps Volley's image loader with one of two caches chosen at construction: an in-memory LRU of
 * bitmaps, or a disk folder of PNG files backed by that same in-memory LRU. Loading into a
 * NetworkImageView first records the view's measured size in the cache, so cached bitmaps are
 * downscaled or decoded near that size. A separate path decodes a local file straight into an
 * ImageView, waiting for layout when the view has no size yet. Requests go through one lazily
 * created queue shared by every instance of this loader.
 */
package eu.braralix.simplytaxi.x_base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * This loader loads images and can cache them either on the filesystem or in the memory.
 *
 */
public class ImageLoader extends com.android.volley.toolbox.ImageLoader {

    /**
     * Created on first construction and reused afterwards; this queue is separate from the one
     * BaseRequest keeps.
     */
    private static RequestQueue requestQueue;

    private static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    private static abstract class ImageCache implements com.android.volley.toolbox.ImageLoader.ImageCache {
        /**
         * Target display size; zero means not yet known, and then bitmaps are stored and decoded
         * at full size.
         */
        protected int UIwidth;
        protected int UIheight;

        public void setUIdimensions(int width, int height) {
            // Only the first non-zero size is kept, so later views with other sizes do not change
            // it; a (0, 0) call leaves it open for a later call.
            if (UIwidth == 0 && UIheight == 0) {
                UIwidth = width;
                UIheight = height;
            }
        }
    }

    private static class HeapImageCache extends ImageCache {
        /**
         * Share of free heap given to the LRU; read once, when the shared LRU is first created.
         */
        public static float cacheProportion = 0.75f;
        /**
         * Static, so every heap cache, including the one inside each disk cache, uses this one
         * LRU.
         */
        private static LruCache<String, Bitmap> lruBitmapCache;
        private static final float MIN_SCALE_RATIO = 1.5f;

        @Override
        public Bitmap getBitmap(String key) {
            createLruBitmapCache();
            return lruBitmapCache.get(key);
        }

        @Override
        public void putBitmap(String key, Bitmap bitmap) {
            createLruBitmapCache();
            if (UIwidth != 0) {
                // The smaller of the two ratios is used so the bitmap still covers the target in
                // both directions; for example 1200x900 against 400x400 gives 3 and 2.25, so it
                // becomes 533x400.
                float scaleRatio = Math.min((float)bitmap.getWidth() / UIwidth, (float)bitmap.getHeight() / UIheight);
                // Bitmaps less than 1.5 times the target size are stored unchanged.
                if (scaleRatio >= MIN_SCALE_RATIO) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() / scaleRatio), (int)(bitmap.getHeight() / scaleRatio), false);
                }
            }
            lruBitmapCache.put(key, bitmap);
        }

        private void createLruBitmapCache() {

            if (lruBitmapCache != null) {
                return;
            }
            Runtime rt = Runtime.getRuntime();
            // The budget is a share of free heap, not of max heap: with a 256 MB limit and 56 MB
            // in use, 200 MB remain and 150 MB go to the cache at 0.75.
            int availableBytes = (int)((rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())) * cacheProportion);
            lruBitmapCache = new LruCache<String, Bitmap>(availableBytes) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Entries are weighed in bytes so the LRU limit matches the byte budget
                    // computed above.
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
            };
        }
    }

    private static class DiskImageCache extends ImageCache {
        public static int cacheNumber = 500;
        private ArrayList<File> sortedCachedFiles;
        private File imagesSubFolder;
        /**
         * Bitmaps read from or written to disk are also held in memory, so repeat lookups skip the
         * disk.
         */
        private HeapImageCache heapCache = new HeapImageCache();

        @SuppressWarnings("ResultOfMethodCallIgnored")
        public DiskImageCache(Context context) {
            imagesSubFolder = new File(context.getExternalCacheDir(), "image_loader_cache");
            // A failed mkdir is not checked here; later writes then fail and are only logged in
            // putBitmap.
            imagesSubFolder.mkdir();
        }

        @Override
        public Bitmap getBitmap(String url) {
            // Lookup order is memory, then disk, and a bitmap found on disk is promoted to memory;
            // null from both tells Volley to fetch from the network.
            Bitmap bitmap = heapCache.getBitmap(url);
            if (bitmap == null) {
                File imageFile = new File(imagesSubFolder, getKey(url));
                if (UIwidth != 0) {
                    bitmap = getScaledBitmap(imageFile, UIwidth, UIheight);
                } else {
                    bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                }
                if (bitmap != null) {
                    heapCache.putBitmap(url, bitmap);
                }
            }
            return bitmap;
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            try {
                // Any failure in listing, evicting or writing is only logged, including a null
                // listing when the folder is unavailable.
                File[] existingCacheFiles = imagesSubFolder.listFiles();
                // At cacheNumber files, one file is deleted per put, oldest lastModified first.
                // The sorted list comes from a full listing, taken again each time it runs out.
                if(existingCacheFiles.length >= cacheNumber) {
                    if (sortedCachedFiles == null || sortedCachedFiles.isEmpty()) {
                        sortedCachedFiles = new ArrayList<File>(Arrays.asList(existingCacheFiles));
                        Collections.sort(sortedCachedFiles, new Comparator<File>() {
                            @Override public int compare(File file1, File file2) {
                                return Long.compare(file1.lastModified(), file2.lastModified());
                            }
                        });
                    }
                    if (!sortedCachedFiles.isEmpty()) {
                        sortedCachedFiles.remove(0).delete();
                    }
                }
                try (FileOutputStream out = new FileOutputStream(new File(imagesSubFolder, getKey(url)))) {
                    // PNG is lossless, so the quality argument has no effect and the file keeps
                    // every pixel.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Kept in memory even when the disk write fails.
            heapCache.putBitmap(url, bitmap);
        }

        private String getKey(String url) {
            return url.replaceFirst(".*/", "");
        }

        @Override
        public void setUIdimensions(int width, int height) {
            super.setUIdimensions(width, height);
            // The inner heap cache needs the size too, since it does its own downscaling on put.
            heapCache.setUIdimensions(width, height);
        }
    }

    public enum CacheMethod {
        Heap,
        Disk
    }

    private static ImageCache pendingCache; // holds the cache created for the super() call until it can be assigned to imageCache

    private static ImageCache createCache(Context context, CacheMethod cacheMethod) {
        return pendingCache = cacheMethod == CacheMethod.Heap ? new HeapImageCache() : new DiskImageCache(context);
    }

    private ImageCache imageCache;

    public ImageLoader(Context context, CacheMethod cacheMethod) {
        // The cache handed to Volley and the one kept in imageCache must be the same object, so
        // that setUIdimensions reaches the cache Volley reads from.
        super(getRequestQueue(context), createCache(context, cacheMethod));
        imageCache = pendingCache;
        pendingCache = null;
    }

    public void load(NetworkImageView view, String url) {
        // Measured size is zero before layout, so loading into an unmeasured view leaves the size
        // unset and bitmaps unscaled.
        imageCache.setUIdimensions(view.getMeasuredWidth(), view.getMeasuredHeight());
        view.setImageUrl(url, this);
    }

    public void load(final ImageView imageView, final File imageFile) {
        // A zero height means the view is not laid out yet, so decoding waits for the next global
        // layout.
        if (imageView.getMeasuredHeight() != 0) {
            imageView.setImageBitmap(getScaledBitmap(imageFile, imageView.getMeasuredWidth(), imageView.getMeasuredHeight()));
        } else {
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    imageView.setImageBitmap(getScaledBitmap(imageFile, imageView.getMeasuredWidth(), imageView.getMeasuredHeight()));
                    // Removed after the first call so the file is decoded once, not on every
                    // layout pass.
                    imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }
    }

    public static Bitmap getScaledBitmap(File imageFile, int width, int height) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads only the image size, with no pixel allocation.
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

        int sampleRatio = 1;
        // Doubles the power-of-two sample size while halving again brings either dimension closer
        // to the target; for example 4000x3000 into 500x500 goes 1, 2, 4, 8 and stops there,
        // decoding 500x375.
        while (Math.abs(options.outWidth / (sampleRatio * 2) - width) < Math.abs(options.outWidth / sampleRatio - width) ||
                Math.abs(options.outHeight / (sampleRatio * 2) - height) < Math.abs(options.outHeight / sampleRatio - height)) {
            sampleRatio *= 2;
        }
        options.inSampleSize = sampleRatio;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
    }

    public static void setHeapCacheProportion(float cacheProportion) {
        // Takes effect only if set before any heap cache is first used, since the LRU size is
        // fixed at that point.
        HeapImageCache.cacheProportion = cacheProportion;
    }

    public static void setDiskCacheSize(int cacheNumber) {
        // Read on every disk put, so a change also applies to disk caches that already exist.
        DiskImageCache.cacheNumber = cacheNumber;
    }
}
