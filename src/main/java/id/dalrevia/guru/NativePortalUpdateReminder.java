/*
 * Checks a remote update rule while the activity is in the foreground, offers a newer APK in a
 * dialog, and carries an accepted update through install permission, download, verification and
 * install. The lifecycle methods drive it: onResume resumes any update parked for permission and
 * starts a repeating check, while onPause and onDestroy stop the loop, the polling and the
 * progress dialog. Shared flags (foreground, promptVisible, refreshRunning, downloadId) keep
 * checks from overlapping a visible offer or a running download. An accepted update flows from
 * beginDownload to startPoll to verifyAndInstall, and pendingUpdate holds it across the trip to
 * the permission settings screen.
 */
package id.dalrevia.guru;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

/** Native DALREVIA-only APK updater. */
final class NativePortalUpdateReminder {
    /**
     * Request code sent with the install-permission request and matched in onActivityResult to
     * recognise the return from that screen.
     */
    static final int REQ_INSTALL_UNKNOWN_APPS = 9462;

    private final Activity activity;
    /**
     * Main-looper handler, so the refresh ticks, download polling and safety reset all run on the
     * UI thread where the dialogs are touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean foreground;
    private boolean promptVisible;
    private boolean refreshRunning;
    private Runnable refreshTick;
    /**
     * DownloadManager id of the running download, or 0 when there is none; a positive value makes
     * checkNow skip.
     */
    private long downloadId;
    private Runnable poll;
    private AlertDialog progressDialog;
    /**
     * Update parked while install permission is being requested; it is set to null before
     * beginDownload runs, so it starts only once.
     */
    private JSONObject pendingUpdate;
    /**
     * Version code the user postponed; maybeShow skips an offer for exactly this version, and
     * onResume clears it so the reminder comes back on the next resume.
     */
    private int deferredOptionalVersion;
    /**
     * Version of the latest download attempt, recorded by the postpone actions on the progress and
     * problem dialogs.
     */
    private int lastTargetVersion;

    NativePortalUpdateReminder(Activity activity) {
        this.activity = activity;
    }

    void onResume() {
        foreground = true;
        deferredOptionalVersion = 0;
        // Starts a parked update as soon as installing is allowed, whether or not onActivityResult
        // handled it first; clearing pendingUpdate before the call keeps the two paths from
        // starting it twice.
        if (pendingUpdate != null && HostedApkUpdater.canInstallPackages(activity)) {
            JSONObject pending = pendingUpdate;
            pendingUpdate = null;
            beginDownload(pending);
        }
        checkNow();
        startRefreshLoop();
    }

    void onPause() {
        foreground = false;
        stopRefreshLoop();
    }

    void onDestroy() {
        stopRefreshLoop();
        stopPoll();
        dismissProgress();
    }

    void onActivityResult(int requestCode) {
        // Ignores other request codes and returns when nothing is parked.
        if (requestCode != REQ_INSTALL_UNKNOWN_APPS || pendingUpdate == null) return;
        if (HostedApkUpdater.canInstallPackages(activity)) {
            JSONObject pending = pendingUpdate;
            pendingUpdate = null;
            beginDownload(pending);
        } else {
            showProblem("Izin pemasangan APK belum aktif. Aktifkan izin Install unknown apps untuk DALREVIA lalu coba lagi.");
        }
    }

    private void startRefreshLoop() {
        // Cancels any earlier tick so repeated resumes never stack two loops.
        stopRefreshLoop();
        refreshTick = new Runnable() {
            @Override public void run() {
                if (!foreground || activity.isFinishing()) return;
                checkNow();
                handler.postDelayed(this, 5000);
            }
        };
        // The first tick fires 800 ms after the immediate check in onResume, then each tick
        // reschedules itself 5000 ms later until the activity leaves the foreground or is
        // finishing.
        handler.postDelayed(refreshTick, 800);
    }

    private void stopRefreshLoop() {
        if (refreshTick != null) handler.removeCallbacks(refreshTick);
        refreshTick = null;
    }

    private void checkNow() {
        // At most one check is in flight, and none runs while an offer is showing or a download is
        // active, so only one offer dialog can exist at a time.
        if (!foreground || refreshRunning || promptVisible || downloadId > 0 || activity.isFinishing()) return;
        refreshRunning = true;
        AppUpdateRuleStore.refresh(activity, payload -> {
            refreshRunning = false;
            if (!foreground || activity.isFinishing()) return;
            try {
                JSONObject content = new JSONObject();
                // Wrapped under appUpdate because maybeShow reads that key; JSON errors are
                // swallowed and the next tick simply tries again.
                content.put("appUpdate", payload);
                maybeShow(content);
            } catch (Exception ignored) {}
        });
        // Safety reset in case the refresh callback never arrives.
        handler.postDelayed(() -> refreshRunning = false, 2500);
    }

    private void maybeShow(JSONObject content) {
        if (promptVisible || content == null) return;
        JSONObject update = content.optJSONObject("appUpdate");
        if (update == null) return;
        int latest = update.optInt("latestVersionCode");
        int installed = HostedApkUpdater.installedVersionCode(activity);
        String mode = update.optString("mode", "none");
        // Only a strictly higher version with a mode other than none is offered; for example,
        // latest 12 against installed 12 returns silently.
        if (latest <= installed || "none".equals(mode)) return;
        // A postponed version stays hidden until onResume clears the deferral or the rule names a
        // different version.
        if (deferredOptionalVersion == latest) return;

        String title = update.optString("title", "Pembaruan DALREVIA tersedia");
        String latestName = update.optString("latestVersionName", String.valueOf(latest));
        String message = update.optString("message", "Versi terbaru DALREVIA tersedia.")
            + "\n\nVersi terpasang: " + HostedApkUpdater.installedVersionName(activity)
            + "\nVersi terbaru: " + latestName
            + "\n\nPembaruan ini opsional. Jika memilih Nanti Dulu, pengingat akan muncul lagi saat aplikasi dibuka kembali sampai versi terbaru terpasang."
            + "\n\nAPK diunduh langsung dari server resmi DALREVIA.";
        final JSONObject copy;
        // A deep copy made by a string round trip gives the Update button a snapshot that later
        // changes to update cannot affect; if the copy fails, no dialog is shown.
        try { copy = new JSONObject(update.toString()); } catch (Exception e) { return; }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("Update", (d, w) -> beginDownload(copy));
        builder.setNegativeButton("Nanti Dulu", (d, w) -> deferredOptionalVersion = latest);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Back or a touch outside defers just like the postpone button, while the dismiss listener
        // clears promptVisible on every close, including after Update.
        dialog.setOnCancelListener(d -> deferredOptionalVersion = latest);
        dialog.setOnDismissListener(d -> promptVisible = false);
        promptVisible = true;
        dialog.show();
    }

    private String updateUrl(JSONObject update) {
        String url = update == null ? "" : update.optString("apkUrl", "").trim();
        // Replaces a missing or rejected apkUrl with a fixed fallback address.
        if (!HostedApkUpdater.isTrustedApkUrl(url)) url = "https://updates.example/apk-download.php";
        return url;
    }

    private void beginDownload(JSONObject update) {
        lastTargetVersion = update == null ? 0 : update.optInt("latestVersionCode");
        // Re-checks the version, so a parked update whose version is already installed does
        // nothing.
        if (lastTargetVersion <= HostedApkUpdater.installedVersionCode(activity)) return;
        String url = updateUrl(update);
        // The returned address, fallback included, must pass the same check before any download
        // starts.
        if (!HostedApkUpdater.isTrustedApkUrl(url)) {
            showProblem("File APK terbaru belum tersedia di server DALREVIA.");
            return;
        }
        if (!HostedApkUpdater.canInstallPackages(activity)) {
            // Parked here and continued by onActivityResult or onResume once the user grants
            // permission.
            pendingUpdate = update;
            try { HostedApkUpdater.requestInstallPermission(activity, REQ_INSTALL_UNKNOWN_APPS); }
            catch (Exception e) { showProblem("Pengaturan izin pemasangan APK tidak dapat dibuka."); }
            return;
        }
        try {
            String latestName = update.optString("latestVersionName", String.valueOf(lastTargetVersion));
            // The positive id returned here also blocks checkNow until the poll resets it.
            downloadId = HostedApkUpdater.enqueue(activity, url, lastTargetVersion, latestName);
            showProgress(latestName);
            startPoll(update);
        } catch (Exception e) {
            downloadId = 0;
            showProblem("Unduhan update belum dapat dimulai. Periksa koneksi internet.");
        }
    }

    private void showProgress(String versionName) {
        dismissProgress();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle("Mengunduh DALREVIA " + versionName)
            .setMessage("Mengunduh APK terbaru langsung dari server DALREVIA…");
        builder.setNegativeButton("Nanti Dulu", (d, w) -> deferredOptionalVersion = lastTargetVersion);
        progressDialog = builder.create();
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.show();
    }

    private void startPoll(JSONObject update) {
        stopPoll();
        poll = new Runnable() {
            @Override public void run() {
                // Stops quietly when downloadId was cleared before this tick ran.
                if (downloadId <= 0) return;
                HostedApkUpdater.DownloadState state = HostedApkUpdater.query(activity, downloadId);
                if (state.status == DownloadManager.STATUS_SUCCESSFUL) {
                    downloadId = 0;
                    stopPoll();
                    dismissProgress();
                    verifyAndInstall(update);
                } else if (state.status == DownloadManager.STATUS_FAILED) {
                    downloadId = 0;
                    stopPoll();
                    dismissProgress();
                    showProblem("Unduhan pembaruan gagal. Periksa koneksi internet atau file APK terbaru di hosting.");
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        int p = state.percent();
                        // A negative percent shows the message without a number.
                        progressDialog.setMessage(p >= 0 ? "Mengunduh APK resmi… " + p + "%" : "Mengunduh APK resmi…");
                    }
                    // Polls every 700 ms while the download is neither successful nor failed.
                    handler.postDelayed(this, 700);
                }
            }
        };
        // The first query runs at once, without a delay.
        handler.post(poll);
    }

    private void stopPoll() { if (poll != null) handler.removeCallbacks(poll); poll = null; }

    private void verifyAndInstall(JSONObject update) {
        try {
            int targetVersion = update.optInt("latestVersionCode");
            File apk = HostedApkUpdater.destinationFile(activity, targetVersion);
            if (!apk.isFile() || apk.length() <= 0) throw new Exception("File APK hasil download tidak ditemukan.");
            String expectedSha = update.optString("apkSha256", "").trim().toLowerCase(Locale.ROOT);
            // The checksum is optional: an empty apkSha256 skips the comparison, and a mismatch
            // deletes the file before failing.
            if (!expectedSha.isEmpty() && !expectedSha.equalsIgnoreCase(HostedApkUpdater.sha256(apk))) {
                apk.delete();
                throw new Exception("Checksum APK tidak cocok. File dibatalkan demi keamanan.");
            }
            HostedApkUpdater.ArchiveInfo info = HostedApkUpdater.inspectArchive(activity, apk);
            if (info == null) throw new Exception("APK tidak dapat dibaca oleh Android.");
            if (!activity.getPackageName().equals(info.packageName)) throw new Exception("Package APK bukan DALREVIA resmi.");
            int installed = HostedApkUpdater.installedVersionCode(activity);
            if (info.versionCode <= installed) throw new Exception("APK yang diunduh bukan versi yang lebih baru.");
            // The archive must carry this app's package, be newer than the installed build and
            // reach at least the rule's version; for example, rule 15, archive 14 and installed 13
            // fails only this last check.
            if (info.versionCode < targetVersion) throw new Exception("Version Code APK lebih rendah dari version code pada aturan update.");
            HostedApkUpdater.install(activity, apk);
        } catch (Exception e) {
            // Each failed check throws its own message, which is shown here; a message-less
            // exception gets a generic text.
            showProblem(e.getMessage() == null ? "APK belum dapat dipasang." : e.getMessage());
        }
    }

    private void showProblem(String message) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("Update DALREVIA Belum Berhasil")
            .setMessage(message)
            .setPositiveButton("Update", (d, w) -> checkNow())
            .setNegativeButton("Nanti Dulu", (d, w) -> deferredOptionalVersion = lastTargetVersion)
            .create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(d -> deferredOptionalVersion = lastTargetVersion);
        dialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            // Errors from dismiss are ignored and the reference is dropped either way.
            try { progressDialog.dismiss(); } catch (Exception ignored) {}
            progressDialog = null;
        }
    }
}
