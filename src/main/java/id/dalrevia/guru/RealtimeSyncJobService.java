/*
 * Schedules and runs background work for signed-in users who are not BK teachers: it re-registers
 * the stored push token and, where the session supports lesson alarms, refreshes and restores
 * them. Two fixed job ids are used: a one-off job requested by scheduleImmediate and a persisted
 * periodic job set by schedulePeriodic, and cancelAll drops both. Each started job runs on its own
 * thread, tracked in workers. The stopped set marks jobs the system has halted, so the thread's
 * cleanup skips jobFinished for them.
 */
package id.dalrevia.guru;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class RealtimeSyncJobService extends JobService {
    private static final String TAG = "DalreviaRealtimeSync";
    private static final String EXTRA_REFRESH_SCHEDULE = "refresh_schedule";
    private static final int JOB_IMMEDIATE = 111110;
    private static final int JOB_PERIODIC = 111111;
    /**
     * Used as the period while the session has no registered FCM token; HEALTH_INTERVAL is used
     * once it has one.
     */
    private static final long RETRY_INTERVAL = TimeUnit.MINUTES.toMillis(15L);
    private static final long HEALTH_INTERVAL = TimeUnit.HOURS.toMillis(6L);

    /**
     * Lets onStopJob find and interrupt the thread running a given job.
     */
    private final Map<JobParameters, Thread> workers = new ConcurrentHashMap<>();
    /**
     * Written in onStopJob and read on the worker thread, so it is backed by a concurrent map.
     */
    private final Set<JobParameters> stopped = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Does nothing when the context is null, there is no session, the user is a BK teacher, or no
     * scheduler is available. Reusing JOB_IMMEDIATE replaces any pending one-off job.
     */
    static void scheduleImmediate(Context context, boolean refreshLessons) {
        if (context == null) return;
        SessionStore session = new SessionStore(context.getApplicationContext());
        if (!session.hasSession() || session.isBkTeacher()) return;
        JobScheduler scheduler = scheduler(context);
        if (scheduler == null) return;
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean(EXTRA_REFRESH_SCHEDULE, refreshLessons);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_IMMEDIATE, component(context))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(extras);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setExpedited(true);
        } else {
            // A zero override deadline lets the job run at once, even before its network
            // constraint is met.
            builder.setOverrideDeadline(0L);
        }
        try {
            int result = scheduler.schedule(builder.build());
            // Expedited jobs can be refused; fall back to a short-deadline regular job.
            if (result == JobScheduler.RESULT_FAILURE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The fallback is not expedited and runs between one second and one minute later.
                JobInfo retry = new JobInfo.Builder(JOB_IMMEDIATE, component(context))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setExtras(extras)
                        .setMinimumLatency(1_000L)
                        .setOverrideDeadline(60_000L)
                        .build();
                scheduler.schedule(retry);
            }
        } catch (RuntimeException exception) {
            Log.w(TAG, "Sinkronisasi segera belum dapat dijadwalkan", exception);
        }
    }

    static void schedulePeriodic(Context context) {
        if (context == null) return;
        Context applicationContext = context.getApplicationContext();
        SessionStore session = new SessionStore(applicationContext);
        JobScheduler scheduler = scheduler(applicationContext);
        if (scheduler == null) return;
        // Cancelling here means a sign-out or a switch to a BK teacher ends the periodic job on
        // the next call.
        if (!session.hasSession() || session.isBkTeacher()) {
            scheduler.cancel(JOB_PERIODIC);
            return;
        }
        long interval = session.fcmRegistered() ? HEALTH_INTERVAL : RETRY_INTERVAL;
        // With 6 hours, 6h / 20 gives 18 minutes of flex, which is above the floor. With 15
        // minutes, 15m / 20 gives 45 seconds, so the 5-minute floor applies.
        long flex = Math.max(TimeUnit.MINUTES.toMillis(5L), interval / 20L);
        JobInfo job = new JobInfo.Builder(JOB_PERIODIC, component(applicationContext))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(interval, flex)
                .build();
        try {
            scheduler.schedule(job);
        } catch (RuntimeException exception) {
            Log.w(TAG, "Pemulihan periodik belum dapat dijadwalkan", exception);
        }
    }

    static void cancelAll(Context context) {
        JobScheduler scheduler = scheduler(context);
        if (scheduler == null) return;
        scheduler.cancel(JOB_IMMEDIATE);
        scheduler.cancel(JOB_PERIODIC);
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        stopped.remove(parameters);
        // onStartJob runs on the main thread, so the work goes to its own thread. Returning true
        // keeps the job open until jobFinished.
        Thread worker = new Thread(() -> {
            try {
                SessionStore session = new SessionStore(getApplicationContext());
                // The session is checked again because it may have changed since the job was
                // scheduled.
                if (session.hasSession() && !session.isBkTeacher()) {
                    PushNotifications.registerStoredToken(this, session);
                    if (LessonAlarmScheduler.supports(session)) {
                        LessonAlarmScheduler.refreshFromPush(this, session);
                        LessonAlarmScheduler.restore(this);
                    }
                }
            } catch (RuntimeException exception) {
                Log.w(TAG, "Pemulihan notifikasi belum selesai", exception);
            } finally {
                // A job stopped by the system must not be reported as finished.
                workers.remove(parameters);
                if (!stopped.remove(parameters)) {
                    jobFinished(parameters, false);
                }
            }
        }, "dalrevia-realtime-sync");
        // The entry is stored before start, so the worker's removal in finally cannot run ahead of
        // it.
        workers.put(parameters, worker);
        worker.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // The job is marked before the interrupt so the worker's finally sees it. Returning true
        // asks the system to reschedule the job.
        stopped.add(parameters);
        Thread worker = workers.remove(parameters);
        if (worker != null) worker.interrupt();
        return true;
    }

    private static ComponentName component(Context context) {
        return new ComponentName(context.getApplicationContext(), RealtimeSyncJobService.class);
    }

    /**
     * Returns null for a null context or when the lookup throws.
     */
    private static JobScheduler scheduler(Context context) {
        if (context == null) return null;
        try {
            return (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
