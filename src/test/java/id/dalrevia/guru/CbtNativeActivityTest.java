/*
 * Tests the native CBT screen under Robolectric: how students sign in, taking and resuming an exam
 * offline, stopping the timer when leaving, authoring an exam with every question kind and media
 * type, importing a docx, teacher results, CSV export, unlocking and essay marking, entering a
 * share code with Google sign-in, locked attempts, and switching accounts. backends seeds one
 * teacher and one student and registers the Picked provider. exam, student and teacher create data
 * and open the screen the way the home buttons would. go waits for a text and taps it, fill types
 * into the latest dialog's EditTexts in order and confirms it, toast waits for a toast text, and
 * all collects the views that match a predicate. After each test, the Google account property is
 * cleared.
 */
package id.dalrevia.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.FirebaseAuthApi;
import stubs.Store;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CbtNativeActivityTest {
    /**
     * Question q1, whose key is index 1 (option b, Jakarta); it is the first question of every
     * exam built by exam.
     */
    private static final String MC = "{id:'q1',kind:'mc',prompt:'Ibu kota Indonesia?',points:1,media:[],correctIndex:1,options:[{id:'a',text:'Bandung'},{id:'b',text:'Jakarta'}]}";

    @Before
    public void backends() throws Exception {
        TestHost.backends();
        Store.save("employees", new JSONObject().put("name", "Bu Sari").put("role", "teacher").put("schoolId", 1).put("email", "sari@sekolah.example"));
        Store.save("students", new JSONObject().put("name", "Ayu").put("nis", "1001").put("className", "X-1").put("password", "rahasia1").put("schoolId", 1));
        Robolectric.setupContentProvider(Picked.class, "picked");
    }

    @After
    public void signOutOfGoogle() {
        // System properties are JVM-wide, so the account set by the Google sign-in test would
        // otherwise reach later tests.
        System.clearProperty(SignInHubActivity.ACCOUNT_PROPERTY);
    }

    @Test
    public void theChooserOpensCbtWhereStudentsSignInByNisRegistrationAndEmail() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        go(main, "CBT");
        CbtNativeActivity cbt = Robolectric.buildActivity(CbtNativeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestHost.shows(cbt, "Ruang CBT Native");
        go(cbt, "Masuk dengan NIS");
        // Two values fill the login dialog's first two fields, the NIS and the password.
        fill("1001", "salah");
        toast("NIS atau password salah.");
        fill("1001", "rahasia1");
        TestHost.shows(cbt, "Ayu • X-1");
        go(cbt, "Keluar CBT");
        go(cbt, "Daftar akun CBT siswa");
        // Registration takes name, email and password; a six-character password is refused by the
        // eight-character minimum.
        fill("Budi", "budi@mail.example", "pendek");
        toast("Password minimal 8 karakter.");
        fill("Budi", "budi@mail.example", "panjang123");
        TestHost.shows(cbt, "Budi");
        go(cbt, "Keluar CBT");
        go(cbt, "Masuk dengan Email");
        fill("budi@mail.example", "panjang123");
        TestHost.shows(cbt, "Budi");
    }

    @Test
    public void aStudentFromTheStudentHomeTakesTheExamAndSeesTheScore() throws Exception {
        // Adds q2 with key index 1 ("4"); the test later answers A ("3") for it.
        exam("{id:'q2',kind:'mc',prompt:'2 + 2 = ?',points:1,media:[],correctIndex:1,options:[{id:'c',text:'3'},{id:'d',text:'4'}]}", false);
        CbtNativeActivity cbt = student();
        TestHost.shows(cbt, "Ulangan IPA");
        go(cbt, "Lihat & kerjakan");
        go(cbt, "Mulai / lanjutkan");
        // The header shows the question's position out of the exam's two questions and its points
        // with one decimal.
        TestHost.shows(cbt, "SOAL 1 DARI 2 • 1.0 POIN");
        go(cbt, "B. Jakarta");
        TestHost.shows(cbt, "✓ B. Jakarta");
        go(cbt, "Berikutnya →");
        // Offline the answer stays in the unsynced draft, which a doubt flag keeps unsynced for the next start.
        TestHost.offline();
        go(cbt, "A. 3");
        toast(ApiClient.NETWORK_ERROR);
        go(cbt, "☆ Ragu");
        StubServer.start();
        // Reopening the screen after the server is back and starting again syncs the draft, so the
        // server's attempt now holds "c" for q2.
        cbt = student();
        go(cbt, "Lihat & kerjakan");
        go(cbt, "Mulai / lanjutkan");
        toast("Jawaban tersimpan.");
        assertEquals("c", Store.find("cbtAttempts", "id", 1).getJSONObject("answers").getString("q2"));
        go(cbt, "Berikutnya →");
        TestHost.shows(cbt, "✓ A. 3");
        go(cbt, "Kumpulkan");
        ok();
        // q1 is right (b) and q2 is wrong (c instead of d), so 1 of 2 points gives 50.00.
        TestHost.shows(cbt, "Nilai 50.00");
        assertEquals("graded", Store.find("cbtAttempts", "id", 1).getString("status"));
        go(cbt, "Riwayat & Nilai");
        TestHost.shows(cbt, "Lihat hasil");
        assertTrue(TestHost.texts(cbt).contains("Nilai 50.00"));
    }

    @Test
    public void leavingAnExamStopsItsTimer() throws Exception {
        exam(null, false);
        CbtNativeActivity cbt = student();
        go(cbt, "Lihat & kerjakan");
        go(cbt, "Mulai / lanjutkan");
        TestHost.shows(cbt, "B. Jakarta");
        // Moves the server-side deadline to two seconds from now, so a timer that kept running
        // would expire during the waits below.
        Store.find("cbtAttempts", "id", 1).put("deadline", System.currentTimeMillis() / 1000 + 2);
        go(cbt, "B. Jakarta");
        TestHost.shows(cbt, "✓ B. Jakarta");
        cbt.onBackPressed();
        ok();
        TestHost.shows(cbt, "Tugas Guru");
        // Both real and virtual time pass the deadline; no toast and a status still "active" show
        // that the timer stopped when the exam was left.
        Thread.sleep(3100);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("active", Store.find("cbtAttempts", "id", 1).getString("status"));
    }

    @Test
    public void aTeacherSignedInBySsoCreatesAnExamWithEveryKindOfQuestionAndPublishesIt() throws Exception {
        // One media row exists beforehand; the photo upload later makes it two.
        Store.save("cbtMedia", new JSONObject().put("alt", "Peta Indonesia").put("license", "CC BY-SA 4.0").put("mime", "image/png"));
        CbtNativeActivity cbt = teacher(false);
        go(cbt, "+ Buat CBT");
        TestHost.shows(cbt, "Buat CBT Native");
        field(cbt, "Judul CBT").setText("Ulangan IPA");
        ((Spinner) all(cbt.getWindow().getDecorView(), v -> v instanceof Spinner).get(1)).setSelection(1);
        go(cbt, "Edit");
        // The question dialog fields are prompt, points, options one per line, and key letter; key
        // B is saved as correctIndex 1 and the points show as 2.0.
        fill("Ibu kota Indonesia?", "2", "Bandung\nJakarta", "B");
        TestHost.shows(cbt, "Soal 1 • Pilihan ganda • 2.0 poin");
        go(cbt, "Edit");
        // Reopening the editor shows the stored key B, and the dialog is then confirmed.
        assertEquals("B", edits().get(3).getText().toString());
        ok();
        go(cbt, "+ Esai");
        // An empty points field still yields 1.0 points for the essay, as the summary line shows.
        fill("Jelaskan siklus air.", "", "Penguapan, pengembunan, hujan");
        TestHost.shows(cbt, "Soal 2 • Esai • 1.0 poin");
        // Each call picks a media menu item by index: 0 gives a passage, 4 a table, 5 a chart, 3
        // an image by URL, 2 an image picked from the search list, and 1 an uploaded file.
        // Together they give the media type order asserted below.
        media(cbt, 0, "Bacalah peta berikut.");
        media(cbt, 4, "Kota | Pulau\nJakarta | Jawa");
        media(cbt, 5, "Penduduk", "Jawa = 150\nSumatra = 60");
        media(cbt, 3, "https://cbt.kelasku.example/media.php?id=1", "Peta");
        media(cbt, 2, "peta");
        TestHost.until(() -> "Pilih gambar".contentEquals(shadowOf(dialog()).getTitle()));
        shadowOf(dialog()).clickOnItem(0);
        media(cbt, 1);
        // A 40x30 PNG is uploaded through the document picker, which adds the second cbtMedia row.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        picked(cbt, "foto.png", png);
        TestHost.until(() -> Store.table("cbtMedia").length() == 2);
        TestHost.shows(cbt, "Bacalah peta berikut.");
        // Table cells are rendered joined by a bar with two spaces on each side.
        assertTrue(TestHost.texts(cbt).contains("Kota  |  Pulau\nJakarta  |  Jawa"));
        View chart = all(cbt.getWindow().getDecorView(), v -> v instanceof CbtChartView).get(0);
        // The chart's content description gives its title and its number of data points (2).
        assertEquals("Penduduk, 2 data", chart.getContentDescription());
        // Drawing onto a bitmap runs the chart's drawing code.
        chart.draw(new Canvas(Bitmap.createBitmap(400, 220, Bitmap.Config.ARGB_8888)));
        go(cbt, "Simpan draf CBT");
        toast("Draf CBT tersimpan.");
        TestHost.shows(cbt, "DRAFT");
        JSONObject saved = Store.find("cbtExams", "id", 1);
        JSONArray questions = saved.getJSONArray("questions"), kinds = new JSONArray();
        for (int i = 0; i < questions.getJSONObject(0).getJSONArray("media").length(); i++) kinds.put(questions.getJSONObject(0).getJSONArray("media").getJSONObject(i).getString("type"));
        // The saved media types follow the order in which they were added.
        assertEquals("[\"passage\",\"table\",\"chart\",\"image\",\"image\",\"image\"]", kinds.toString());
        assertEquals(1, questions.getJSONObject(0).getInt("correctIndex"));
        assertEquals("essay", questions.getJSONObject(1).getString("kind"));
        assertEquals("X-1", saved.getString("className"));
        go(cbt, "Terbitkan");
        TestHost.shows(cbt, "PUBLISHED");
        assertEquals("published", Store.find("cbtExams", "id", 1).getString("status"));
    }

    @Test
    public void aWordDocumentImportsEveryQuestionWithItsKey() throws Exception {
        // Question 1 has its options inline and question 2 has them on separate lines, each
        // followed by a key line; question 3 is an essay with a guideline line.
        String xml = "<w:document><w:body>" + paragraphs("Ulangan IPA", "1. Ibu kota Indonesia adalah A. Bandung B. Jakarta C. Medan",
                "Kunci jawaban: B", "2. Hasil 2 + 3 adalah", "A. 4", "B. 5", "Kunci jawaban: B", "3. Jelaskan siklus air.",
                "Pedoman: penguapan, pengembunan, hujan") + "</w:body></w:document>";
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        // A minimal docx: a zip holding only word/document.xml.
        try (ZipOutputStream zip = new ZipOutputStream(docx)) {
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        CbtNativeActivity cbt = teacher(true);
        TestHost.shows(cbt, "Andi");
        go(cbt, "+ Buat CBT");
        go(cbt, "Impor");
        picked(cbt, "soal.docx", docx);
        // The toast reports three imported questions, and the list counts four, so the essay ends
        // up as question 4.
        TestHost.shows(cbt, "Daftar soal (4 / 200)");
        toast("3 soal diimpor dari soal.docx.");
        assertTrue(TestHost.texts(cbt).contains("Soal 4 • Esai • 1.0 poin"));
        // The third Edit button opens question 3, the imported addition question; its prompt has
        // lost the "2." numbering and its key is B.
        all(cbt.getWindow().getDecorView(), v -> v instanceof TextView && "Edit".contentEquals(((TextView) v).getText())).get(2).performClick();
        assertEquals("Hasil 2 + 3 adalah", edits().get(0).getText().toString());
        assertEquals("B", edits().get(3).getText().toString());
    }

    @Test
    public void aTeacherReadsResultsExportsThemUnlocksAnAttemptAndMarksAnEssay() throws Exception {
        Store.save("cbtUsers", new JSONObject().put("role", "teacher").put("employeeId", 1).put("name", "Bu Sari"));
        // An essay q2, with results not yet released, so that the release step can set the flag.
        exam("{id:'q2',kind:'essay',prompt:'Jelaskan siklus air.',points:1,media:[],correctIndex:0,options:[]}", false).put("resultsReleased", false);
        // Shared attempt fields: exam 1, order q1 then q2, and a score of 50.
        String attempt = "{examId:1,attemptNo:1,version:2,deadline:0,order:['q1','q2'],marks:{},score:50,className:'X-1',";
        // Attempt 1 is submitted with one integrity event; attempt 2 is active and locked after
        // two violations.
        Store.save("cbtAttempts", new JSONObject(attempt + "userId:2,studentName:'Ayu',status:'submitted',answers:{q1:'b',q2:'Air menguap lalu turun.'},"
                + "integrity:{enabled:true,locked:false,violationCount:1,totalViolations:1},events:[{event:'page_leave',label:'Meninggalkan tampilan ujian',at:'2026-01-05 08:10:00'}]}"));
        Store.save("cbtAttempts", new JSONObject(attempt + "userId:3,studentName:'Budi',status:'active',answers:{},"
                + "integrity:{enabled:true,locked:true,violationCount:2,totalViolations:2,unlockCount:0},events:[]}"));
        CbtNativeActivity cbt = teacher(false);
        go(cbt, "Hasil");
        TestHost.shows(cbt, "🔒 Dikunci pengawas • 2 kejadian");
        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        // Captures the CSV written to Downloads.
        shadowOf(cbt.getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), csv);
        go(cbt, "Ekspor CSV");
        toast("Tersimpan di Download/Dalrevia/hasil-cbt-1.csv");
        // The row holds name, class, attempt number, status, score with two decimals, and
        // violation count.
        assertTrue(csv.toString("UTF-8"), csv.toString("UTF-8").contains("\nAyu,X-1,1,submitted,50.00,1\n"));
        go(cbt, "Buka kunci pengerjaan");
        ok();
        toast("Pengerjaan siswa sudah dibuka kembali.");
        // Unlocking raises unlockCount from 0 to 1 and clears locked on attempt 2.
        assertEquals(1, Store.find("cbtAttempts", "id", 2).getJSONObject("integrity").getInt("unlockCount"));
        assertTrue(!Store.find("cbtAttempts", "id", 2).getJSONObject("integrity").getBoolean("locked"));
        go(cbt, "Periksa / koreksi");
        TestHost.shows(cbt, "Jawaban: B. Jakarta");
        assertTrue(TestHost.texts(cbt).contains("• Meninggalkan tampilan ujian • 2026-01-05 08:10:00"));
        // A bare comma is rejected. "0,5" is accepted as 0.5, so 1 point for q1 plus 0.5 for the
        // essay gives 1.5 of 2, which is 75.00.
        field(cbt, "Poin 0 - 1.0").setText(",");
        go(cbt, "Simpan koreksi");
        toast("Poin koreksi tidak valid.");
        field(cbt, "Poin 0 - 1.0").setText("0,5");
        go(cbt, "Simpan koreksi");
        toast("Koreksi tersimpan.");
        TestHost.shows(cbt, "Nilai 75.00");
        assertEquals("graded", Store.find("cbtAttempts", "id", 1).getString("status"));
        go(cbt, "Rilis nilai");
        toast("Status CBT diperbarui.");
        assertTrue(Store.find("cbtExams", "id", 1).getBoolean("resultsReleased"));
    }

    @Test
    public void aCodeOpensThePreviewAndTheExamAfterGoogleSignIn() throws Exception {
        // A public audience allows the exam to be previewed from its share code.
        exam(null, false).put("audience", "public");
        CbtNativeActivity cbt = Robolectric.buildActivity(CbtNativeActivity.class).setup().get();
        go(cbt, "Masukkan Kode CBT");
        // The code is typed in lower case, yet it finds the exam whose shareCode is ABCD2345.
        fill("abcd2345");
        TestHost.shows(cbt, "IPA • Bu Sari");
        go(cbt, "Masuk sebagai Siswa untuk Mengerjakan");
        TestHost.shows(cbt, "Login siswa dulu. Setelah berhasil, CBT ini akan dibuka otomatis.");
        // SignInHubActivity reads this property as the Google ID token it returns for the account.
        System.setProperty(SignInHubActivity.ACCOUNT_PROPERTY, FirebaseAuthApi.googleIdToken("rani@mail.example"));
        go(cbt, "Lanjutkan dengan Google");
        // Runs the started sign-in intent through SignInHubActivity and feeds its result back to
        // the CBT screen.
        Intent chooser = shadowOf(cbt).getNextStartedActivityForResult().intent;
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, chooser).create().get();
        shadowOf(cbt).receiveResult(chooser, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        TestHost.shows(cbt, "Siap mengerjakan");
        assertTrue(TestHost.texts(cbt).contains("rani"));
    }

    @Test
    public void aLockedAttemptAndAnExpiredSessionGiveTheirMessages() throws Exception {
        // A supervised exam, so entering safe mode is required before the questions appear.
        exam(null, true);
        CbtNativeActivity cbt = student();
        go(cbt, "Lihat & kerjakan");
        go(cbt, "Mulai / lanjutkan");
        go(cbt, "Masuk mode aman");
        TestHost.shows(cbt, "B. Jakarta");
        // Locking the attempt on the server makes the next answer show the locked view.
        Store.find("cbtAttempts", "id", 1).getJSONObject("integrity").put("locked", true);
        go(cbt, "B. Jakarta");
        TestHost.shows(cbt, "🔒  Pengerjaan sementara dikunci");
        // Removing the CBT session row makes the unlock check report that the session has ended.
        Store.remove("cbtSessions", 1);
        go(cbt, "Periksa apakah sudah dibuka");
        toast("Sesi CBT berakhir. Silakan masuk kembali.");
    }

    @Test
    public void aStudentOverATeachersCbtSessionSignsInAsThemselvesAndPortalLogoutEndsTheCbtSession() throws Exception {
        Store.save("students", new JSONObject().put("name", "Bima").put("nis", "1002").put("className", "X-2").put("password", "rahasia2").put("schoolId", 1));
        // Opens CBT first as the teacher and then as student 1. After the portal logout and a
        // sign-in as the second student, CBT must show the second student's name and class.
        teacher(false);
        student();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        go(home, "Keluar");
        AccountsTest.confirmDialog();
        MainActivity next = AccountsTest.signIn("Siswa", "NIS", "1002", "rahasia2");
        go(next, "CBT");
        CbtNativeActivity cbt = Robolectric.buildActivity(CbtNativeActivity.class, shadowOf(next).getNextStartedActivity()).setup().get();
        TestHost.shows(cbt, "Bima • X-2");
    }

    // ---- the data the servers hold and the ways the app opens the screen ----

    /** A published class exam of Bu Sari's with the Jakarta question and, if given, another. */
    private static JSONObject exam(String second, boolean supervised) throws Exception {
        // Builds a published class exam owned by employee 1, with a 30-minute duration, one
        // attempt, share code ABCD2345 and a violation limit of 2. Callers add more fields to the
        // returned object.
        return Store.save("cbtExams", new JSONObject("{title:'Ulangan IPA',subject:'IPA',audience:'class',className:'X-1',durationMinutes:30,"
                + "maxAttempts:1,status:'published',version:1,shareCode:'ABCD2345',ownerId:1,teacherName:'Bu Sari',resultsReleased:true,"
                + "integrity:{enabled:" + supervised + ",violationLimit:2},questions:[" + MC + (second == null ? "" : "," + second) + "]}"));
    }

    /** The student home's CBT button: single sign-on of the portal's student, students only. */
    private static CbtNativeActivity student() throws Exception {
        // Saves a portal session for student 1; studentOnly true opens the student side.
        new SessionStore(RuntimeEnvironment.getApplication()).saveStudent(Store.issueToken("students", 1), Store.find("students", "id", 1));
        CbtNativeActivity cbt = Robolectric.buildActivity(CbtNativeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CbtNativeActivity.class).putExtra("studentOnly", true)).setup().get();
        TestHost.shows(cbt, "Ayu • X-1");
        return cbt;
    }

    /** The teacher home's CBT button: single sign-on of the school's teacher or of an individual one (Firebase account). */
    private static CbtNativeActivity teacher(boolean individual) throws Exception {
        SessionStore session = new SessionStore(RuntimeEnvironment.getApplication());
        if (individual) {
            // An individual teacher is a Firebase password account plus an employee marked
            // individual. It becomes employee 2 because backends already created employee 1.
            Store.save("firebaseUsers", new JSONObject("{email:'andi@mail.example',providerId:'password',localId:'andi'}"));
            Store.save("employees", new JSONObject("{name:'Andi',email:'andi@mail.example',individual:true}"));
            session.saveIndividual(new JSONObject().put("idToken", Store.issueToken("firebaseUsers", 1)), Store.find("employees", "id", 2));
        } else session.saveSchool(Store.issueToken("employees", 1), Store.find("employees", "id", 1));
        CbtNativeActivity cbt = Robolectric.buildActivity(CbtNativeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CbtNativeActivity.class).putExtra("studentOnly", false)).setup().get();
        TestHost.shows(cbt, "CBT Saya");
        return cbt;
    }

    /** Picks the file from the document picker the screen opened. */
    private static void picked(Activity activity, String name, ByteArrayOutputStream file) {
        // The last path segment becomes the display name that Picked reports.
        Uri uri = Uri.parse("content://picked/" + name);
        // The supplier gives a fresh stream for each open.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(file.toByteArray()));
        // Answers the picker that the screen started for a result with RESULT_OK and the file's
        // URI.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The first question's media menu: the item, then its dialog filled and confirmed. */
    private static void media(CbtNativeActivity cbt, int item, String... values) {
        go(cbt, "Media");
        shadowOf(dialog()).clickOnItem(item);
        // Items that open no dialog are called without values.
        if (values.length > 0) fill(values);
    }

    private static String paragraphs(String... lines) {
        StringBuilder xml = new StringBuilder();
        // Only the ampersand is escaped; the lines used here contain no angle brackets.
        for (String line : lines) xml.append("<w:p><w:r><w:t>").append(line.replace("&", "&amp;")).append("</w:t></w:r></w:p>");
        return xml.toString();
    }

    // ---- dialogs and views ----

    /** Waits until the screen shows the text, then taps it. */
    private static void go(Activity activity, String text) {
        TestHost.shows(activity, text);
        TestHost.click(activity, text);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<EditText> edits() {
        List<EditText> out = new ArrayList<>();
        for (View view : all(dialog().getWindow().getDecorView(), v -> v instanceof EditText)) out.add((EditText) view);
        return out;
    }

    /** Types the values into the open dialog's fields in order and presses its positive button. */
    private static void fill(String... values) {
        // Fields are filled in view order; when there are fewer values than fields, the remaining
        // fields are left untouched.
        for (int i = 0; i < values.length; i++) edits().get(i).setText(values[i]);
        ok();
    }

    private static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work posted by the button click runs before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void toast(String text) {
        try {
            TestHost.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError timedOut) {
            // On timeout, the error names the latest toast that was actually shown.
            throw new AssertionError("toast: " + ShadowToast.getTextOfLatestToast(), timedOut);
        }
    }

    private static EditText field(Activity activity, String hint) {
        // Returns the first EditText in view order whose hint matches.
        return (EditText) all(activity.getWindow().getDecorView(), v -> v instanceof EditText && hint.contentEquals(((EditText) v).getHint())).get(0);
    }

    private static List<View> all(View root, Predicate<View> test) {
        List<View> out = new ArrayList<>();
        if (test.test(root)) out.add(root);
        // Pre-order: a parent comes before its children, and children keep their layout order.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), test));
        return out;
    }

    /** The document provider of the files the picker returns: content://picked/<name>. */
    public static final class Picked extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row whose display name is the last path segment, so the screen sees names such
            // as soal.docx.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
