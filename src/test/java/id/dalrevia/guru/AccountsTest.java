/*
 * Robolectric tests that drive MainActivity through its screens against stubbed backends. Each
 * test seeds records with Store.save and signs in by typing into fields found by their hint. It
 * then checks screen text, toasts, SessionStore state and started intents. Every call to start
 * builds a new activity, so a second start inside a test stands for an app restart that must work
 * from the session the first one saved. The static helpers schoolTeacher, teacherHome, signIn,
 * type and confirmDialog chain in that order for most tests.
 */
package id.dalrevia.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubs.FirebaseAuthApi;
import stubs.Store;

/** The six logins, the homes they open, restart, logout, the individual token refresh, the identity card and premium. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * JUnit calls this before every test, so the records a test saves are added on top of what
     * TestHost.backends prepares.
     */
    @Before
    public void backends() throws Exception {
        TestHost.backends();
    }

    /** A school with a school-account teacher "Rina Kartika" (username rina, password rahasia1). */
    static void schoolTeacher() throws Exception {
        // Tests that call this later fetch the employee with Store.find by id 1 and grant premium
        // to employeeId 1.
        Store.save("schools", new JSONObject().put("name", "SMA Negeri 1 Lumina").put("npsn", "20212345").put("address", "Jl. Melati 3"));
        Store.save("employees", new JSONObject().put("name", "Rina Kartika").put("username", "rina").put("password", "rahasia1").put("employeeNumber", "198701012010")
                .put("position", "Guru Matematika").put("email", "rina@lumina.example").put("role", "teacher").put("schoolId", 1).put("schoolName", "SMA Negeri 1 Lumina"));
    }

    /** Rina's home, signed in through the teacher login. */
    static MainActivity teacherHome() {
        // Waiting for the name means callers begin from a loaded home, not from a login still in
        // progress.
        MainActivity activity = signIn("Guru", "NIP / username", "rina", "rahasia1");
        TestHost.shows(activity, "Rina Kartika");
        return activity;
    }

    static MainActivity start() {
        // setup runs create, start and resume, so each call yields a new visible MainActivity.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /** Opens the portal's login from the chooser, fills the visible fields and submits. */
    static MainActivity signIn(String tile, String idHint, String id, String password) {
        MainActivity activity = start();
        // Checks that the chooser tile is shown before clicking it.
        TestHost.shows(activity, tile);
        TestHost.click(activity, tile);
        // The id field's hint differs by portal, for example "NIS" for Siswa and "Email" for Guru
        // BK, so the caller passes it.
        type(activity, idHint, id);
        type(activity, "Kata sandi", password);
        // Nothing waits after the submit; callers check the outcome themselves, since a wrong
        // password shows only a toast.
        TestHost.click(activity, "Masuk");
        return activity;
    }

    static void type(Activity activity, String hint, String value) {
        EditText field = field(activity.getWindow().getDecorView(), hint);
        // Fails with the hint in the message when no visible field matches, instead of failing
        // later on setText.
        assertNotNull("no field " + hint, field);
        field.setText(value);
    }

    private static EditText field(View view, String hint) {
        // Skipping a non-visible view also skips its whole subtree, so a field on a form that is
        // not shown is never picked.
        if (view.getVisibility() != View.VISIBLE) return null;
        // The hint is a CharSequence, so contentEquals matches it by its characters.
        if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) return (EditText) view;
        // Depth-first in child order, returning the first match, so when two visible fields share
        // a hint the earlier one wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Presses the positive button of the most recently shown dialog, such as the logout
     * confirmation, which the cast requires to be an AlertDialog, and then calls TestHost.until
     * with a condition that holds at once.
     */
    static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.until(() -> true);
    }

    @Test
    public void eachLoginOpensItsHomeWithItsSessionAndAWrongPasswordIsRefused() throws Exception {
        schoolTeacher();
        // Each portal in the table below gets one account. The foundation admin also has a
        // username, but the test signs it in by email.
        Store.save("students", new JSONObject().put("name", "Bagus Pratama").put("nis", "2301").put("password", "siswa123").put("kelas", "X IPA 1").put("schoolId", 1));
        Store.save("schoolAdmins", new JSONObject().put("name", "Sari Admin").put("email", "admin@lumina.example").put("password", "admin123").put("schoolId", 1));
        Store.save("bkTeachers", new JSONObject().put("name", "Dewi Konselor").put("email", "bk@lumina.example").put("password", "bk12345").put("schoolId", 1));
        Store.save("foundationAdmins", new JSONObject().put("name", "Yayasan Lumina").put("email", "yayasan@lumina.example").put("username", "yayasan").put("password", "yys123"));
        // Each row holds the chooser tile, the id field hint, the id, the right password, the name
        // expected on the home, and the value activePortal must report. For example, the Siswa row
        // types 2301 into the NIS field and expects the portal "student".
        String[][] logins = {{"Guru", "NIP / username", "rina", "rahasia1", "Rina Kartika", "teacher_school"},
                {"Siswa", "NIS", "2301", "siswa123", "Bagus Pratama", "student"},
                {"Sekolah", "Email admin sekolah", "admin@lumina.example", "admin123", "SMA Negeri 1 Lumina", "school_admin"},
                {"Guru BK", "Email", "bk@lumina.example", "bk12345", "Dewi Konselor", "bk_teacher"},
                {"Yayasan", "Email", "yayasan@lumina.example", "yys123", "Yayasan Lumina", "foundation"}};
        for (String[] login : logins) {
            // The wrong password "salah" must be refused with a toast containing "salah." and must
            // leave no session.
            MainActivity activity = signIn(login[0], login[1], login[2], "salah");
            TestHost.until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("salah."));
            assertFalse(new SessionStore(activity).hasSession());
            // Without this reset, the next row's wait for a "salah." toast would pass at once on
            // this row's toast.
            ShadowToast.reset();
            // The right password is typed into the same form, so the form must stay up after a
            // refusal.
            type(activity, "Kata sandi", login[3]);
            TestHost.click(activity, "Masuk");
            TestHost.shows(activity, login[4]);
            assertTrue(TestHost.texts(activity).contains("Keluar"));
            assertTrue(new SessionStore(activity).hasSession());
            assertEquals(login[5], PortalSessionCoordinator.activePortal(activity));
            // A fresh activity must reopen the same home from the stored session.
            TestHost.shows(start(), login[4]);
            if (login[5].equals("student")) assertEquals("X IPA 1", new SessionStore(activity).student().optString("kelas"));
            // Clears the session so the next row starts from the chooser instead of this home.
            new SessionStore(activity).clear();
        }
    }

    @Test
    public void theIndividualTeacherSignsInThroughFirebaseAndARestartRenewsItsToken() throws Exception {
        // The Firebase stub account and the employee share the email, and the employee row is
        // marked individual.
        Store.save("firebaseUsers", new JSONObject().put("email", "andi@mail.example").put("password", "andi1234").put("providerId", "password").put("localId", "fbuserandi"));
        Store.save("employees", new JSONObject().put("name", "Andi Wijaya").put("email", "andi@mail.example").put("individual", true).put("employeeNumber", "IND-7"));
        MainActivity activity = start();
        TestHost.shows(activity, "Guru");
        TestHost.click(activity, "Guru");
        // The individual account is a separate path inside the Guru login, reached through "Akun
        // Individu".
        TestHost.click(activity, "Akun Individu");
        assertTrue(TestHost.texts(activity).contains("Masuk dengan email dan kata sandi akun individu."));
        type(activity, "Email", "andi@mail.example");
        type(activity, "Kata sandi", "andi1234");
        TestHost.click(activity, "Masuk");
        TestHost.shows(activity, "Andi Wijaya");
        SessionStore session = new SessionStore(activity);
        assertTrue(session.isIndividual());
        // Both tokens are kept so they can be compared after the restart.
        String first = session.token(), refresh = session.refreshToken();
        assertFalse(refresh.isEmpty());

        MainActivity restarted = start();
        // After the restart the id token must change while the refresh token stays the same, and
        // the new token must resolve in the stub to Andi's email.
        TestHost.until(() -> !session.token().equals(first));
        TestHost.shows(restarted, "Andi Wijaya");
        assertEquals("andi@mail.example", FirebaseAuthApi.userForIdToken(session.token()).getString("email"));
        assertEquals(refresh, session.refreshToken());
    }

    @Test
    public void logoutReturnsToTheChooserAndClearsTheSession() throws Exception {
        schoolTeacher();
        MainActivity activity = teacherHome();
        TestHost.click(activity, "Keluar");
        confirmDialog();
        TestHost.shows(activity, "Guru BK");
        assertFalse(new SessionStore(activity).hasSession());
        // Once logged out, activePortal reports an empty string.
        assertEquals("", PortalSessionCoordinator.activePortal(activity));
        TestHost.shows(start(), "Guru BK");
    }

    @Test
    public void theFoundationHomeShowsTheContextTheServerSendsAtStart() throws Exception {
        Store.save("foundationAdmins", new JSONObject().put("name", "Yayasan Lumina").put("email", "yayasan@lumina.example").put("password", "yys123"));
        TestHost.shows(signIn("Yayasan", "Email", "yayasan@lumina.example", "yys123"), "Yayasan Lumina");
        // Renames the foundation in the store after sign-in, so the restarted home must show the
        // new name taken from the server at start.
        Store.find("foundationAdmins", "id", 1).put("name", "Yayasan Lumina Raya");
        MainActivity restarted = start();
        TestHost.shows(restarted, "Yayasan Lumina Raya");
        // The old name must be gone completely, not shown next to the new one.
        assertFalse(TestHost.texts(restarted).contains("Yayasan Lumina"));
    }

    @Test
    public void premiumShowsOnlyWhatTheServerHolds() throws Exception {
        schoolTeacher();
        MainActivity activity = teacherHome();
        TestHost.click(activity, "Premium");
        TestHost.shows(activity, "Akun ini belum berlangganan Portal Guru Premium.");
        assertTrue(TestHost.texts(activity).contains("Belum berlangganan Premium"));
        assertFalse(new SessionStore(activity).premiumEntitlement().optBoolean("active"));

        // Adds an entitlement for employee 1 and then reopens the page through back, so the page
        // must fetch it again.
        Store.save("premiumEntitlements", new JSONObject().put("employeeId", 1).put("active", true).put("plan", "Tahunan").put("expiresAt", "2027-06-30"));
        activity.onBackPressed();
        TestHost.click(activity, "Premium");
        TestHost.shows(activity, "Premium aktif • Tahunan • s/d 2027-06-30");
    }

    @Test
    @Config(shadows = ShadowPdfDocument.class)
    public void theEditedProfileIsOnTheIdentityCardDownloadedAsATwoPagePdf() throws Exception {
        schoolTeacher();
        MainActivity activity = teacherHome();
        TestHost.click(activity, "Profil & Kartu");
        TestHost.click(activity, "Edit Profil");
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = field(editor.getWindow().getDecorView(), "Nama lengkap");
        // An empty name must be refused with a toast and leave the dialog open for a second try
        // with the same field.
        name.setText("");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Nama dan email wajib diisi.", ShadowToast.getTextOfLatestToast());
        name.setText("Rina Kartika Sari");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.shows(activity, "Rina Kartika Sari");
        assertEquals("Rina Kartika Sari", Store.find("employees", "id", 1).getString("name"));
        // Waits until the cached identity card holds the new name before downloading the card.
        TestHost.until(() -> new SessionStore(activity).identityCardCache().toString().contains("Rina Kartika Sari"));

        // The PDF's page text is read back: two pages, the first carrying the new name, and a file
        // name built from the employee number.
        List<String> pages = TeacherModulesTest.pdf(activity, () -> TestHost.click(activity, "Unduh Kartu PDF"));
        assertEquals(2, pages.size());
        assertTrue(pages.get(0), pages.get(0).contains("Rina Kartika Sari"));
        assertEquals("Tersimpan di Download/Dalrevia/Kartu-Identitas-198701012010.pdf", ShadowToast.getTextOfLatestToast());

        // The card of an employee the school set inactive says so.
        Store.find("employees", "id", 1).put("status", "inactive");
        // Back and reopen, so the card is fetched again with the inactive status.
        activity.onBackPressed();
        TestHost.click(activity, "Profil & Kartu");
        TestHost.until(() -> "inactive".equals(new SessionStore(activity).identityCardCache().optString("status")));
        String inactive = TeacherModulesTest.pdf(activity, () -> TestHost.click(activity, "Unduh Kartu PDF")).get(0);
        // An inactive card carries "(NONAKTIF)" and loses the "TERVERIFIKASI" mark.
        assertTrue(inactive, inactive.contains("(NONAKTIF)") && !inactive.contains("TERVERIFIKASI"));
    }

    @Test
    public void theStudentHomeOpensPhotoAttendanceAndCbtWithItsSession() throws Exception {
        Store.save("students", new JSONObject().put("name", "Bagus Pratama").put("nis", "2301").put("password", "siswa123").put("kelas", "X IPA 1"));
        MainActivity activity = signIn("Siswa", "NIS", "2301", "siswa123");
        TestHost.shows(activity, "Bagus Pratama");
        TestHost.click(activity, "Absensi Foto");
        // Photo attendance is opened for a result and receives the session token as an extra.
        ShadowActivity.IntentForResult photo = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(StudentPhotoAttendanceActivity.class.getName(), photo.intent.getComponent().getClassName());
        assertEquals(new SessionStore(activity).token(), photo.intent.getStringExtra("token"));
        // Counts MediaPlayer creations: exactly one tone must play when the photo activity returns
        // submitted true.
        int[] tones = {0};
        ShadowMediaPlayer.setCreateListener((player, shadow) -> tones[0]++);
        shadowOf(activity).receiveResult(photo.intent, Activity.RESULT_OK, new Intent().putExtra("submitted", true));
        assertEquals(1, tones[0]);

        TestHost.click(activity, "CBT");
        Intent cbt = shadowOf(activity).getNextStartedActivity();
        assertEquals(CbtNativeActivity.class.getName(), cbt.getComponent().getClassName());
        // CBT must open in student-only mode.
        assertTrue(cbt.getBooleanExtra("studentOnly", false));
    }

    @Test
    public void withTheBiometricLockOnARestartOpensTheHomeOnlyAfterTheSensorAgrees() throws Exception {
        schoolTeacher();
        MainActivity activity = teacherHome();
        // Turning on the lock from Rina's home stores the biometric flag.
        TestHost.click(activity, "Aktifkan");
        assertTrue(new SessionStore(activity).biometricEnabled());
        // After the restart the lock screen hides the name until the stubbed sensor reports
        // success.
        MainActivity locked = start();
        TestHost.shows(locked, "Portal terkunci");
        assertFalse(TestHost.texts(locked).contains("Rina Kartika"));
        TestHost.click(locked, "Buka");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        TestHost.shows(locked, "Rina Kartika");
    }
}
