/*
 * Briefly turns the screen on when it is off, for a notification or a lesson alarm, using timed
 * screen wake locks. The notification lock lives in a static field, and each call releases the
 * previous one before taking a new one. The alarm lock is returned to the caller, who passes it to
 * release() when done. Nothing is acquired when the screen is already interactive or the power
 * service is unavailable.
 */
package id.dalrevia.guru;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/**
 * Menyalakan layar sementara untuk notifikasi dan alarm pelajaran. Lock
 * ber-timeout memastikan layar tidak tertahan terlalu lama.
 */
final class ScreenWakeController {
    private static final long NOTIFICATION_WAKE_MS = 8_000L;
    private static PowerManager.WakeLock notificationWakeLock;

    private ScreenWakeController() {
    }

    /**
     * Synchronized because each call reads and replaces the shared notificationWakeLock; if
     * acquire fails, the field becomes null.
     */
    static synchronized void wakeForNotification(Context context) {
        PowerManager powerManager = power(context);
        if (powerManager == null || powerManager.isInteractive()) return;

        release(notificationWakeLock);
        notificationWakeLock = acquire(powerManager,
                "dalrevia:screen:notification-v1119",
                NOTIFICATION_WAKE_MS);
    }

    static PowerManager.WakeLock wakeForAlarm(Context context) {
        PowerManager powerManager = power(context);
        if (powerManager == null || powerManager.isInteractive()) return null;

        return acquire(powerManager,
                "dalrevia:screen:lesson-alarm-v1119",
                60_000L);
    }

    /**
     * A null or no-longer-held lock is ignored, and any RuntimeException from releasing is
     * swallowed.
     */
    static void release(PowerManager.WakeLock wakeLock) {
        if (wakeLock == null) return;
        try {
            if (wakeLock.isHeld()) wakeLock.release();
        } catch (RuntimeException ignored) {
        }
    }

    private static PowerManager power(Context context) {
        if (context == null) return null;
        try {
            return (PowerManager) context.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
        } catch (RuntimeException failure) {
            Log.w("DalreviaScreenWake", "Status daya perangkat tidak tersedia", failure);
            return null;
        }
    }

    /**
     * On failure the error is logged and null is returned, which callers handle like having no
     * lock.
     */
    @SuppressWarnings("deprecation")
    private static PowerManager.WakeLock acquire(
            PowerManager powerManager,
            String tag,
            long durationMs
    ) {
        try {
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE,
                    tag
            );
            // Not reference counted, so one release() frees the lock however often it was
            // acquired; the timeout releases it if nobody does.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(durationMs);
            return wakeLock;
        } catch (RuntimeException failure) {
            Log.w("DalreviaScreenWake", "Layar dibatasi oleh sistem atau firmware", failure);
            return null;
        }
    }
}
