/*
 * Tests the teacher's lesson bell. Signing in schedules an exact alarm clock for the next lesson.
 * Firing it starts a ringing foreground service, and the dismiss broadcast stops it. A
 * lesson_schedule push queues a sync job that reloads the schedule and moves the alarm. The
 * schedule screen's editor validates and saves new lessons. Each test builds its lessons for
 * tomorrow in the Asia/Jakarta zone, so expected trigger times come from at(...) rather than fixed
 * values.
 */
package id.dalrevia.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubs.Store;

/** The lesson schedule, its editor and the lesson-change bell. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus 1: Sunday (1) maps to index 0 and Saturday (7) to
     * index 6.
     */
    private static final String[] DAYS = {"Minggu", "Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu"};
    /**
     * JUnit creates a new instance for each test, so setUp moves this field forward exactly one
     * day per test.
     */
    private final Calendar tomorrow = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jakarta"), Locale.US);

    @Before
    public void backends() throws Exception {
        TestHost.backends();
        // Lets the app's exact-alarm permission check pass in Robolectric, so a bell is actually
        // scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        AccountsTest.schoolTeacher();
        Store.save("classes", new JSONObject().put("name", "X IPA 1").put("schoolId", 1));
        Store.save("subjects", new JSONObject().put("name", "Matematika").put("schoolId", 1));
        Store.save("subjects", new JSONObject().put("name", "Fisika").put("schoolId", 1));
        // Fixture: Matematika (subject 1), 07:00–08:30, tomorrow. Every test starts with this one
        // lesson.
        lesson(1, "07:00", "08:30");
    }

    /** A lesson of teacher 1 in class 1, tomorrow (WIB). */
    private void lesson(int subjectId, String start, String end) throws Exception {
        // Writes the day name, not a date. If tomorrow is a Tuesday, DAY_OF_WEEK is 3 and the row
        // gets DAYS[2], "Selasa".
        Store.save("schedules", new JSONObject().put("dayName", DAYS[tomorrow.get(Calendar.DAY_OF_WEEK) - 1]).put("startTime", start).put("endTime", end)
                .put("classId", 1).put("subjectId", subjectId).put("teacherId", 1).put("timezoneCode", "WIB"));
    }

    /** Tomorrow at the clock, WIB. */
    private long at(int hour, int minute) {
        // Clones the field so that setting the hour and minute never changes tomorrow for later
        // calls. Seconds and milliseconds are zeroed to match the alarm's exact trigger time.
        Calendar time = (Calendar) tomorrow.clone();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    private static MainActivity teacherHome() {
        MainActivity activity = AccountsTest.teacherHome();
        // Alarm scheduling follows sign-in asynchronously. Waiting here lets callers peek at the
        // alarm without racing it.
        TestHost.until(() -> alarms().peekNextScheduledAlarm() != null);
        return activity;
    }

    @Test
    public void theTeachersNextLessonRingsTheBellAndDismissStopsIt() throws Exception {
        teacherHome();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The only lesson starts tomorrow at 07:00 WIB, so that is the expected trigger time.
        assertEquals(at(7, 0), alarm.getTriggerAtMs());
        Intent fire = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("Matematika", fire.getStringExtra(LessonAlarmScheduler.EXTRA_SUBJECT));
        assertEquals("X IPA 1", fire.getStringExtra(LessonAlarmScheduler.EXTRA_CLASS));

        Application app = RuntimeEnvironment.getApplication();
        // Firing the alarm sends its PendingIntent. The app then starts the ringing service,
        // captured below as a started-service intent.
        alarms().fireAlarm(alarm);
        TestHost.until(() -> shadowOf(app).peekNextStartedService() != null);
        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals(LessonAlarmService.ACTION_RING, ring.getAction());
        // Gives every media source a 2000 ms duration with no preparation delay, so the bell sound
        // can prepare in Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(bellSound -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Drives the captured ring intent through create and startCommand by hand, because
        // Robolectric only records started services and does not run them.
        LessonAlarmService service = Robolectric.buildService(LessonAlarmService.class, ring).create().startCommand(0, 1).get();
        Notification bell = shadowOf(service).getLastForegroundNotification();
        assertEquals(LessonAlarmActivity.class.getName(), shadowOf(bell.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        TestHost.until(() -> ("Bel pergantian jam: Matematika").equals(ShadowToast.getTextOfLatestToast()));

        // The dismiss action goes through the receiver, which must stop the ringing service.
        new LessonAlarmReceiver().onReceive(app, new Intent(LessonAlarmScheduler.ACTION_DISMISS));
        assertEquals(LessonAlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The alarm clock's show intent opens the schedule screen, which lists tomorrow's lesson.
        Intent showSchedule = shadowOf(alarm.getAlarmClockInfo().getShowIntent()).getSavedIntent();
        TestHost.shows(Robolectric.buildActivity(MainActivity.class, showSchedule).setup().get(), "07:00–08:30 Matematika • X IPA 1");
    }

    @Test
    public void aLessonSchedulePushRefreshesTheScheduleAndMovesTheBell() throws Exception {
        teacherHome();
        // Adds a 06:30 Fisika lesson behind the app's back. Only the sync the push triggers can
        // tell the app about it.
        lesson(2, "06:30", "07:00");
        PushTest.push(Map.of("syncType", "lesson_schedule", "title", "Jadwal diperbarui", "body", "Jadwal pelajaran berubah."));
        JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        assertNotNull(jobs.getPendingJob(111110));
        PushTest.runSyncJob();
        // The earlier lesson wins, so the next alarm moves from 07:00 to 06:30, and the cached
        // schedule now holds both rows.
        TestHost.until(() -> alarms().peekNextScheduledAlarm().getTriggerAtMs() == at(6, 30));
        assertEquals("Fisika", shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra(LessonAlarmScheduler.EXTRA_SUBJECT));
        assertEquals(2, new SessionStore(RuntimeEnvironment.getApplication()).academicCache().getJSONArray("schedules").length());
    }

    @Test
    public void theTeacherAddsALessonFromTheScheduleScreen() throws Exception {
        MainActivity activity = teacherHome();
        TestHost.click(activity, "Jadwal & Bel");
        TestHost.shows(activity, "07:00–08:30 Matematika • X IPA 1");
        assertTrue(TestHost.texts(activity).contains("Bel otomatis aktif."));
        // The test bell starts the ringing service with EXTRA_TEST set to true, without waiting
        // for an alarm.
        TestHost.click(activity, "Tes Bel");
        assertTrue(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService().getBooleanExtra(LessonAlarmScheduler.EXTRA_TEST, false));

        TestHost.click(activity, "+ Jadwal");
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        List<Spinner> choices = views(editor.getWindow().getDecorView(), Spinner.class);
        List<EditText> clocks = views(editor.getWindow().getDecorView(), EditText.class);
        // Spinner index 1 picks the subject; position 1 is Fisika, the second subject saved, id 2.
        choices.get(1).setSelection(1);
        // Finds the day by looking up the test's day name in MainActivity.DAYS, so the lesson
        // lands on tomorrow whichever weekday that is.
        choices.get(2).setSelection(Arrays.asList(MainActivity.DAYS).indexOf(DAYS[tomorrow.get(Calendar.DAY_OF_WEEK) - 1]));
        clocks.get(0).setText("10:00");
        // An end time of 09:00 before the 10:00 start must be rejected with a toast and nothing
        // saved. The valid 11:15 below then saves.
        clocks.get(1).setText("09:00");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Jam selesai harus setelah jam mulai.", ShadowToast.getTextOfLatestToast());
        clocks.get(1).setText("11:15");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.shows(activity, "10:00–11:15 Fisika • X IPA 1");
        JSONObject saved = Store.find("schedules", "startTime", "10:00");
        assertEquals(2, saved.getInt("subjectId"));
        assertEquals(1, saved.getInt("teacherId"));
        assertEquals(2, new SessionStore(activity).academicCache().getJSONArray("schedules").length());
    }

    /**
     * Collects views of one type in depth-first, pre-order layout order, so list indexes follow
     * the dialog's visual order.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /**
     * Only teachers have lessons: school admins, counsellors and foundation accounts must never
     * arm the bell, even after a lesson_schedule sync.
     */
    @Test
    public void rolesWithoutAScheduleArmNoBell() throws Exception {
        Store.save("schoolAdmins", new JSONObject().put("name", "Sari Admin").put("email", "admin@lumina.example").put("password", "admin123").put("schoolId", 1));
        Store.save("bkTeachers", new JSONObject().put("name", "Dewi Konselor").put("email", "bk@lumina.example").put("password", "bk12345").put("schoolId", 1));
        Store.save("foundationAdmins", new JSONObject().put("name", "Yayasan Lumina").put("email", "yayasan@lumina.example").put("password", "yys123"));
        String[][] logins = {{"Sekolah", "Email admin sekolah", "admin@lumina.example", "admin123", "SMA Negeri 1 Lumina"},
                {"Guru BK", "Email", "bk@lumina.example", "bk12345", "Dewi Konselor"}, {"Yayasan", "Email", "yayasan@lumina.example", "yys123", "Yayasan Lumina"}};
        MainActivity teacher = teacherHome();
        // Signing the teacher out must cancel the bell that was armed at sign-in, so each role
        // below starts with no alarm.
        TestHost.click(teacher, "Keluar");
        AccountsTest.confirmDialog();
        assertNull(alarms().peekNextScheduledAlarm());
        for (String[] login : logins) {
            MainActivity activity = AccountsTest.signIn(login[0], login[1], login[2], login[3]);
            TestHost.shows(activity, login[4]);
            assertNull(alarms().peekNextScheduledAlarm());
            // The sync job runs for each role too, to check that a reload does not arm a bell from
            // another account's schedule.
            PushTest.push(Map.of("syncType", "lesson_schedule", "title", "Jadwal diperbarui"));
            PushTest.runSyncJob();
            assertNull(alarms().peekNextScheduledAlarm());
            assertFalse(LessonAlarmScheduler.hasSchedule(activity));
            // Clears the session so that the next iteration starts again from the sign-in screen.
            new SessionStore(activity).clear();
        }
    }
}
