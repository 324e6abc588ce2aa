/*
 * Tests the in-app update flow under Robolectric. publish puts an APK file on the update host and
 * announces its version code and SHA-256 in the app content. openUntil starts MainActivity and
 * waits until the cached remote content carries that version code. advanceUntil then keeps
 * stepping the main looper until a condition holds. The tests accept the update dialog and check
 * the install intent, check the refusal when the checksum does not match, and check that no dialog
 * appears when the announced build is not newer than the installed one.
 */
package id.dalrevia.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Store;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /** Version code 92 of the app, built by scripts/prepare-android.sh (the installed one is 91). */
    private static final File NEWER = new File("target/update-92.apk");

    /**
     * Before each test, resets the backends and grants the install-request permission on the
     * shadow package manager.
     */
    @Before
    public void backends() throws Exception {
        TestHost.backends();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** The server publishes the APK on the update host and announces the build in its app content. */
    private static void publish(int versionCode, String sha256) throws Exception {
        // The hosted file stores NEWER's bytes in Base64 under the host and path that apkUrl
        // points to, so the download returns exactly that APK.
        Store.save("hostedFiles", new JSONObject().put("id", 1).put("host", "updates.example").put("path", "/releases/dalrevia.apk")
                .put("type", "application/vnd.android.package-archive").put("data", Base64.getEncoder().encodeToString(Files.readAllBytes(NEWER.toPath()))));
        // apkSha256 is the digest the downloaded file must match; passing anything other than
        // NEWER's real digest makes verification fail.
        Store.save("appContent", new JSONObject().put("id", 1).put("configuration", new JSONObject()
                .put("quickActions", new JSONArray().put(new JSONObject().put("title", "Ringkasan").put("action", "today")))
                .put("appUpdate", new JSONObject().put("mode", "optional").put("latestVersionCode", versionCode).put("latestVersionName", "1.11.43")
                        .put("apkUrl", "https://updates.example/releases/dalrevia.apk").put("apkSha256", sha256))));
    }

    /** Opens the app and lets its update checks run until the server's rules are in and the condition holds. */
    private static MainActivity openUntil(int versionCode, java.util.function.BooleanSupplier condition) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Waiting for the cached rules first means the condition is only polled after the app has
        // fetched this publication; otherwise a check such as "no dialog" could pass before any
        // update check ran.
        TestHost.until(() -> RemoteContentStore.cached(activity).optJSONObject("appUpdate").optInt("latestVersionCode") == versionCode);
        return advanceUntil(activity, condition);
    }

    private static MainActivity advanceUntil(MainActivity activity, java.util.function.BooleanSupplier condition) {
        TestHost.until(() -> {
            // Each poll moves the main looper forward 700 ms of virtual time so that scheduled
            // checks and download callbacks get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            return condition.getAsBoolean();
        });
        return activity;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void accept() {
        // Before pressing the positive button, checks that the dialog message names the announced
        // version name.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("Versi terbaru: 1.11.43"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void newerPublishedBuildIsOfferedDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        // Publishes NEWER's real digest so the download passes verification.
        publish(92, HostedApkUpdater.sha256(NEWER));
        MainActivity activity = openUntil(92, () -> dialog() != null);
        assertEquals("Pembaruan DALREVIA tersedia", shadowOf(dialog()).getTitle().toString());
        accept();
        advanceUntil(activity, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer receives a content URI under the app's files authority, with the file name
        // built from version code 92.
        assertEquals("content://id.dalrevia.guru.files/updates/dalrevia-92.apk", install.getData().toString());
        // The file written to the destination for version 92 has the same digest as the hosted
        // APK.
        assertEquals(HostedApkUpdater.sha256(NEWER), HostedApkUpdater.sha256(HostedApkUpdater.destinationFile(activity, 92)));
    }

    @Test
    public void downloadWithAWrongChecksumIsRefusedWithItsMessage() throws Exception {
        // This digest does not match NEWER, so verification must reject the download.
        publish(92, "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef");
        MainActivity activity = openUntil(92, () -> dialog() != null);
        accept();
        advanceUntil(activity, () -> shadowOf(dialog()).getTitle().toString().equals("Update DALREVIA Belum Berhasil"));
        assertEquals("Checksum APK tidak cocok. File dibatalkan demi keamanan.", shadowOf(dialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Neither an installer start nor a file at the destination is left behind after the
        // mismatch.
        assertFalse(HostedApkUpdater.destinationFile(activity, 92).exists());
    }

    @Test
    public void theSameOrAnOlderBuildOffersNothing() throws Exception {
        // Announces version 91, the same as the installed build.
        publish(91, HostedApkUpdater.sha256(NEWER));
        // The condition is always true, so the helper returns as soon as the rules for 91 are
        // cached.
        MainActivity activity = openUntil(91, () -> true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The server now announces 90, but the cached rules still say 91 until the refresh
        // interval has passed.
        publish(90, HostedApkUpdater.sha256(NEWER));
        // Within the refresh interval the update checks every 5 s read the cached rules.
        Thread.sleep(1900);
        // Three rounds of six virtual seconds each, plus short real pauses, let several update
        // checks run without a new fetch, as the assertion after the loop confirms.
        for (int check = 0; check < 3; check++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            Thread.sleep(300);
        }
        assertEquals(91, RemoteContentStore.cached(activity).optJSONObject("appUpdate").optInt("latestVersionCode"));
        // Zeroing last_attempt in the remote-content preferences lets the next check fetch again,
        // which brings version 90 into the cache.
        activity.getSharedPreferences("dalrevia_remote_content_v11141", Context.MODE_PRIVATE).edit().putLong("last_attempt", 0).apply();
        advanceUntil(activity, () -> RemoteContentStore.cached(activity).optJSONObject("appUpdate").optInt("latestVersionCode") == 90);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Neither the equal build (91) nor the older build (90) produced an update dialog.
        assertNull(dialog());
    }
}
