/*
 * Drives PpdbNativeActivity end to end under Robolectric, opened the way MainActivity starts it,
 * against stub PPDB and Firebase backends whose tables live in Store. Each test first seeds Store
 * through the static builders, then calls open and acts through helpers that find views by visible
 * text or hint. Those helpers search the latest showing dialog before the activity window. see and
 * toast poll until the expected text appears, and pickFile answers the document picker. saved
 * reads a download back from the output streams that the @Before method registers. Assertions then
 * check both the screen and the Store rows.
 */
package id.dalrevia.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.FirebaseAuthApi;
import stubs.Store;

/** The PPDB admissions screen as MainActivity opens it, against the replacement PPDB server. */
@RunWith(RobolectricTestRunner.class)
public class PpdbNativeActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Bytes the activity writes to Downloads items, keyed by item URI; an entry is created the
     * first time the activity opens that item's output stream.
     */
    private final Map<String, ByteArrayOutputStream> files = new HashMap<>();
    /**
     * The screen under test; every call to open replaces it.
     */
    private PpdbNativeActivity ppdb;

    @Before
    public void backends() throws Exception {
        TestHost.backends();
        // Only Downloads items 1 to 8 are backed, so a test can capture at most eight saved files.
        // savedIndex assumes the n-th insert gets item n.
        for (int i = 1; i < 9; i++) {
            String uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + i;
            // computeIfAbsent hands back the same buffer if a URI is opened twice, so its bytes
            // stay in one place.
            shadowOf(context.getContentResolver()).registerOutputStreamSupplier(Uri.parse(uri), () -> files.computeIfAbsent(uri, k -> new ByteArrayOutputStream()));
        }
    }

    /** Opens PPDB the way the app does: the chooser's PPDB tile, or the start route. */
    private void open() {
        // A fresh MainActivity on each call; it either starts PPDB by itself or shows the chooser.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // With a stored PPDB session and ppdb as the active portal, MainActivity is expected to
        // start PPDB on its own; otherwise the test taps the chooser's PPDB tile.
        if (!PortalSessionCoordinator.hasPpdbSession(context) || !"ppdb".equals(PortalSessionCoordinator.activePortal(context))) {
            TestHost.shows(main, "PPDB");
            TestHost.click(main, "PPDB");
        }
        // Either route must leave PpdbNativeActivity as the next started activity. That exact
        // intent is then used to build the screen.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PpdbNativeActivity.class.getName(), started.getComponent().getClassName());
        ppdb = Robolectric.buildActivity(PpdbNativeActivity.class, started).setup().get();
        TestHost.texts(ppdb);
    }

    /**
     * The latest dialog comes first if it is still showing, then the activity window, so a
     * dialog's views win over matching views behind it.
     */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        roots.add(ppdb.getWindow().getDecorView());
        return roots;
    }

    /**
     * Substring match over every text under each root, so a partial label such as a status prefix
     * is enough.
     */
    private boolean shows(String part) {
        for (View root : roots()) for (String text : TestHost.texts(root)) if (text.contains(part)) return true;
        return false;
    }

    private void see(String part) {
        // Polls until the text shows up; the timeout is whatever TestHost.until uses.
        TestHost.until(() -> shows(part));
    }

    /** Waits for the view showing exactly this text, then clicks it (or its clickable parent). */
    private void tap(String text) {
        // A one-element array lets the lambda hand out the match; the search repeats until some
        // root holds a view with exactly this text.
        View[] found = new View[1];
        TestHost.until(() -> {
            for (View root : roots()) if ((found[0] = TestHost.find(root, text)) != null) return true;
            return false;
        });
        // From the matched text, climbs to the nearest clickable ancestor, so labels inside
        // clickable cards or rows still trigger their handler.
        View view = found[0];
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        // Idling the main looper runs the work the click posted, so the next step sees its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first visible match, searching the dialog first; if nothing matches, the test
     * fails with an AssertionError instead of getting null.
     */
    private <T extends View> T view(Class<T> type, Predicate<T> match) {
        for (View root : roots()) {
            T found = view(root, type, match);
            if (found != null) return found;
        }
        throw new AssertionError("no such " + type.getSimpleName());
    }

    /**
     * Depth-first, parent before children. An invisible view is never returned itself, but its
     * children are still searched.
     */
    private static <T extends View> T view(View view, Class<T> type, Predicate<T> match) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE && match.test(type.cast(view))) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = view(((ViewGroup) view).getChildAt(i), type, match);
            if (found != null) return found;
        }
        return null;
    }

    private EditText field(String hint) {
        // Matches the EditText whose hint equals this text exactly, not as a prefix.
        return view(EditText.class, e -> hint.contentEquals(e.getHint()));
    }

    private void type(String hint, String value) {
        // setText fills the field directly, without key events or focus changes.
        field(hint).setText(value);
    }

    /** Selects the value in the spinner whose first entry is the given one. */
    private void choose(String first, String value) {
        // Spinners are told apart by their first entry, which acts as their prompt; the first
        // spinner found with that entry is used.
        Spinner spinner = view(Spinner.class, s -> s.getCount() > 0 && first.equals(s.getItemAtPosition(0)));
        // Every entry that starts with value is selected in turn, so the last matching entry wins.
        // That lets a short prefix pick a long entry, such as a school line that also shows city
        // and fee.
        for (int i = 0; i < spinner.getCount(); i++) if (String.valueOf(spinner.getItemAtPosition(i)).startsWith(value)) spinner.setSelection(i);
        // Idles so the spinner's selection listeners run before the next step reads the form.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void check(String label) {
        // Matches on the exact checkbox label and only sets it checked; it never unchecks.
        view(CheckBox.class, c -> label.contentEquals(c.getText())).setChecked(true);
    }

    private void toast(String text) {
        // Looks only at the latest toast and needs an exact text match.
        TestHost.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps the region field and picks the first region the server lists. */
    private void region(String hint) {
        // The dialog showing before the tap is remembered, so the wait ends only once a different
        // dialog has opened.
        Dialog before = ShadowDialog.getLatestDialog();
        field(hint).performClick();
        TestHost.until(() -> ShadowDialog.getLatestDialog() != before);
        // Picks item 0 of the list dialog, which is the first region offered at that level.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the document picker the screen opened with a file of this content. */
    private void pickFile(String name, String content) {
        // The screen must already have started an ACTION_OPEN_DOCUMENT request; this call takes
        // that request and checks its action.
        ShadowActivity.IntentForResult request = shadowOf(ppdb).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        Uri uri = Uri.parse("content://files.test/" + name);
        // The content is turned into bytes as ISO-8859-1, one byte per char, so binary data
        // carried in a String, like the PNG below, arrives byte for byte.
        shadowOf(ppdb.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content.getBytes(StandardCharsets.ISO_8859_1)));
        // Answers with RESULT_OK and the content URI as data, which is how the screen receives the
        // picked file.
        shadowOf(ppdb).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The text of the file the screen saved to Downloads under this name, once saved. */
    private String saved(String name) {
        // Waits until a Downloads insert with this display name exists and its item's stream has
        // been opened.
        TestHost.until(() -> savedIndex(name) > 0 && files.containsKey(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + savedIndex(name)));
        // Decoded as ISO-8859-1, so each saved byte maps to one char and PDF or CSV text can be
        // matched directly.
        return files.get(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + savedIndex(name)).toString(StandardCharsets.ISO_8859_1);
    }

    private int savedIndex(String name) {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(ppdb.getContentResolver()).getInsertStatements();
        // Returns the 1-based position of the first insert carrying this DISPLAY_NAME, or 0 while
        // there is none.
        for (int i = 0; i < inserts.size(); i++) if (name.equals(inserts.get(i).getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME))) return i + 1;
        return 0;
    }

    private static void firebaseUser(String email, boolean verified) throws Exception {
        // Each account shares the password that login() types. Its localId is fb- followed by the
        // email, and the profile and school-account rows use that as uid.
        Store.save("firebaseUsers", new JSONObject().put("localId", "fb-" + email).put("email", email).put("password", "rahasia1")
                .put("providerId", "password").put("emailVerified", verified).put("displayName", ""));
    }

    private void login(String tile, String email) {
        // Opens the tile, waits for the login form, which offers the forgot-password link, then
        // signs in with the shared password.
        tap(tile);
        see("Lupa password");
        type("Email", email);
        type("Password", "rahasia1");
        tap("Masuk");
    }

    private static int school(String name, String level) throws Exception {
        // npsn is 2021000 followed by the table size plus one, so the first school gets 20210001.
        // That is the number the CSV name and the profile line use. Capacity 96 is what the quota
        // page shows.
        return Store.save("ppdbSchools", new JSONObject().put("name", name).put("npsn", "2021000" + (Store.table("ppdbSchools").length() + 1)).put("level", level).put("city", "Kota Bandung")
                .put("district", "Coblong").put("address", "Jl. Dago 1").put("capacity", 96).put("admission_scheme", "auto")).getInt("id");
    }

    /** A verified school with its admin account admin@sekolah.id. */
    private static int activeSchool() throws Exception {
        int id = school("SMP Negeri 1 Bandung", "SMP");
        firebaseUser("admin@sekolah.id", true);
        // Ties the admin account's uid to the new school, so signing in with that email reaches
        // the school's menus.
        Store.save("ppdbSchoolAccounts", new JSONObject().put("uid", "fb-admin@sekolah.id").put("email", "admin@sekolah.id").put("name", "Operator SMPN 1").put("schoolId", id));
        return id;
    }

    private static void regions() throws Exception {
        // One row per level, each naming its parent's code, from province down to postal code.
        // Each level has a single entry, so region() picking item 0 always follows this chain.
        String[][] chain = {{"provinces", "", "32", "Jawa Barat"}, {"regencies", "32", "32.73", "Kota Bandung"}, {"districts", "32.73", "32.73.02", "Coblong"},
                {"villages", "32.73.02", "32.73.02.1001", "Dago"}, {"postals", "32.73.02.1001", "40135", "40135"}};
        for (String[] r : chain) Store.save("ppdbRegions", new JSONObject().put("type", r[0]).put("parent", r[1]).put("code", r[2]).put("name", r[3]));
    }

    private static JSONObject application(int schoolId, int studentId, String name, String status) throws Exception {
        JSONObject a = Store.save("ppdbApplications", new JSONObject().put("schoolId", schoolId).put("studentId", studentId).put("school_name", "SMP Negeri 1 Bandung")
                .put("student_name", name).put("nisn", "0091234567").put("birth_date", "2013-05-02").put("target_level", "SMP").put("pathway", "domisili").put("status", status)
                .put("payment_status", "Belum Bayar").put("payment_amount", 150000).put("created_at", "2026-06-01 08:00"));
        // The number is PPDB2026-0000 followed by the id, which gives the five-digit form used in
        // these tests only while the id is a single digit; id 1 gives PPDB2026-00001.
        a.put("registration_no", "PPDB2026-0000" + a.getInt("id"));
        // Each application starts with one history entry, which the tracking view lists.
        Store.save("ppdbHistory", new JSONObject().put("applicationId", a.getInt("id")).put("new_status", "Terkirim").put("note", "Pendaftaran dikirim.").put("created_at", "2026-06-01 08:00"));
        return a;
    }

    @Test
    public void publicHomeOpensFromTheChooserWithTheServersSchoolsAndOneSchoolsDetail() throws Exception {
        Store.save("ppdbSettings", new JSONObject().put("registrationOpen", false).put("academicYear", "2027/2028"));
        Store.save("ppdbAnnouncements", new JSONObject().put("title", "Jadwal verifikasi berkas"));
        // An SMP and an SD school, so that filtering by level has something to hide.
        int smp = school("SMP Negeri 1 Bandung", "SMP");
        school("SD Negeri Dago", "SD");
        Store.save("ppdbQuotas", new JSONObject().put("schoolId", smp).put("pathway", "domisili").put("quota_count", 48).put("quota_percent", 50));
        Store.save("ppdbPaymentMethods", new JSONObject().put("schoolId", smp).put("method_name", "Transfer BRI").put("provider_name", "BRI").put("account_number", "0123").put("is_active", true));
        open();
        see("SD Negeri Dago");
        // The closed-registration notice combines registrationOpen false with the academic year in
        // one line.
        assertTrue(shows("Pendaftaran sedang ditutup • Tahun Ajaran 2027/2028"));
        assertTrue(shows("• Jadwal verifikasi berkas"));
        // Filtering by SMP and searching must drop the SD school from the list.
        choose("Semua jenjang", "SMP");
        tap("Cari Sekolah");
        assertFalse(shows("SD Negeri Dago"));
        tap("Lihat Detail Sekolah");
        // quota_percent 50 is shown as 50.0 next to the 48 seats.
        see("• domisili — 48 kursi / 50.0%");
        assertTrue(shows("• Transfer BRI — BRI 0123"));
        // Registering from a school's detail leads to the student portal's login, which offers
        // Google sign-in.
        tap("Daftar ke Sekolah Ini");
        see("Portal Calon Siswa");
        assertTrue(shows("Lanjutkan dengan Google"));
    }

    @Test
    public void trackingShowsTheStatusHistoryAndResultLetterAndRefusesAnUnknownNumber() throws Exception {
        int id = school("SMP Negeri 1 Bandung", "SMP");
        application(id, 0, "Rani Putri", "Lulus");
        open();
        tap("Cek Status");
        // Lower case plus surrounding spaces still finds PPDB2026-00001, so the lookup trims the
        // input and ignores case.
        type("Nomor pendaftaran", " ppdb2026-00001 ");
        tap("Cek");
        see("Status: Lulus");
        assertTrue(shows("• Terkirim — 2026-06-01 08:00"));
        tap("Unduh Surat Hasil PDF");
        // The result letter is saved under hasil-seleksi- followed by the registration number.
        String pdf = saved("hasil-seleksi-PPDB2026-00001.pdf");
        // The PDF's text lines are literal strings in parentheses, so plain substring checks can
        // read them.
        assertTrue(pdf.startsWith("%PDF-1.4") && pdf.trim().endsWith("%%EOF"));
        assertTrue(pdf.contains("(Nama calon murid  : Rani Putri)") && pdf.contains("(Hasil seleksi     : LULUS)"));

        // After closing the result, an unknown number must bring only a toast.
        tap("Tutup");
        tap("Cek Status");
        type("Nomor pendaftaran", "PPDB2026-09999");
        tap("Cek");
        toast("Nomor pendaftaran tidak ditemukan.");
    }

    @Test
    public void emailLoginReopensAtStartAndLogoutEndsTheSession() throws Exception {
        firebaseUser("rani@contoh.id", true);
        // A verified account with an existing student profile that includes a phone number.
        Store.save("ppdbStudents", new JSONObject().put("uid", "fb-rani@contoh.id").put("email", "rani@contoh.id").put("name", "Rani Putri").put("phone", "0812"));
        open();
        login("Calon Siswa", "rani@contoh.id");
        see("Belum ada pendaftaran");
        assertTrue(shows("Rani Putri"));
        // Logging in makes ppdb the active portal, so the next open() comes in through the start
        // route rather than the chooser.
        assertEquals("ppdb", PortalSessionCoordinator.activePortal(context));

        open();
        see("Belum ada pendaftaran");
        tap("Akun");
        see("WhatsApp • 0812");
        // Logout finishes the activity, drops the stored cookie and deletes the server's session
        // row.
        tap("Logout dari PPDB");
        TestHost.until(ppdb::isFinishing);
        assertFalse(PortalSessionCoordinator.hasPpdbSession(context));
        assertEquals(0, Store.table("ppdbSessions").length());
    }

    @Test
    public void registrationCreatesTheProfileAndLoginWaitsForTheVerifiedEmail() throws Exception {
        open();
        tap("Calon Siswa");
        tap("Buat akun baru");
        type("Nama lengkap", "Bima Sakti");
        type("Email", "bima@contoh.id");
        type("Password minimal 6 karakter", "rahasia1");
        type("No. HP/WhatsApp", "0813");
        // The first submit leaves the consent box unchecked and must be refused.
        tap("Daftar");
        toast("Persetujuan wajib dicentang.");
        check("Saya menyetujui penggunaan data untuk akun dan proses PPDB.");
        tap("Daftar");
        toast("Registrasi berhasil. Verifikasi email lalu login.");
        // Registration writes the student profile with name and phone, and leaves a VERIFY_EMAIL
        // code for the address.
        JSONObject profile = Store.find("ppdbStudents", "email", "bima@contoh.id");
        assertEquals("Bima Sakti", profile.getString("name"));
        assertEquals("0813", profile.getString("phone"));
        assertEquals("VERIFY_EMAIL", Store.find("firebaseOobCodes", "email", "bima@contoh.id").getString("requestType"));

        // The login form is filled after registration, so typing into the same hints must reach
        // its fields.
        type("Email", "bima@contoh.id");
        type("Password", "rahasia1");
        tap("Masuk");
        toast("Email belum diverifikasi. Buka tautan verifikasi di email, lalu login.");
        // The address is marked verified straight in the stub store, then the same filled form is
        // submitted again.
        Store.find("firebaseUsers", "email", "bima@contoh.id").put("emailVerified", true);
        tap("Masuk");
        see("Bima Sakti");
    }

    @Test
    public void googleSignInUsesTheChosenAccountAndACancelledChooserShowsTheNotice() throws Exception {
        open();
        tap("Calon Siswa");
        see("Lanjutkan dengan Google");
        // The first pass clears the account property, so the chooser returns without an account
        // and the screen must show the cancel toast. The second pass sets a Google ID token for a
        // new address.
        for (String idToken : new String[]{null, FirebaseAuthApi.googleIdToken("ortu@gmail.com")}) {
            if (idToken == null) System.clearProperty(SignInHubActivity.ACCOUNT_PROPERTY);
            else System.setProperty(SignInHubActivity.ACCOUNT_PROPERTY, idToken);
            tap("Lanjutkan dengan Google");
            ShadowActivity.IntentForResult request = shadowOf(ppdb).getNextStartedActivityForResult();
            // The sign-in activity is built from the screen's own request intent, and its result
            // code and intent are fed back by hand.
            Activity chooser = Robolectric.buildActivity(SignInHubActivity.class, request.intent).setup().get();
            shadowOf(ppdb).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
            if (idToken == null) toast("Login Google dibatalkan atau belum berhasil.");
        }
        // Cleared so the property does not carry over into later tests.
        System.clearProperty(SignInHubActivity.ACCOUNT_PROPERTY);
        see("Belum ada pendaftaran");
        // Google sign-in must create a student profile for that address.
        assertNotNull(Store.find("ppdbStudents", "email", "ortu@gmail.com"));
    }

    @Test
    public void studentSavesRestoresAndSubmitsAnApplicationThatTrackingThenFinds() throws Exception {
        school("SMP Negeri 1 Bandung", "SMP");
        // The fee appears in the school spinner entry as Rp150,000, which the choose call below
        // matches.
        Store.find("ppdbSchools", "level", "SMP").put("registration_fee", 150000);
        regions();
        firebaseUser("rani@contoh.id", true);
        open();
        login("Calon Siswa", "rani@contoh.id");
        see("Belum ada pendaftaran");
        tap("Daftar Baru");
        see("Formulir PPDB Native");
        String[][] typed = {{"Nama lengkap calon murid", "Rani Putri"}, {"NIK calon murid (16 digit)", "3273010205130001"}, {"Tanggal lahir YYYY-MM-DD", "2013-05-02"},
                {"Sekolah asal", "SD Negeri Dago"}, {"Nama orang tua/wali", "Budi"}, {"No. WhatsApp aktif", "0812"}};
        for (String[] t : typed) type(t[0], t[1]);
        choose("Pilih jenis kelamin", "Perempuan");
        choose("Pilih jenjang", "SMP");
        choose("Hubungan wali", "Ibu");
        // Filled from province down to postal code, following the parent chain that regions()
        // seeded.
        for (String hint : new String[]{"Provinsi", "Kabupaten/Kota", "Kecamatan", "Kelurahan/Desa", "Kode pos"}) region(hint + " • ketuk untuk memilih");
        choose("Pilih sekolah utama", "SMP Negeri 1 Bandung • Kota Bandung • Rp150,000");
        choose("Pilih jalur / skema", "domisili");
        check("Saya menyatakan data benar dan dapat dipertanggungjawabkan.");
        check("Saya menyetujui pemrosesan data untuk proses PPDB.");
        tap("Simpan Draft");
        toast("Draft PPDB tersimpan.");
        // The draft keeps the chosen village's code and stores the first school choice as school
        // id 1.
        JSONObject form = Store.table("ppdbDrafts").getJSONObject(0).getJSONObject("form");
        assertEquals("32.73.02.1001", form.getString("village_code"));
        assertEquals(1, form.getInt("schoolChoice1"));

        // With an accessibility service on, every spinner also posts a selection notice after its first layout.
        shadowOf((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
        // Leaving and re-entering the form with accessibility on must restore typed fields, the
        // region text and the spinner selection.
        tap("← Kembali ke Portal Calon Siswa");
        tap("Daftar Baru");
        see("Formulir PPDB Native");
        assertEquals("3273010205130001", field("NIK calon murid (16 digit)").getText().toString());
        assertEquals("Dago", field("Kelurahan/Desa • ketuk untuk memilih").getText().toString());
        assertEquals("domisili", view(Spinner.class, s -> "Pilih jalur / skema".equals(s.getItemAtPosition(0))).getSelectedItem());

        tap("Kirim Pendaftaran");
        // Submitting without documents lists all four missing labels in a single toast.
        toast("Dokumen wajib belum lengkap: Kartu Keluarga, Akta Kelahiran, Pas foto terbaru, Ijazah/SKL SD atau sederajat");
        String[] labels = {"Kartu Keluarga", "Akta Kelahiran", "Pas foto terbaru", "Ijazah/SKL SD atau sederajat"};
        // Document i is chosen at index i in the dialog, so labels must follow the dialog's item
        // order.
        for (int i = 0; i < labels.length; i++) {
            tap("Kelola dokumen");
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
            pickFile("dokumen-" + i + ".pdf", "%PDF berkas " + i);
            toast(labels[i] + " tersimpan.");
        }
        tap("Kirim Pendaftaran");
        // The first submitted application receives number PPDB2026-00001.
        see("Nomor pendaftaran: PPDB2026-00001");
        tap("Selesai");
        see("TERKIRIM");
        JSONArray documents = Store.where("ppdbDocuments", "applicationId", 1);
        // Four document rows in upload order, and the draft is deleted once the form is submitted.
        assertEquals(4, documents.length());
        assertEquals("Akta Kelahiran", documents.getJSONObject(1).getString("document_label"));
        assertEquals(0, Store.table("ppdbDrafts").length());

        // With no active portal, open() goes through the chooser tile instead of the start route.
        PortalSessionCoordinator.clearActivePortal(context);
        open();
        tap("Cek Status");
        type("Nomor pendaftaran", "PPDB2026-00001");
        tap("Cek");
        see("Status: Terkirim");
        assertTrue(shows("Jalur: domisili"));
    }

    @Test
    public void schoolRegistersEditsDownloadsAndUploadsItsAgreementUntilApproved() throws Exception {
        regions();
        firebaseUser("kepsek@smpdago.sch.id", true);
        open();
        login("Admin Sekolah", "kepsek@smpdago.sch.id");
        see("Sekolah belum terhubung");
        tap("Daftarkan sekolah");
        String[][] typed = {{"NPSN 8 karakter", "20219999"}, {"Nama sekolah", "SMP Dago"}, {"Alamat sekolah", "Jl. Dago 9"}, {"Daya tampung", "64"},
                {"Nama operator", "Sari"}, {"Nama Kepala Sekolah", "Drs. Hadi"}, {"WhatsApp operator", "0821"}};
        for (String[] t : typed) type(t[0], t[1]);
        choose("TK", "SMP");
        tap("Kirim Pengajuan Sekolah");
        // Without a region chosen down to district level, the school request is refused.
        toast("Pilih wilayah resmi sampai Kecamatan.");
        // A school request needs only three region levels, not the five a student form uses.
        for (String hint : new String[]{"Provinsi", "Kabupaten/Kota", "Kecamatan"}) region(hint + " • ketuk untuk memilih");
        tap("Kirim Pengajuan Sekolah");
        see("Nomor: REQ-00001");
        tap("OK");
        see("Status verifikasi: pending");

        tap("Edit Data Pengajuan");
        see("Simpan Perubahan");
        // Editing reloads the saved district into its field.
        assertEquals("Coblong", field("Kecamatan • ketuk untuk memilih").getText().toString());
        type("Nama sekolah", "SMP Swasta Dago");
        tap("Simpan Perubahan");
        see("SMP Swasta Dago • NPSN 20219999");
        tap("Unduh Surat PDF");
        String letter = saved("surat-persetujuan-REQ-00001.pdf");
        // The head's name is printed in parentheses, which the PDF literal escapes with
        // backslashes; the check matches the tail of that escaped string.
        assertTrue(letter.contains("(Nama sekolah    : SMP Swasta Dago)") && letter.contains("(Drs. Hadi\\))"));

        tap("Kirim Ulang Email");
        toast("Surat persetujuan dikirim ke kepsek@smpdago.sch.id.");
        // After the resend there are two mail rows for this request number.
        assertEquals(2, Store.where("ppdbMails", "request_no", "REQ-00001").length());
        tap("Unggah Surat");
        pickFile("surat.pdf", "%PDF ditandatangani");
        see("Lihat Surat Terunggah");
        assertTrue(shows("Status surat: uploaded"));
        // Approval is set straight in Store; refreshing the status then opens the school menu, and
        // the new school row keeps the typed capacity of 64.
        Store.find("ppdbSchoolRequests", "request_no", "REQ-00001").put("agreement_status", "approved");
        tap("Perbarui Status");
        see("Menu sekolah");
        see("SMP Swasta Dago");
        assertEquals(64, Store.find("ppdbSchools", "npsn", "20219999").getInt("capacity"));
    }

    @Test
    public void schoolChangesAnApplicantsStatusWhichTheStudentSeesAndExportsTheCsv() throws Exception {
        int id = activeSchool();
        firebaseUser("rani@contoh.id", true);
        int student = Store.save("ppdbStudents", new JSONObject().put("uid", "fb-rani@contoh.id").put("email", "rani@contoh.id").put("name", "Rani")).getInt("id");
        JSONObject rani = application(id, student, "Rani Putri", "Terkirim");
        // A name containing a comma, to check CSV quoting below.
        application(id, 0, "Bima, Sakti", "Seleksi");
        // Base64 document data; opening it saves the decoded bytes under original_name.
        Store.save("ppdbDocuments", new JSONObject().put("applicationId", rani.getInt("id")).put("field", "doc_1").put("document_label", "Kartu Keluarga")
                .put("original_name", "kk.pdf").put("mime", "application/pdf").put("data", "JVBERiBLSw=="));
        open();
        login("Admin Sekolah", "admin@sekolah.id");
        see("Pendaftar terbaru");
        tap("Pendaftar");
        see("Bima, Sakti");
        tap("Detail & Kelola");
        see("NISN: 0091234567");
        tap("Buka • Kartu Keluarga");
        assertEquals("%PDF KK", saved("kk.pdf"));
        // The status spinner's first entry is the application's current status.
        choose("Terkirim", "Tidak Lulus");
        type("Catatan perubahan status", "Kuota domisili penuh");
        tap("Simpan status");
        toast("Status PPDB2026-00001 menjadi Tidak Lulus.");
        see("TIDAK LULUS");
        assertEquals(0xffd44949, ((TextView) TestHost.find(ppdb.getWindow().getDecorView(), "TIDAK LULUS")).getCurrentTextColor());
        tap("Unduh CSV");
        // The export file name carries the school's NPSN.
        String csv = saved("pendaftar-ppdb-20210001.csv");
        assertTrue(csv, csv.startsWith("registration_no,student_name,nisn,"));
        // Empty columns stay as empty fields, rows end in CRLF, and the row already shows the new
        // status.
        assertTrue(csv, csv.contains("\r\nPPDB2026-00001,Rani Putri,0091234567,,2013-05-02,,SMP,domisili,,,,Tidak Lulus,Belum Bayar,2026-06-01 08:00\r\n"));
        // The comma-containing name is wrapped in double quotes.
        assertTrue(csv, csv.contains("\r\nPPDB2026-00002,\"Bima, Sakti\","));

        type("Cari nama / nomor pendaftaran / NISN", "bima");
        tap("Terapkan Filter");
        // A lower-case search term must hide the other applicant, leaving one Detail button to
        // tap.
        TestHost.until(() -> !shows("Rani Putri"));
        tap("Detail & Kelola");
        tap("Hapus Pendaftaran");
        tap("Lanjutkan");
        toast("Pendaftaran PPDB2026-00002 dihapus.");
        // Deleting removes the row from the stub store, leaving one application.
        assertEquals(1, Store.table("ppdbApplications").length());
        tap("Kembali");
        tap("Profil Sekolah");
        tap("Logout dari PPDB");
        TestHost.until(ppdb::isFinishing);
        open();
        login("Calon Siswa", "rani@contoh.id");
        // After logout, the student sees the new status, the note the school gave, and the seeded
        // payment amount.
        see("TIDAK LULUS");
        tap("Lihat perkembangan");
        see("Kuota domisili penuh");
        assertTrue(shows("Nominal: Rp150,000"));
    }

    @Test
    public void schoolSetsItsFeeAndPaymentMethodsWhichItsPublicDetailShows() throws Exception {
        activeSchool();
        open();
        login("Admin Sekolah", "admin@sekolah.id");
        tap("Pembayaran");
        see("Biaya pendaftaran");
        type("Nominal Rupiah", "175000");
        tap("Simpan biaya");
        toast("Biaya pendaftaran disimpan.");
        tap("+ Tambah metode pembayaran");
        // The method type spinner lists bank_transfer first.
        choose("bank_transfer", "virtual_account");
        type("Nama metode", "VA BNI");
        type("Bank/provider", "BNI");
        type("Nomor rekening/akun", "8808123");
        type("Nama pemilik", "SMPN 1");
        tap("Simpan");
        see("virtual_account • BNI • 8808123 • SMPN 1");
        tap("Edit");
        type("Nomor rekening/akun", "8808999");
        tap("Simpan");
        see("virtual_account • BNI • 8808999 • SMPN 1");
        // Editing updates the existing method row instead of adding a second one.
        assertEquals(1, Store.table("ppdbPaymentMethods").length());

        tap("← Dashboard");
        tap("Profil Sekolah");
        tap("Logout dari PPDB");
        TestHost.until(ppdb::isFinishing);
        open();
        tap("Lihat Detail Sekolah");
        // The public detail shows the fee as Rp175,000 and lists the edited account number.
        see("Biaya pendaftaran: Rp175,000");
        assertTrue(shows("• VA BNI — BNI 8808999"));
    }

    @Test
    public void studentLinksAnOlderApplicationByNumberAndBirthDateAndResetsAPassword() throws Exception {
        int id = school("SMP Negeri 1 Bandung", "SMP");
        application(id, 0, "Rani Putri", "Perlu Perbaikan");
        firebaseUser("rani@contoh.id", true);
        open();
        tap("Calon Siswa");
        tap("Lupa password");
        type("Email akun", "rani@contoh.id");
        tap("Kirim");
        toast("Link reset password dikirim.");
        assertEquals("PASSWORD_RESET", Store.find("firebaseOobCodes", "email", "rani@contoh.id").getString("requestType"));
        type("Email", "rani@contoh.id");
        type("Password", "rahasia1");
        tap("Masuk");
        // The wrong birth date is tried first and must be refused; the matching one links the
        // application to the signed-in account.
        for (String birthDate : new String[]{"2013-05-03", "2013-05-02"}) {
            tap("Hubungkan");
            type("Nomor pendaftaran", "PPDB2026-00001");
            type("Tanggal lahir YYYY-MM-DD", birthDate);
            tap("Hubungkan");
            toast(birthDate.endsWith("3") ? "Nomor pendaftaran dan tanggal lahir tidak cocok." : "Pendaftaran PPDB2026-00001 terhubung ke akun Anda.");
        }
        see("PERLU PERBAIKAN");
        assertEquals(0xffb7791f, ((TextView) TestHost.find(ppdb.getWindow().getDecorView(), "PERLU PERBAIKAN")).getCurrentTextColor());
    }

    @Test
    public void aRejectedRequestOffersANewOneAndAMissedDeadlineClosesTheSchoolAccount() throws Exception {
        firebaseUser("kepsek@smpdago.sch.id", true);
        int account = Store.save("ppdbSchoolAccounts", new JSONObject().put("uid", "fb-kepsek@smpdago.sch.id").put("email", "kepsek@smpdago.sch.id")).getInt("id");
        // A rejected request whose agreement upload deadline has already passed.
        JSONObject request = Store.save("ppdbSchoolRequests", new JSONObject().put("accountId", account).put("request_no", "REQ-00007").put("verification_status", "rejected")
                .put("decision_note", "NPSN tidak sesuai Dapodik.").put("agreement_status", "awaiting_upload").put("agreement_deadline", "2026-01-31"));
        open();
        login("Admin Sekolah", "kepsek@smpdago.sch.id");
        see("Pengajuan sebelumnya belum disetujui");
        // A rejection shows the decision note and offers a new request.
        assertTrue(shows("NPSN tidak sesuai Dapodik.") && shows("Ajukan Kembali Sekolah"));
        // Once the request is no longer rejected, the expired deadline closes the account instead.
        request.put("verification_status", "pending");
        tap("Perbarui Status");
        see("Akun sekolah ditutup");
        assertTrue(shows("Tenggat unggah surat persetujuan 2026-01-31 telah berakhir.") && shows("Nomor pengajuan: REQ-00007"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void schoolSeesItsQuotaAndItsLogoGoesDownscaledOntoTheResultLetter() throws Exception {
        int id = activeSchool();
        Store.save("ppdbQuotas", new JSONObject().put("schoolId", id).put("pathway", "seleksi_smk").put("quota_count", 48).put("quota_percent", 50).put("notes", "Tes minat"));
        application(id, 0, "Rani Putri", "Lulus");
        // Another school's application that names this school as second choice; the quota page
        // counts it.
        Store.save("ppdbApplications", new JSONObject().put("school2Id", id).put("schoolId", 99).put("status", "Terkirim"));
        // A solid 1600x800 PNG; the stored logo must be 1200 wide, a 0.75 scale that keeps the 2:1
        // ratio as 1200x600 in the letter.
        Bitmap logo = Bitmap.createBitmap(1600, 800, Bitmap.Config.ARGB_8888);
        logo.eraseColor(0xff0a84ff);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        open();
        login("Admin Sekolah", "admin@sekolah.id");
        tap("Kuota");
        see("seleksi smk");
        assertTrue(shows("96 kursi") && shows("Pilihan kedua ke sekolah ini • 1") && shows("48 kursi • 50.0%") && shows("Tes minat"));
        tap("Kembali ke Dashboard");
        tap("Profil Sekolah");
        // The profile header line shows the school's NPSN and level.
        see("NPSN 20210001 • SMP • -");
        tap("Pilih & Simpan Logo");
        // The PNG bytes go through ISO-8859-1 unchanged into the picked file.
        pickFile("logo.png", png.toString(StandardCharsets.ISO_8859_1));
        toast("Logo sekolah berhasil disimpan.");
        byte[] stored = Base64.getDecoder().decode(Store.find("ppdbSchools", "id", id).getString("logo"));
        // Decodes the Base64 logo kept on the school row and checks its width after scaling.
        assertEquals(1200, BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());
        tap("Kembali ke Dashboard");
        tap("Pendaftar");
        tap("Detail & Kelola");
        tap("Unduh Surat Hasil PDF");
        // The result letter embeds the scaled logo as a 1200x600 RGB image.
        assertTrue(saved("hasil-seleksi-PPDB2026-00001.pdf").contains("/Subtype /Image /Width 1200 /Height 600 /ColorSpace /DeviceRGB"));
    }
}
