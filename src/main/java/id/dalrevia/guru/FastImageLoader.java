/*
 * Image loading runs in three layers. A memory LruCache and JPEG files in the cache directory,
 * named by a SHA-256 of the key, are checked before an https download. join and finish group
 * callers per token, so only the first caller starts the work, and results reach every waiter on
 * the main thread. A memory hit is the exception: it calls back at once on the caller's thread.
 * url stores entries under "url:" plus the stable key, while cached, put and remove use the key
 * exactly as given.
 */
package id.dalrevia.guru;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asynchronous image cache with memory and disk layers.
 * The LRU is sized from the VM heap, decoding is bounded by target size, and multiple
 * concurrent requests for one URL are coalesced into one network/decode operation.
 */
final class FastImageLoader {
    /**
     * Receives null when the image could not be found, fetched or decoded.
     */
    interface Callback {
        void ready(Bitmap bitmap);
    }

    /**
     * One tenth of the max heap in KB, clamped to 6–20 MB; a 256 MB heap gives 26214 KB, which is
     * clamped to 20480.
     */
    private static final int MEMORY_KB = Math.min(20 * 1024, Math.max(6 * 1024, (int) (Runtime.getRuntime().maxMemory() / 1024L / 10L)));
    private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(MEMORY_KB) {
        @Override protected int sizeOf(String key, Bitmap value) {
            // Sizes are counted in KB to match the capacity unit, with a minimum of 1 so tiny
            // bitmaps still count.
            return Math.max(1, value.getByteCount() / 1024);
        }
    };
    /**
     * Between 3 and 5 threads: 8 cores give 5, and 2 cores give 3.
     */
    private static final int WORKERS = Math.max(3, Math.min(5, Runtime.getRuntime().availableProcessors()));
    private static final ExecutorService IO = Executors.newFixedThreadPool(WORKERS);
    /**
     * A single thread runs disk writes and deletions in the order they were submitted.
     */
    private static final ExecutorService DISK_WRITE = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Maps each in-flight token to the callbacks waiting for its result.
     */
    private static final ConcurrentHashMap<String, CopyOnWriteArrayList<Callback>> WAITERS = new ConcurrentHashMap<>();

    private FastImageLoader() {}

    static Bitmap peek(String key) {
        return key == null || key.isEmpty() ? null : MEMORY.get(key);
    }

    /**
     * Returns false only for the caller whose putIfAbsent created the list; that caller must start
     * the load. Callers that return true just wait.
     */
    private static boolean join(String key, Callback callback) {
        CopyOnWriteArrayList<Callback> fresh = new CopyOnWriteArrayList<>();
        fresh.add(callback);
        CopyOnWriteArrayList<Callback> existing = WAITERS.putIfAbsent(key, fresh);
        if (existing == null) return false;
        existing.add(callback);
        return true;
    }

    /**
     * Removing the list first lets later requests start a new load. A throwing callback does not
     * stop the rest.
     */
    private static void finish(String key, Bitmap bitmap) {
        final List<Callback> callbacks = WAITERS.remove(key);
        if (callbacks == null || callbacks.isEmpty()) return;
        MAIN.post(() -> {
            for (Callback callback : callbacks) {
                try { callback.ready(bitmap); } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Reads memory and disk only, never the network. Waiters are grouped under "disk:" plus the
     * key, and get null when no file exists.
     */
    static void cached(Context context, String key, int targetMax, Callback callback) {
        Bitmap local = peek(key);
        if (local != null) {
            callback.ready(local);
            return;
        }
        if (join("disk:" + key, callback)) return;
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            Bitmap resolved = readDisk(app, key, targetMax);
            if (resolved != null) MEMORY.put(key, resolved);
            finish("disk:" + key, resolved);
        });
    }

    static void url(Context context, String url, int targetMax, Callback callback) {
        urlWithCacheKey(context, url, url, targetMax, callback);
    }

    /**
     * cacheKey lets differing URLs, such as ones with changing query parameters, share one cache
     * entry. Non-https URLs are answered synchronously with null.
     */
    static void urlWithCacheKey(Context context, String url, String cacheKey, int targetMax, Callback callback) {
        if (url == null || !url.startsWith("https://")) {
            callback.ready(null);
            return;
        }
        final String stableKey = cacheKey == null || cacheKey.isEmpty() ? url : cacheKey;
        final String cacheToken = "url:" + stableKey;
        final Bitmap local = peek(cacheToken);
        if (local != null) { callback.ready(local); return; }
        if (join(cacheToken, callback)) return;
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            // A disk hit is promoted to memory and is not written back.
            Bitmap resolved = readDisk(app, cacheToken, targetMax);
            if (resolved != null) {
                MEMORY.put(cacheToken, resolved);
                finish(cacheToken, resolved);
                return;
            }
            HttpURLConnection connection = null;
            try {
                // The request goes to the address returned by ApiClient.route, while caching stays
                // on the stable key.
                connection = (HttpURLConnection) new URL(ApiClient.route(url)).openConnection();
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(8000);
                connection.setUseCaches(true);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Accept", "image/webp,image/png,image/jpeg,image/*;q=0.8");
                connection.setRequestProperty("Connection", "keep-alive");
                connection.setRequestProperty("User-Agent", "DalreviaGuru/1.11.42-debug");
                int code = connection.getResponseCode();
                String type = connection.getContentType();
                // Accepts 2xx responses whose content type is image, octet-stream or absent.
                // Anything else leaves resolved null, and waiters get null.
                if (code >= 200 && code < 300 && (type == null || type.toLowerCase(Locale.ROOT).startsWith("image/") || type.toLowerCase(Locale.ROOT).startsWith("application/octet-stream"))) {
                    try (InputStream stream = new BufferedInputStream(connection.getInputStream(), 16 * 1024)) {
                        // Response bodies over 8 MB throw, and the catch below turns that into a
                        // null result.
                        resolved = decode(readLimited(stream, 8 * 1024 * 1024), targetMax);
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
            // The image enters memory and its disk write is queued before waiters are told.
            if (resolved != null) put(app, cacheToken, resolved);
            finish(cacheToken, resolved);
        });
    }

    static void prefetch(Context context, String url, int targetMax) {
        // Checks the same token that url produces, since url passes the URL itself as the cache
        // key.
        if (url == null || !url.startsWith("https://") || peek("url:" + url) != null) return;
        url(context, url, targetMax, ignored -> {});
    }

    /**
     * Empty input is answered synchronously with null; otherwise decoding runs on the pool and the
     * result is posted to the main thread.
     */
    static void decodeAsync(byte[] data, int targetMax, Callback callback) {
        if (data == null || data.length == 0) { callback.ready(null); return; }
        IO.execute(() -> {
            Bitmap decoded = decode(data, targetMax);
            MAIN.post(() -> callback.ready(decoded));
        });
    }

    static Bitmap decode(byte[] data, int targetMax) {
        if (data == null || data.length == 0) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        int sample = 1;
        // Targets below 96 are raised to 96.
        int safeTarget = Math.max(96, targetMax);
        while (Math.max(bounds.outWidth / sample, bounds.outHeight / sample) > safeTarget * 2) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        // RGB_565 halves the memory of targets up to 1024 px.
        options.inPreferredConfig = safeTarget <= 1024 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        options.inDither = false;
        Bitmap raw = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (raw == null) return null;
        int maxSide = Math.max(raw.getWidth(), raw.getHeight());
        if (maxSide <= safeTarget) return raw;
        // The result is then scaled so its longest side equals the target; 1000×750 becomes
        // 900×675.
        float ratio = safeTarget / (float) maxSide;
        int width = Math.max(1, Math.round(raw.getWidth() * ratio));
        int height = Math.max(1, Math.round(raw.getHeight() * ratio));
        Bitmap scaled = Bitmap.createScaledBitmap(raw, width, height, true);
        // createScaledBitmap can return the same object, so the source is recycled only when a new
        // bitmap was made.
        if (scaled != raw && !raw.isRecycled()) raw.recycle();
        return scaled;
    }

    /**
     * The memory update is immediate, and the JPEG write at quality 84 runs later on the writer
     * thread.
     */
    static void put(Context context, String key, Bitmap bitmap) {
        if (key == null || key.isEmpty() || bitmap == null) return;
        MEMORY.put(key, bitmap);
        Context app = context.getApplicationContext();
        DISK_WRITE.execute(() -> {
            try {
                File file = cacheFile(app, key);
                File folder = file.getParentFile();
                if (folder != null && !folder.isDirectory()) folder.mkdirs();
                try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file, false), 16 * 1024)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 84, out);
                }
            } catch (Exception ignored) {}
        });
    }

    /**
     * Deletion is queued on the writer thread, so it runs after any earlier write for the same
     * key.
     */
    static void remove(Context context, String key) {
        if (key == null || key.isEmpty()) return;
        MEMORY.remove(key);
        Context app = context.getApplicationContext();
        DISK_WRITE.execute(() -> {
            try {
                File file = cacheFile(app, key);
                if (file.isFile()) file.delete();
            } catch (Exception ignored) {}
        });
    }

    private static Bitmap readDisk(Context context, String key, int targetMax) {
        try {
            File file = cacheFile(context, key);
            // A missing or zero-length file counts as a miss.
            if (!file.isFile() || file.length() <= 0L) return null;
            try (InputStream stream = new BufferedInputStream(new FileInputStream(file), 16 * 1024)) {
                // Disk reads are capped at 3 MB; anything larger throws and is treated as a miss.
                return decode(readLimited(stream, 3 * 1024 * 1024), targetMax);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    private static File cacheFile(Context context, String key) throws Exception {
        // Hashing turns any key into a fixed 64-character hex file name.
        return new File(new File(context.getCacheDir(), "dalrevia-fast-images"), sha256(key) + ".jpg");
    }

    private static String sha256(String value) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder(bytes.length * 2);
        // Each byte becomes two lowercase hex digits, and negative bytes are printed as unsigned.
        for (byte item : bytes) output.append(String.format(Locale.US, "%02x", item));
        return output.toString();
    }

    private static byte[] readLimited(InputStream input, int limit) throws Exception {
        // Also closes the input stream. The initial buffer is the smaller of the limit and 128 KB.
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(limit, 128 * 1024))) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = stream.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
                // The size is checked after each write, so up to limit plus 16 KB is buffered
                // before the exception.
                if (output.size() > limit) throw new Exception("Gambar terlalu besar");
            }
            return output.toByteArray();
        }
    }
}
