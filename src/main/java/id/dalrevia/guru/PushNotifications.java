/*
 * Posts system notifications for push items and in-app actions, keeps the notification channels
 * and device registration in step, and plays short tones with vibration. A push item goes through
 * show, which derives a key, the action URL, the page to open and the tone, then reaches
 * showSystemNotification; that method builds a MainActivity intent and posts under an id computed
 * from the key. cancelIdentity and cancelItems recompute that same id to remove a notification.
 * registerStoredToken or registerCurrentDevice lead to registerToken, and each outcome updates the
 * session's registered flag and schedules periodic sync. The only shared mutable state is the last
 * sound time and key, guarded by the class lock.
 */
package id.dalrevia.guru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;

import java.net.URI;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class PushNotifications {
    static final String ACTION_RECEIVED = "id.dalrevia.guru.NOTIFICATION_RECEIVED";
    /**
     * Intent extra key under which showSystemNotification stores the page to open, falling back to
     * "activity" when none is given.
     */
    static final String EXTRA_DESTINATION = "dalrevia_notification_destination";
    /**
     * Each channel id ends in a version suffix, and ensureChannels deletes the legacy ids listed
     * below after creating the current two.
     */
    private static final String CHANNEL_GENERAL = "dalrevia_portal_general_v5";
    private static final String CHANNEL_ATTENDANCE = "dalrevia_portal_attendance_v5";
    private static final String LEGACY_CHANNEL = "dalrevia_portal_alerts_v2";
    private static final String LEGACY_GENERAL_V3 = "dalrevia_portal_general_v3";
    private static final String LEGACY_ATTENDANCE_V3 = "dalrevia_portal_attendance_v3";
    private static final String LEGACY_GENERAL_V4 = "dalrevia_portal_general_v4";
    private static final String LEGACY_ATTENDANCE_V4 = "dalrevia_portal_attendance_v4";
    /**
     * Notification ids are this base plus abs(hash % 5000), so every posted id falls in
     * 7200..12199.
     */
    private static final int BASE_NOTIFICATION_ID = 7200;
    /**
     * Time and key of the last tone that actually played; playActionSound reads and writes both
     * only inside a lock on the class.
     */
    private static long lastActionSoundAt;
    private static String lastActionSoundKey = "";

    private PushNotifications() { }

    /**
     * Decodes the large icon at full resolution; any runtime failure gives null, and callers skip
     * the large icon when they get null.
     */
    static Bitmap brandIcon(Context context) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.dalrevia_notification_large_v1118, options);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static Uri rawSound(Context context, int resId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resId);
    }

    /**
     * Creating a channel whose id already exists leaves its sound, vibration and importance
     * unchanged, so this can run before every post; new sound settings need a new channel id.
     */
    static void ensureChannels(Context context) {
        // Channels exist only from API 26; older devices get sound and vibration per notification
        // in showSystemNotification instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        AudioAttributes audio = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        NotificationChannel general = new NotificationChannel(
                CHANNEL_GENERAL,
                "Dalrevia • Umum",
                NotificationManager.IMPORTANCE_HIGH);
        general.setDescription("Pemberitahuan yang masuk ke lonceng Dalrevia, termasuk tugas, nilai, jadwal, rapor, dan pengumuman.");
        general.enableLights(true);
        general.setLightColor(Color.rgb(10, 132, 255));
        general.enableVibration(true);
        // Pattern is wait 0 ms, vibrate 80, pause 45, vibrate 90; showSystemNotification repeats
        // it for the pre-channel path.
        general.setVibrationPattern(new long[]{0, 80, 45, 90});
        general.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        general.setSound(rawSound(context, R.raw.notifikasi_umum_v79), audio);
        manager.createNotificationChannel(general);

        NotificationChannel attendance = new NotificationChannel(
                CHANNEL_ATTENDANCE,
                "Dalrevia • Absensi",
                NotificationManager.IMPORTANCE_HIGH);
        attendance.setDescription("Absensi, scan QR, kehadiran siswa, dan kehadiran pegawai.");
        attendance.enableLights(true);
        attendance.setLightColor(Color.rgb(25, 166, 106));
        attendance.enableVibration(true);
        attendance.setVibrationPattern(new long[]{0, 70, 35, 90});
        attendance.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        attendance.setSound(rawSound(context, R.raw.notifikasi_absen_v82), audio);
        manager.createNotificationChannel(attendance);

        // Each legacy channel is deleted only if it still exists, so repeat calls do nothing.
        if (manager.getNotificationChannel(LEGACY_CHANNEL) != null) manager.deleteNotificationChannel(LEGACY_CHANNEL);
        if (manager.getNotificationChannel(LEGACY_GENERAL_V3) != null) manager.deleteNotificationChannel(LEGACY_GENERAL_V3);
        if (manager.getNotificationChannel(LEGACY_ATTENDANCE_V3) != null) manager.deleteNotificationChannel(LEGACY_ATTENDANCE_V3);
        if (manager.getNotificationChannel(LEGACY_GENERAL_V4) != null) manager.deleteNotificationChannel(LEGACY_GENERAL_V4);
        if (manager.getNotificationChannel(LEGACY_ATTENDANCE_V4) != null) manager.deleteNotificationChannel(LEGACY_ATTENDANCE_V4);
    }

    /**
     * Below API 33 there is no runtime notification permission, so the check passes.
     */
    static boolean permissionGranted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requires both the runtime permission and the user's app-level notification switch; a missing
     * NotificationManager counts as disabled.
     */
    static boolean enabled(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return permissionGranted(context) && manager != null && manager.areNotificationsEnabled();
    }

    /**
     * Only builds the intent for the app's notification settings page; the caller must start it.
     */
    static Intent settingsIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        return intent;
    }

    /**
     * Skipped for a null session, BK teachers, signed-out sessions or when messaging is not
     * configured. The token arrives asynchronously, and every outcome still schedules periodic
     * sync so updates keep flowing without push.
     */
    static void registerCurrentDevice(Context context, SessionStore session) {
        if (session == null || session.isBkTeacher()) return;
        if (!session.hasSession() || !DalreviaFirebase.messagingConfigured()) return;
        try {
            DalreviaFirebase.ensure(context);
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> {
                        // A token shorter than 20 characters after trimming is treated as no token
                        // and marks the device unregistered.
                        if (token != null && token.trim().length() >= 20) {
                            session.setFcmToken(token);
                            registerToken(context, session, token);
                        } else {
                            session.setFcmRegistered(false);
                            RealtimeSyncJobService.schedulePeriodic(context);
                        }
                    })
                    .addOnFailureListener(error -> {
                        session.setFcmRegistered(false);
                        RealtimeSyncJobService.schedulePeriodic(context);
                    });
        } catch (Exception ignored) { }
    }

    /**
     * Reuses the stored token when there is one; an empty stored token falls back to fetching a
     * fresh one.
     */
    static void registerStoredToken(Context context, SessionStore session) {
        if (session == null || session.isBkTeacher()) return;
        if (!session.hasSession()) return;
        String token = session.fcmToken();
        if (token.isEmpty()) {
            registerCurrentDevice(context, session);
        } else {
            registerToken(context, session, token);
        }
    }

    /**
     * Sends the session and FCM token to the androidRegisterDevice endpoint; the registered flag
     * follows the server's answer, and sync is scheduled either way.
     */
    private static void registerToken(Context context, SessionStore session, String token) {
        JSONObject body = new JSONObject();
        // The checks run in order, so a session that is both student and school admin reports
        // "student"; anything matching none reports "teacher".
        put(body, "portal", session.isStudent() ? "student" : session.isFoundationAdmin() ? "foundation" : session.isSchoolAdmin() ? "school" : "teacher");
        put(body, "sessionType", session.isIndividual() ? "firebase" : "token");
        put(body, "sessionToken", session.token());
        put(body, "fcmToken", token);
        put(body, "appPackage", "id.dalrevia.guru");
        // Joins trimmed manufacturer and model, then trims again so a null model leaves no
        // trailing space, e.g. "Pixel " plus null gives "Pixel".
        put(body, "deviceName", ((Build.MANUFACTURER == null ? "Android" : Build.MANUFACTURER.trim()) + " " + (Build.MODEL == null ? "" : Build.MODEL.trim())).trim());
        ApiClient.postMain("androidRegisterDevice", body, new ApiClient.JsonCallback() {
            @Override public void onSuccess(JSONObject response) {
                session.setFcmRegistered(true);
                RealtimeSyncJobService.schedulePeriodic(context);
            }
            @Override public void onError(String message) {
                session.setFcmRegistered(false);
                RealtimeSyncJobService.schedulePeriodic(context);
            }
        });
    }

    /**
     * BK teachers never registered, so only the flag is cleared. With no stored token nothing is
     * sent and the flag stays as it was.
     */
    static void unregisterCurrentDevice(Context context, SessionStore session) {
        if (session == null) return;
        if (session.isBkTeacher()) {
            session.setFcmRegistered(false);
            return;
        }
        String token = session.fcmToken();
        if (token.isEmpty()) return;
        JSONObject body = new JSONObject();
        put(body, "portal", session.isStudent() ? "student" : session.isFoundationAdmin() ? "foundation" : session.isSchoolAdmin() ? "school" : "teacher");
        put(body, "fcmToken", token);
        // Fire and forget: both callbacks ignore the result.
        ApiClient.postMain("androidUnregisterDevice", body, new ApiClient.JsonCallback() {
            @Override public void onSuccess(JSONObject response) { }
            @Override public void onError(String message) { }
        });
        // Cleared right away, before the server answers, and cleared even if the request fails.
        session.setFcmRegistered(false);
    }

    /**
     * Entry point for one push item. It needs permission and a non-null item, and drops items the
     * session marks as dismissed.
     */
    static void show(Context context, JSONObject item, Bitmap bitmap) {
        if (!permissionGranted(context) || item == null) return;
        SessionStore session = new SessionStore(context);
        if (session.notificationDismissed(item)) return;
        String title = item.optString("title", "Portal Dalrevia");
        // Message falls back to "body" and then to a default text.
        String message = item.optString("message", item.optString("body", "Ada informasi baru untuk Anda."));
        String key = notificationKey(item);
        // Tone choice looks at title, message and type together.
        boolean attendance = useAttendanceTone(context, title + " " + message + " " + item.optString("type"));
        String actionUrl = actionUrl(item);
        String destination = destinationFor(item);
        showSystemNotification(context, title, message, key, actionUrl, destination, bitmap, attendance, item);
    }

    /**
     * Each call gets a key built from the current time and the message hash, so repeated actions
     * post separate notifications. Without the runtime permission it only plays the tone. With the
     * permission but app notifications switched off, showSystemNotification returns early and
     * nothing plays.
     */
    static void showAction(Context context, String title, String message, boolean attendance) {
        String key = "action:" + System.currentTimeMillis() + ":" + message.hashCode();
        if (permissionGranted(context)) {
            showSystemNotification(context, title, message, key, "", "activity", null, attendance, null);
        } else {
            playActionSound(context, message, attendance);
        }
    }

    /**
     * Tone is chosen from the message text alone.
     */
    static void playActionSound(Context context, String message) {
        playActionSound(context, message, useAttendanceTone(context, message));
    }

    /**
     * Throttles tones: the same key within 650 ms is skipped, and any tone within 420 ms of the
     * last one is skipped. From a play at t=0, the same key at t=600 is dropped, a different key
     * at t=300 is dropped, a different key at t=500 plays, and the same key at t=700 plays.
     */
    static void playActionSound(Context context, String message, boolean attendance) {
        if (context == null) return;
        // String.valueOf turns a null message into "null", so the key is never null; lowercasing
        // makes case-only differences count as the same key.
        String key = (attendance ? "attendance:" : "general:") + String.valueOf(message).toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        synchronized (PushNotifications.class) {
            if (now - lastActionSoundAt < 650L && key.equals(lastActionSoundKey)) return;
            if (now - lastActionSoundAt < 420L) return;
            // Time and key are updated only when a tone really plays, so skipped calls do not
            // extend the quiet window.
            lastActionSoundAt = now;
            lastActionSoundKey = key;
        }
        int resource = attendance ? R.raw.notifikasi_absen_v82 : R.raw.notifikasi_umum_v79;
        try {
            // MediaPlayer.create returns null when the resource cannot be prepared, and the null
            // check covers that. The application context keeps the player from holding an
            // activity.
            MediaPlayer player = MediaPlayer.create(context.getApplicationContext(), resource);
            if (player != null) {
                // Players are released on completion or error so none stay open.
                player.setOnCompletionListener(MediaPlayer::release);
                player.setOnErrorListener((media, what, extra) -> { media.release(); return true; });
                player.start();
            }
        } catch (RuntimeException ignored) { }
        // Vibration runs even when the player could not be created.
        vibrate(context, attendance);
    }

    /**
     * Plays the attendance tone with no throttling and no vibration, unlike playActionSound.
     */
    static void playAttendanceFeedback(Context context) {
        if (context == null) return;
        try {
            MediaPlayer player = MediaPlayer.create(
                    context.getApplicationContext(),
                    R.raw.notifikasi_absen_v82);
            if (player != null) {
                player.setOnCompletionListener(MediaPlayer::release);
                player.setOnErrorListener((media, what, extra) -> {
                    media.release();
                    return true;
                });
                player.start();
            }
        } catch (RuntimeException ignored) { }
    }

    /**
     * Negative markers are checked first, so a message holding both kinds is not positive, e.g.
     * "tidak berhasil" returns false. A null or empty message returns false.
     */
    static boolean isPositiveAction(String message) {
        String value = message == null ? "" : message.toLowerCase(Locale.ROOT);
        if (value.contains("gagal") || value.contains("belum dapat") || value.contains("tidak ") || value.contains("dibatalkan")) {
            return false;
        }
        return value.contains("berhasil") || value.contains("tersimpan") || value.contains("tercatat")
                || value.contains("tersinkron") || value.contains("terkonfirmasi") || value.contains("disimpan")
                || value.contains("diperbarui") || value.contains("ditambahkan") || value.contains("dikirim")
                || value.contains("disetujui") || value.contains("aktif");
    }

    /**
     * The attendance tone goes only to student sessions; for any other session, matching text
     * still gets the general tone.
     */
    private static boolean useAttendanceTone(Context context, String text) {
        String value = text == null ? "" : text.toLowerCase(Locale.ROOT);
        boolean attendance = value.contains("absen") || value.contains("absensi") || value.contains("kehadiran") || value.contains("scan");
        if (!attendance) return false;
        SessionStore session = new SessionStore(context.getApplicationContext());
        return session.isStudent();
    }

    /**
     * Returns an absolute https URL or "". Blank input and the literal text "null" give "".
     */
    static String contentUrl(String source) {
        if (source == null || source.trim().isEmpty() || "null".equalsIgnoreCase(source.trim())) return "";
        try {
            // Unescapes "&amp;" and encodes spaces before parsing, since a raw space makes
            // java.net.URI throw.
            String value = source.trim().replace("&amp;", "&").replace(" ", "%20");
            // Relative input resolves against the fixed https base, e.g. "/img/a b.png" becomes
            // that host plus "/img/a%20b.png"; absolute input keeps its own scheme and host.
            URI resolved = new URI("https://app-host.example/").resolve(value);
            // Rejects any non-https result, for example an absolute http URL, and also anything
            // without a host or with user info.
            if (!"https".equalsIgnoreCase(resolved.getScheme())) return "";
            if (resolved.getHost() == null || resolved.getUserInfo() != null) return "";
            return resolved.toASCIIString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Tries the keys in order and returns the first that gives a valid https URL, so an invalid
     * "imageUrl" falls through to "image_url".
     */
    static String imageUrl(JSONObject item) {
        if (item == null) return "";
        for (String key : new String[]{"imageUrl", "image_url", "image"}) {
            // The isNull guard stops a JSON null from becoming the text "null".
            String value = contentUrl(item.isNull(key) ? "" : item.optString(key));
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * A null context, a missing manager or an empty normalized identity cancels nothing.
     */
    static void cancelIdentity(Context context, String value) {
        if (context == null) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Cancels both the normalized identity and its older "global-" form.
        String identity = SessionStore.normalizeNotificationIdentity(value);
        if (identity.isEmpty()) return;
        // Same id formula as showSystemNotification. Taking % 5000 before Math.abs keeps the value
        // in -4999..4999, so abs never overflows; a hash of -12345 gives 2345, so the id is 9545.
        manager.cancel(Math.abs(identity.hashCode() % 5000) + BASE_NOTIFICATION_ID);
        String legacyIdentity = identity.replaceFirst("^global:", "global-");
        manager.cancel(Math.abs(legacyIdentity.hashCode() % 5000) + BASE_NOTIFICATION_ID);
    }

    /**
     * A null array and entries that are not objects are skipped.
     */
    static void cancelItems(Context context, JSONArray items) {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) cancelIdentity(context, notificationKey(item));
        }
    }

    /**
     * Returns the first non-empty field from the listed keys, trimmed but not validated; it may be
     * relative, absolute or any scheme.
     */
    static String actionUrl(JSONObject item) {
        if (item == null) return "";
        for (String key : new String[]{"actionUrl", "sourceUrl", "notificationUrl", "url", "link", "webUrl", "path"}) {
            String value = item.isNull(key) ? "" : item.optString(key).trim();
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * Picks the in-app page a notification opens: explicit fields first,
     * then the action URL, then keywords in the notification text.
     */
    static String destinationFor(JSONObject item) {
        // A null item opens the activity page.
        if (item == null) return "activity";
        String title = item.optString("title", "Portal Dalrevia");
        String message = item.optString("message", item.optString("body", "Ada informasi baru untuk Anda."));
        String action = actionUrl(item);
        // An explicit field wins and is returned as given, without checking that such a page
        // exists.
        for (String key : new String[]{"destination", "notificationDestination", "notificationPage", "screen", "route", "page"}) {
            String value = item.isNull(key) ? "" : item.optString(key).trim();
            if (!value.isEmpty()) return value;
        }
        // A lesson-schedule sync item goes to the schedule page before the URL and keywords are
        // checked.
        if ("lesson_schedule".equalsIgnoreCase(item.optString("syncType"))) return "schedule";
        // A query parameter or fragment in the action URL comes next.
        String fromUrl = destinationFromUrl(action);
        if (!fromUrl.isEmpty()) return fromUrl;

        String normalizedAction = action == null ? "" : action.trim();
        String lowerAction = normalizedAction.toLowerCase(Locale.ROOT);
        // The lowercased action URL is searched as well, so a path segment such as "nilai" can
        // pick the page.
        String source = (title + " " + message + " " + item.optString("type") + " " + lowerAction)
                .toLowerCase(Locale.ROOT);

        // The first match in this chain wins, so text naming both a schedule and grades goes to
        // "schedule".
        if (source.contains("jadwal") || source.contains("schedule") || source.contains("ganti jam")) return "schedule";
        if (source.contains("rapor") || source.contains("report card") || source.contains("reportcard")) return "reports";
        if (source.contains("materi") || source.contains("material")) return "materials";
        if (source.contains("nilai") || source.contains("grade")) return "grades";
        // "surat tugas" alone does not count as a task; such text falls through to the "surat"
        // check and goes to "letters".
        if ((source.contains("tugas") && !source.contains("surat tugas")) || source.contains("assignment") || source.contains("task")) return "tasks";
        if (source.contains("absen") || source.contains("absensi") || source.contains("kehadiran")
                || source.contains("attendance") || source.contains("scan qr")) return "attendance";
        if (source.contains("ekstrakurikuler") || source.contains("extracurricular")) return "extracurricular";
        if (source.contains("pengumuman") || source.contains("announcement") || source.contains("informasi kelas")
                || source.contains("informasi sekolah")) return "announcements";
        if (source.contains("izin") || source.contains("cuti") || source.contains("leave")) return "leave";
        if (source.contains("penggajian") || source.contains("gaji") || source.contains("slip") || source.contains("payroll")) return "payroll";
        if (source.contains("pengadaan") || source.contains("sarpras") || source.contains("procurement")) return "procurement";
        if (source.contains("rekrut") || source.contains("recruitment")) return "recruitment";
        if (source.contains("surat") || source.contains("letter")) return "letters";
        if (source.contains("pegawai") || source.contains("karyawan") || source.contains("employee")) return "employees";
        if (source.contains("langganan") || source.contains("premium") || source.contains("subscription")) return "subscription";
        if (source.contains("profil") || source.contains("profile")) return "profile";

        // Every remaining link, portal landing page or not, opens the activity page.
        boolean onlyLanding = normalizedAction.matches(
                "^/(portal-guru|portal-siswa|portal-adminsekolah|portal-yayasan)/?$");
        if (normalizedAction.startsWith("https://")
                || (normalizedAction.startsWith("/") && !onlyLanding)) return "activity";
        return "activity";
    }

    /**
     * Reads the page from the first non-blank query parameter among the keys, then from the
     * fragment. Opaque URIs such as "mailto:" make getQueryParameter throw, which is caught and
     * gives "".
     */
    private static String destinationFromUrl(String value) {
        if (value == null || value.trim().isEmpty()) return "";
        try {
            Uri uri = Uri.parse(value.trim());
            for (String key : new String[]{"notificationPage", "destination", "page", "screen", "menu", "section", "view", "tab"}) {
                String candidate = uri.getQueryParameter(key);
                if (candidate != null && !candidate.trim().isEmpty()) return candidate.trim();
            }
            String fragment = uri.getFragment();
            // A fragment with "=" looks like key=value data and is ignored; "#grades" gives
            // "grades".
            if (fragment != null && !fragment.trim().isEmpty() && !fragment.contains("=")) return fragment.trim();
        } catch (RuntimeException ignored) { }
        return "";
    }

    /**
     * Prefers the session-defined identity so cancelIdentity can find the notification again;
     * otherwise it falls back to content.
     */
    private static String notificationKey(JSONObject item) {
        String identity = SessionStore.notificationIdentity(item);
        if (!identity.isEmpty()) return identity;

        String title = item.optString("title").trim();
        String createdAt = item.optString("createdAt", item.optString("publishedAt")).trim();
        String message = item.optString("message", item.optString("body")).trim();
        // The fallback key is a hash of title, date and message, so a resend of the same content
        // maps to the same notification. An item with none of them is keyed by the current time.
        String content = title + "|" + createdAt + "|" + message;
        // Emptiness is tested on the plain concatenation, but the hash uses the "|"-separated
        // form. Title "A", no date and message "B" hash "A||B" into "push:" plus hex.
        return (title + createdAt + message).isEmpty() ? "push:" + System.currentTimeMillis() : "push:" + Integer.toHexString(content.hashCode());
    }

    private static void showSystemNotification(
            Context context,
            String title,
            String message,
            String key,
            String actionUrl,
            String destination,
            Bitmap bitmap,
            boolean attendance,
            JSONObject item) {
        // Returns without posting when permission or the app switch is off; this check also
        // ensures channels exist before the channel id is used.
        if (!enabled(context)) return;
        ensureChannels(context);
        String channelId = attendance ? CHANNEL_ATTENDANCE : CHANNEL_GENERAL;
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A blank destination becomes "activity", so the activity always gets a page.
        intent.putExtra(EXTRA_DESTINATION, destination == null || destination.trim().isEmpty() ? "activity" : destination.trim());
        intent.putExtra("eventId", key);
        // The raw item is attached only below 48000 characters, keeping the intent well under the
        // Binder transaction size limit.
        if (item != null && item.toString().length() < 48000) intent.putExtra("notificationItem", item.toString());
        if (actionUrl != null && !actionUrl.trim().isEmpty()) intent.putExtra("notificationActionUrl", actionUrl);
        // Request code from the key hash with FLAG_UPDATE_CURRENT: a repost with the same key
        // replaces the extras. FLAG_IMMUTABLE is required from API 31.
        PendingIntent pending = PendingIntent.getActivity(context, key.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_notification_dalrevia_portal_v1118)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setCategory(attendance ? Notification.CATEGORY_STATUS : Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setColor(attendance ? Color.rgb(25, 166, 106) : Color.rgb(10, 132, 255))
                .setPriority(Notification.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);
        // The large icon is always the brand logo; a pushed picture only shows through the
        // expanded style below.
        Bitmap logo = brandIcon(context);
        if (logo != null) builder.setLargeIcon(logo);
        // Before API 26 there are no channels, so sound and vibration are set here with the same
        // patterns as the channels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Uri sound = rawSound(context, attendance ? R.raw.notifikasi_absen_v82 : R.raw.notifikasi_umum_v79);
            builder.setSound(sound);
            builder.setVibrate(attendance ? new long[]{0, 70, 35, 90} : new long[]{0, 80, 45, 90});
        }
        // Without a picture the full message shows expanded; with one, the message becomes the
        // picture's summary.
        if (bitmap == null) {
            builder.setStyle(new Notification.BigTextStyle().bigText(message));
        } else {
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap).setSummaryText(message));
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            ScreenWakeController.wakeForNotification(context);
            // The id comes from the key, so the same key replaces the earlier notification, and
            // setOnlyAlertOnce keeps that update silent.
            manager.notify(BASE_NOTIFICATION_ID + Math.abs(key.hashCode() % 5000), builder.build());
        }
    }

    /**
     * The attendance pattern pulses twice; general is one 70 ms pulse. Errors, such as a missing
     * vibrate permission, are swallowed.
     */
    private static void vibrate(Context context, boolean attendance) {
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            long[] pattern = attendance ? new long[]{0, 70, 35, 90} : new long[]{0, 70};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index -1 plays the waveform once.
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                vibrator.vibrate(pattern, -1);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Swallows JSON errors, so a value the JSON object rejects is simply left out of the body.
     */
    private static void put(JSONObject object, String key, Object value) {
        try { object.put(key, value); } catch (Exception ignored) { }
    }
}
