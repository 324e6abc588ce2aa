/*
 * Exercises push handling end to end against stubbed backends. Token registration writes a device
 * row, and the recovery sync job writes it again, and logout deletes it. Data messages become
 * system notifications whose tap intents carry a destination. The in-app centre counts, marks and
 * clears rows. The static helpers (posting permission, notification lookup, delivering a message,
 * running the sync job) are shared with other test classes. A test that shows notifications must
 * call grantNotifications first.
 */
package id.dalrevia.guru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.Store;

/** Device registration, pushes, the notification centre and the recovery sync job. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The token handed to onNewToken, and the key that device() uses to find the registered row in
     * the stub store.
     */
    private static final String FCM = "fcm-device-token-0123456789abcdef";

    /**
     * Resets the stub backends before each test, so store ids count from 1 again. The assertions
     * on accountId 1 and on notification id 1 rely on this.
     */
    @Before
    public void backends() throws Exception {
        TestHost.backends();
    }

    /**
     * Without this grant, the app has no POST_NOTIFICATIONS permission, so notifications would not
     * be posted and the shown(...) checks would find nothing.
     */
    static void grantNotifications() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    /** The host's part of FCM: it hands the service a data message. */
    static void push(Map<String, String> data) {
        // Calls onMessageReceived directly on a freshly created service. Each call therefore uses
        // a new service instance and carries only the given data map, with no notification
        // payload.
        Robolectric.setupService(DalreviaMessagingService.class).onMessageReceived(new RemoteMessage.Builder("dalrevia@fcm.googleapis.com").setData(data).build());
    }

    /** The host runs the job the app scheduled, until it reports finishing. */
    static void runSyncJob() {
        RealtimeSyncJobService job = Robolectric.setupService(RealtimeSyncJobService.class);
        // Builds the job parameters through the long platform constructor with job id 111111 and
        // empty extras. Only onStartJob's own work is exercised.
        job.onStartJob(new JobParameters(null, null, 111111, new PersistableBundle(), new Bundle(), null, 0, false, false, false, null, null, null));
        // Blocks until the service calls jobFinished. Callers can then assert on the store without
        // racing the job's background work.
        TestHost.until(() -> shadowOf(job).getIsJobFinished());
    }

    /** The system notification shown with this title, or null (a previous test's late replies may show its own rows). */
    static Notification shown(String title) {
        // Returns the first posted notification whose EXTRA_TITLE equals the title. Matching by
        // title rather than id keeps lookups stable across rows left by earlier tests.
        for (Notification shown : notifications().getAllNotifications()) if (title.equals(shown.extras.getString(Notification.EXTRA_TITLE))) return shown;
        return null;
    }

    /**
     * Null until the app has registered FCM; the registration happens asynchronously, hence the
     * until(...) waits around it.
     */
    static JSONObject device() {
        return Store.find("devices", "fcmToken", FCM);
    }

    @Test
    public void aTokenRegistersTheDeviceTheSyncJobRegistersItAgainAndLogoutUnregistersIt() throws Exception {
        AccountsTest.schoolTeacher();
        MainActivity activity = AccountsTest.teacherHome();
        // The teacher home asks for POST_NOTIFICATIONS, and the line below checks that the start
        // screen asks for nothing. The prompt therefore belongs only to signed-in screens.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(AccountsTest.start()).getLastRequestedPermission());

        // A new token while signed in registers the device under the current account: teacher
        // portal, employees kind, account 1.
        Robolectric.setupService(DalreviaMessagingService.class).onNewToken(FCM);
        TestHost.until(() -> device() != null);
        assertEquals("teacher", device().getString("portal"));
        assertEquals("employees", device().getString("accountKind"));
        assertEquals(1, device().getInt("accountId"));

        // Deleting the server row and then running the sync job checks that the job registers the
        // device again from the stored token.
        Store.remove("devices", device().getInt("id"));
        runSyncJob();
        TestHost.until(() -> device() != null);

        // Signing out must delete the device row as well as the local session; otherwise the
        // account would keep receiving pushes.
        TestHost.click(activity, "Keluar");
        AccountsTest.confirmDialog();
        TestHost.until(() -> device() == null);
        assertFalse(new SessionStore(activity).hasSession());
    }

    @Test
    public void aPushIsShownItsTapOpensItsDestinationAndADeletionPushRemovesIt() throws Exception {
        grantNotifications();
        Store.save("students", new JSONObject().put("name", "Bagus Pratama").put("nis", "2301").put("password", "siswa123").put("kelas", "X IPA 1"));
        Store.save("notifications", new JSONObject().put("accountKind", "global").put("title", "Pengumuman kelas").put("message", "Besok upacara bendera pukul 07.00."));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity activity = controller.get();
        TestHost.shows(activity, "Siswa");
        TestHost.click(activity, "Siswa");
        AccountsTest.type(activity, "NIS", "2301");
        AccountsTest.type(activity, "Kata sandi", "siswa123");
        TestHost.click(activity, "Masuk");
        // Sign-in shows "1", the count of the single global row already in the store.
        TestHost.shows(activity, "1");

        // Carries an id and a scope but only a short body. The screen reached by the tap later
        // shows the longer stored message, which proves the centre reloads from the backend rather
        // than echoing the push.
        push(Map.of("id", "global:1", "title", "Pengumuman kelas", "body", "Besok upacara bendera.", "notificationScope", "web_bell"));
        TestHost.until(() -> shown("Pengumuman kelas") != null);
        Intent tap = shadowOf(shown("Pengumuman kelas").contentIntent).getSavedIntent();
        assertEquals("announcements", tap.getStringExtra(PushNotifications.EXTRA_DESTINATION));
        // Delivers the tap intent to the running activity, as a tap on the notification would, so
        // its destination extra drives navigation.
        controller.newIntent(tap);
        TestHost.shows(activity, "Besok upacara bendera pukul 07.00.");
        assertTrue(TestHost.texts(activity).contains("Notifikasi"));

        Store.remove("notifications", 1);
        // Removes the row from the store first, so the reload the deletion push triggers finds no
        // rows. The app must also cancel the matching system notification.
        push(Map.of("eventType", "global_notification_deleted", "deletedNotificationId", "global-1"));
        TestHost.shows(activity, "Belum ada notifikasi.");
        assertNull(shown("Pengumuman kelas"));

        // With no id and webBell set, the destination resolves to letters. The destination
        // therefore does not come only from an announcement scope.
        push(Map.of("title", "Surat Tugas baru", "body", "Anda ditugaskan mendampingi lomba OSN.", "webBell", "1"));
        Intent letter = shadowOf(shown("Surat Tugas baru").contentIntent).getSavedIntent();
        assertEquals("letters", letter.getStringExtra(PushNotifications.EXTRA_DESTINATION));
    }

    @Test
    public void theCentreListsCountsAlertsNewRowsMarksReadAndClears() throws Exception {
        grantNotifications();
        Store.save("students", new JSONObject().put("name", "Bagus Pratama").put("nis", "2301").put("password", "siswa123").put("kelas", "X IPA 1"));
        for (String title : new String[]{"Nilai Matematika keluar", "Tugas Biologi baru"})
            Store.save("notifications", new JSONObject().put("accountKind", "students").put("accountId", 1).put("title", title).put("message", title + ".").put("isRead", false));
        MainActivity activity = AccountsTest.signIn("Siswa", "NIS", "2301", "siswa123");
        // Both rows existed before sign-in, so the badge reads 2 but neither row raises a system
        // notification.
        TestHost.shows(activity, "2");
        assertNull(shown("Tugas Biologi baru"));

        // Added after sign-in, so this is the only row the next reload treats as new.
        Store.save("notifications", new JSONObject().put("accountKind", "students").put("accountId", 1).put("title", "Jadwal ujian").put("message", "Ujian dimulai Senin.").put("isRead", false));
        // Tapping the count opens the centre, which reloads. Only the newly seen row is alerted,
        // as the two checks below confirm.
        TestHost.click(activity, "2");
        TestHost.shows(activity, "Ujian dimulai Senin.");
        assertNotNull(shown("Jadwal ujian"));
        assertNull(shown("Nilai Matematika keluar"));
        // One unread marker per row: three rows, all with isRead false.
        assertEquals(3, TestHost.texts(activity).stream().filter("●"::equals).count());

        TestHost.click(activity, "Tandai dibaca");
        TestHost.until(() -> !TestHost.texts(activity).contains("●"));
        assertEquals(0, new SessionStore(activity).unreadNotifications());
        // Index 2 is the third row saved, the one added after sign-in. Marking all read must reach
        // the backend, not only clear the local count.
        assertTrue(Store.table("notifications").getJSONObject(2).getBoolean("isRead"));

        // Clearing empties both the screen and the notifications cached in SessionStore.
        TestHost.click(activity, "Bersihkan");
        TestHost.shows(activity, "Belum ada notifikasi.");
        assertEquals(0, new SessionStore(activity).notifications().length());
    }
}
