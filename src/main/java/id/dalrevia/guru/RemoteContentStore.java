/*
 * Keeps the dashboard content JSON (banners, quick actions, portal home texts and update info) in
 * SharedPreferences and refreshes it from the server at most once per interval. cached() reads and
 * validates the stored text and falls back to built-in defaults. refresh() either answers at once
 * from the cache or posts to the API through ApiClient, then falls back to direct GET requests on
 * a background thread. Every downloaded payload passes through normalizedDownloaded and
 * parseAndValidate before deliver() stores it and reports whether its text changed. The static
 * refreshInFlight flag and the stored last-attempt time together gate new refreshes.
 */
package id.dalrevia.guru;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages cached dashboard content downloaded from the remote API.
 *
 * Flow:
 * 1. Load cached values instantly from SharedPreferences.
 * 2. Request fresh values once the refresh interval has passed.
 * 3. API failure never clears or replaces the existing cache.
 */
final class RemoteContentStore {
    private static final String PREFS = "dalrevia_remote_content_v11141";
    private static final String KEY_JSON = "content_json";
    private static final String KEY_LAST_ATTEMPT = "last_attempt";
    /**
     * 30 minutes: 1800 × 1000 = 1,800,000 ms between network attempts, measured from the last
     * attempt, not the last success.
     */
    private static final long REFRESH_INTERVAL_MS = 1800L * 1000L;
    /**
     * 256 KiB, i.e. 262,144 bytes; readLimited aborts any body larger than this.
     */
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;
    /**
     * A single worker thread, so queued GET fallbacks run one at a time.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Hands the outcome of the background GET fallback back to the main thread before the flag is
     * reset and the callback runs.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set when a network refresh starts and cleared only in deliver() or after the GET fallback
     * fails; while it is true, further refresh() calls answer from the cache.
     */
    private static volatile boolean refreshInFlight = false;

    /**
     * changed is true only when downloaded content's serialized text differs from the stored text;
     * every path that answers from the cache passes false.
     */
    interface Callback {
        void onReady(JSONObject content, boolean changed);
    }

    private RemoteContentStore() {
    }

    /**
     * Never returns null: stored text that is empty or fails parseAndValidate (for example, it has
     * no quickActions) yields a newly built defaults() object, and the stored value is left as it
     * is.
     */
    static JSONObject cached(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = preferences.getString(KEY_JSON, "");
        JSONObject parsed = parseAndValidate(raw);
        return parsed == null ? defaults() : parsed;
    }

    /**
     * The callback may run synchronously, before refresh returns, when throttled or already
     * running; otherwise it runs after the API call or the GET fallback finishes. The application
     * context is kept so the asynchronous work holds no Activity.
     */
    static void refresh(Context context, Callback callback) {
        Context app = context.getApplicationContext();
        SharedPreferences preferences = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Example: last attempt at 1,000,000 and now at 2,000,000 gives 1,000,000 < 1,800,000, so
        // the cached content is returned with changed=false and no request is made.
        if (refreshInFlight || now - preferences.getLong(KEY_LAST_ATTEMPT, 0L) < REFRESH_INTERVAL_MS) {
            if (callback != null) callback.onReady(cached(app), false);
            return;
        }
        refreshInFlight = true;
        // The attempt time is stored before the request, so a failed attempt still suppresses
        // retries for the full interval.
        preferences.edit().putLong(KEY_LAST_ATTEMPT, now).apply();
        JSONObject payload = new JSONObject();
        // The put calls declare a checked JSON exception; it is ignored and whatever was added is
        // sent.
        try {
            payload.put("platform", "android");
            payload.put("versionCode", 91);
            payload.put("versionName", "1.11.42-debug");
            payload.put("nonce", System.currentTimeMillis());
        } catch (Exception ignored) {
        }
        ApiClient.postMain("mobileAppContent", payload, new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // A response without a non-empty quickActions array counts as unusable and leads
                // to the GET fallback, just as an error does.
                JSONObject downloaded = normalizedDownloaded(response);
                if (downloaded != null) deliver(app, preferences, downloaded, callback);
                else refreshViaHttp(app, preferences, callback);
            }

            @Override
            public void onError(String message) {
                // Fall back to direct GET requests when the API call fails.
                refreshViaHttp(app, preferences, callback);
            }
        });
    }

    /**
     * Accepts either a wrapper that holds the content under configuration or the content itself at
     * top level; serializing and reparsing gives parseAndValidate a separate object to complete.
     */
    private static JSONObject normalizedDownloaded(JSONObject response) {
        if (response == null) return null;
        JSONObject value = response.optJSONObject("configuration");
        if (value == null) value = response;
        return parseAndValidate(value.toString());
    }

    /**
     * Tries the endpoints in order on the IO thread and stops at the first one that returns valid
     * content; the result is posted to MAIN so the flag reset and the callback happen on the main
     * thread.
     */
    private static void refreshViaHttp(Context app, SharedPreferences preferences, Callback callback) {
        IO.execute(() -> {
            JSONObject downloaded = null;
            String primary = "https://learning.example/api/index.php?action=mobileAppContent";
            String canonical = "https://learning.example/api/index.php?action=mobileAppContent";
            String legacy = "https://learning.example/legacy/api/index.php?action=mobileAppContent";
            java.util.ArrayList<String> endpoints = new java.util.ArrayList<>();
            endpoints.add(canonical);
            // The primary URL is added only when it differs from canonical, so one address is not
            // requested twice; with these values the list is canonical, then legacy.
            if (!canonical.equals(primary)) endpoints.add(primary);
            endpoints.add(legacy);
            for (String endpoint : endpoints) {
                JSONObject gotValue = fetchDirect(endpoint);
                if (gotValue != null) {
                    downloaded = gotValue;
                    break;
                }
            }
            final JSONObject finalDownloaded = downloaded;
            MAIN.post(() -> {
                if (finalDownloaded != null) deliver(app, preferences, finalDownloaded, callback);
                else {
                    // Every endpoint failed: the flag is cleared so a later refresh can try again
                    // once the interval has passed, and the callback gets the cached content with
                    // changed=false.
                    refreshInFlight = false;
                    if (callback != null) callback.onReady(cached(app), false);
                }
            });
        });
    }

    /**
     * Returns null instead of throwing on any failure (non-2xx status, empty or oversized body,
     * invalid JSON, content that fails validation), so the caller moves on to the next endpoint.
     */
    private static JSONObject fetchDirect(String baseUrl) {
        HttpURLConnection connection = null;
        try {
            // A base URL that already has a query, such as ?action=..., gets &platform=...; one
            // without a query gets ?platform=.... The live timestamp and the no-cache headers ask
            // caches along the way not to serve a stored copy.
            String query = baseUrl.contains("?") ? "&" : "?";
            URL url = new URL(ApiClient.route(baseUrl + query + "platform=android&version=91&live=" + System.currentTimeMillis()));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(8000);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("User-Agent", "DalreviaGuru/1.11.42-debug (Android; native)");
            connection.setRequestProperty("X-Dalrevia-Client", "android-native/1.11.42-debug");
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) return null;
            byte[] bytes = readLimited(connection.getInputStream());
            String body = new String(bytes, StandardCharsets.UTF_8).trim();
            if (body.isEmpty()) return null;
            JSONObject response = new JSONObject(body);
            return normalizedDownloaded(response);
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Writes the new text even when it is unchanged. The flag is cleared before the callback, so
     * the callback may call refresh() again, which is then still throttled by the stored attempt
     * time.
     */
    private static void deliver(Context app, SharedPreferences preferences, JSONObject downloaded, Callback callback) {
        String old = preferences.getString(KEY_JSON, "");
        String fresh = downloaded.toString();
        // The comparison is on serialized text, so with an empty cache the first download always
        // reports changed=true.
        boolean changed = !fresh.equals(old);
        preferences.edit().putString(KEY_JSON, fresh).apply();
        refreshInFlight = false;
        if (callback != null) callback.onReady(downloaded, changed);
    }

    private static byte[] readLimited(InputStream input) throws Exception {
        if (input == null) throw new Exception("Konten kosong.");
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int read;
            while ((read = stream.read(chunk)) >= 0) {
                output.write(chunk, 0, read);
                // The size is checked after each chunk: a body of exactly 262,144 bytes passes,
                // one of 262,145 fails, and the buffer may briefly hold up to one chunk more than
                // the limit.
                if (output.size() > MAX_RESPONSE_BYTES) throw new Exception("Konfigurasi terlalu besar.");
            }
            return output.toByteArray();
        }
    }

    /**
     * Returns null for blank text, unparseable JSON or a missing or empty quickActions array.
     * Otherwise it completes the same root object in place, so consumers can rely on portalBanners
     * with all six role keys, a banners array, portalHome and appUpdate.
     */
    private static JSONObject parseAndValidate(String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        try {
            JSONObject root = new JSONObject(raw.trim());
            JSONArray banners = root.optJSONArray("banners");
            JSONArray actions = root.optJSONArray("quickActions");
            if (actions == null || actions.length() == 0) return null;
            JSONObject portalBanners = root.optJSONObject("portalBanners");
            // Content without portalBanners is treated as the single-list form: its banners become
            // the teacher list and each other role gets an empty list.
            if (portalBanners == null) {
                portalBanners = new JSONObject();
                portalBanners.put("home", new JSONArray());
                portalBanners.put("teacher", banners == null ? new JSONArray() : banners);
                portalBanners.put("student", new JSONArray());
                portalBanners.put("school", new JSONArray());
                portalBanners.put("bk", new JSONArray());
                portalBanners.put("foundation", new JSONArray());
                root.put("portalBanners", portalBanners);
            } else {
                for (String key : new String[]{"home", "teacher", "student", "school", "bk", "foundation"}) {
                    if (portalBanners.optJSONArray(key) == null) portalBanners.put(key, new JSONArray());
                }
            }
            // banners is always reset to the teacher list, so a top-level banners array in content
            // that also has portalBanners is replaced; if teacher was missing, this is the empty
            // array just added.
            root.put("banners", portalBanners.optJSONArray("teacher"));
            // Each fallback builds a whole defaults() tree and copies out one section.
            if (root.optJSONObject("portalHome") == null) root.put("portalHome", defaults().optJSONObject("portalHome"));
            if (root.optJSONObject("appUpdate") == null) root.put("appUpdate", defaults().optJSONObject("appUpdate"));
            return root;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Built anew on each call, so no instance is shared between callers. If any put throws, the
     * partly built root is still returned.
     */
    private static JSONObject defaults() {
        JSONObject root = new JSONObject();
        JSONArray banners = new JSONArray();
        JSONArray actions = new JSONArray();
        try {
            banners.put(item("INFO", "Data sekolah selalu tersinkron", "Perubahan dari portal web tampil pada aplikasi dengan akun yang sama.", "activity", "", "#0A84FF", "#46B5FF", 8));
            banners.put(item("FITUR", "Absensi QR lebih cepat", "Scan kartu siswa atau tampilkan QR masuk dan pulang langsung dari ponsel.", "qr", "", "#123A7A", "#0A84FF", 7));
            banners.put(item("EKSKUL", "Kelola kegiatan sampai absensi", "Program, anggota, pertemuan, rekap, dan kehadiran tersimpan dalam satu alur.", "extracurricular", "", "#0F766E", "#22A98A", 6));
            actions.put(action("Ringkasan Hari Ini", "Jadwal dan progres kelas", "today", "", 0));
            actions.put(action("Kepegawaian", "Absensi, izin, slip, surat", "employee", "", 11));
            actions.put(action("Pengaturan Akademik", "Kelola kelas dan mapel", "settings", "", 4));
            actions.put(action("Pusat Bantuan", "Panduan dan layanan Dalrevia", "help", "https://learning.example/landing.html", 8));
            root.put("schemaVersion", 6);
            root.put("contentVersion", 1);
            root.put("appUpdate", new JSONObject().put("latestVersionCode", 91).put("latestVersionName", "1.11.42-debug").put("minimumVersionCode", 0).put("mode", "none").put("updateSource", "hosting").put("title", "Versi baru Dalrevia Guru tersedia").put("message", "Versi terbaru tersedia. Unduh APK resmi langsung dari hosting Dalrevia untuk melanjutkan.").put("apkUrl", "https://learning.example/apk-download.php").put("apkSha256", "").put("apkSizeBytes", 0).put("apkUpdatedAt", ""));
            root.put("portalHome", new JSONObject()
                    .put("portalCount", "4 PORTAL")
                    .put("portalTitle", "Pilih portal")
                    .put("portalSubtitle", "Masuk sesuai akun dan peranmu")
                    .put("solutionsTitle", "Solusi lainnya")
                    .put("solutionsSubtitle", "Kembangkan sistem yang pas untuk kebutuhanmu")
                    .put("footer", "Aman  •  Terhubung  •  Dibuat untuk pendidikan")
                    .put("promo", new JSONObject().put("badge", "SPESIAL KEMERDEKAAN").put("title", "Portal Guru Premium").put("price", "Rp17.000").put("subtitle", "Harga spesial terbatas di bulan Kemerdekaan.").put("button", "Ambil promo").put("url", "").put("startColor", "#CB1734").put("endColor", "#FF5664").put("imageUrl", "").put("icon", -1).put("enabled", true).put("order", 10))
                    .put("newSchoolDiscount", new JSONObject().put("badge", "SEKOLAH BARU MERINTIS").put("title", "Diskon 50% untuk Sekolah Baru").put("price", "HEMAT 50%").put("subtitle", "Khusus sekolah yang baru merintis digitalisasi dan ingin mulai lebih hemat.").put("button", "Klaim diskon").put("url", "https://wa.me/620000000000").put("startColor", "#123B72").put("endColor", "#0B7D68").put("imageUrl", "").put("icon", 4).put("enabled", true).put("order", 20))
                    .put("customService", new JSONObject().put("badge", "JASA CUSTOM").put("title", "Butuh website yang lebih spesifik?").put("subtitle", "Website sekolah, PPDB, portal BK, pembayaran, sampai APK custom.").put("button", "Konsultasi gratis").put("url", "https://wa.me/620000000000?text=Halo%20Dalrevia%2C%20saya%20ingin%20konsultasi%20gratis%20tentang%20jasa%20custom%20website%20atau%20aplikasi.").put("startColor", "#003F9E").put("endColor", "#096FCE").put("imageUrl", "").put("icon", 10).put("enabled", true).put("order", 10))
                    .put("features", new JSONObject().put("title", "Fitur Dalrevia").put("subtitle", "Lihat semua solusi").put("url", "https://site.example"))
                    .put("help", new JSONObject().put("title", "Bantuan").put("subtitle", "Panduan & dukungan").put("url", "https://learning.example/landing.html")));
            JSONObject portalBanners = new JSONObject();
            portalBanners.put("home", new JSONArray());
            portalBanners.put("teacher", banners);
            portalBanners.put("student", new JSONArray());
            portalBanners.put("school", new JSONArray());
            portalBanners.put("bk", new JSONArray());
            portalBanners.put("foundation", new JSONArray());
            root.put("portalBanners", portalBanners);
            root.put("banners", banners);
            root.put("quickActions", actions);
        } catch (Exception ignored) {
        }
        return root;
    }

    /**
     * A banner entry is a quick-action entry plus badge, gradient colors, an empty imageUrl and
     * enabled=true; as in action(), the message is stored under the key subtitle.
     */
    private static JSONObject item(String badge, String title, String message, String action, String actionUrl, String start, String end, int icon) throws Exception {
        return action(title, message, action, actionUrl, icon).put("badge", badge).put("startColor", start).put("endColor", end).put("imageUrl", "").put("enabled", true);
    }

    private static JSONObject action(String title, String message, String action, String actionUrl, int icon) throws Exception {
        return new JSONObject().put("title", title).put("subtitle", message).put("action", action).put("url", actionUrl).put("icon", icon);
    }
}
