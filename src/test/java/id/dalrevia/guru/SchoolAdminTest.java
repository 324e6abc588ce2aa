/*
 * Exercises the school admin's screens, and the counselling teacher's, by driving MainActivity
 * through its visible texts, then checking both the records in the in-memory Store and what the
 * teacher sees afterwards. Each test starts from backends(), which seeds a teacher account and one
 * admin in school 1. Admin screens are reached with adminHome. teacherEmployment clears the stored
 * session and signs in again as the teacher, so the admin's changes can be checked from the other
 * side. The dialog helpers are imported from TeacherModulesTest, so every fill and save acts on
 * the latest dialog only.
 */
package id.dalrevia.guru;

import static id.dalrevia.guru.TeacherModulesTest.clickIn;
import static id.dalrevia.guru.TeacherModulesTest.dialog;
import static id.dalrevia.guru.TeacherModulesTest.fill;
import static id.dalrevia.guru.TeacherModulesTest.save;
import static id.dalrevia.guru.TeacherModulesTest.spinner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.Store;

/** The school admin's collections, duty letters and school profile, and the BK teacher's appointments. */
@RunWith(RobolectricTestRunner.class)
public class SchoolAdminTest {
    @Before
    public void backends() throws Exception {
        TestHost.backends();
        AccountsTest.schoolTeacher();
        // The admin is put in school 1, the same school the other seeded records in these tests
        // use.
        Store.save("schoolAdmins", new JSONObject().put("name", "Sari Admin").put("email", "admin@lumina.example").put("password", "admin123").put("schoolId", 1));
    }

    /**
     * Signs in through the school tile, which asks for an email, and returns once the home shows
     * the school's name.
     */
    static MainActivity adminHome() throws Exception {
        return TeacherModulesTest.signIn("Sekolah", "Email admin sekolah", "admin@lumina.example", "admin123", "SMA Negeri 1 Lumina");
    }

    /** After signing out: Rina's employment screen, where what the admin saved and decided reaches her. */
    static MainActivity teacherEmployment() throws Exception {
        // Clearing the session first matters because a stored session resumes on start, and then
        // the chooser tile that signIn waits for would not appear.
        new SessionStore(RuntimeEnvironment.getApplication()).clear();
        MainActivity activity = TeacherModulesTest.signIn("Guru", "NIP / username", "rina", "rahasia1", "Rina Kartika");
        TestHost.click(activity, "Kepegawaian");
        return activity;
    }

    @Test
    public void eachCollectionEditorValidatesSavesAndListsTheRecordAndThePayslipReachesTheTeacher() throws Exception {
        MainActivity activity = adminHome();
        // Each row follows the layout addEach documents. For example, the payroll row first types
        // "Juni" into the period field, expects the format message, and then types "2025-06".
        String[][] editors = {
                {"Pegawai", "Nama, NIP dan email wajib diisi.", "Budi Hartono", "Email", "", "budi@lumina.example", "Nama lengkap", "Budi Hartono", "NIP", "199001012020"},
                {"Siswa", "Nama siswa wajib diisi.", "Eka Putri", "Nama siswa", "", "Eka Putri", "NIS", "2310", "Kelas", "X IPA 1"},
                {"Penggajian", "Periode harus berformat YYYY-MM.", "Gaji Juni 2025", "YYYY-MM", "Juni", "2025-06", "Label slip", "Gaji Juni 2025", "Gaji pokok", "4000000",
                        "Tunjangan", "500000", "Potongan", "100000", "NIP pegawai", "198701012010"},
                {"Pengadaan", "Jumlah dan harga harus angka.", "Proyektor", "Jumlah", "dua", "2", "Nama barang", "Proyektor", "Satuan", "unit", "Perkiraan harga", "3500000", "Pemasok", "CV Sinar"},
                {"Rekrutmen", "Judul wajib diisi.", "Guru Fisika", "Judul", "", "Guru Fisika", "Posisi dan kualifikasi", "S1 Pendidikan Fisika"}};
        TeacherModulesTest.addEach(activity, editors);
        assertEquals("budi@lumina.example", Store.where("employees", "name", "Budi Hartono").getJSONObject(0).getString("email"));
        assertEquals("X IPA 1", Store.where("students", "name", "Eka Putri").getJSONObject(0).getString("kelas"));
        // Net salary is derived from the typed amounts: 4000000 + 500000 - 100000 = 4400000.
        assertEquals(4400000, Store.table("payroll").getJSONObject(0).getInt("netSalary"));
        // No category field is filled in the recruitment row, so this value comes from the editor
        // itself.
        assertEquals("Lowongan", Store.table("recruitment").getJSONObject(0).getString("category"));

        // The payslip reaches the teacher through the employee number typed in the payroll row.
        TestHost.shows(teacherEmployment(), "Gaji Juni 2025");
    }

    @Test
    public void leaveRequestsAreApprovedOrRejectedWithAReasonAndTheTeacherSeesTheDecision() throws Exception {
        // Two pending requests are saved in order, sick leave first and then the other kind, so
        // the rejected one is index 1 in the table below.
        for (String type : new String[]{"Sakit", "Cuti"}) Store.save("leaves", new JSONObject().put("employeeId", 1).put("employeeName", "Rina Kartika").put("schoolId", 1)
                .put("type", type).put("startDate", "2025-07-01").put("endDate", "2025-07-02").put("reason", type + " keluarga").put("status", "pending").put("statusLabel", "Menunggu"));
        MainActivity activity = adminHome();
        TestHost.click(activity, "Izin Pegawai");
        TestHost.shows(activity, "Rina Kartika • Cuti");
        View root = activity.getWindow().getDecorView();
        clickIn(root, "Rina Kartika • Sakit", "Setujui");
        save("Pengajuan izin disetujui.");
        clickIn(root, "Rina Kartika • Cuti", "Tolak");
        // A rejection with an empty reason is refused before anything is stored.
        save("Alasan penolakan wajib diisi.");
        fill("Alasan penolakan", "Jadwal ujian");
        save("Pengajuan izin ditolak.");
        assertTrue(TestHost.texts(activity).contains("DISETUJUI"));
        assertTrue(TestHost.texts(activity).contains("DITOLAK"));
        // Once both requests are decided, no card still offers the approve button.
        assertFalse(TestHost.texts(activity).contains("Setujui"));
        assertEquals("Jadwal ujian", Store.table("leaves").getJSONObject(1).getString("note"));

        MainActivity teacher = teacherEmployment();
        TestHost.shows(teacher, "DITOLAK");
        assertTrue(TestHost.texts(teacher).contains("DISETUJUI"));
    }

    @Test
    public void aDutyLetterIsCreatedThenEditedWithItsRecipientPreselected() throws Exception {
        // This employee is saved after the teacher account's records, so it is the one expected as
        // recipient "2" below.
        Store.save("employees", new JSONObject().put("name", "Andi Saputra").put("employeeNumber", "198505052011").put("schoolId", 1).put("status", "active"));
        MainActivity activity = adminHome();
        TestHost.click(activity, "Surat Tugas");
        TestHost.click(activity, "+ Buat");
        // The create dialog opens asynchronously, so the test waits for it before pressing save.
        TestHost.until(() -> ShadowDialog.getLatestDialog() != null);
        // Saving the empty form must give the required-fields message.
        save("Perihal dan isi surat wajib diisi.");
        fill("Perihal tugas", "Pendampingan OSN");
        fill("Isi dan rincian penugasan", "Mendampingi siswa pada OSN tingkat kota.");
        // Position 1 picks the employee seeded above as the recipient.
        spinner(0).setSelection(1);
        save("Surat tugas tersimpan di MySQL.");
        TestHost.shows(activity, "Pendampingan OSN");

        TestHost.click(activity, "Pendampingan OSN");
        // Tapping a listed letter opens the same dialog in edit mode; the wait checks for its edit
        // title.
        TestHost.until(() -> dialog().isShowing() && TestHost.texts(dialog().getWindow().getDecorView()).contains("Edit Surat Tugas"));
        // The recipient spinner is preselected from the stored letter.
        assertEquals(1, spinner(0).getSelectedItemPosition());
        fill("Perihal tugas", "Pendampingan OSN Provinsi");
        save("Surat tugas tersimpan di MySQL.");
        TestHost.shows(activity, "Pendampingan OSN Provinsi");
        JSONObject letter = Store.table("letters").getJSONObject(0);
        // Editing updates the existing letter instead of adding a second one.
        assertEquals(1, Store.table("letters").length());
        assertEquals("2", letter.getString("recipientIds"));
        // The first letter of the school is numbered 001; the number is passed as the assertion
        // message so a failure shows it.
        assertTrue(letter.getString("letterNumber"), letter.getString("letterNumber").startsWith("001/ST/"));
    }

    @Test
    public void theSchoolProfileIsSavedIntoTheBootstrapAndShownAfterARestart() throws Exception {
        MainActivity activity = adminHome();
        TestHost.click(activity, "Profil Sekolah");
        fill("Nama Sekolah", "");
        // Clearing the school name makes the save fail with the name-and-NPSN message.
        save("Nama sekolah dan NPSN wajib diisi.");
        fill("Nama Sekolah", "SMA Negeri 1 Lumina Raya");
        fill("Kepala Sekolah", "Drs. Hadi");
        save("Profil sekolah tersimpan.");
        TestHost.shows(activity, "SMA Negeri 1 Lumina Raya");
        // The saved profile is written into the admin bootstrap kept by SessionStore, not only
        // into the table.
        assertEquals("Drs. Hadi", new SessionStore(activity).schoolAdmin().getJSONObject("school").getString("headmasterName"));
        // The NPSN field was not touched, so the seeded value must survive the save.
        assertEquals("20212345", Store.table("schools").getJSONObject(0).getString("npsn"));
        // A fresh start reads the stored session and shows the renamed school.
        TestHost.shows(AccountsTest.start(), "SMA Negeri 1 Lumina Raya");
    }

    @Test
    public void theBkTeacherChangesAnAppointmentsStatus() throws Exception {
        Store.save("bkTeachers", new JSONObject().put("name", "Dewi Konselor").put("email", "bk@lumina.example").put("password", "bk12345").put("schoolId", 1));
        Store.save("students", new JSONObject().put("name", "Bagus Pratama").put("kelas", "X IPA 1").put("schoolId", 1));
        // teacherId and studentId both point at id 1, the counselling teacher and student saved
        // just above.
        Store.save("bkAppointments", new JSONObject().put("teacherId", 1).put("studentId", 1).put("date", "2025-08-01").put("time", "09:00").put("status", "Menunggu")
                .put("sessionType", "Konseling individu").put("topic", "Belajar dan akademik").put("studentClass", "X IPA 1"));
        MainActivity activity = TeacherModulesTest.signIn("Guru BK", "Email", "bk@lumina.example", "bk12345", "Bagus Pratama");
        assertTrue(TestHost.texts(activity).contains("MENUNGGU"));
        TestHost.click(activity, "Bagus Pratama");
        // Month 13 fits the pattern but is refused, so the date is checked as a real calendar
        // date.
        fill("YYYY-MM-DD", "2025-13-01");
        save("Tanggal harus berformat YYYY-MM-DD.");
        fill("YYYY-MM-DD", "2025-08-04");
        // The fourth spinner in the dialog is set to position 1, which the asserts below read back
        // as the approved status.
        spinner(3).setSelection(1);
        save("Jadwal konseling diperbarui.");
        TestHost.shows(activity, "DISETUJUI");
        JSONObject appointment = Store.table("bkAppointments").getJSONObject(0);
        assertEquals("Disetujui", appointment.getString("status"));
        assertEquals("2025-08-04", appointment.getString("date"));
    }
}
