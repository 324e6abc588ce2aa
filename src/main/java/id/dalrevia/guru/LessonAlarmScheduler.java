/*
 * Keeps one pending broadcast alarm armed for the next lesson boundary, meaning a lesson's start
 * or end, taken from the signed-in user's weekly schedule. sync, restore and reschedule normalize
 * schedule rows and save them in private SharedPreferences together with an owner key and a
 * SHA-256 fingerprint. scheduleNext then asks nextEvent for the nearest weekly boundary and hands
 * it to AlarmManager. consume takes a fired alarm's intent, checks it against the owner, its age
 * and the last delivery, and then arms the following boundary. The public entry points lock on the
 * class, so store writes and alarm arming never interleave, and cancel wipes both the alarm and
 * the store whenever the session stops qualifying.
 */
package id.dalrevia.guru;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class LessonAlarmScheduler {
    static final String ACTION_FIRE = "id.dalrevia.guru.LESSON_ALARM_FIRE";
    static final String ACTION_PRESENTED = "id.dalrevia.guru.LESSON_ALARM_PRESENTED";
    static final String ACTION_DISMISS = "id.dalrevia.guru.LESSON_ALARM_DISMISS";
    /**
     * Channel used for the lesson bell; ensureChannel creates it and deletes the channel under
     * LEGACY_CHANNEL_ID if that one still exists.
     */
    static final String CHANNEL_ID = "dalrevia_lesson_alarm_v1119";
    private static final String LEGACY_CHANNEL_ID = "dalrevia_lesson_alarm_v1117";
    /**
     * Extra keys carried on the alarm intent. EXTRA_AT holds the trigger time in epoch millis,
     * which consume uses to reject stale or repeated deliveries.
     */
    static final String EXTRA_AT = "dalrevia_lesson_alarm_at";
    static final String EXTRA_DAY = "dalrevia_lesson_alarm_day";
    static final String EXTRA_CLOCK = "dalrevia_lesson_alarm_clock";
    static final String EXTRA_START = "dalrevia_lesson_alarm_start";
    static final String EXTRA_END = "dalrevia_lesson_alarm_end";
    static final String EXTRA_ZONE = "dalrevia_lesson_alarm_zone";
    static final String EXTRA_SUBJECT = "dalrevia_lesson_alarm_subject";
    static final String EXTRA_CLASS = "dalrevia_lesson_alarm_class";
    static final String EXTRA_ENDING = "dalrevia_lesson_alarm_ending";
    static final String EXTRA_PREVIOUS = "dalrevia_lesson_alarm_previous";
    static final String EXTRA_TEST = "dalrevia_lesson_alarm_test";

    private static final String TAG = "DalreviaLessonAlarm";
    /**
     * One private preference file holds the normalized rows, owner key, fingerprint, next trigger
     * time, whether that trigger was armed exactly, and the last fired marker; cancel clears all
     * of them at once.
     */
    private static final String PREFS = "dalrevia_lesson_alarms_v1117";
    private static final String KEY_OWNER = "owner";
    private static final String KEY_FINGERPRINT = "fingerprint";
    private static final String KEY_ROWS = "rows";
    private static final String KEY_NEXT_AT = "next_at";
    private static final String KEY_NEXT_EXACT = "next_exact";
    private static final String KEY_LAST_FIRED = "last_fired";
    /**
     * Shared by scheduleNext and existingPendingIntent so the lookup matches the armed alarm;
     * REQUEST_ALARM + 1 is used for the alarm clock's show intent.
     */
    private static final int REQUEST_ALARM = 11170;
    /**
     * A trigger must lie more than 850 ms ahead to count as pending: nextWeeklyTime moves closer
     * times a week forward, and sync and restore treat a stored time inside this window as
     * expired.
     */
    private static final long MIN_LEAD_MS = 850L;

    private LessonAlarmScheduler() {}

    /**
     * Lesson alarms apply only to an existing session that is not a school admin, foundation admin
     * or isBkTeacher; every entry point cancels or returns early when this is false.
     */
    static boolean supports(SessionStore session) {
        return session != null
                && session.hasSession()
                && !session.isSchoolAdmin()
                && !session.isFoundationAdmin()
                && !session.isBkTeacher();
    }

    /**
     * Below API 31 exact alarms need no grant, so only newer systems ask AlarmManager; a missing
     * AlarmManager counts as no permission.
     */
    static boolean canScheduleExactly(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return false;
        return Build.VERSION.SDK_INT < 31 || manager.canScheduleExactAlarms();
    }

    /**
     * Before API 34 full-screen intents need no separate grant, so the check always passes there.
     */
    static boolean canUseFullScreen(Context context) {
        if (Build.VERSION.SDK_INT < 34) return true;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager != null && manager.canUseFullScreenIntent();
    }

    /**
     * True only when this package is exempt from battery optimizations; a missing PowerManager
     * counts as restricted.
     */
    static boolean batteryUnrestricted(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Parses the stored rows; an empty list or corrupt JSON both count as no schedule.
     */
    static boolean hasSchedule(Context context) {
        try {
            JSONArray rows = new JSONArray(preferences(context).getString(KEY_ROWS, "[]"));
            return rows.length() > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Channels exist only from API 26. This channel has high importance, is public on the lock
     * screen and shows a light, but plays no sound and does not vibrate.
     */
    static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Dalrevia • Bel Ganti Jam",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Bel pergantian jam pelajaran, layar penuh, dan pengingat jadwal.");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.enableLights(true);
        channel.setLightColor(Color.rgb(10, 132, 255));
        channel.enableVibration(false);
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
        if (manager.getNotificationChannel(LEGACY_CHANNEL_ID) != null) {
            manager.deleteNotificationChannel(LEGACY_CHANNEL_ID);
        }
    }

    /**
     * Applies freshly fetched academic data. A payload without a schedules key leaves the current
     * alarm as it is, while a list that yields no valid rows cancels everything.
     */
    static synchronized void sync(Context context, SessionStore session, JSONObject data) {
        Context app = context.getApplicationContext();
        if (!supports(session)) {
            cancel(app);
            return;
        }
        if (data == null || !data.has("schedules")) return;
        JSONArray raw = data.optJSONArray("schedules");
        JSONArray normalized = normalize(raw, session);
        if (normalized.length() == 0) {
            cancel(app);
            return;
        }
        SharedPreferences preferences = preferences(app);
        String owner = owner(session);
        // normalize sorts the rows, so the same schedule delivered in another order hashes to the
        // same fingerprint.
        String fingerprint = digest(owner + "|" + normalized);
        long next = preferences.getLong(KEY_NEXT_AT, 0L);
        boolean canExact = canScheduleExactly(app);
        // Skips re-arming only if all five checks hold. A new schedule or user, a trigger that is
        // past or nearly due, a changed exact-alarm permission, or a lost pending intent each
        // forces scheduleNext. For example, granting exact alarms after an inexact arm makes
        // canExact true against a stored false.
        if (fingerprint.equals(preferences.getString(KEY_FINGERPRINT, ""))
                && owner.equals(preferences.getString(KEY_OWNER, ""))
                && next > System.currentTimeMillis() + MIN_LEAD_MS
                && canExact == preferences.getBoolean(KEY_NEXT_EXACT, false)
                && existingPendingIntent(app) != null) {
            return;
        }
        // Rows are saved before arming so that consume and restore can rebuild the next alarm from
        // the store alone.
        preferences.edit()
                .putString(KEY_ROWS, normalized.toString())
                .putString(KEY_OWNER, owner)
                .putString(KEY_FINGERPRINT, fingerprint)
                .apply();
        scheduleNext(app, normalized);
    }

    /**
     * Prefers the session's cached academic data. Without it, stored rows are reused only if the
     * same owner saved them, and the alarm is re-armed only when the stored trigger is expired,
     * missing or armed under a different exact-alarm state.
     */
    static synchronized void restore(Context context) {
        Context app = context.getApplicationContext();
        SessionStore session = new SessionStore(app);
        if (!supports(session)) {
            cancel(app);
            return;
        }
        JSONObject cache = session.academicCache();
        if (cache.has("schedules")) {
            sync(app, session, cache);
            return;
        }
        SharedPreferences preferences = preferences(app);
        if (!owner(session).equals(preferences.getString(KEY_OWNER, ""))) {
            cancel(app);
            return;
        }
        JSONArray rows = storedRows(app);
        if (rows.length() == 0) {
            cancel(app);
            return;
        }
        long next = preferences.getLong(KEY_NEXT_AT, 0L);
        if (next <= System.currentTimeMillis() + MIN_LEAD_MS
                || existingPendingIntent(app) == null
                || canScheduleExactly(app) != preferences.getBoolean(KEY_NEXT_EXACT, false)) {
            scheduleNext(app, rows);
        }
    }

    /**
     * Re-arms unconditionally, falling back to stored rows when the cache yields none, and
     * rewrites the owner and fingerprint so that a later sync with the same data can skip.
     */
    static synchronized void reschedule(Context context) {
        Context app = context.getApplicationContext();
        SessionStore session = new SessionStore(app);
        if (!supports(session)) {
            cancel(app);
            return;
        }
        JSONArray rows = normalize(session.academicCache().optJSONArray("schedules"), session);
        if (rows.length() == 0) rows = storedRows(app);
        if (rows.length() == 0) {
            cancel(app);
            return;
        }
        preferences(app).edit()
                .putString(KEY_ROWS, rows.toString())
                .putString(KEY_OWNER, owner(session))
                .putString(KEY_FINGERPRINT, digest(owner(session) + "|" + rows))
                .apply();
        scheduleNext(app, rows);
    }

    /**
     * The NO_CREATE lookup returns null when nothing is armed. Otherwise the alarm is removed from
     * AlarmManager and the PendingIntent itself is cancelled.
     */
    static synchronized void cancel(Context context) {
        Context app = context.getApplicationContext();
        PendingIntent pending = existingPendingIntent(app);
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (pending != null) {
            if (manager != null) manager.cancel(pending);
            pending.cancel();
        }
        preferences(app).edit().clear().apply();
    }

    /**
     * Returns true only when a fired intent should be presented. It shares the class lock with the
     * static synchronized methods, so the nested reschedule call re-enters the lock without
     * blocking.
     */
    static boolean consume(Context context, Intent intent) {
        synchronized (LessonAlarmScheduler.class) {
            Context app = context.getApplicationContext();
            SessionStore session = new SessionStore(app);
            if (!supports(session)) {
                cancel(app);
                return false;
            }
            SharedPreferences preferences = preferences(app);
            if (!owner(session).equals(preferences.getString(KEY_OWNER, ""))) {
                cancel(app);
                return false;
            }
            long scheduledAt = intent.getLongExtra(EXTRA_AT, 0L);
            long now = System.currentTimeMillis();
            // A missing time, or one more than 20 minutes old, is treated as stale. For example, a
            // 07:00 trigger handled at 07:25 is 25 minutes late, so the schedule is rebuilt and
            // nothing is shown.
            if (scheduledAt <= 0L || now - scheduledAt > TimeUnit.MINUTES.toMillis(20)) {
                reschedule(app);
                return false;
            }
            // The owner, trigger time and clock together identify one delivery; the same intent
            // arriving twice returns false without touching the alarm.
            String marker = owner(session) + "|" + scheduledAt + "|" + intent.getStringExtra(EXTRA_CLOCK);
            if (marker.equals(preferences.getString(KEY_LAST_FIRED, ""))) return false;
            // commit writes synchronously, so the marker and the cleared trigger are stored before
            // the next arm. If scheduleNext then fails, next_at stays absent and reads as 0, so
            // the next sync or restore re-arms.
            preferences.edit()
                    .putString(KEY_LAST_FIRED, marker)
                    .remove(KEY_NEXT_AT)
                    .commit();
            // The current time is already past this boundary, so nextWeeklyTime selects the
            // following one.
            scheduleNext(app, storedRows(app));
            return true;
        }
    }

    /**
     * Builds a sample fire intent that starts now and ends 45 minutes later, using the first
     * stored row's zone, subject and class, or fixed placeholders when no rows are stored. Unlike
     * nextEvent's intent, it names only the action and no receiver class, and it carries
     * EXTRA_TEST.
     */
    static Intent testEvent(Context context) {
        JSONArray rows = storedRows(context);
        JSONObject sample = rows.optJSONObject(0);
        Calendar now = Calendar.getInstance();
        String start = new SimpleDateFormat("HH:mm", Locale.US).format(now.getTime());
        now.add(Calendar.MINUTE, 45);
        String end = new SimpleDateFormat("HH:mm", Locale.US).format(now.getTime());
        return new Intent(ACTION_FIRE)
                .putExtra(EXTRA_AT, System.currentTimeMillis())
                .putExtra(EXTRA_DAY, dayName(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)))
                .putExtra(EXTRA_CLOCK, start)
                .putExtra(EXTRA_START, start)
                .putExtra(EXTRA_END, end)
                .putExtra(EXTRA_ZONE, sample == null ? "WIB" : sample.optString("zone", "WIB"))
                .putExtra(EXTRA_SUBJECT, sample == null ? "Contoh Mata Pelajaran" : sample.optString("subject"))
                .putExtra(EXTRA_CLASS, sample == null ? "Kelas DALREVIA" : sample.optString("className"))
                .putExtra(EXTRA_ENDING, false)
                .putExtra(EXTRA_TEST, true);
    }

    /**
     * Fetches fresh academic data and blocks the calling thread until the callback runs or nine
     * seconds pass. A timeout returns silently, and a later callback still updates the cache; this
     * method itself does not re-arm the alarm.
     */
    static void refreshFromPush(Context context, SessionStore session) {
        if (!supports(session)) return;
        Context app = context.getApplicationContext();
        String initialOwner = owner(session);
        JSONObject body = new JSONObject();
        // Individual accounts send their token as firebaseToken, others as token, and the endpoint
        // is chosen by role.
        put(body, session.isIndividual() ? "firebaseToken" : "token", session.token());
        String action = session.isStudent()
                ? "studentData"
                : session.isIndividual() ? "teacherAcademicData" : "schoolEmployeeAcademicData";
        CountDownLatch latch = new CountDownLatch(1);
        ApiClient.postMain(action, body, new ApiClient.JsonCallback() {
            @Override public void onSuccess(JSONObject data) {
                try {
                    SessionStore latest = new SessionStore(app);
                    // The session is read again inside the callback, so a response is stored only
                    // if the same owner is still signed in.
                    if (supports(latest) && initialOwner.equals(owner(latest))) {
                        if (latest.isStudent()) {
                            JSONObject student = data.optJSONObject("student");
                            if (student != null) latest.updateStudent(student);
                        }
                        latest.updateAcademicCache(data);
                    }
                } finally {
                    latch.countDown();
                }
            }

            @Override public void onError(String message) {
                latch.countDown();
            }
        });
        try {
            latch.await(9, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Only one lesson alarm ever exists: the request code, receiver and action stay fixed, so
     * FLAG_UPDATE_CURRENT replaces the extras of any earlier pending intent.
     */
    private static void scheduleNext(Context context, JSONArray rows) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null || rows == null || rows.length() == 0) return;
        Intent intent = nextEvent(context, rows, System.currentTimeMillis());
        if (intent == null) return;
        PendingIntent pending = PendingIntent.getBroadcast(
                context,
                REQUEST_ALARM,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        long triggerAt = intent.getLongExtra(EXTRA_AT, 0L);
        boolean exact = canScheduleExactly(context);
        try {
            // With exact permission the alarm is set as an alarm clock whose show intent opens
            // MainActivity on the lesson schedule; without it a while-idle RTC wakeup is used,
            // which the system may deliver later.
            if (exact) {
                Intent open = new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("dalrevia_notification_destination", "lesson_schedule");
                PendingIntent showIntent = PendingIntent.getActivity(
                        context,
                        REQUEST_ALARM + 1,
                        open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                manager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAt, showIntent), pending);
            } else {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
            }
        } catch (SecurityException permissionError) {
            exact = false;
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
        } catch (RuntimeException error) {
            Log.w(TAG, "Alarm pelajaran belum dapat dijadwalkan", error);
            return;
        }
        preferences(context).edit()
                .putLong(KEY_NEXT_AT, triggerAt)
                .putBoolean(KEY_NEXT_EXACT, exact)
                .apply();
    }

    /**
     * Each row adds its start to one boundary and its end to another, keyed by day, zone and
     * clock. Back-to-back lessons therefore share a boundary: Math 07:00–07:45 and Physics
     * 07:45–08:30 produce a 07:45 boundary with starts=[Physics] and ends=[Math].
     */
    private static Intent nextEvent(Context context, JSONArray rows, long now) {
        Map<String, Boundary> boundaries = new LinkedHashMap<>();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row == null) continue;
            String day = row.optString("day");
            String zone = row.optString("zone");
            String start = row.optString("start");
            String end = row.optString("end");
            boundary(boundaries, day, zone, start).starts.add(row);
            boundary(boundaries, day, zone, end).ends.add(row);
        }

        Boundary candidate = null;
        long bestAt = Long.MAX_VALUE;
        // Iteration follows insertion order, which is normalize's sort order, and only a strictly
        // earlier time replaces the candidate. On a tie, a boundary where lessons start beats one
        // where lessons only end; this can happen across zones, since 09:00 WITA and 08:00 WIB are
        // the same instant.
        for (Boundary item : boundaries.values()) {
            long at = nextWeeklyTime(item.day, item.clock, item.zone, now);
            if (at <= 0L) continue;
            if (at < bestAt || (at == bestAt && candidate != null && candidate.starts.isEmpty() && !item.starts.isEmpty())) {
                candidate = item;
                bestAt = at;
            }
        }
        if (candidate == null) return null;
        // An end-only boundary reports its first ending lesson with EXTRA_ENDING true. A start
        // boundary reports its first starting lesson and names the lesson that ends at the same
        // time as the previous one.
        boolean ending = candidate.starts.isEmpty();
        JSONObject current = (ending ? candidate.ends : candidate.starts).get(0);
        JSONObject previous = candidate.ends.isEmpty() ? null : candidate.ends.get(0);
        Intent intent = new Intent(context, LessonAlarmReceiver.class)
                .setAction(ACTION_FIRE)
                .putExtra(EXTRA_AT, bestAt)
                .putExtra(EXTRA_DAY, candidate.day)
                .putExtra(EXTRA_CLOCK, candidate.clock)
                .putExtra(EXTRA_START, current.optString("start"))
                .putExtra(EXTRA_END, current.optString("end"))
                .putExtra(EXTRA_ZONE, candidate.zone)
                .putExtra(EXTRA_SUBJECT, current.optString("subject"))
                .putExtra(EXTRA_CLASS, current.optString("className"))
                .putExtra(EXTRA_ENDING, ending);
        if (previous != null && !ending) intent.putExtra(EXTRA_PREVIOUS, previous.optString("subject"));
        return intent;
    }

    /**
     * Gets or creates the boundary for the key, so rows that share a day, zone and clock add to
     * the same lists.
     */
    private static Boundary boundary(Map<String, Boundary> boundaries, String day, String zone, String clock) {
        String key = day + "|" + zone + "|" + clock;
        Boundary existing = boundaries.get(key);
        if (existing == null) {
            existing = new Boundary(day, zone, clock);
            boundaries.put(key, existing);
        }
        return existing;
    }

    /**
     * Computes the time in the row's own zone. Example: on Wednesday at 10:00 WIB with target
     * Senin 07:00, DAY_OF_WEEK is 4 and Monday is 2, so (2 - 4 + 7) % 7 = 5 days ahead. A same-day
     * time that is not more than MIN_LEAD_MS ahead moves one week forward. An unknown day or a
     * clock without a colon returns -1, and the caller skips it.
     */
    private static long nextWeeklyTime(String day, String clock, String zone, long now) {
        int target = dayNumber(day);
        String[] parts = clock.split(":");
        if (target < 0 || parts.length < 2) return -1L;
        Calendar calendar = Calendar.getInstance(timeZone(zone));
        calendar.setTimeInMillis(now);
        int delta = (target - calendar.get(Calendar.DAY_OF_WEEK) + 7) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, delta);
        // Clocks from normalize are already HH:mm, so parsing succeeds for those rows.
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= now + MIN_LEAD_MS) calendar.add(Calendar.DAY_OF_MONTH, 7);
        return calendar.getTimeInMillis();
    }

    /**
     * Reads each field under several alternative keys. Rows without a valid day, start or end are
     * dropped, as are rows whose end is not after their start; zero-padded HH:mm makes string
     * comparison match time order, so lessons crossing midnight are dropped too. A missing subject
     * becomes a placeholder, and a missing class falls back to the student's own class.
     */
    private static JSONArray normalize(JSONArray raw, SessionStore session) {
        List<JSONObject> rows = new ArrayList<>();
        String fallbackClass = session.isStudent() ? first(session.student(), "kelas", "className", "class") : "";
        for (int index = 0; raw != null && index < raw.length(); index++) {
            JSONObject source = raw.optJSONObject(index);
            if (source == null) continue;
            String day = canonicalDay(first(source, "dayName", "hari", "day", "weekday"));
            String start = clock(first(source, "startTime", "mulai", "start_time", "jamMulai"));
            String end = clock(first(source, "endTime", "selesai", "end_time", "jamSelesai"));
            if (day.isEmpty() || start.isEmpty() || end.isEmpty() || end.compareTo(start) <= 0) continue;
            String subject = first(source, "subjectName", "mapel", "mataPelajaran", "subject", "title");
            if (subject.isEmpty()) subject = "Mata Pelajaran";
            String className = first(source, "className", "kelas", "class");
            if (className.isEmpty()) className = fallbackClass;
            String zone = canonicalZone(first(source, "timezoneCode", "zonaWaktu", "timezone", "timeZone"));
            JSONObject row = new JSONObject();
            put(row, "day", day);
            put(row, "start", start);
            put(row, "end", end);
            put(row, "zone", zone);
            put(row, "subject", subject);
            put(row, "className", className);
            rows.add(row);
        }
        // dayNumber is a single digit from 1 to 7, so string keys order the days correctly, with
        // Minggu first; duplicate rows are kept.
        Collections.sort(rows, (left, right) -> {
            String leftKey = dayNumber(left.optString("day")) + "|" + left.optString("start")
                    + "|" + left.optString("subject") + "|" + left.optString("className");
            String rightKey = dayNumber(right.optString("day")) + "|" + right.optString("start")
                    + "|" + right.optString("subject") + "|" + right.optString("className");
            return leftKey.compareTo(rightKey);
        });
        JSONArray output = new JSONArray();
        for (JSONObject row : rows) output.put(row);
        return output;
    }

    /**
     * Combines a role prefix with the first identity field found in the profile. When none is
     * present, a SHA-256 of the session token is used instead, so the stored owner changes
     * whenever the token does.
     */
    private static String owner(SessionStore session) {
        JSONObject profile = session.isStudent() ? session.student() : session.employee();
        String identity = first(profile, "uid", "teacherUid", "academicTeacherUid", "publicUid", "id", "nis", "email");
        if (identity.isEmpty()) identity = digest(session.token());
        return (session.isStudent()
                ? "student"
                : session.isIndividual() ? "individual" : "teacher") + ":" + identity;
    }

    /**
     * Returns the first value that is non-empty after trimming and is not the literal text null in
     * any case; a null object, or no match, gives an empty string.
     */
    private static String first(JSONObject object, String... keys) {
        if (object == null) return "";
        for (String key : keys) {
            String value = object.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) return value;
        }
        return "";
    }

    /**
     * Lowercases the value and strips apostrophes and spaces, so "Jum'at" and "Jum’at" both become
     * Jumat; English day names are accepted too. Anything unrecognized gives an empty string,
     * which normalize rejects.
     */
    private static String canonicalDay(String value) {
        String text = value.toLowerCase(Locale.ROOT).replace("'", "").replace("’", "").replace(" ", "").trim();
        if (text.equals("senin") || text.equals("monday")) return "Senin";
        if (text.equals("selasa") || text.equals("tuesday")) return "Selasa";
        if (text.equals("rabu") || text.equals("wednesday")) return "Rabu";
        if (text.equals("kamis") || text.equals("thursday")) return "Kamis";
        if (text.equals("jumat") || text.equals("friday")) return "Jumat";
        if (text.equals("sabtu") || text.equals("saturday")) return "Sabtu";
        if (text.equals("minggu") || text.equals("ahad") || text.equals("sunday")) return "Minggu";
        return "";
    }

    /**
     * Maps a day name to the Calendar weekday constant, or to -1 when the day is unrecognized.
     */
    private static int dayNumber(String value) {
        switch (canonicalDay(value)) {
            case "Senin": return Calendar.MONDAY;
            case "Selasa": return Calendar.TUESDAY;
            case "Rabu": return Calendar.WEDNESDAY;
            case "Kamis": return Calendar.THURSDAY;
            case "Jumat": return Calendar.FRIDAY;
            case "Sabtu": return Calendar.SATURDAY;
            case "Minggu": return Calendar.SUNDAY;
            default: return -1;
        }
    }

    /**
     * Any value outside Monday to Saturday, including invalid ones, maps to Minggu.
     */
    private static String dayName(int calendarDay) {
        switch (calendarDay) {
            case Calendar.MONDAY: return "Senin";
            case Calendar.TUESDAY: return "Selasa";
            case Calendar.WEDNESDAY: return "Rabu";
            case Calendar.THURSDAY: return "Kamis";
            case Calendar.FRIDAY: return "Jumat";
            case Calendar.SATURDAY: return "Sabtu";
            default: return "Minggu";
        }
    }

    /**
     * Accepts a dot as separator and ignores anything after the minutes: "7.5" becomes "07:05" and
     * "07:30:00" becomes "07:30". An hour outside 0–23, a minute outside 0–59, or non-numeric
     * parts give an empty string.
     */
    private static String clock(String value) {
        String[] parts = value.trim().replace('.', ':').split(":");
        if (parts.length < 2) return "";
        try {
            int hour = Integer.parseInt(parts[0]);
            int minute = Integer.parseInt(parts[1]);
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) return "";
            return String.format(Locale.US, "%02d:%02d", hour, minute);
        } catch (NumberFormatException ignored) {
            return "";
        }
    }

    /**
     * Everything except WITA and WIT, including an empty value, is treated as WIB.
     */
    private static String canonicalZone(String value) {
        String text = value.trim().toUpperCase(Locale.ROOT);
        if ("WITA".equals(text)) return "WITA";
        if ("WIT".equals(text)) return "WIT";
        return "WIB";
    }

    /**
     * Maps WIB, WITA and WIT to the Asia/Jakarta, Asia/Makassar and Asia/Jayapura zones.
     */
    private static TimeZone timeZone(String zone) {
        if ("WITA".equals(zone)) return TimeZone.getTimeZone("Asia/Makassar");
        if ("WIT".equals(zone)) return TimeZone.getTimeZone("Asia/Jayapura");
        return TimeZone.getTimeZone("Asia/Jakarta");
    }

    /**
     * Produces 64 lowercase hex characters; if SHA-256 is unavailable, it falls back to the hex of
     * String.hashCode.
     */
    private static String digest(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder(hash.length * 2);
            for (byte item : hash) output.append(String.format(Locale.US, "%02x", item & 0xff));
            return output.toString();
        } catch (Exception ignored) {
            return Integer.toHexString(value.hashCode());
        }
    }

    /**
     * Corrupt stored JSON gives an empty array, which the callers treat as no schedule.
     */
    private static JSONArray storedRows(Context context) {
        try {
            return new JSONArray(preferences(context).getString(KEY_ROWS, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Intent matching ignores extras, so this finds the alarm armed by scheduleNext whatever it
     * carries; FLAG_NO_CREATE makes it return null instead of creating one.
     */
    private static PendingIntent existingPendingIntent(Context context) {
        Intent intent = new Intent(context, LessonAlarmReceiver.class).setAction(ACTION_FIRE);
        return PendingIntent.getBroadcast(
                context,
                REQUEST_ALARM,
                intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Stores a null value as an empty string and swallows JSON errors, so a bad key never aborts
     * normalization.
     */
    private static void put(JSONObject object, String key, Object value) {
        try { object.put(key, value == null ? "" : value); } catch (Exception ignored) {}
    }

    /**
     * One weekday clock time in one zone, with the lessons that start there and the lessons that
     * end there.
     */
    private static final class Boundary {
        final String day;
        final String zone;
        final String clock;
        final List<JSONObject> starts = new ArrayList<>();
        final List<JSONObject> ends = new ArrayList<>();

        Boundary(String day, String zone, String clock) {
            this.day = day;
            this.zone = zone;
            this.clock = clock;
        }
    }
}
