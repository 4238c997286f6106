/*
 * Live-wallpaper engine that shows photos as a tiled composite twice the surface width, scrolled
 * with the home-screen offset. drawFrame runs on the owner's handler, reposts itself every 10 ms
 * while visible, and about once a second calls startLoad, which starts a LoadTask thread unless
 * the loading flag shows one running. That task calls the synchronized loadBitmaps, which picks a
 * layout, fills bitmaps through PhotoLoader and has prepareNextBitmap compose them into
 * nextBitmap. drawFrame then swaps that into currentBitmap under the same lock. Preference,
 * surface and offset callbacks only set the flags and sizes that the next load or frame reads.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Random;

final class SlideshowEngine extends WallpaperService.Engine
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private boolean visible;
	int animationInterval;
	private float offsetX;
	private float offsetY;
	private float offsetXStep;
	private float offsetYStep;
	private float offsetXPixels;
	private float offsetYPixels;
	private float lastOffsetX;
	String units;
	final SlideshowWallpaperService owner;
	private Random random = new Random();
	public boolean connected = false;
	private long startTime;
	private final Paint paint = new Paint();
	private float initialOffsetX = -1f;
	private float initialOffsetY = -1f;
	/**
	 * screenWidth is twice surfaceWidth and screenHeight equals surfaceHeight, both set in
	 * onSurfaceChanged; the composite is built at this size.
	 */
	int screenWidth = 0;
	int screenHeight = 0;
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;
	private int lastWidth = 0;
	private int lastHeight = 0;
	private String errorMessage = "";
	private boolean imagesReady = false;
	private boolean needsReload = false;
	ArrayList bitmaps = null;
	/**
	 * Photo slots for the layout: 1, 6 or 8, set from preferences and, for the random layout, anew
	 * on each load.
	 */
	int imageCount = 8;
	private String layout = "random";
	private String layoutMode = "four";
	/**
	 * Set by startLoad and cleared by LoadTask when it ends; while true, no further load thread is
	 * started.
	 */
	volatile boolean loading = false;
	SlideshowWallpaperService wallpaperService = null;
	public String folders = "";
	private String loadingText = "loading";
	boolean localFoldersEnabled = true;
	boolean picasaEnabled = false;
	boolean instagramEnabled = false;
	String picasaTags = null;
	int imageYOffset = 0;
	private boolean enableAutoRotate = false;
	private boolean enableExifRotate = false;
	private boolean wasVisible = false;
	/**
	 * needsRefresh and needsReload both make loadBitmaps rebuild; needsRemoteRefresh makes
	 * LoadTask refetch the feed first.
	 */
	boolean needsRefresh = false;
	boolean needsRemoteRefresh = false;
	boolean loadInProgress = false;
	/**
	 * Set when a new composite or offset is ready and cleared by drawFrame; a frame without it
	 * paints nothing.
	 */
	private volatile boolean needsRedraw = false;
	private long lastChangeTime;
	long lastLoadTime = 0;
	long loadStartTime = 0;
	long lastRemoteTime = 0;
	private long lastUpdateTime = 0;
	private int densityLevel = 0;
	public boolean onlyFeatured = false;
	public boolean useTags = false;

	SlideshowEngine(SlideshowWallpaperService owner, SlideshowWallpaperService wallpaperService) {
		// Engine is an inner class of WallpaperService, so its superclass constructor needs the
		// owning service as outer instance.
		owner.super();
		this.owner = owner;
		this.wallpaperService = wallpaperService;
		this.context = wallpaperService;
		
		paint.setColor(0xffffffff);
		paint.setAntiAlias(true);
		startTime = SystemClock.elapsedRealtime();
		random.setSeed(startTime);
		lastChangeTime = 0;
		// The detector is stored on the owner, so taps go to the DoubleTapHandler of the engine
		// created last.
		owner.gestureDetector = new GestureDetector(wallpaperService, owner.gestureListener);
		owner.gestureDetector.setOnDoubleTapListener(new DoubleTapHandler(this, owner));
		preferences = owner.getSharedPreferences("makarovsoftwareslideshowwallpapersettings", Context.MODE_PRIVATE);
		preferences.registerOnSharedPreferenceChangeListener(this);
		// Called by hand with a null key to load every setting now, since the listener rereads all
		// of them whatever key changed.
		onSharedPreferenceChanged(preferences, null);
	}

	/**
	 * Runs only when needsRefresh or needsReload is set. The flags are cleared up front so a
	 * request raised during the load triggers another round. Synchronized with swapBitmaps, so a
	 * half-composed nextBitmap is never swapped in.
	 */
	final synchronized void loadBitmaps(float x, float y) {
		if (!needsRefresh && !needsReload) {
			return;
		}
		int height = surfaceHeight;
		int width = surfaceWidth;
		long time = SystemClock.elapsedRealtime();
		loadInProgress = true;
		loadStartTime = time;
		needsRefresh = false;
		lastHeight = height;
		lastWidth = width;
		needsReload = false;
		connected = isNetworkConnected();
		// The random layout draws one of three layouts on each load, and each choice also sets its
		// slot count.
		if (layout.equals("random")) {

			int i = random.nextInt(3);
			switch (i) {
			case 0:
				layoutMode = "one";
				imageCount = 1;
				break;
			case 1:
				layoutMode = "two";
				imageCount = 6;
				break;
			case 2:
				layoutMode = "four";
				imageCount = 8;
				break;
			default:
				layoutMode = "one";
				imageCount = 1;
				break;
			}
		} else {
			// A fixed layout keeps the slot count set in onSharedPreferenceChanged; an empty name
			// falls back to one.
			layoutMode = layout;
			if (layoutMode.length() == 0) {
				layoutMode = "one";
			}
		}

		int count = imageCount;
		

		if (bitmaps != null) {
			bitmaps.clear();
		}
		bitmaps = new ArrayList(count);
		PhotoLoader loader = new PhotoLoader(context, bitmaps, imageCount);
		loader.bucketFilter = folders;
		loader.connected = connected;
		loader.borderOffset = imageYOffset;
		loader.includeLocal = localFoldersEnabled;
		loader.useFeed = (picasaEnabled || instagramEnabled);
		loader.picasaEnabled = picasaEnabled;
		loader.instagramEnabled = instagramEnabled;
		loader.searchTag = picasaTags;
		loader.useTagSearch = useTags;
		loader.featuredOnly = onlyFeatured;
		loader.readExif = enableExifRotate;
		loader.autoRotate = enableAutoRotate;
		// x is the composite width, twice the surface width; a sliding single image is loaded at
		// that full width and a fixed one at half. With a 720-pixel surface, x is 1440 and the
		// fixed image gets 720.
		if (layoutMode.equalsIgnoreCase("one")) {
			if(slideWithScreen) {
				loader.loadBitmaps((int) x, (int) y, 1, true, layoutMode);
			}
			else {
				
				loader.loadBitmaps((int) x / 2, (int) y, 1, true, layoutMode);
			}
		}
		

		// Asks for 2 and then 4 images, the six slots this layout draws.
		if (layoutMode.equalsIgnoreCase("two")) {
			loader.loadBitmaps((int) x / 2, (int) y, 2, true, "two");
			loader.loadBitmaps((int) x / 2, (int) y, 4, false, "four");
		}

		if (layoutMode.equalsIgnoreCase("four")) {
			loader.loadBitmaps((int) x / 2, (int) y, 8, true, "four");
		}

		// imagesReady turns true once the layout's leading slot holds an image (any of the first
		// two or four for the tiled layouts), and nothing here sets it back to false.
		if (!imagesReady
				&& (bitmaps == null
						|| bitmaps.size() == 0
						|| (layoutMode.equals("one") && bitmaps.get(0) == null)
						|| (layoutMode.equals("two")
								&& bitmaps.get(0) == null && bitmaps.get(1) == null) || (layoutMode
						.equals("four")
						&& bitmaps.get(0) == null
						&& bitmaps.get(1) == null
						&& bitmaps.get(2) == null && bitmaps.get(3) == null))) {
		} else {
			imagesReady = true;
		}
		
		// Times are taken from the start of the load, so LoadTask's interval counts from when this
		// load began.
		loadInProgress = false;
		lastChangeTime = time;
		lastLoadTime = time;
		
		prepareNextBitmap();
	
	}

	/**
	 * loading is set here and cleared by LoadTask at its end, so calls in between start nothing.
	 */
	private void startLoad(final float x, final float y) {
		if (!loading) {
			loading = true;
			new Thread(new LoadTask(this, x, y)).start();
		}
	}

	private final Runnable drawRunnable = new DrawRunnable(this);
	/**
	 * Reports false when there is no active network as well as when it is not connected.
	 */
	public final boolean isNetworkConnected() {
			ConnectivityManager manager = (ConnectivityManager) owner.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			return info != null && info.isConnected();
	}

	private boolean slideWithScreen = true;
	
	

	/**
	 * Removing the pending post first keeps repeated calls from stacking several draw loops on the
	 * handler.
	 */
	private void scheduleDraw() {
		owner.handler.removeCallbacks(drawRunnable);
		 
			if (visible) {
				owner.handler.postDelayed(drawRunnable, 3);
			}
		 
	}

	/**
	 * drawFrame paints currentBitmap; nextBitmap is built on the load thread and handed over by
	 * swapBitmaps once nextReady is set.
	 */
	volatile Bitmap currentBitmap = null;

	private volatile Bitmap nextBitmap = null;
	private volatile boolean nextReady = false;

	/**
	 * Composes the slots in bitmaps into a fresh nextBitmap, recycling one that was never swapped
	 * in. With no images it leaves only a loading placeholder and does not set nextReady, so
	 * drawFrame keeps showing currentBitmap.
	 */
	private void prepareNextBitmap() {

		if (nextBitmap != null) {
			nextBitmap.recycle();
			nextBitmap = null;
		}

		// The composite is half width only for a fixed single image; otherwise it spans both
		// surface pages, e.g. 1440 × 1280 for a 720 × 1280 surface.
		if (!slideWithScreen && layoutMode.equalsIgnoreCase("one")) {
			nextBitmap = Bitmap.createBitmap(screenWidth / 2, screenHeight,
					Bitmap.Config.ARGB_8888);
		} else {
			nextBitmap = Bitmap.createBitmap(screenWidth, screenHeight,
					Bitmap.Config.ARGB_8888);
		}

		Canvas c = new Canvas(nextBitmap);
		Paint p = new Paint();
		p.setColor(0xffffffff);
		p.setTextAlign(Paint.Align.LEFT);
		p.setAntiAlias(true);
		p.setTextSize(25);
		p.setTypeface(Typeface.SERIF);
		c.drawText("Loading", 8, 16, p);
		c.drawText("images", 8, 28, p);

		if (bitmaps == null || bitmaps.isEmpty()) {
			return;
		}

		// The black fill covers the placeholder text once there are images to draw.
		c.drawColor(0xff000000);
		paint.setColor(0xffffffff);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);
		paint.setTextSize(15);
		paint.setTypeface(Typeface.SERIF);
		paint.setTextSize(10);

		if (layoutMode.equals("one")) {
			// A non-empty errorMessage from a failed draw shows the loading text once instead of
			// the image.
			if ((bitmaps.get(0) == null) || (errorMessage.length() != 0)) {
				c.drawText(loadingText, 100, 100, paint);
			} else {

				c.drawBitmap((Bitmap) bitmaps.get(0), 0, imageYOffset, paint);
			}
			errorMessage = "";
		}
		
		
		if (layoutMode.equals("two")) {
			
			// In the six-slot layout, slots 2 and 3 stack at the left edge and slots 4 and 5 at
			// three quarters of the width. The surface's orientation picks where slots 0 and 1 and
			// the loading labels go.
			if (surfaceWidth > surfaceHeight) {
				
				if (bitmaps.get(2) == null) {
					c.drawText(loadingText, 0, (screenHeight / 4), paint);
				} else {

					c.drawBitmap((Bitmap) bitmaps.get(2), 0, imageYOffset,
							paint);
				}

				if (bitmaps.get(3) == null) {
					c.drawText(loadingText, 0, (screenHeight / 4 * 3), paint);
				} else {

					c.drawBitmap((Bitmap) bitmaps.get(3), 0, imageYOffset
							+ (screenHeight - imageYOffset) / 2, paint);
				}

				if (bitmaps.get(0) == null) {
					c.drawText(loadingText, (screenWidth / 4),
							(screenHeight / 4), paint);
				} else {

					c.drawBitmap((Bitmap) bitmaps.get(0), (screenWidth / 4),
							imageYOffset, paint);
				}

				if (bitmaps.get(1) == null) {
					c.drawText(loadingText, (screenWidth / 4)
							+ (screenWidth / 2), (screenHeight / 4 * 3), paint);
				} else {

					c.drawBitmap((Bitmap) bitmaps.get(1), (screenWidth / 2),
							imageYOffset, paint);
				}

				if (bitmaps.get(4) == null) {
					c.drawText(loadingText, (screenWidth / 4) + (screenWidth / 2),
							(screenHeight / 4), paint);
				} else {

					c.drawBitmap((Bitmap) bitmaps.get(4), (screenWidth / 4)
							+ (screenWidth / 2), imageYOffset, paint);
				}

				if (bitmaps.get(5) == null) {
					c.drawText(loadingText, (screenWidth / 4)
							+ (screenWidth / 2), (screenHeight / 4 * 3), paint);
				} else {
					c.drawBitmap((Bitmap) bitmaps.get(5), (screenWidth / 4)
							+ (screenWidth / 2), imageYOffset
							+ (screenHeight - imageYOffset) / 2, paint);
				}
			}
			else {
				
				if (bitmaps.get(2) == null) {
					c.drawText(loadingText, (screenWidth / 4), (screenHeight / 4), paint);
				} else {

					c.drawBitmap((Bitmap) bitmaps.get(2), 0, imageYOffset,
							paint);
				}

				if (bitmaps.get(3) == null) {
					c.drawText(loadingText, (screenWidth / 4), (screenHeight / 4 * 3), paint);
				} else {

					c.drawBitmap((Bitmap) bitmaps.get(3), 0, imageYOffset
							+ (screenHeight - imageYOffset) / 2, paint);
				}
				
				if (bitmaps.get(0) == null) {
					c.drawText(loadingText, (screenWidth / 2),
							(screenHeight / 4), paint);
				} else {

					c.drawBitmap((Bitmap) bitmaps.get(0), (screenWidth / 4),
							imageYOffset, paint);
				}
				
				if (bitmaps.get(1) == null) {
					c.drawText(loadingText, (screenWidth / 2),
							(screenHeight / 4 * 3), paint);
				} else {

					c.drawBitmap((Bitmap) bitmaps.get(1), (screenWidth / 4),
							imageYOffset + (screenHeight - imageYOffset) / 2, paint);
				}

				
				if (bitmaps.get(4) == null) {
					c.drawText(loadingText, (screenWidth / 4) + (screenWidth / 2),
							(screenHeight / 4), paint);
				} else {

					c.drawBitmap((Bitmap) bitmaps.get(4), (screenWidth / 4)
							+ (screenWidth / 2), imageYOffset, paint);
				}

				if (bitmaps.get(5) == null) {
					c.drawText(loadingText, (screenWidth / 4)
							+ (screenWidth / 2), (screenHeight / 4 * 3), paint);
				} else {
					c.drawBitmap((Bitmap) bitmaps.get(5), (screenWidth / 4)
							+ (screenWidth / 2), imageYOffset
							+ (screenHeight - imageYOffset) / 2, paint);
				}
			}
		}

		// In the eight-slot layout, slots share columns a quarter of screenWidth apart in pairs (0
		// and 2, 1 and 3, 4 and 6, 5 and 7), top row first. With screenWidth 1440, screenHeight
		// 1280 and imageYOffset 38, columns start at 0, 360, 720 and 1080 and rows at 38 and 38 +
		// (1280 − 38) / 2 = 659, so slots 0 to 3 fill the first surface page.
		if (layoutMode.equals("four")) {

			if (bitmaps.get(0) == null) {
				c.drawText(loadingText, (screenWidth / 8), (screenHeight / 8), paint);
			} else {

				c.drawBitmap((Bitmap) bitmaps.get(0), 0, imageYOffset, paint);
			}

			if (bitmaps.get(1) == null) {
				c.drawText(loadingText, (screenWidth / 4)
						+ (screenWidth / 8 * 3), (screenHeight / 4), paint);
			} else {

				c.drawBitmap((Bitmap) bitmaps.get(1), (screenWidth / 4),
						imageYOffset, paint);
			}

			if (bitmaps.get(2) == null) {
				c.drawText(loadingText, (screenWidth / 4), (screenHeight / 8), paint);
			} else {

				c.drawBitmap((Bitmap) bitmaps.get(2), 0, imageYOffset
						+ (screenHeight - imageYOffset) / 2, paint);
			}

			if (bitmaps.get(3) == null) {
				c.drawText(loadingText, (screenWidth / 4) * 3,
						(screenHeight / 4 * 3), paint);
			} else {

				c.drawBitmap((Bitmap) bitmaps.get(3), (screenWidth / 4),
						imageYOffset + (screenHeight - imageYOffset) / 2, paint);
			}

			if (bitmaps.get(4) == null) {
				c.drawText(loadingText, surfaceWidth + (surfaceWidth / 4),
						(screenHeight / 4), paint);
			} else {

				c.drawBitmap((Bitmap) bitmaps.get(4), (screenWidth / 2),
						imageYOffset, paint);
			}

			if (bitmaps.get(5) == null) {
				c.drawText(loadingText, surfaceWidth + (surfaceWidth / 4 * 3),
						(screenHeight / 4), paint);
			} else {

				c.drawBitmap((Bitmap) bitmaps.get(5), (screenWidth / 2)
						+ (screenWidth / 4), imageYOffset, paint);
			}

			if (bitmaps.get(6) == null) {
				c.drawText(loadingText, surfaceWidth + (surfaceWidth / 4),
						(screenHeight / 4 * 3), paint);
			} else {

				c.drawBitmap((Bitmap) bitmaps.get(6), (screenWidth / 2),
						imageYOffset + (screenHeight - imageYOffset) / 2, paint);
			}

			if (bitmaps.get(7) == null) {
				c.drawText(loadingText, surfaceWidth + (surfaceWidth / 4 * 3),
						(screenHeight / 4 * 3), paint);
			} else {
				c.drawBitmap((Bitmap) bitmaps.get(7), (screenWidth / 2)
						+ (screenWidth / 4), imageYOffset
						+ (screenHeight - imageYOffset) / 2, paint);
			}
		}

		// The pixels are now copied into nextBitmap, so the source bitmaps are recycled and the
		// list emptied; the composite is the only copy kept.
		nextReady = true;
		needsRedraw = true;
		for (Object bitmap : bitmaps) {
          if(null != bitmap ) {
        	  ((Bitmap)bitmap).recycle();
          }			
		}
		bitmaps.clear();
	}

	// Directory on external storage where downloaded remote photos are cached.
	String getPicasaCacheDir() {
		return PhotoLoader.cacheDir(owner);
	}

	/**
	 * Hands nextBitmap over to drawFrame; being synchronized with loadBitmaps, it waits while a
	 * composite is being built.
	 */
	private synchronized void swapBitmaps() {
		if (nextBitmap != null) {
			currentBitmap = nextBitmap;
			nextBitmap = null;
			nextReady = false;
		}
	}
 
	/**
	 * Called through drawRunnable on the owner's handler. It starts loads at most once per 1000 ms
	 * of elapsed time, passing the composite size.
	 */
	final void drawFrame() {
		final long now = SystemClock.elapsedRealtime();

		if (now - lastUpdateTime > 1000) {
			lastUpdateTime = now;
			startLoad(screenWidth, screenHeight);
		}

		if (isVisible() && needsRedraw) {
			// Cleared before drawing, so a load that ends meanwhile asks for another draw.
			needsRedraw = false;
			SurfaceHolder holder = getSurfaceHolder();
			Canvas canvas = null;
			try {
				canvas = holder.lockCanvas();
				if (canvas != null) {
					canvas.save();

					canvas.drawColor(0xff000000);
					paint.setColor(0xffffffff);
					paint.setTextAlign(Paint.Align.LEFT);
					paint.setAntiAlias(true);
					paint.setTextSize(15);
					paint.setTypeface(Typeface.SERIF);
					paint.setTextSize(10);

					if (nextReady) {
						swapBitmaps();
					}
					if (currentBitmap != null) {
						// When sliding, offsetX runs from 0 to 1 across home pages and shifts the
						// composite left by up to one surface width; with a 720-pixel surface and
						// offsetX 0.5 it is drawn at x = −360.
						if(slideWithScreen) {
							canvas.drawBitmap(currentBitmap, -1 * offsetX
									* surfaceWidth, 0, paint);
						}
						else {
							// When fixed, a tiled composite wider than the surface is shifted left
							// by half a surface width, showing its middle; a single image is drawn
							// at the origin.
							if(!layoutMode.equalsIgnoreCase("one") && surfaceWidth != currentBitmap.getWidth()) {
								canvas.drawBitmap(currentBitmap, -1 * surfaceWidth
										/ 2, 0, paint);
							}
							else {
								canvas.drawBitmap(currentBitmap, 0, 0, paint);
							}
						}
						canvas.restore();
					}

				}

			} catch (Exception e) {
				// Recorded for prepareNextBitmap, while the finally block still posts the canvas
				// back so the surface is not left locked.
				errorMessage = e.toString();
				e.printStackTrace();
			} finally {
				if (canvas != null)
					holder.unlockCanvasAndPost(canvas);
			}

		}

		// Each frame reposts itself 10 ms later while visible; visible turns false on hide or
		// surface loss, and that ends the loop.
		owner.handler.removeCallbacks(drawRunnable);
		if (visible) {
			owner.handler.postDelayed(drawRunnable, 10);
		}
	}

	@Override
	public final void onCreate(SurfaceHolder surfaceHolder) {
		super.onCreate(surfaceHolder);
		// Touch events must be enabled for onTouchEvent to reach the gesture detector.
		setTouchEventsEnabled(true);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Stops preference changes from reaching a destroyed engine and ends the pending draw
		// loop.
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		owner.handler.removeCallbacks(drawRunnable);
	}

	@Override
	public final void onOffsetsChanged(float xOffset, float yOffset,
			float xOffsetStep, float yOffsetStep, int xOffsetPixels,
			int yOffsetPixels) {

		// Only a changed position is stored and redrawn; an unchanged call leaves needsRedraw as
		// it is.
		if (offsetX != xOffset || offsetY != yOffset) {
			lastOffsetX = xOffset;
			offsetX = xOffset;
			offsetY = yOffset;
			offsetXStep = xOffsetStep;
			offsetYStep = yOffsetStep;
			offsetXPixels = xOffsetPixels;
			offsetYPixels = yOffsetPixels;
			needsRedraw = true;
		}
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences prefs,
			String key) {
		units = prefs.getString("slideshowwallpaper_Units", "minutes");
		animationInterval = prefs.getInt("slideshowwallpaper_AnimationInterval",
				1);
		layout = prefs.getString("slideshowwallpaper_Layouts", "one");
		// imageCount follows the layout name: one gives 1, two gives 6, and four and random give
		// 8; for random, loadBitmaps resets it on each load.
		if (layout.equalsIgnoreCase("one")) {
			imageCount = 1;
		}
		if (layout.equalsIgnoreCase("two")) {
			imageCount = 6;
		}
		if (layout.equalsIgnoreCase("four")) {
			imageCount = 8;
		}
		if (layout.equalsIgnoreCase("random")) {
			imageCount = 8;
		}
		
		enableAutoRotate = prefs.getBoolean("pref_EnableAutoRotate", false);
		enableExifRotate = prefs.getBoolean("pref_EnableExifRotate", false);
		String fold = prefs.getString("pref_folders", "");
		// A changed folder list forces a rebuild; folders starts empty, so a non-empty saved list
		// sets needsReload on the first call.
		if (folders != null && !folders.equalsIgnoreCase(fold)) {
			needsReload = true;
		}

		folders = fold;

		// The field starts true while the stored default is false, so with no saved value the
		// first call sets needsReload.
		if (prefs.getBoolean("localFoldersEnabled", false) != localFoldersEnabled) {
			needsReload = true;
		}

		localFoldersEnabled = prefs.getBoolean("localFoldersEnabled", false);
		boolean remoteChanged = false;
		
		// Turning a remote source on or off needs both a feed fetch and a rebuild, and marks the
		// cache for clearing below.
		boolean ins = prefs.getBoolean("instagramEnabled", false);
		if (ins != instagramEnabled) {			
			needsRemoteRefresh = true;
			needsReload = true;
			remoteChanged = true;
		}
		
		instagramEnabled = ins;
		
		boolean pic = prefs.getBoolean("picasaEnabled", false);
		if (pic != picasaEnabled) {			
			needsRemoteRefresh = true;
			needsReload = true;
			remoteChanged = true;
		}
		
		picasaEnabled = pic;
		String tags = prefs.getString("picasaTags", "");
		boolean onlyFeatured = prefs.getBoolean("pref_OnlyFeaturedFotos", false);
		boolean useTags = prefs.getBoolean("pref_UseTags", false);
		// picasaTags is null on the first call, so the tag comparison is skipped during
		// construction. Changed filters or sources clear the remote cache on a separate thread,
		// started once the new values are in place, since it fetches with them.
		boolean clearCache = (picasaTags != null && !tags.equalsIgnoreCase(picasaTags)) || onlyFeatured != this.onlyFeatured || useTags != this.useTags || remoteChanged;

		picasaTags = prefs.getString("picasaTags", "");
		onlyFeatured = prefs.getBoolean("pref_OnlyFeaturedFotos", false);
		this.onlyFeatured = onlyFeatured;
		useTags = prefs.getBoolean("pref_UseTags", false);
		this.useTags = useTags;
		if (clearCache) {
			new Thread(new CacheClearTask2(this)).start();
		}
		// Sliding changes the composite width, so toggling it forces a rebuild.
		boolean sws = prefs.getBoolean("pref_EnableSlideWithScreen", true);
		if(sws != slideWithScreen) {
			needsReload = true;
		}
		slideWithScreen = sws;
		lastChangeTime = 0;
	}

	@Override
	public final void onSurfaceChanged(SurfaceHolder holder, int format, int w,
			int h) {
		super.onSurfaceChanged(holder, format, w, h);
		try {
			holder.setFormat(PixelFormat.RGBA_8888);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// loading is held true while sizes change and is set back to false only if no LoadTask was
		// running. So startLoad below starts a job only when none is in flight, and needsReload
		// makes the next job rebuild either way.
		boolean wasLoading = loading;
		loading = true;

		if (surfaceWidth != w || surfaceHeight != h) {
			surfaceWidth = w;
			surfaceHeight = h;
			screenHeight = h;
			// The composite covers two surface widths, e.g. a 720-pixel surface gives screenWidth
			// 1440.
			screenWidth = surfaceWidth * 2;
			
			DisplayMetrics dm = new DisplayMetrics();
			 ((WindowManager) owner.getSystemService(SlideshowWallpaperService.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
			int densityDpi = dm.densityDpi;
			
			// imageYOffset is the top margin of the tile rows: 19, 25 or 38 pixels for low, medium
			// and high density, and 25 for any other density, which also leaves densityLevel
			// unchanged.
			switch(densityDpi) {
			case (DisplayMetrics.DENSITY_LOW):
				imageYOffset = 19;
				densityLevel = 0;
				break;
			case (DisplayMetrics.DENSITY_MEDIUM):
				imageYOffset = 25;
				densityLevel = 1;
				break;
			case (DisplayMetrics.DENSITY_HIGH):
				imageYOffset = 38;
				densityLevel = 2;
				break;
			default:
				imageYOffset = 25;				
			}
			int sdkVersion = Build.VERSION.SDK_INT;
			// API levels 11 to 13 get no margin.
			if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB && sdkVersion <= Build.VERSION_CODES.HONEYCOMB_MR2) {
				imageYOffset = 0;
			}

			if (!wasLoading) {
				loading = false;
			}
			needsReload = true;
			startLoad(w * 2, h);
			scheduleDraw();
		} else if (!wasLoading) {
			loading = false;
		}
	}

	@Override
	public final void onSurfaceCreated(SurfaceHolder holder) {
		super.onSurfaceCreated(holder);
		try {

			holder.setFormat(PixelFormat.RGBA_8888);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onSurfaceDestroyed(SurfaceHolder holder) {
		super.onSurfaceDestroyed(holder);
		// Clearing visible stops drawFrame from reposting itself.
		visible = false;
		owner.handler.removeCallbacks(drawRunnable);
	}

	@Override
	public final void onTouchEvent(MotionEvent event) {
		owner.gestureDetector.onTouchEvent(event);
	}

	@Override
	public final void onVisibilityChanged(boolean visible) {
		this.visible = visible;
		// owner.visible is the flag DoubleTapHandler checks before opening settings.
		owner.visible = visible;
		if (this.visible) {
			wasVisible = false;
		}

		try {
			if (visible) {
				scheduleDraw();
			} else {
				owner.handler.removeCallbacks(drawRunnable);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// This post runs even when hidden, giving one more frame. When visible, drawFrame removes
		// pending posts before rescheduling, so it merges with the post from scheduleDraw instead
		// of starting a second loop.
		owner.handler.postDelayed(drawRunnable, 40);
	}

	Context context;
	private SharedPreferences preferences;

}
