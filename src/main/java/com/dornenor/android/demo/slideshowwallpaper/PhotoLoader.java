/*
 * One instance serves one slideshow. The caller sets the package fields, then calls loadBitmaps
 * with first true to start a pass and false to continue it, or refreshFeed to fetch. The online
 * side is static and shared by every instance. Feed reads fill cachedUrls, download saves each
 * address as a hashed file name in the cache folder, and loadCache and download keep cachedFiles,
 * cachedNames and cachedCount in step. listPhotos puts media-store ids before cached paths, and
 * open reads either kind for decode.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Loads the photos of one slideshow pass: the media store's images in the chosen folders and the
 * online photos downloaded into the cache folder, each scaled to fill its slot. Also fetches the
 * online feeds into that cache folder.
 */
final class PhotoLoader {
    // The services' feed addresses; the system properties slideshow.picasa and
    // slideshow.instagram point a run at another server.
    static final String PICASA_FEED = "https://picasaweb.google.com/data/feed/api";
    static final String INSTAGRAM_FEED = "https://api.instagram.com/v1/media/popular";

    // The loader's record of the online photos and the cache folder, shared by every loader.
    static final List<String> cachedFiles = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Each feed photo address appears once; an address stays after its file is downloaded, and
     * download skips it by file name.
     */
    static final List<String> cachedUrls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * File names known to be in the cache folder, used to skip re-recording and re-downloading;
     * cachedFiles holds the same files' full paths.
     */
    static final List<String> cachedNames = Collections.synchronizedList(new ArrayList<String>());
    static volatile int cachedCount = 0;
    static volatile boolean cacheLoaded = false;
    static volatile boolean cacheLoading = false;
    /**
     * True only while download runs, and cleared even when it throws.
     */
    static volatile boolean cacheDownloading = false;
    /**
     * While one refreshFeed runs, another returns at once.
     */
    static volatile boolean feedLoading = false;
    /**
     * Picasa entries already read; picasaAddress asks from feedOffset + 1, and clearCache puts it
     * back to 0.
     */
    static volatile int feedOffset = 0;
    // Where the next pass starts in the photo list, so each pass shows the next photos.
    private static int nextPass = 0;

    private final Context context;
    /**
     * The caller's list; loadBitmaps only appends to it and never clears it.
     */
    private final ArrayList bitmaps;
    boolean connected;
    /**
     * Folder names joined with "/"; null or empty means every image in the media store.
     */
    String bucketFilter = "";
    /**
     * Pixels taken off the height before it is split into slots.
     */
    int borderOffset;
    boolean includeLocal;
    boolean useFeed;
    boolean picasaEnabled;
    boolean instagramEnabled;
    String searchTag;
    boolean useTagSearch;
    boolean featuredOnly;
    /**
     * Turn photos by their EXIF orientation.
     */
    boolean readExif;
    /**
     * Turn a further 90 degrees when photo and slot orientations differ.
     */
    boolean autoRotate;
    /**
     * The pass's photo list, rotated so the pass's first photo is at index 0; next indexes into
     * it.
     */
    private ArrayList<Object> photos = new ArrayList<Object>();
    private int passStart;
    private int next;

    PhotoLoader(Context context, ArrayList bitmaps, int count) {
        this.context = context;
        this.bitmaps = bitmaps;
        if (bitmaps != null) {
            bitmaps.ensureCapacity(count);
        }
    }

    static String cacheDir(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
                + context.getPackageName() + "/cache/picasa/";
    }

    // Forgets the online photos and the cache folder's files; the feed starts again from its
    // first page.
    static void clearCache() {
        // Locked like loadCache, so a folder scan cannot interleave with the reset.
        synchronized (cachedFiles) {
            feedOffset = 0;
            cachedFiles.clear();
            cachedUrls.clear();
            cachedNames.clear();
            cachedCount = 0;
            cacheLoaded = false;
            cacheLoading = false;
        }
    }

    /**
     * Appends slots entries to the list: each photo scaled to fill its slot, or null when the
     * photos run short. The first call of a pass reads the photo list anew; later calls go on
     * with it.
     */
    final void loadBitmaps(int width, int height, int slots, boolean first, String layout) {
        if (first) {
            photos = listPhotos();
            // Worked: 7 photos and nextPass 9 give passStart 2, so the pass begins at the third
            // photo; an empty list gives 0 and avoids a modulo by zero.
            passStart = photos.isEmpty() ? 0 : nextPass % photos.size();
            // Moves photos[passStart] to the front and wraps the earlier ones to the end, so a
            // pass can go round past the list's end.
            Collections.rotate(photos, -passStart);
            next = 0;
        }
        // "one" is a single full slot, and "two" splits along the longer side. Worked: 480x800
        // portrait with "two" and borderOffset 0 gives 480x400 slots. Any other layout name halves
        // both ways.
        boolean fullWidth = layout.equals("one") || (layout.equals("two") && width <= height);
        boolean fullHeight = layout.equals("one") || (layout.equals("two") && width > height);
        int slotWidth = fullWidth ? width : width / 2;
        int slotHeight = fullHeight ? height - borderOffset : (height - borderOffset) / 2;
        for (int i = 0; i < slots; i++) {
            Bitmap bitmap = null;
            // Photos that fail to decode are passed over and still use up entries; once the list
            // runs out, the slot gets null.
            while (bitmap == null && next < photos.size()) {
                bitmap = decode(photos.get(next++), slotWidth, slotHeight);
            }
            bitmaps.add(bitmap);
        }
        // Counted in the unrotated list: passStart 2 with 3 entries used gives 5 for the next
        // pass, and values past the end wrap at the next first call.
        nextPass = passStart + next;
    }

    // Media store ids (Long) of the chosen folders' images, then the cached online files (String).
    private ArrayList<Object> listPhotos() {
        ArrayList<Object> list = new ArrayList<Object>();
        if (includeLocal) {
            String selection = null;
            String[] folders = null;
            // Each folder binds to its own ? placeholder, e.g. two folders give IN (?,?), so names
            // are passed as arguments, not pasted into the SQL.
            if (bucketFilter != null && bucketFilter.length() > 0) {
                folders = bucketFilter.split("/");
                selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " IN ("
                        + TextUtils.join(",", Collections.nCopies(folders.length, "?")) + ")";
            }
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Images.Media._ID}, selection, folders, MediaStore.Images.Media._ID);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    list.add(cursor.getLong(0));
                }
                cursor.close();
            }
        }
        if (useFeed) {
            loadCache();
            // Holds the paths as they are now; files downloaded later join at the next first call.
            list.addAll(new ArrayList<String>(cachedFiles));
        }
        return list;
    }

    private InputStream open(Object photo) throws IOException {
        // A Long is a media-store id opened through its content URI; anything else is taken as a
        // file path.
        if (photo instanceof Long) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, (Long) photo);
            return context.getContentResolver().openInputStream(uri);
        }
        return new FileInputStream((String) photo);
    }

    private Bitmap read(Object photo, BitmapFactory.Options options) throws IOException {
        InputStream in = open(photo);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private int exifDegrees(Object photo) throws IOException {
        InputStream in = open(photo);
        try {
            // Flipped and transposed orientations fall to the default and are not turned.
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } finally {
            in.close();
        }
    }

    /**
     * Decodes at the largest sample size that still covers the slot, turns the photo as the
     * settings ask, and scales it to fill the slot, cropping the overhang evenly.
     */
    private Bitmap decode(Object photo, int width, int height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this only measures; data that is not an image leaves
            // the sizes non-positive, and null is returned.
            read(photo, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            int degrees = readExif ? exifDegrees(photo) : 0;
            // For a 90 or 270 degree turn the sizes swap, so later checks see the photo as it will
            // be shown.
            int photoWidth = degrees % 180 == 0 ? options.outWidth : options.outHeight;
            int photoHeight = degrees % 180 == 0 ? options.outHeight : options.outWidth;
            // Worked: a 4000x3000 photo in a 480x800 slot is landscape in a portrait slot, so 90
            // degrees are added and the sizes become 3000x4000. Square photos are never turned.
            if (autoRotate && photoWidth != photoHeight && (photoWidth > photoHeight) != (width > height)) {
                degrees += 90;
                int turned = photoWidth;
                photoWidth = photoHeight;
                photoHeight = turned;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles while the next halving still covers the slot both ways. Worked: 3000x4000
            // into 480x400 stops at 4, decoding 750x1000, since 8 would give 375, under 480.
            while (photoWidth / (options.inSampleSize * 2) >= width && photoHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
            Bitmap source = read(photo, options);
            if (source == null) {
                return null;
            }
            // The decoded bitmap is still unturned, so its sizes are swapped to match the turned
            // view.
            float sourceWidth = degrees % 180 == 0 ? source.getWidth() : source.getHeight();
            float sourceHeight = degrees % 180 == 0 ? source.getHeight() : source.getWidth();
            // The larger ratio covers the slot with overhang on one side. Worked: 750x1000 into
            // 480x400 scales by max(0.64, 0.4) = 0.64, giving 480x640, with 120 cut off top and
            // bottom.
            float scale = Math.max(width / sourceWidth, height / sourceHeight);
            Matrix matrix = new Matrix();
            // The post steps apply in order: centre at the origin, turn about it, scale, then move
            // to the slot's centre. This order makes the crop even on both sides.
            matrix.postTranslate(-source.getWidth() / 2f, -source.getHeight() / 2f);
            matrix.postRotate(degrees);
            matrix.postScale(scale, scale);
            matrix.postTranslate(width / 2f, height / 2f);
            Bitmap slot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            new Canvas(slot).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
            // The sampled source is freed at once, so only the slot-sized copy stays in memory.
            source.recycle();
            return slot;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Reads the cache folder's files into the record once, until the cache is cleared.
    private void loadCache() {
        synchronized (cachedFiles) {
            // Once loaded, the folder is scanned again only after clearCache.
            if (cacheLoaded || cacheLoading) {
                return;
            }
            cacheLoading = true;
            File[] files = new File(cacheDir(context)).listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.getName().equals(".nomedia") && !cachedNames.contains(file.getName())) {
                        cachedNames.add(file.getName());
                        cachedFiles.add(file.getPath());
                    }
                }
            }
            // Set from the list itself, so it matches the paths recorded.
            cachedCount = cachedFiles.size();
            cacheLoaded = true;
            cacheLoading = false;
        }
    }

    private String picasaAddress() {
        // Worked: feedOffset 200 with featuredOnly off asks /all from start-index 201, for up to
        // 200 results; the system property replaces the base address when set.
        String address = System.getProperty("slideshow.picasa", PICASA_FEED) + (featuredOnly ? "/featured" : "/all") + "?kind=photo&start-index="
                + (feedOffset + 1) + "&max-results=200";
        if (useTagSearch && searchTag != null && searchTag.length() > 0) {
            // Uri.encode escapes the tag, so spaces or & in it stay within one query value.
            address += "&tag=" + Uri.encode(searchTag);
        }
        return address;
    }

    /**
     * While connected and an online source is on, fetches the feeds, downloads the photos not
     * yet cached, and tells the listener when new photos joined.
     */
    final void refreshFeed(ChangeListener listener) {
        if (!connected || !useFeed || feedLoading) {
            return;
        }
        feedLoading = true;
        try {
            if (picasaEnabled) {
                fetch(picasaAddress());
            }
            if (instagramEnabled) {
                fetch(System.getProperty("slideshow.instagram", INSTAGRAM_FEED));
            }
            // Only new files count; the listener is not called when every address was already
            // cached.
            if (download() > 0) {
                listener.notifyChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared in finally, so a failed fetch does not block later refreshes.
            feedLoading = false;
        }
    }

    private static InputStream get(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Any status but 200 throws with the address and status; for a photo, download catches it
        // and moves on.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(address + " answered " + connection.getResponseCode());
        }
        return connection.getInputStream();
    }

    // Hands one feed answer to StreamResponseHandler, which reads it and moves the page on.
    private void fetch(String address) throws IOException {
        BasicHttpEntity entity = new BasicHttpEntity();
        // The connection's stream is wrapped as an HttpClient response only so
        // StreamResponseHandler can read it; the status is fixed, since get already rejected
        // anything but 200.
        entity.setContent(get(address));
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, HttpURLConnection.HTTP_OK, "OK");
        response.setEntity(entity);
        new StreamResponseHandler(this).handleResponse(response);
    }

    private int download() throws IOException {
        cacheDownloading = true;
        int downloaded = 0;
        try {
            File folder = new File(cacheDir(context));
            folder.mkdirs();
            // Both leave existing entries as they are; .nomedia keeps the media scanner from
            // indexing these files as local photos.
            new File(folder, ".nomedia").createNewFile();
            // The folder is read first, so files from earlier runs are not downloaded again.
            loadCache();
            // Iterates a copy, so addresses added by feed reads meanwhile don't disturb the loop.
            for (String url : new ArrayList<String>(cachedUrls)) {
                // The same address always gives the same name, e.g. a hash of 255 gives ff.jpg;
                // addresses with equal hashes share one name, so only the first is downloaded.
                String name = Integer.toHexString(url.hashCode()) + ".jpg";
                if (cachedNames.contains(name)) {
                    continue;
                }
                File file = new File(folder, name);
                try {
                    OutputStream out = new FileOutputStream(file);
                    try {
                        copy(get(url), out);
                    } finally {
                        out.close();
                    }
                    cachedNames.add(name);
                    cachedFiles.add(file.getPath());
                    cachedCount++;
                    downloaded++;
                } catch (Exception e) {
                    // The partial file is removed and nothing is recorded, so the address is tried
                    // again at the next refresh.
                    file.delete();
                    e.printStackTrace();
                }
            }
        } finally {
            cacheDownloading = false;
        }
        return downloaded;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
        // Only the input is closed; the caller closes out.
        in.close();
    }

    /**
     * Reads one feed answer, adding each photo address in it to cachedUrls once: a Picasa Atom
     * feed's content elements, or the Instagram answer's image urls.
     */
    static void readFeed(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(in, bytes);
        // The whole answer is held as one UTF-8 string; a leading < chooses XML, and anything else
        // is parsed as JSON.
        String text = bytes.toString("UTF-8").trim();
        try {
            if (text.startsWith("<")) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(text));
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Matches content elements at any depth; one without src yields null, which
                    // addUrl ignores.
                    if (event == XmlPullParser.START_TAG && parser.getName().equals("content")) {
                        addUrl(parser.getAttributeValue(null, "src"));
                    }
                }
            } else {
                JSONArray data = new JSONObject(text).getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    // An entry missing any of these keys fails the whole answer, though addresses
                    // added before it stay.
                    addUrl(data.getJSONObject(i).getJSONObject("images").getJSONObject("standard_resolution").getString("url"));
                }
            }
        } catch (Exception e) {
            // Parse errors are wrapped, so callers handle only IOException.
            throw new IOException(e);
        }
    }

    private static void addUrl(String url) {
        // Check and add happen under one lock, so concurrent feed reads cannot add the same
        // address twice.
        synchronized (cachedUrls) {
            if (url != null && !cachedUrls.contains(url)) {
                cachedUrls.add(url);
            }
        }
    }
}
