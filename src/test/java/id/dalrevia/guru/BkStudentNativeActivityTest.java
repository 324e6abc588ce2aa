/*
 * Tests the native BK student portal under Robolectric: opening it from the chooser, signing in,
 * restoring a stored session, saving the QR card, requesting an appointment, scoring a quiz,
 * reading notifications and logging out. Before each test, backends seeds one school, one student
 * and one BK teacher in the Store, and the tests refer to these rows by id 1. A test either signs
 * in through the form or writes a server-issued token into the portal's preferences with store and
 * then opens the screen. token reads back what the activity kept, and the field overloads find
 * input boxes by their hint by walking the view tree.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import stubs.Store;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BkStudentNativeActivityTest {
    /**
     * NAME is checked in the welcome header; CODE is the student's qrCode, which the card test
     * must read back out of the saved PNG.
     */
    private static final String NAME = "Sinta Maharani", CODE = "LUMINA-BK-2024001";
    private Context app;

    @Before
    public void backends() throws Exception {
        TestHost.backends();
        app = RuntimeEnvironment.getApplication();
        Store.save("schools", new JSONObject().put("name", "SMA Lumina"));
        Store.save("students", new JSONObject().put("name", NAME).put("nis", "2024001").put("kelas", "XI IPA 2")
                .put("qrCode", CODE).put("password", "rahasia").put("schoolId", 1));
        Store.save("bkTeachers", new JSONObject().put("name", "Bu Ratna").put("email", "ratna@lumina.example").put("schoolId", 1));
    }

    @Test
    public void theChooserOpensTheLoginWhichNamesAWrongPasswordAndSignsIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.shows(main, "Siswa BK");
        TestHost.click(main, "Siswa BK");
        BkStudentNativeActivity bk = started(main);
        // The NIS is padded with spaces and the password is wrong, and the toast that must follow
        // is the one naming a wrong NIS or password.
        signIn(bk, " 2024 001 ", "salah");
        TestHost.until(() -> "NIS atau password salah.".equals(ShadowToast.getTextOfLatestToast()));
        signIn(bk, "2024001", "rahasia");
        TestHost.shows(bk, "Selamat datang, " + NAME);
        // A successful login leaves a non-empty token in the portal's preferences and marks
        // bk_student as the active portal.
        assertFalse(token().isEmpty());
        assertEquals("bk_student", PortalSessionCoordinator.activePortal(app));
        // The 30-second sync runs from the login on.
        Store.save("bkNotifications", new JSONObject().put("studentId", 1).put("title", "Jadwal disetujui").put("isRead", false));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        TestHost.shows(bk, "1 baru");
    }

    @Test
    public void aStoredSessionReopensAtStartAndIsKeptWhenOfflineButDroppedWhenItEnded() throws Exception {
        // The token is issued for student 1 and written as if an earlier login had saved it, so
        // the chooser sends the user straight to the BK screen.
        String token = store(Store.issueToken("students", 1));
        BkStudentNativeActivity bk = started(Robolectric.buildActivity(MainActivity.class).setup().get());
        TestHost.shows(bk, "Selamat datang, " + NAME);

        // While offline, the reopened screen reports that it is not synced yet, but the token and
        // the active portal are kept unchanged.
        TestHost.offline();
        bk = Robolectric.buildActivity(BkStudentNativeActivity.class).setup().get();
        TestHost.shows(bk, "Portal Siswa BK belum tersinkron");
        assertEquals(token, token());
        assertEquals("bk_student", PortalSessionCoordinator.activePortal(app));
        // With the server back, pressing "Coba lagi" retries and loads the welcome view.
        StubServer.start();
        TestHost.click(bk, "Coba lagi");
        TestHost.shows(bk, "Selamat datang, " + NAME);

        // Once the server has revoked the token, reopening the screen ends the session: the token
        // is cleared and the active portal becomes empty.
        Store.revoke(token);
        bk = Robolectric.buildActivity(BkStudentNativeActivity.class).setup().get();
        TestHost.shows(bk, "Sesi BK berakhir. Silakan masuk kembali.");
        assertTrue(token().isEmpty());
        assertEquals("", PortalSessionCoordinator.activePortal(app));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCardIsSavedAsAPngWhoseQrCodeReadsTheStudentsCode() throws Exception {
        BkStudentNativeActivity bk = signedIn();
        TestHost.click(bk, "QR & Kartu");
        ShadowContentResolver resolver = shadowOf(bk.getContentResolver());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Captures the bytes that the app writes to this Downloads item, so the saved PNG can be
        // decoded afterwards.
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), png);
        // Waits until the save button has been laid out with a non-zero width before tapping it.
        TestHost.until(() -> TestHost.find(bk.getWindow().getDecorView(), "Simpan Kartu").getWidth() > 0);
        TestHost.click(bk, "Simpan Kartu");
        // The saved file name is built from the student's NIS.
        assertEquals("Kartu-BK-2024001.png", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
        Bitmap card = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        // The pixels are read into an int array, turned into luminance, binarized and decoded with
        // TRY_HARDER; the decoded text must equal CODE.
        int[] pixels = new int[card.getWidth() * card.getHeight()];
        card.getPixels(pixels, 0, card.getWidth(), 0, 0, card.getWidth(), card.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(card.getWidth(), card.getHeight(), pixels)));
        assertEquals(CODE, new QRCodeReader().decode(image, Collections.singletonMap(DecodeHintType.TRY_HARDER, true)).getText());
    }

    @Test
    public void anAppointmentRequestIsStoredAndShownInTheSchedule() throws Exception {
        BkStudentNativeActivity bk = signedIn();
        TestHost.click(bk, "Ajukan Konseling");
        // Only the note is typed; the teacher and topic shown in the schedule, and the teacherId
        // and studentClass in the stored row, come from the screen's defaults and the student's
        // record.
        field(bk, "Catatan singkat (opsional)").setText("Ingin diskusi jurusan");
        TestHost.click(bk, "Kirim Permintaan");
        TestHost.shows(bk, "Bu Ratna • Belajar dan akademik");
        // The asserted schedule line expects the request to be dated tomorrow, formatted
        // yyyy-MM-dd, at 08:00.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow.getTime());
        // The message argument prints every visible text if the assertion fails.
        assertTrue(TestHost.texts(bk) + "", TestHost.texts(bk).containsAll(List.of("MENUNGGU", date + " • 08:00", "“Ingin diskusi jurusan”")));
        JSONObject row = Store.find("bkAppointments", "studentId", 1);
        assertEquals(1, row.getInt("teacherId"));
        assertEquals("XI IPA 2", row.getString("studentClass"));
    }

    @Test
    public void aQuizIsSubmittedAndScoredFromTheAnswers() throws Exception {
        // Question one's key is index 0 and question two's key is index 1. Picking Membaca (index
        // 0) and Pagi (index 0) gets one right and one wrong, so the score is 1/2.
        JSONArray quiz = new JSONArray()
                .put(new JSONObject().put("question", "Cara belajar favorit?").put("options", new JSONArray().put("Membaca").put("Mendengar")).put("answer", 0))
                .put(new JSONObject().put("question", "Waktu belajar terbaik?").put("options", new JSONArray().put("Pagi").put("Malam")).put("answer", 1));
        Store.save("bkAssessments", new JSONObject().put("teacherId", 1).put("title", "Gaya Belajar").put("quiz", quiz));
        BkStudentNativeActivity bk = signedIn();
        TestHost.click(bk, "Asesmen");
        TestHost.click(bk, "Kerjakan Kuis");
        // Submitting with no answers is refused with a toast that names the first unanswered
        // question.
        TestHost.click(bk, "Kirim Jawaban");
        assertEquals("Jawab pertanyaan nomor 1 terlebih dahulu.", ShadowToast.getTextOfLatestToast());
        TestHost.click(bk, "Membaca");
        TestHost.click(bk, "Pagi");
        TestHost.click(bk, "Kirim Jawaban");
        TestHost.shows(bk, "Skor otomatis: 1/2");
        assertEquals("Jawaban terkirim. Skor 1/2.", ShadowToast.getTextOfLatestToast());
        assertTrue(TestHost.texts(bk).contains("SUDAH DIKIRIM"));
        assertEquals(1, Store.find("bkAssessmentSubmissions", "studentId", 1).getInt("score"));
    }

    @Test
    public void notificationsAreMarkedReadAndLogoutReturnsToTheChooser() throws Exception {
        // One unread notification for student 1, which shows as "1 baru" and then with an unread
        // dot in the list.
        Store.save("bkNotifications", new JSONObject().put("studentId", 1).put("title", "Jadwal disetujui").put("message", "Sampai jumpa besok.").put("isRead", false));
        store(Store.issueToken("students", 1));
        ActivityController<MainActivity> chooser = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = chooser.get();
        BkStudentNativeActivity bk = started(main);
        // Pauses and stops the chooser as it would be while the BK screen covers it; it is
        // restarted after logout.
        chooser.pause().stop();
        TestHost.shows(bk, "Selamat datang, " + NAME);
        // The chooser's content refresh is in, so only a redraw on return can change its tiles.
        TestHost.loaded(main);
        // While a session is active, the chooser offers to continue it.
        assertTrue(TestHost.texts(main).contains("Lanjutkan sesi"));
        assertTrue(TestHost.texts(bk).contains("1 baru"));
        TestHost.click(bk, "Notifikasi");
        TestHost.shows(bk, "● Jadwal disetujui");
        TestHost.click(bk, "Tandai semua sudah dibaca");
        // After "mark all read", the title is shown without the unread dot and the stored row has
        // isRead true.
        TestHost.shows(bk, "Jadwal disetujui");
        assertTrue(Store.find("bkNotifications", "studentId", 1).getBoolean("isRead"));

        TestHost.click(bk, "Profil");
        TestHost.click(bk, "Keluar dari Portal Siswa BK");
        // Confirms the logout dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BkStudentNativeActivity closing = bk;
        TestHost.until(closing::isFinishing);
        assertTrue(token().isEmpty());
        // Back on the chooser after logout, the BK tile is offered again. A freshly started
        // MainActivity starts no activity, because no portal is active any more.
        chooser.restart().resume();
        TestHost.shows(main, "Siswa BK");
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.shows(restarted, "Siswa BK");
        assertNull(shadowOf(restarted).getNextStartedActivity());
    }

    /**
     * Opens the BK screen directly on a stored session and waits for the welcome header.
     */
    private BkStudentNativeActivity signedIn() throws Exception {
        store(Store.issueToken("students", 1));
        BkStudentNativeActivity bk = Robolectric.buildActivity(BkStudentNativeActivity.class).setup().get();
        TestHost.shows(bk, "Selamat datang, " + NAME);
        return bk;
    }

    /** The BK screen the activity started, built from the intent it sent. */
    private static BkStudentNativeActivity started(MainActivity main) {
        // Requires that the chooser's next started activity is the BK screen, then builds that
        // screen from the same intent so that any extras carry over.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BkStudentNativeActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(BkStudentNativeActivity.class, next).setup().get();
    }

    private String store(String token) {
        // commit writes synchronously, so the activity built next already sees the token.
        app.getSharedPreferences("dalrevia_bk_student_native", Context.MODE_PRIVATE).edit().putString("student_token", token).commit();
        PortalSessionCoordinator.setActivePortal(app, "bk_student");
        return token;
    }

    private String token() {
        // An empty string means no token is stored.
        return app.getSharedPreferences("dalrevia_bk_student_native", Context.MODE_PRIVATE).getString("student_token", "");
    }

    private static void signIn(BkStudentNativeActivity bk, String nis, String password) {
        field(bk, "NIS / LUMINA-BK-...").setText(nis);
        field(bk, "Password").setText(password);
        TestHost.click(bk, "Masuk ke Portal Siswa BK");
    }

    private static EditText field(BkStudentNativeActivity bk, String hint) {
        EditText found = field(bk.getWindow().getDecorView(), hint);
        // The failure message lists every visible text, to show what the screen held instead.
        if (found == null) throw new AssertionError("no field " + hint + " in " + TestHost.texts(bk));
        return found;
    }

    /**
     * Depth-first, pre-order search that returns the first EditText whose hint matches.
     * String.valueOf turns a missing hint into "null" instead of throwing.
     */
    private static EditText field(View view, String hint) {
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }
}
