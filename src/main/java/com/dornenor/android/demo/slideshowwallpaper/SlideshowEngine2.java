/*
 * Runs a photo slideshow drawn onto a SurfaceView for MainActivity. drawFrame runs on the
 * activity's uiHandler about every 500 ms. Each time, it records the surface size, starts a
 * LoadRunnable thread unless one is running, swaps in a newly composed bitmap when one is ready,
 * and paints the current bitmap. The background thread calls loadAndLayout. When a refresh or
 * reload is flagged, loadAndLayout picks a layout, fills images through PhotoLoader and composes
 * pendingBitmap. Preference changes reread every setting and can set needsReload or needsFetch, or
 * start a cache-clearing thread.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Random;

final class SlideshowEngine2 implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Result of isNetworkAvailable, refreshed at each load and each fetch and passed on to
     * PhotoLoader.
     */
    public boolean connected;
    /**
     * Image slots filled by PhotoLoader. Each entry is cast to Bitmap and may be null while its
     * slot has no image.
     */
    ArrayList images;
    /**
     * Vertical offset of the top image row in the composition. It is also handed to PhotoLoader as
     * borderOffset.
     */
    int imageTop;
    /**
     * Set by LoadRunnable's checks or by requestRefresh, and cleared when loadAndLayout starts a
     * composition.
     */
    boolean needsRefresh;
    /**
     * Set when a remote source is toggled or LoadRunnable finds a fetch due, and cleared by
     * LoadRunnable before it fetches.
     */
    boolean needsFetch;
    /**
     * True while loadAndLayout composes. LoadRunnable treats a load still open after 6 s as
     * needing another try.
     */
    boolean loading;
    /**
     * Realtime at the start of the last finished load, so the slideshow interval counts from when
     * that load began.
     */
    long lastLoadTime;
    /**
     * The bitmap drawFrame paints. It is volatile because LoadRunnable reads it on its own thread.
     */
    volatile Bitmap currentBitmap;
    long loadStartTime;
    long lastFetchTime;
    public String folderPaths;
    boolean localFoldersEnabled;
    boolean picasaEnabled;
    boolean instagramEnabled;
    String picasaTags;
    public boolean useTags;
    public boolean onlyFeatured;
    /**
     * Passed to PhotoLoader's constructor. It is 1 for "one", 6 for "two", and 8 for "four" or
     * "random".
     */
    int layoutCount;
    /**
     * Canvas size recorded by drawFrame on every frame with a canvas. loadAndLayout sizes
     * pendingBitmap from these values, so they stay 0 until a frame has locked a canvas.
     */
    int surfaceWidth;
    int surfaceHeight;
    /**
     * Interval value and its unit from preferences; LoadRunnable combines them into seconds.
     */
    int intervalValue;
    String intervalUnits;
    Context context;
    final MainActivity activity;
    private SharedPreferences prefs;
    private long startTime;
    private long resetTime;
    private long lastTime;
    private final Paint paint;
    private boolean firstRun;
    private boolean imagesReady;
    private float scaleX;
    private float scaleY;
    private int lastWidth;
    private int lastHeight;
    private int savedWidth;
    private int savedHeight;
    private Random randomizer;
    private String errorMessage;
    private boolean autoRotate;
    private boolean exifRotate;
    private boolean needsReload;
    private String layoutSetting;
    private String layoutName;
    /**
     * Set by drawFrame just before it starts a LoadRunnable, and cleared by that runnable when it
     * finishes, so drawFrame starts the next one only after the previous one is done.
     */
    volatile boolean threadStarted;
    private String loadingText;
    private boolean pendingFlag;
    private int pendingCount;
    private boolean ready;
    private final Runnable drawRunnable;
    /**
     * Composed by loadAndLayout and moved into currentBitmap by swapBitmaps.
     */
    private volatile Bitmap pendingBitmap;
    /**
     * Tells drawFrame that a composed bitmap is waiting to be swapped in.
     */
    private volatile boolean bitmapReady;
    private SurfaceView surfaceView;

    SlideshowEngine2(MainActivity activity, Context context, SurfaceView surfaceView) {
        this.activity = activity;
        this.randomizer = new Random();
        this.connected = false;
        this.paint = new Paint();
        this.scaleX = -1.0f;
        this.scaleY = -1.0f;
        this.surfaceWidth = 0;
        this.surfaceHeight = 0;
        this.lastWidth = 0;
        this.lastHeight = 0;
        this.savedWidth = 0;
        this.savedHeight = 0;
        this.errorMessage = "";
        this.imagesReady = false;
        this.needsReload = false;
        this.images = null;
        this.layoutCount = 8;
        this.layoutSetting = "random";
        this.layoutName = "four";
        this.threadStarted = false;
        this.folderPaths = "";
        this.loadingText = "loading";
        this.localFoldersEnabled = true;
        this.picasaEnabled = false;
        this.instagramEnabled = false;
        this.picasaTags = null;
        this.imageTop = 0;
        this.autoRotate = false;
        this.exifRotate = false;
        this.pendingFlag = false;
        this.pendingCount = 0;
        this.needsRefresh = false;
        this.needsFetch = false;
        this.loading = false;
        this.ready = false;
        this.lastLoadTime = 0L;
        this.loadStartTime = 0L;
        this.lastFetchTime = 0L;
        this.lastTime = 0L;
        this.drawRunnable = new DrawRunnable2(this);
        this.firstRun = true;
        this.currentBitmap = null;
        this.pendingBitmap = null;
        this.bitmapReady = false;
        this.onlyFeatured = false;
        this.useTags = false;
        this.surfaceView = surfaceView;
        this.context = context;
        this.paint.setColor(Color.WHITE);
        this.paint.setAntiAlias(true);
        this.startTime = SystemClock.elapsedRealtime();
        this.randomizer.setSeed(this.startTime);
        this.resetTime = 0L;
        this.prefs = activity.getSharedPreferences("makarovsoftwarefssswpsettings", Context.MODE_PRIVATE);
        this.prefs.registerOnSharedPreferenceChangeListener(this);
        // Reads every setting once; the listener ignores the key, so null is enough. On this first
        // call a saved non-empty folder list sets needsReload, and an enabled remote source sets
        // needsFetch and starts a cache clear.
        this.onSharedPreferenceChanged(this.prefs, null);
        // Schedules the first frame 200 ms after construction; each drawFrame then posts the next
        // one.
        this.activity.uiHandler.postDelayed(this.drawRunnable, 200);
    }

    /**
     * Does nothing unless needsRefresh or needsReload is set. It shares its lock with swapBitmaps,
     * so a half-composed pendingBitmap is never handed to drawFrame.
     */
    final synchronized void loadAndLayout(float width, float height) {
        if (this.needsRefresh || this.needsReload) {
            int previousHeight = this.lastHeight;
            int previousWidth = this.lastWidth;
            long now = SystemClock.elapsedRealtime();
            // loadStartTime lets LoadRunnable notice a load that has run 6 s or more.
            this.loading = true;
            this.loadStartTime = now;
            this.needsRefresh = false;

            this.savedHeight = previousHeight;
            this.savedWidth = previousWidth;

            this.needsReload = false;

            this.connected = isNetworkAvailable();
            // nextInt(3) yields 0, 1 or 2 with equal chance, which map to "one" with count 1,
            // "two" with count 6 and "four" with count 8.
            if (this.layoutSetting.equals("random")) {
                switch (this.randomizer.nextInt(3)) {
                    case 0:
                        this.layoutName = "one";
                        this.layoutCount = 1;
                        break;
                    case 1:
                        this.layoutName = "two";
                        this.layoutCount = 6;
                        break;
                    case 2:
                        this.layoutName = "four";
                        this.layoutCount = 8;
                        break;
                    default:
                        this.layoutName = "one";
                        this.layoutCount = 1;
                }
            } else {
                // A fixed setting keeps the layoutCount chosen in onSharedPreferenceChanged, and
                // an empty setting falls back to "one". A name other than one, two or four matches
                // none of the loadBitmaps calls below.
                this.layoutName = this.layoutSetting;
                if (this.layoutName.length() == 0) {
                    this.layoutName = "one";
                }
            }

            int capacity = this.layoutCount;
            if (this.images != null) {
                // The previous list is emptied before a new one, with capacity layoutCount,
                // replaces it.
                this.images.clear();
            }
            this.images = new ArrayList(capacity);

            PhotoLoader layoutLoader = new PhotoLoader(this.context, this.images, this.layoutCount);
            layoutLoader.bucketFilter = this.folderPaths;
            layoutLoader.connected = this.connected;
            layoutLoader.borderOffset = this.imageTop;
            layoutLoader.includeLocal = this.localFoldersEnabled;
            layoutLoader.useFeed = this.picasaEnabled || this.instagramEnabled;
            layoutLoader.picasaEnabled = this.picasaEnabled;
            layoutLoader.instagramEnabled = this.instagramEnabled;
            layoutLoader.searchTag = this.picasaTags;
            layoutLoader.readExif = this.exifRotate;
            layoutLoader.autoRotate = this.autoRotate;
            layoutLoader.useTagSearch = this.useTags;
            layoutLoader.featuredOnly = this.onlyFeatured;
            // loadBitmaps gets 1, 2 or 4 slots for "one", "two" or "four", sized to the width and
            // height this pass was started with.
            if (this.layoutName.equalsIgnoreCase("one")) {
                layoutLoader.loadBitmaps((int) width, (int) height, 1, true, this.layoutName);
            }
            if (this.layoutName.equalsIgnoreCase("two")) {
                layoutLoader.loadBitmaps((int) width, (int) height, 2, true, "two");
            }
            if (this.layoutName.equalsIgnoreCase("four")) {
                layoutLoader.loadBitmaps((int) width, (int) height, 4, true, "four");
            }

            // Remember once at least one slot of the chosen layout has an image
            if (!this.imagesReady && (this.images != null) && (this.images.size() != 0) && (
                    !this.layoutName.equals("one") || (this.images.get(0) != null)) && (
                    !this.layoutName.equals("two") || (this.images.get(0) != null) || (this.images.get(1) != null)) && (
                    !this.layoutName.equals("four") || (this.images.get(0) != null) || (this.images.get(1) != null) || (this.images.get(2) != null) || (this.images.get(3) != null))) {
                this.imagesReady = true;
            }

            // Sized from surfaceWidth and surfaceHeight as drawFrame last recorded them. A new
            // ARGB_8888 bitmap starts fully transparent.
            this.pendingBitmap = Bitmap.createBitmap(this.surfaceWidth, this.surfaceHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(this.pendingBitmap);
            Paint loadPaint = new Paint();
            loadPaint.setColor(Color.WHITE);
            loadPaint.setTextAlign(Paint.Align.LEFT);
            loadPaint.setAntiAlias(true);
            loadPaint.setTextSize(25.0f);
            loadPaint.setTypeface(Typeface.SERIF);
            // If images is empty, this two-line text on a transparent bitmap is all that is handed
            // to drawFrame, which shows it over black.
            canvas.drawText("Loading", 8.0f, 16.0f, loadPaint);
            canvas.drawText("images", 8.0f, 28.0f, loadPaint);
            if ((this.images != null) && !this.images.isEmpty()) {
                // The black fill covers the loading text drawn just above.
                canvas.drawColor(Color.BLACK);
                Paint drawPaint = this.paint;
                drawPaint.setColor(Color.WHITE);
                drawPaint.setTextAlign(Paint.Align.LEFT);
                drawPaint.setAntiAlias(true);
                drawPaint.setTextSize(15.0f);
                drawPaint.setTypeface(Typeface.SERIF);
                drawPaint.setTextSize(10.0f);
                if (this.layoutName.equals("one")) {
                    // A non-empty errorMessage from a failed drawFrame shows loadingText once
                    // instead of the image.
                    if ((this.images.get(0) != null) && (this.errorMessage.length() == 0)) {
                        canvas.drawBitmap((Bitmap) this.images.get(0), 0.0f, this.imageTop, drawPaint);
                    } else {
                        canvas.drawText(this.loadingText, 100.0f, 100.0f, drawPaint);
                    }
                    this.errorMessage = "";
                }
                if (this.layoutName.equals("two")) {
                    // The two images sit side by side when the last frame was wider than it was
                    // tall, with the second at x = surfaceWidth/2. Otherwise they stack, with the
                    // second at y = imageTop + (surfaceHeight - imageTop)/2. For example, with
                    // height 800 and imageTop 0, that gives 0 + 800/2 = 400.
                    if (this.lastWidth > this.lastHeight) {
                        if (this.images.get(0) != null) {
                            canvas.drawBitmap((Bitmap) this.images.get(0), 0.0f, this.imageTop, drawPaint);
                        } else {
                            canvas.drawText(this.loadingText, this.surfaceWidth / 4, this.surfaceHeight / 4, drawPaint);
                        }
                        if (this.images.get(1) != null) {
                            canvas.drawBitmap((Bitmap) this.images.get(1), this.surfaceWidth / 2, this.imageTop, drawPaint);
                        } else {
                            canvas.drawText(this.loadingText, this.surfaceWidth / 4 + this.surfaceWidth / 2, this.surfaceHeight / 4 * 3, drawPaint);
                        }
                    } else {
                        if (this.images.get(0) != null) {
                            canvas.drawBitmap((Bitmap) this.images.get(0), 0.0f, this.imageTop, drawPaint);
                        } else {
                            canvas.drawText(this.loadingText, this.surfaceWidth / 2, this.surfaceHeight / 4, drawPaint);
                        }
                        if (this.images.get(1) != null) {
                            canvas.drawBitmap((Bitmap) this.images.get(1), 0.0f, this.imageTop + (this.surfaceHeight - this.imageTop) / 2, drawPaint);
                        } else {
                            canvas.drawText(this.loadingText, this.surfaceWidth / 2, this.surfaceHeight / 4 * 3, drawPaint);
                        }
                    }
                }
                if (this.layoutName.equals("four")) {
                    // Places four images in a 2x2 grid, with columns at x 0 and surfaceWidth/2 and
                    // rows at imageTop and the stacked layout's midpoint. An empty slot shows
                    // loadingText instead. On an 800-wide surface, slot 1's text sits at x = 800/4
                    // + 800/8*3 = 200 + 300 = 500.
                    if (this.images.get(0) != null) {
                        canvas.drawBitmap((Bitmap) this.images.get(0), 0.0f, this.imageTop, drawPaint);
                    } else {
                        canvas.drawText(this.loadingText, this.surfaceWidth / 8, this.surfaceHeight / 8, drawPaint);
                    }
                    if (this.images.get(1) != null) {
                        canvas.drawBitmap((Bitmap) this.images.get(1), this.surfaceWidth / 2, this.imageTop, drawPaint);
                    } else {
                        canvas.drawText(this.loadingText, this.surfaceWidth / 4 + this.surfaceWidth / 8 * 3, this.surfaceHeight / 4, drawPaint);
                    }
                    if (this.images.get(2) != null) {
                        canvas.drawBitmap((Bitmap) this.images.get(2), 0.0f, this.imageTop + (this.surfaceHeight - this.imageTop) / 2, drawPaint);
                    } else {
                        canvas.drawText(this.loadingText, this.surfaceWidth / 4, this.surfaceHeight / 4 * 3, drawPaint);
                    }
                    if (this.images.get(3) != null) {
                        canvas.drawBitmap((Bitmap) this.images.get(3), this.surfaceWidth / 2, this.imageTop + (this.surfaceHeight - this.imageTop) / 2, drawPaint);
                    } else {
                        canvas.drawText(this.loadingText, this.surfaceWidth / 4 * 3, this.surfaceHeight / 4 * 3, drawPaint);
                    }
                }
                this.bitmapReady = true;
            }
            // Set even when no image was loaded, so drawFrame swaps in whatever was composed,
            // including the bare loading text.
            this.bitmapReady = true;
            this.loading = false;
            // The next interval check in LoadRunnable measures from now, the start of this load.
            this.lastLoadTime = now;
            this.ready = true;
        }
    }

    /**
     * Does nothing when no bitmap is pending. Because it takes the same lock as loadAndLayout, a
     * frame that arrives mid-composition waits until that composition is finished.
     */
    private synchronized void swapBitmaps() {
        if (this.pendingBitmap != null) {
            this.currentBitmap = this.pendingBitmap;
            this.pendingBitmap = null;
            this.bitmapReady = false;
        }
    }

    // Forces a new layout on the next load pass
    static boolean requestRefresh(SlideshowEngine2 engine) {
        // Always returns true.
        engine.needsRefresh = true;
        return true;
    }

    // Cache folder for downloaded remote images
    static String getPicasaCacheDir(SlideshowEngine2 engine) {
        return PhotoLoader.cacheDir(engine.activity);
    }

    /**
     * True only when an active network exists and reports itself connected; getActiveNetworkInfo
     * returns null when there is no active network.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    final void drawFrame() {
        SurfaceHolder holder = this.surfaceView.getHolder();
        holder.setFormat(PixelFormat.RGBA_8888);
        Canvas canvas = null;
        try {
            // lockCanvas can return null, for example before the surface exists. That frame then
            // draws nothing, but the next frame is still scheduled below.
            canvas = holder.lockCanvas();
            if (canvas != null) {
                this.surfaceWidth = canvas.getWidth();
                this.lastWidth = this.surfaceWidth;
                this.surfaceHeight = canvas.getHeight();
                this.lastHeight = this.surfaceHeight;

                // Only one background load at a time
                if (!this.threadStarted) {
                    this.threadStarted = true;
                    // The thread receives this frame's size.
                    new Thread(new LoadRunnable(this, this.surfaceWidth, this.surfaceHeight)).start();
                }

                canvas.save();
                canvas.drawColor(Color.BLACK);

                paint.setColor(Color.WHITE);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setAntiAlias(true);
                paint.setTextSize(15.0f);
                paint.setTypeface(Typeface.SERIF);
                paint.setTextSize(10.0f);

                // bitmapReady is volatile, so a composition finished on the load thread is seen on
                // this thread.
                if (this.bitmapReady) {
                    swapBitmaps();
                }

                if (this.currentBitmap != null) {
                    canvas.drawBitmap(this.currentBitmap, 0.0f, 0.0f, paint);
                    canvas.restore();
                }
            }
        } catch (Exception e) {
            // Stored so the next one-image composition sees it. The finally block still posts the
            // canvas.
            this.errorMessage = e.toString();
            e.printStackTrace();
        } finally {
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }

        // Removing any queued copy before posting keeps a single pending frame, so extra calls to
        // drawFrame do not start a second loop.
        this.activity.uiHandler.removeCallbacks(this.drawRunnable);
        this.activity.uiHandler.postDelayed(this.drawRunnable, 500);
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Every setting is reread whatever key changed; these two are combined into seconds in
        // LoadRunnable.
        this.intervalUnits = preferences.getString("slideshowwallpaper_Units", "minutes");
        this.intervalValue = preferences.getInt("slideshowwallpaper_AnimationInterval", 1);

        // An unrecognised layout name leaves layoutCount at its previous value.
        this.layoutSetting = preferences.getString("slideshowwallpaper_Layouts", "one");
        if (this.layoutSetting.equalsIgnoreCase("one")) {
            this.layoutCount = 1;
        }
        if (this.layoutSetting.equalsIgnoreCase("two")) {
            this.layoutCount = 6;
        }
        if (this.layoutSetting.equalsIgnoreCase("four")) {
            this.layoutCount = 8;
        }
        if (this.layoutSetting.equalsIgnoreCase("random")) {
            this.layoutCount = 8;
        }

        this.autoRotate = preferences.getBoolean("pref_EnableAutoRotate", false);

        this.exifRotate = preferences.getBoolean("pref_EnableExifRotate", false);

        String folders = preferences.getString("pref_folders", "");
        // A folder list that differs, ignoring case, from the stored one forces a reload.
        // folderPaths starts as "", so the first call reloads only if folders were saved.
        if ((this.folderPaths != null) && (!this.folderPaths.equalsIgnoreCase(folders))) {
            this.needsReload = true;
        }
        this.folderPaths = folders;
        boolean localEnabled = preferences.getBoolean("localFoldersEnabled", true);
        // Turning local folders on or off also forces a reload.
        if (localEnabled != this.localFoldersEnabled) {
            this.needsReload = true;
        }
        this.localFoldersEnabled = localEnabled;
        boolean instagram = preferences.getBoolean("instagramEnabled", false);
        boolean sourceChanged = false;
        if (instagram != this.instagramEnabled) {
            // Toggling a remote source needs a new fetch, a new layout and a cache clear.
            this.needsFetch = true;
            this.needsReload = true;
            sourceChanged = true;
        }
        this.instagramEnabled = instagram;
        boolean picasa = preferences.getBoolean("picasaEnabled", false);
        if (picasa != this.picasaEnabled) {
            this.needsFetch = true;
            this.needsReload = true;
            sourceChanged = true;
        }
        this.picasaEnabled = picasa;
        String tags = preferences.getString("picasaTags", "");
        boolean featuredOnly = preferences.getBoolean("pref_OnlyFeaturedFotos", false);
        boolean tagSearch = preferences.getBoolean("pref_UseTags", false);
        // picasaTags starts null, so the first call skips the tag comparison. A change to tags,
        // featured-only, tag search or either source clears the cache on a new thread, started
        // once the new values are in place, since it fetches with them.
        boolean clearCache = ((this.picasaTags != null) && (!tags.equalsIgnoreCase(this.picasaTags))) || (featuredOnly != this.onlyFeatured) || (tagSearch != this.useTags) || sourceChanged;

        this.picasaTags = preferences.getString("picasaTags", "");
        this.onlyFeatured = preferences.getBoolean("pref_OnlyFeaturedFotos", false);
        this.useTags = preferences.getBoolean("pref_UseTags", false);
        if (clearCache) {
            new Thread(new CacheClearTask(this)).start();
        }
        this.firstRun = false;

        this.resetTime = 0L;
    }
}
