/*
 * Drives the teacher's home modules under Robolectric and holds the shared helpers that
 * SchoolAdminTest also imports. teacherHome seeds one class, one subject and two students, in that
 * order, so the students get ids 1 and 2, then signs in and waits for the academic cache. The
 * helpers act only on ShadowDialog's latest dialog: fill, spinner and save find views in it by
 * hint or by depth-first index. save waits for an exact toast, addEach runs the shared
 * add-refuse-save sequence for a whole table of editors, and pdf captures the file written to
 * Downloads, with ShadowPdfDocument turning it into readable text.
 */
package id.dalrevia.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Store;

/** The teacher's modules from the home: class attendance, collections, extracurricular and employment. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfDocument.class)
public class TeacherModulesTest {
    @Before
    public void backends() throws Exception {
        TestHost.backends();
    }

    /** Rina's school with class X IPA 1, Matematika and two students; her home after signing in, once it has loaded the academic data. */
    static MainActivity teacherHome() throws Exception {
        AccountsTest.schoolTeacher();
        Store.save("classes", new JSONObject().put("name", "X IPA 1").put("schoolId", 1));
        Store.save("subjects", new JSONObject().put("name", "Matematika").put("schoolId", 1));
        Store.save("students", new JSONObject().put("name", "Budi Santoso").put("nis", "2301").put("className", "X IPA 1").put("gender", "L").put("schoolId", 1));
        Store.save("students", new JSONObject().put("name", "Citra Lestari").put("nis", "2302").put("className", "X IPA 1").put("gender", "P").put("schoolId", 1));
        MainActivity activity = signIn("Guru", "NIP / username", "rina", "rahasia1", "Rina Kartika");
        // Later screens read students from the academic cache, so the home only counts as ready
        // once the cache holds them.
        TestHost.until(() -> new SessionStore(activity).academicCache().optJSONArray("students") != null);
        return activity;
    }

    /** Signs in from the chooser once its tiles show. */
    static MainActivity signIn(String tile, String idHint, String id, String password, String home) throws Exception {
        MainActivity activity = AccountsTest.start();
        // The tiles load asynchronously, so the test waits for this one to show before clicking
        // it.
        TestHost.shows(activity, tile);
        TestHost.click(activity, tile);
        AccountsTest.type(activity, idHint, id);
        AccountsTest.type(activity, "Kata sandi", password);
        TestHost.click(activity, "Masuk");
        TestHost.shows(activity, home);
        return activity;
    }

    static AlertDialog dialog() {
        // If the latest dialog is not an AlertDialog this cast throws, and with no dialog yet it
        // returns null.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the latest dialog's first field with this hint. */
    static void fill(String hint, String value) {
        // Fields are searched in depth-first order, so the first field with a matching hint wins.
        List<View> fields = views(dialog().getWindow().getDecorView(), EditText.class);
        for (View field : fields) if (hint.contentEquals(((EditText) field).getHint())) {
            ((EditText) field).setText(value);
            return;
        }
        throw new AssertionError("no field " + hint);
    }

    static Spinner spinner(int index) {
        // The index counts spinners in the same depth-first order that views uses.
        return (Spinner) views(dialog().getWindow().getDecorView(), Spinner.class).get(index);
    }

    /**
     * Collects matches in pre-order, with the root before its descendants.
     */
    static List<View> views(View root, Class<?> type) {
        List<View> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /** Presses the latest dialog's Simpan and waits for the toast. */
    static void save(String toast) {
        // The reset stops an earlier toast with the same text from satisfying the wait.
        ShadowToast.reset();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * For each editor {menu, validation message, listed title, field checked, its bad value, its good value, further hint/value
     * pairs}: opens the menu's list from the home, adds a record refused once for the checked field, and waits for it listed.
     */
    static void addEach(MainActivity activity, String[][] editors) {
        // For example, in the grades row the field hinted "0-100" first gets 120, the save is
        // refused with the range message, and then it gets 88.
        for (String[] editor : editors) {
            TestHost.click(activity, editor[0]);
            TestHost.click(activity, "+ Tambah");
            // The extra hint/value pairs are filled first, so the only thing that fails validation
            // is the checked field.
            for (int i = 6; i < editor.length; i += 2) fill(editor[i], editor[i + 1]);
            fill(editor[3], editor[4]);
            save(editor[1]);
            fill(editor[3], editor[5]);
            // The success toast differs from editor to editor, so this press waits for the listed
            // title instead.
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestHost.shows(activity, editor[2]);
            // The dialog must have closed once the record is listed.
            assertFalse(dialog().isShowing());
            // Going back to the home makes the next row's menu tile clickable.
            activity.onBackPressed();
        }
    }

    /** Clicks the button inside the card that shows the title. */
    static void clickIn(View root, String title, String button) {
        View card = TestHost.find(root, title);
        if (card == null) throw new AssertionError("no " + title);
        // The button must be a sibling of the title inside the same parent view.
        card = (View) card.getParent();
        TestHost.find(card, button).performClick();
        // An always-true condition just lets pending main-thread work run after the click.
        TestHost.until(() -> true);
    }

    /** The text lines of the PDF the app saves to Downloads when the button is pressed, one entry per page. */
    static List<String> pdf(Activity activity, Runnable press) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The stream is registered at the uri the next Downloads insert is expected to get, worked
        // out from how many inserts have been recorded so far.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().size() + 1), out);
        press.run();
        // The file is written asynchronously, so the test waits until bytes arrive.
        TestHost.until(() -> out.size() > 0);
        String document = out.toString(StandardCharsets.UTF_8);
        assertTrue(document.startsWith("%PDF-"));
        List<String> pages = new ArrayList<>();
        // Each match is one page's content stream as ShadowPdfDocument writes it; DOTALL and the
        // lazy group keep pages apart.
        Matcher page = Pattern.compile("stream\n(.*?)\nendstream", Pattern.DOTALL).matcher(document);
        while (page.find()) pages.add(page.group(1));
        return pages;
    }

    @Test
    public void classAttendanceRefusesWhileAStudentHasNoStatusThenSavesTheLesson() throws Exception {
        MainActivity activity = teacherHome();
        TestHost.click(activity, "Absensi Kelas");
        TestHost.click(activity, "Simpan Absensi");
        // Saving before any students are loaded is refused.
        assertEquals("Muat daftar siswa terlebih dahulu.", ShadowToast.getTextOfLatestToast());
        topic(activity).setText("Persamaan linear");
        TestHost.click(activity, "Muat Siswa");
        TestHost.shows(activity, "Citra Lestari");
        View root = activity.getWindow().getDecorView();
        clickIn(root, "Budi Santoso", "H");
        TestHost.click(activity, "Simpan Absensi");
        // After only one student is marked, the save counts the one still missing.
        assertEquals("Masih ada 1 siswa yang belum diberi status.", ShadowToast.getTextOfLatestToast());
        clickIn(root, "Citra Lestari", "S");
        TestHost.click(activity, "Simpan Absensi");
        TestHost.shows(activity, "TERSIMPAN • 2 SISWA");
        JSONObject lesson = Store.table("classAttendance").getJSONObject(0);
        // The records are stored in student-id order with the chosen status letters.
        assertEquals("[{\"studentId\":1,\"status\":\"H\"},{\"studentId\":2,\"status\":\"S\"}]", lesson.getJSONArray("records").toString());
        assertEquals(1, lesson.getInt("lessonHour"));
        assertEquals("Persamaan linear", lesson.getString("topic"));

        activity.onBackPressed();
        TestHost.click(activity, "Absensi Kelas");
        TestHost.click(activity, "Muat Siswa");
        TestHost.shows(activity, "Budi Santoso");
        // Reopening the screen keeps the topic typed in the earlier session.
        assertEquals("Persamaan linear", topic(activity).getText().toString());
        TestHost.click(activity, "Aktifkan Absensi Foto");
        fill("Radius (meter)", "0");
        // A radius of zero is refused; the value must be a number above 0.
        save("Radius dan akurasi harus angka lebih dari 0.");
        fill("Radius (meter)", "150");
        fill("YYYY-MM-DD", "2025-09-01");
        save("Absensi Foto aktif untuk 2025-09-01.");
    }

    private static EditText topic(Activity activity) {
        for (View field : views(activity.getWindow().getDecorView(), EditText.class)) if ("Materi yang diajarkan".contentEquals(((EditText) field).getHint())) return (EditText) field;
        throw new AssertionError("no Topik");
    }

    @Test
    public void eachCollectionEditorValidatesSavesAndListsTheRecord() throws Exception {
        MainActivity activity = teacherHome();
        String[][] editors = {
                {"Tugas", "Nilai maksimal harus angka.", "PR Aljabar", "Nilai maksimal", "seratus", "100", "Judul tugas", "PR Aljabar"},
                {"Materi", "Tautan harus diawali https://.", "Persamaan Linear", "https://", "http://materi.example", "https://materi.example/linear", "Judul materi", "Persamaan Linear"},
                {"Nilai", "Nilai harus 0-100.", "Budi Santoso • UH 1", "0-100", "120", "88", "Nama penilaian", "UH 1"},
                {"Pengumuman", "Judul dan isi pengumuman wajib diisi.", "Libur", "Isi pengumuman", "", "Sekolah libur Jumat.", "Judul pengumuman", "Libur"},
                {"Pengaturan Kelas", "Kapasitas harus angka.", "XI IPA 2", "Kapasitas", "tiga puluh", "30", "Nama kelas", "XI IPA 2", "Tingkat", "XI"},
                {"Pengaturan Mata Pelajaran", "KKM harus 0-100.", "Fisika", "KKM", "101", "75", "Nama mapel", "Fisika"},
                {"Pengaturan Siswa", "Nama dan NIS wajib diisi.", "Dodi Firmansyah", "NIS", "", "2303", "Nama siswa", "Dodi Firmansyah"}};
        addEach(activity, editors);
        // A class added by the teacher gets the teacher's school id 1.
        assertEquals(1, Store.where("classes", "name", "XI IPA 2").getJSONObject(0).getInt("schoolId"));
        assertEquals("2303", Store.where("students", "name", "Dodi Firmansyah").getJSONObject(0).getString("nis"));
        assertEquals(88, Store.table("grades").getJSONObject(0).getInt("score"));

        TestHost.click(activity, "Tugas");
        TestHost.shows(activity, "PR Aljabar");
        TestHost.click(activity, "PR Aljabar");
        fill("Judul tugas", "PR Aljabar Bab 2");
        save("Tugas tersimpan.");
        TestHost.shows(activity, "PR Aljabar Bab 2");
        // Editing the assignment keeps the table at one row instead of adding another.
        assertEquals(1, Store.table("tasks").length());
    }

    @Test
    public void extracurricularAttendanceSavesAndTheRecapListsTheMembersStatuses() throws Exception {
        MainActivity activity = teacherHome();
        // The second student is moved to another class directly in the Store, so that class must
        // show up in the member dialog.
        Store.find("students", "name", "Citra Lestari").put("className", "X IPA 2");
        TestHost.click(activity, "Ekstrakurikuler");
        TestHost.click(activity, "+ Program");
        fill("Nama program", "Robotik");
        fill("Nama pembina", "Rina Kartika");
        fill("2024/2025", "2024/2025");
        // 25:00 has the right shape but is refused, so the hour range is checked too.
        fill("HH:mm", "25:00");
        save("Jam harus berformat HH:mm.");
        fill("HH:mm", "15:00");
        save("Program ekskul tersimpan.");
        TestHost.shows(activity, "Robotik");
        TestHost.click(activity, "Robotik");
        for (int i = 0; i < 2; i++) {
            TestHost.shows(activity, "+ Anggota");
            TestHost.click(activity, "+ Anggota");
            // Position 1 is taken first and position 0 second. Waiting for the first text field to
            // show the expected class confirms that each pick has reached the form.
            spinner(0).setSelection(1 - i);
            String kelas = i == 0 ? "X IPA 2" : "X IPA 1";
            TestHost.until(() -> kelas.equals(((EditText) views(dialog().getWindow().getDecorView(), EditText.class).get(0)).getText().toString()));
            save("Anggota ditambahkan.");
        }
        TestHost.shows(activity, "Citra Lestari");
        TestHost.click(activity, "+ Anggota");
        // With both students added, the add button only shows a toast that everyone is already a
        // member.
        assertEquals("Semua siswa sudah menjadi anggota.", ShadowToast.getTextOfLatestToast());
        TestHost.click(activity, "+ Pertemuan");
        fill("Topik kegiatan", "Merakit sensor");
        fill("https://", "http://foto.example/1.jpg");
        save("Tautan foto harus diawali https://.");
        fill("https://", "https://foto.example/1.jpg");
        save("Pertemuan tersimpan.");
        TestHost.shows(activity, "Pertemuan 1 • Merakit sensor");

        clickIn(activity.getWindow().getDecorView(), "Pertemuan 1 • Merakit sensor", "Absensi");
        TestHost.until(() -> dialog() != null && dialog().isShowing());
        View rows = dialog().getWindow().getDecorView();
        // Marking only one member makes the save name the one still missing.
        clickIn(rows, "Citra Lestari", "I");
        save("Masih ada 1 anggota yang belum diberi status.");
        clickIn(rows, "Budi Santoso", "H");
        // The save toast is not checked here; the dialog closing is enough.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.until(() -> !dialog().isShowing());
        TestHost.shows(activity, "Rekap PDF");

        String recap = pdf(activity, () -> TestHost.click(activity, "Rekap PDF")).get(0);
        // Each recap row holds name, gender, class and status, then a number that is 1 for H and 0
        // for I.
        assertTrue(recap, recap.contains("(Citra Lestari) '\n(P) '\n(X IPA 2) '\n(I) '\n(0) '"));
        assertTrue(recap, recap.contains("(Budi Santoso) '\n(L) '\n(X IPA 1) '\n(H) '\n(1) '"));
    }

    @Test
    public void employmentSendsALeaveRequestAndDownloadsThePayslipAndAFullyNumberedLetter() throws Exception {
        StringBuilder content = new StringBuilder();
        // 52 lines of content push the letter past one page; three pages are expected below.
        for (int line = 1; line <= 52; line++) content.append("Baris tugas ").append(line).append('\n');
        // The payroll row's employee number ties it to the signed-in teacher, and it has no bonus
        // field.
        Store.save("payroll", new JSONObject().put("schoolId", 1).put("employeeNumber", "198701012010").put("label", "Gaji Juni 2025").put("period", "2025-06")
                .put("baseSalary", 4000000).put("allowance", 500000).put("deduction", 100000).put("netSalary", 4400000));
        // recipientIds "1" addresses the letter to the teacher's employee record.
        Store.save("letters", new JSONObject().put("schoolId", 1).put("recipientIds", "1").put("letterNumber", "007/ST/2025").put("subject", "Pendampingan OSN")
                .put("assignmentPlace", "Dinas Pendidikan").put("assignmentStart", "2025-07-01").put("content", content.toString().trim()));
        MainActivity activity = teacherHome();
        TestHost.click(activity, "Kepegawaian");
        TestHost.shows(activity, "Gaji Juni 2025");
        TestHost.click(activity, "Ajukan Izin");
        fill("Alasan", "Menghadiri wisuda anak");
        // The second text field in the leave dialog is the end date.
        EditText end = (EditText) views(dialog().getWindow().getDecorView(), EditText.class).get(1);
        end.setText("2025-01-01");
        // An end date before the start date is refused; the 2099 date that follows lies after any
        // likely start date.
        save("Tanggal selesai tidak boleh sebelum tanggal mulai.");
        end.setText("2099-01-02");
        save("Pengajuan izin dikirim.");
        TestHost.shows(activity, "Menunggu persetujuan");
        assertEquals("pending", Store.table("leaves").getJSONObject(0).getString("status"));

        View root = activity.getWindow().getDecorView();
        String slip = pdf(activity, () -> clickIn(root, "Gaji Juni 2025", "Unduh PDF")).get(0);
        assertTrue(slip, slip.contains("(SLIP GAJI) '\n(SMA Negeri 1 Lumina) '\n(Gaji Juni 2025) '"));
        assertTrue(slip, slip.contains("(GAJI BERSIH) '"));
        // A missing bonus is printed as Rp0.
        assertTrue(slip, slip.contains("(Bonus) '\n(Rp0) '"));

        List<String> pages = pdf(activity, () -> clickIn(root, "Pendampingan OSN", "Unduh PDF"));
        assertEquals(3, pages.size());
        // Each page carries a footer with its own page number, counted from 1.
        for (int i = 0; i < 3; i++) assertTrue(pages.get(i), pages.get(i).contains("(DALREVIA Portal Guru • " + (i + 1) + ")"));
        assertTrue(pages.get(1).contains("(Baris tugas 52)"));
        assertTrue(pages.get(2).contains("(Kepala Sekolah)"));
    }
}
