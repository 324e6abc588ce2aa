/*
 * Plays a lesson-change bell as a foreground service. A start command with the ring action resets
 * state, goes foreground with an ongoing alarm notification, takes wake locks, starts a repeating
 * vibration, broadcasts the event inside the app and plays a raw bell sound three times.
 * finishRinging ends a ring, reached by the third completion, a player error, a setup failure or a
 * delayed safety runnable. It releases every playback resource and swaps the ongoing notification
 * for a dismissible reminder under the same id. The static helpers let other components start a
 * test ring, stop the service or post a reminder without a running service.
 */
package id.dalrevia.guru;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.content.ContextCompat;

public final class LessonAlarmService extends Service {
    static final String ACTION_RING = "id.dalrevia.guru.LESSON_ALARM_RING";
    /**
     * The ringing notification and the later reminder share this id, so the reminder replaces the
     * ringing one and dismiss cancels whichever is shown; the three PendingIntents in
     * buildNotification use this value plus 1, 2 and 3 as request codes.
     */
    static final int NOTIFICATION_ID = 11171;

    private static final int RING_COUNT = 3;
    /**
     * Timings in milliseconds, starting with a zero-length pause; vibrate passes repeat index 0,
     * so the whole pattern loops until cleanupPlayback cancels it.
     */
    private static final long[] VIBRATION = new long[]{0, 420, 200, 420, 680};

    /**
     * Holds the safety-stop runnable on the main looper, so the timeout and finishRinging run on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Does nothing on focus changes; it exists because requestAudioFocus and abandonAudioFocus
     * pair up through the same listener instance.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = focus -> {};

    private MediaPlayer player;
    private Vibrator vibrator;
    private AudioManager audio;
    private PowerManager.WakeLock wakeLock;
    private PowerManager.WakeLock screenWakeLock;
    /**
     * Copy of the starting intent, kept so the closing reminder shows the same event extras.
     */
    private Intent currentEvent;
    private Runnable safetyStop;
    private int completedRings;
    /**
     * Makes finishRinging run once per ring even if completion, error and safety timeout all fire;
     * each new start command clears it.
     */
    private boolean completing;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other intent, including a null one, only stops this start id.
        if (intent == null || !ACTION_RING.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // A new ring arriving while one plays first tears down the old player, vibration, focus
        // and wake locks, so the fields can be reused.
        cleanupPlayback();
        currentEvent = new Intent(intent);
        completedRings = 0;
        completing = false;
        LessonAlarmScheduler.ensureChannel(this);

        Notification notification = buildNotification(this, currentEvent, true);
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        // These steps run only after startForeground, so the notification is already shown while
        // the bell starts.
        acquireWakeLocks();
        vibrate();
        notifyForegroundActivity();
        playBellThreeTimes();
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        cleanupPlayback();
        super.onDestroy();
    }

    /**
     * startForegroundService obliges the service to call startForeground soon, which
     * onStartCommand does on its first ring path.
     */
    static void ringTest(Context context) {
        Intent intent = new Intent(context, LessonAlarmService.class)
                .setAction(ACTION_RING)
                .putExtras(LessonAlarmScheduler.testEvent(context));
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * A failing stopService is ignored so the cancel still runs; cancelling NOTIFICATION_ID also
     * removes a reminder posted by postReminder.
     */
    static void dismiss(Context context) {
        try {
            context.stopService(new Intent(context, LessonAlarmService.class));
        } catch (RuntimeException ignored) {
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(NOTIFICATION_ID);
    }

    /**
     * Sends the same dismiss action as the notification's stop button and delete intent.
     */
    static void requestDismiss(Context context) {
        Intent dismiss = new Intent(context, LessonAlarmReceiver.class)
                .setAction("id.dalrevia.guru.LESSON_ALARM_DISMISS");
        context.sendBroadcast(dismiss);
    }

    /**
     * Nothing is posted without notification permission or a NotificationManager, and a failing
     * notify is only logged.
     */
    static void postReminder(Context context, Intent event, boolean ongoing) {
        if (!PushNotifications.permissionGranted(context)) return;
        LessonAlarmScheduler.ensureChannel(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        try {
            manager.notify(NOTIFICATION_ID, buildNotification(context, event, ongoing));
        } catch (RuntimeException error) {
            Log.w("DalreviaLessonAlarm", "Notifikasi pengingat belum dapat ditampilkan", error);
        }
    }

    /**
     * The broadcast is limited to this app's package and carries the event extras.
     */
    private void notifyForegroundActivity() {
        Intent visible = new Intent("id.dalrevia.guru.LESSON_ALARM_PRESENTED")
                .setPackage(getPackageName())
                .putExtras(currentEvent);
        sendBroadcast(visible);
    }

    /**
     * The partial wake lock is not reference-counted and times out after 90 s, the same cap as the
     * safety stop. A failure is only logged, so the bell still plays.
     */
    private void acquireWakeLocks() {
        try {
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            if (power == null) return;
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "dalrevia:lesson-alarm-v1119");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(90_000L);
            screenWakeLock = ScreenWakeController.wakeForAlarm(this);
        } catch (RuntimeException error) {
            Log.w("DalreviaLessonAlarm", "Wake lock tidak tersedia", error);
        }
    }

    private void vibrate() {
        try {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= 26) {
                vibrator.vibrate(VibrationEffect.createWaveform(VIBRATION, 0));
            } else {
                vibrator.vibrate(VIBRATION, 0);
            }
        } catch (RuntimeException ignored) {
            // Getaran adalah tambahan; kegagalannya tidak boleh mencegah bel berbunyi.
        }
    }

    /**
     * Any exception during setup reaches the catch, which calls finishRinging so the service does
     * not stay in the foreground.
     */
    private void playBellThreeTimes() {
        try {
            audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audio != null) audio.requestAudioFocus(focusListener,
                    AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            MediaPlayer next = new MediaPlayer();
            next.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            next.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            // try-with-resources closes the descriptor once setDataSource has read it.
            try (AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.ganti_pelajaran_v11113)) {
                if (file == null) throw new IllegalStateException("Berkas bel tidak tersedia");
                next.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            }
            next.setLooping(false);
            // Looping is off because repeats are counted in onBellCompleted.
            next.setOnCompletionListener(this::onBellCompleted);
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            next.setOnErrorListener((unused, what, extra) -> {
                finishRinging();
                return true;
            });
            next.prepare();
            player = next;

            // getDuration can be negative when unknown, hence the 1 s floor. Example: a 4 s bell
            // gives 4 000 × 3 + 7 000 = 19 s before the safety stop; a 30 s bell gives 97 s,
            // capped to 90 s.
            long duration = Math.max(1_000L, next.getDuration());
            safetyStop = this::finishRinging;
            handler.postDelayed(safetyStop, Math.min(90_000L, duration * RING_COUNT + 7_000L));
            next.start();
        } catch (Exception error) {
            Log.w("DalreviaLessonAlarm", "Nada bel tidak dapat diputar", error);
            finishRinging();
        }
    }

    /**
     * Completions 1 and 2 rewind and replay, and the third ends the ring, so the bell sounds three
     * times in all.
     */
    private void onBellCompleted(MediaPlayer completed) {
        completedRings += 1;
        if (completedRings >= RING_COUNT) {
            finishRinging();
            return;
        }
        try {
            completed.seekTo(0);
            completed.start();
        } catch (RuntimeException error) {
            finishRinging();
        }
    }

    /**
     * The event copy is taken before cleanup. stopForeground removes the ringing notification,
     * then the reminder reposts under the same id as non-ongoing. stopSelf without an id stops the
     * service whatever starts are pending.
     */
    private void finishRinging() {
        if (completing) return;
        completing = true;
        Intent reminder = currentEvent == null ? null : new Intent(currentEvent);

        cleanupPlayback();
        stopForeground(STOP_FOREGROUND_REMOVE);
        if (reminder != null) postReminder(this, reminder, false);
        stopSelf();
    }

    /**
     * Each resource is released in its own try and its field nulled, so a later call from
     * finishRinging, onStartCommand or onDestroy skips what is already gone.
     */
    private void cleanupPlayback() {
        if (safetyStop != null) handler.removeCallbacks(safetyStop);
        safetyStop = null;
        if (player != null) {
            try { player.stop(); } catch (RuntimeException ignored) {}
            try { player.release(); } catch (RuntimeException ignored) {}
            player = null;
        }
        if (vibrator != null) {
            try { vibrator.cancel(); } catch (RuntimeException ignored) {}
            vibrator = null;
        }
        if (audio != null) {
            try { audio.abandonAudioFocus(focusListener); } catch (RuntimeException ignored) {}
            audio = null;
        }
        if (wakeLock != null) {
            try { if (wakeLock.isHeld()) wakeLock.release(); } catch (RuntimeException ignored) {}
            wakeLock = null;
        }
        ScreenWakeController.release(screenWakeLock);
        screenWakeLock = null;
    }

    /**
     * With activeRing the notification is ongoing, its tap and full-screen intent open
     * LessonAlarmActivity, and its button sends dismiss. Without it, it auto-cancels and its tap
     * and button open MainActivity at the lesson schedule. A swipe always sends dismiss.
     */
    private static Notification buildNotification(Context context, Intent event, boolean activeRing) {
        boolean ending = event.getBooleanExtra("dalrevia_lesson_alarm_ending", false);
        boolean test = event.getBooleanExtra("dalrevia_lesson_alarm_test", false);
        String subject = text(event, "dalrevia_lesson_alarm_subject", "Mata Pelajaran");
        String className = text(event, "dalrevia_lesson_alarm_class", "");
        String clock = text(event, "dalrevia_lesson_alarm_clock", "--:--");
        String zone = text(event, "dalrevia_lesson_alarm_zone", "WIB");
        String title = test ? "Tes Bel Ganti Jam Pelajaran"
                : ending ? "Jam Pelajaran Selesai" : "Ganti Jam Pelajaran";
        // Example: subject "Matematika", class "7A", clock "07:30", zone "WIB", not ending gives
        // "Sekarang: Matematika • 7A • 07:30 WIB"; an empty class drops the middle part.
        String body = (ending ? "Selesai: " : "Sekarang: ") + subject
                + (className.isEmpty() ? "" : " • " + className) + " • "
                + clock + " " + zone;

        Intent screen = new Intent(context, LessonAlarmActivity.class)
                .putExtras(event)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent fullScreen;
        // On API 35 and later the creator must opt in to background activity starts for the
        // full-screen intent to launch the activity.
        if (Build.VERSION.SDK_INT >= 35) {
            ActivityOptions options = ActivityOptions.makeBasic();
            options.setPendingIntentCreatorBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
            fullScreen = PendingIntent.getActivity(context, NOTIFICATION_ID + 1, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
                    options.toBundle());
        } else {
            fullScreen = PendingIntent.getActivity(context, NOTIFICATION_ID + 1, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("dalrevia_notification_destination", "lesson_schedule");
        PendingIntent openIntent = PendingIntent.getActivity(context, NOTIFICATION_ID + 2, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent stop = new Intent(context, LessonAlarmReceiver.class)
                .setAction("id.dalrevia.guru.LESSON_ALARM_DISMISS");
        PendingIntent stopIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ID + 3, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // From API 26 the notification must name a channel; ensureChannel is called before this
        // builder is used.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, "dalrevia_lesson_alarm_v1119")
                : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_notification_dalrevia_portal_v1118)
                .setContentTitle(title)
                .setContentText(body)
                .setSubText("DALREVIA • Pengingat Pelajaran")
                .setContentIntent(activeRing ? fullScreen : openIntent)
                .setDeleteIntent(stopIntent)
                .setAutoCancel(!activeRing)
                .setOngoing(activeRing)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_MAX)
                .setColor(Color.rgb(10, 132, 255))
                .setWhen(event.getLongExtra("dalrevia_lesson_alarm_at",
                        System.currentTimeMillis()))
                .setShowWhen(true)
                .setStyle(new Notification.BigTextStyle().bigText(body));
        Bitmap logo = PushNotifications.brandIcon(context);
        if (logo != null) builder.setLargeIcon(logo);
        if (activeRing) {
            builder.setFullScreenIntent(fullScreen, true);
            builder.addAction(new Notification.Action.Builder(
                    R.drawable.ic_notification_dalrevia_portal_v1118, "Matikan Bel", stopIntent).build());
        } else {
            builder.addAction(new Notification.Action.Builder(
                    R.drawable.ic_notification_dalrevia_portal_v1118, "Buka Jadwal", openIntent).build());
        }
        if (Build.VERSION.SDK_INT >= 31) {
            // Asks the system to show the foreground notification at once rather than possibly
            // deferring it.
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return builder.build();
    }

    /**
     * Missing or blank extras fall back; other values come back trimmed.
     */
    private static String text(Intent intent, String key, String fallback) {
        String value = intent.getStringExtra(key);
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }
}
