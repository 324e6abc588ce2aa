/*
 * Runs the whole CBT client as one activity whose content area is cleared and rebuilt for each
 * screen. bootstrap fetches a csrf value and any existing CBT session, then signs in through
 * portal single sign-on, shows NIS, email or Google student login, or shows the entry screen.
 * Teachers get a paged exam list, an editor that changes activeExam in memory until saveExam posts
 * a normalized copy, and a results screen with unlock, release, export and essay marking. Students
 * get assigned and public lists, an exam intro, the attempt screen, and history. During an
 * attempt, activeAttempt, answers, flaggedQuestions and a per-attempt SharedPreferences draft are
 * kept in step. A main-thread Handler counts down to the deadline using the server clock offset,
 * and integrity mode adds a gate screen, fullscreen, violation reports when the app is left, and a
 * lock poll.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CBT Native: akses guru, siswa-NIS, siswa email, Google siswa, pengerjaan
 * soal, timer server, autosave, submit, riwayat, nilai, dan koreksi esai.
 */
public final class CbtNativeActivity extends NativePortalActivityBase {
    /**
     * Request code for the Google sign-in result. onActivityResult checks it before the generic
     * document branch and returns, so this result never reaches the import or image handling.
     */
    private static final int REQ_GOOGLE = 9121;

    /**
     * Client for the CBT server. Apart from the bootstrap GET and the export byte download, calls
     * go through its postJson with a JSON body that carries csrf.
     */
    private PortalHttpClient api;
    private SessionStore session;
    private GoogleSignInClient google;
    /**
     * Echoed in CBT request bodies. Replaced by the bootstrap, nativeLogin and student login
     * replies; acceptStudentAuth keeps the previous value when a reply has none.
     */
    private String csrf = "";
    /**
     * user holds the signed-in CBT account, and its "role" picks the teacher or student screens.
     * activeExam is the exam being edited, introduced or shown in results. activeAttempt is the
     * attempt on screen. sharedPreview is the exam opened by code, which acceptStudentAuth opens
     * right after a student login.
     */
    private JSONObject user = new JSONObject(), activeExam, activeAttempt, sharedPreview;
    /**
     * scope is sent to the list action only for non-teachers ("assigned" or "public"). searchQuery
     * persists across reloads until the search button replaces it, and each search resets the page
     * to 1.
     */
    private String scope = "assigned", searchQuery = "";
    /**
     * One 1-based page number shared by the exam list, history and results. Each entry point
     * resets it to 1, and addPagination's buttons set it before they reload.
     */
    private int page = 1;
    /**
     * Maps a question id to the chosen option id (multiple choice) or to essay text. It is
     * replaced by the server's copy after each successful save or integrity update.
     */
    private JSONObject answers = new JSONObject();
    /**
     * Question ids the student marked as unsure. They live only on the device, in memory and in
     * the attempt draft, and are never sent to the server.
     */
    private final Set<String> flaggedQuestions = new HashSet<>();
    /**
     * Position in the attempt's question array. renderQuestion clamps it to the array bounds
     * before use.
     */
    private int questionIndex = 0;
    private JSONArray activeRoster = new JSONArray();
    /**
     * Runs on the main looper and carries both the countdown tick and the integrity poll tick, so
     * both touch views and fields on the UI thread. Each stop method removes only its own
     * Runnable.
     */
    private final Handler attemptTimerHandler = new Handler(Looper.getMainLooper());
    private Runnable attemptTimerTick;
    /**
     * Server time minus device time, in milliseconds, taken from the attempt's "serverNow"
     * seconds. Example: serverNow 1000 s and a device clock of 995,500 ms give +4,500 ms, which
     * the countdown adds to the device clock.
     */
    private long attemptServerOffsetMs = 0L;
    /**
     * Makes sure the countdown calls submitAttempt at most once per accepted attempt.
     * acceptAttempt resets it.
     */
    private boolean deadlineSubmitting = false;
    /**
     * From the launching intent. It hides the teacher card on the entry screen and lets bootstrap
     * drop a non-student CBT session when the portal session belongs to a student.
     */
    private boolean studentOnly = false;

    // Integritas pengerjaan.
    private boolean integritySecureReady = false;
    /**
     * Allows only one integrityViolation request at a time. Cleared in every callback path and
     * when building the request fails.
     */
    private boolean integrityReportBusy = false;
    /**
     * Set when acceptAttempt restored unsynced local answers. They are pushed with saveAnswers as
     * soon as questions are first shown, either directly or after the integrity gate.
     */
    private boolean restoredDraftPendingSync = false;
    /** The "dirty" mark of the draft last stored or restored, which a flag change keeps. */
    private boolean draftDirty = false;
    /**
     * Time of the last violation report, used for the 2.5-second throttle in
     * reportIntegrityViolation. Entering the gate also sets it, so a leave event in the first 2.5
     * s after entry is not reported.
     */
    private long lastIntegrityReportMs = 0L;
    /**
     * The Runnable of the lock poll started by startIntegrityPoll. When it is null, a request
     * already in flight does not reschedule.
     */
    private Runnable integrityPollTick;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // The shell is built before the session and client objects because bootstrap right after
        // shows loading state and content in it.
        super.onCreate(savedInstanceState);
        buildShell("KELASKU CBT", "CBT native • satu data dengan website");
        // Defaults to false, so an activity started without the extra shows the teacher card and
        // keeps any CBT session role.
        studentOnly = getIntent().getBooleanExtra("studentOnly", false);
        session = new SessionStore(this);
        api = new PortalHttpClient(this, "cbt", "https://cbt.kelasku.example");
        // Asks for an ID token, email and profile. onActivityResult needs the ID token and rejects
        // an account without one.
        GoogleSignInOptions opts = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("GOOGLE_SERVER_CLIENT_ID_PLACEHOLDER").requestEmail().requestProfile().build();
        google = GoogleSignIn.getClient(this, opts);
        bootstrap();
    }

    /**
     * Decides the first screen. An existing CBT session goes home, a student-only role mismatch is
     * logged out and re-signed through SSO, an eligible portal session goes to nativeSso, and
     * anything else shows the entry screen. A failed bootstrap shows an error card whose button
     * retries this method.
     */
    private void bootstrap() {
        loading(true);
        api.getJson("/api/index.php?action=bootstrap", new PortalHttpClient.JsonCallback() {
            @Override public void onSuccess(JSONObject value) {
                // The csrf value from bootstrap is needed by every later post, including the
                // logout and nativeLogin below.
                csrf = value.optString("csrf");
                JSONObject existing = value.optJSONObject("user");
                if (existing != null) {
                    // Aplikasi CBT siswa tidak boleh memakai sesi CBT non-siswa:
                    // keluar dulu, lalu masuk ulang lewat SSO portal.
                    if (studentOnly && session.isStudent() && !"student".equals(existing.optString("role"))) {
                        try {
                            api.postJson("/api/index.php?action=logout",
                                    new JSONObject().put("csrf", csrf), new PortalHttpClient.JsonCallback() {
                                        @Override public void onSuccess(JSONObject ignored) {
                                            api.clearSession(); nativeSso();
                                        }
                                        @Override public void onError(String ignored) {
                                            api.clearSession(); nativeSso();
                                        }
                                    });
                        } catch (Exception e) { api.clearSession(); nativeSso(); }
                        // Returns before the normal home branch, because the logout callbacks
                        // continue the flow.
                        return;
                    }
                    user = existing; loading(false); showHome(); return;
                }
                // No CBT session: SSO is attempted only when canPortalSso accepts the portal
                // session. Otherwise the manual entry screen appears.
                if (canPortalSso()) nativeSso(); else { loading(false); showEntry(); }
            }
            @Override public void onError(String message) {
                loading(false);
                errorCard("CBT belum dapat dibuka", message, () -> bootstrap());
            }
        });
    }

    /**
     * Without a portal session it returns false. Student and individual sessions are accepted, and
     * school admin, BK teacher and foundation admin sessions are refused. Other employees are
     * accepted when "role" (or "roleCode" if "role" is missing, else "teacher") is empty, teacher
     * or principal. Example: {"roleCode":"principal"} without "role" gives "principal", so the
     * result is true.
     */
    private boolean canPortalSso() {
        if (!session.hasSession()) return false;
        if (session.isStudent() || session.isIndividual()) return true;
        if (session.isSchoolAdmin() || session.isBkTeacher() || session.isFoundationAdmin()) return false;
        String role = session.employee().optString("role",
                session.employee().optString("roleCode", "teacher"));
        return role.isEmpty() || "teacher".equals(role) || "principal".equals(role);
    }

    /**
     * Signs in without a password. Two fresh 64-hex-character values become state and verifier,
     * and the SHA-256 hex of the verifier becomes the challenge. The main portal API returns a
     * one-time code for state and challenge, and the CBT server's nativeLogin action then receives
     * state, verifier, code and role. Every failure shows the entry screen with the message.
     */
    private void nativeSso() {
        loading(true);
        try {
            String state = randomHex(32), verifier = randomHex(32), challenge = sha256(verifier);
            JSONObject p = new JSONObject().put("state", state).put("challenge", challenge);
            String role, action;
            // The branch follows the portal session type. Students send their token as "token"
            // with role student; individual accounts send it as "firebaseToken"; school employees
            // send "token". The last two use role teacher.
            if (session.isStudent()) { role = "student"; action = "studentCbtAuthorize"; p.put("token", session.token()); }
            else if (session.isIndividual()) { role = "teacher"; action = "teacherCbtAuthorize"; p.put("firebaseToken", session.token()); }
            else { role = "teacher"; action = "schoolEmployeeTeacherCbtAuthorize"; p.put("token", session.token()); }
            ApiClient.postMain(action, p, new ApiClient.JsonCallback() {
                @Override public void onSuccess(JSONObject value) {
                    String code = value.optString("code");
                    // The code must be exactly 64 lowercase hex characters. Otherwise this
                    // callback's own onError runs, so the user lands on the entry screen with that
                    // notice and nativeLogin is never called.
                    if (!code.matches("^[a-f0-9]{64}$")) { onError("Kode SSO CBT tidak valid."); return; }
                    try {
                        JSONObject body = new JSONObject().put("csrf", csrf).put("role", role).put("state", state)
                                .put("verifier", verifier).put("code", code);
                        api.postJson("/api/index.php?action=nativeLogin", body, new PortalHttpClient.JsonCallback() {
                            @Override public void onSuccess(JSONObject value) {
                                // A reply without "user" leaves an empty object, and showHome then
                                // falls back to the entry screen.
                                csrf = value.optString("csrf"); user = value.optJSONObject("user") == null ? new JSONObject() : value.optJSONObject("user");
                                loading(false); showHome();
                            }
                            @Override public void onError(String message) { loading(false); showEntryWithNotice(message); }
                        });
                    } catch (Exception e) { loading(false); showEntryWithNotice(e.getMessage()); }
                }
                @Override public void onError(String message) { loading(false); showEntryWithNotice(message); }
            });
        } catch (Exception e) { loading(false); showEntryWithNotice(e.getMessage()); }
    }

    private void showEntry() { showEntryWithNotice(""); }

    /**
     * Builds the sign-in screen: an optional amber notice, a card for opening an exam by code, and
     * the student options (NIS, email, Google, registration). Unless studentOnly is set, it adds a
     * teacher card whose button only finishes this activity, because teachers sign in through the
     * portal.
     */
    private void showEntryWithNotice(String notice) {
        clearContent(); add(heading("Ruang CBT Native"), 0);
        add(caption("Guru membuat dan mengevaluasi CBT. Siswa mengerjakan, menyimpan jawaban, dan melihat nilai dari aplikasi tanpa WebView."), 2);
        if (!notice.isEmpty()) {
            LinearLayout note = tintedCard(0xFFFFF8E8, 0xFFF0D8A2);
            note.addView(text(notice, 11, 0xFFB7791F, true)); add(note, 10);
        }
        LinearLayout shared = card(); shared.addView(text("Punya kode CBT?", 16, 0xFF083B73, true));
        shared.addView(caption("Buka preview CBT dari kode/link guru. Isi soal tetap terlindungi sampai akun siswa berhak masuk."));
        Button code = button("Masukkan Kode CBT", false); code.setOnClickListener(v -> publicCodeDialog());
        shared.addView(code, top(dp(50),7)); add(shared,8);
        LinearLayout student = card();
        student.addView(text("Masuk sebagai siswa", 17, 0xFF083B73, true));
        student.addView(caption("Pakai akun Portal Siswa, NIS, email CBT, atau Google.")); Button nis = button("Masuk dengan NIS", true);
        nis.setOnClickListener(v -> studentLoginDialog("nis")); student.addView(nis, top(dp(52), 8));
        Button email = button("Masuk dengan Email", false); email.setOnClickListener(v -> studentLoginDialog("email"));
        student.addView(email, top(dp(52), 6)); Button googleBtn = button("Lanjutkan dengan Google", false);
        googleBtn.setOnClickListener(v -> startStudentGoogle()); student.addView(googleBtn, top(dp(52), 6));
        Button register = button("Daftar akun CBT siswa", false); register.setOnClickListener(v -> studentRegisterDialog());
        student.addView(register, top(dp(52), 6)); add(student, 10);
        if (!studentOnly) {
            LinearLayout teacher = card(); teacher.addView(text("Guru", 17, 0xFF083B73, true));
            teacher.addView(caption("Akses guru CBT mengikuti akun Portal Guru / Guru Sekolah agar data kelas dan siswa tetap sama."));
            Button portal = button("Kembali dan masuk Portal Guru", true); portal.setOnClickListener(v -> finish());
            teacher.addView(portal, top(dp(52), 8)); add(teacher, 8);
        }
    }

    /**
     * Any mode other than "nis" is treated as email login. Positive buttons set through the
     * builder always close the dialog, so the click handler is attached in the show listener
     * instead. The dialog then stays open on a failed login and is dismissed only on success.
     */
    private void studentLoginDialog(String mode) {
        LinearLayout box = column(8); box.setPadding(dp(18),dp(6),dp(18),0);
        EditText identity = input("nis".equals(mode) ? "NIS" : "Email");
        if (!"nis".equals(mode)) identity.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = input("Password"); password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(identity, wrap()); box.addView(password, top(dp(46),8));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Masuk CBT Siswa").setView(box)
                .setNegativeButton("Batal", null).setPositiveButton("Masuk", null).create();
        dialog.setOnShowListener(x -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                // The password is sent as typed, while the NIS or email below is trimmed.
                JSONObject body = new JSONObject().put("csrf", csrf).put("password", password.getText().toString());
                String action;
                if ("nis".equals(mode)) { action = "studentAccountLogin"; body.put("nis", identity.getText().toString().trim()); }
                else { action = "studentEmailLogin"; body.put("email", identity.getText().toString().trim()); }
                loading(true);
                // Both login actions reply in the same shape, so success goes to
                // acceptStudentAuth, which may open an exam previously picked by code.
                api.postJson("/api/index.php?action=" + action, body, new PortalHttpClient.JsonCallback() {
                    @Override public void onSuccess(JSONObject value) { dialog.dismiss(); loading(false); acceptStudentAuth(value); }
                    @Override public void onError(String message) { loading(false); toast(message); }
                });
            } catch (Exception e) { toast(e.getMessage()); }
        }));
        dialog.show();
    }

    /**
     * Uses the same keep-open pattern as the login dialog. A successful registration reply counts
     * as a login and goes through acceptStudentAuth.
     */
    private void studentRegisterDialog() {
        LinearLayout box = column(7); box.setPadding(dp(18),dp(6),dp(18),0);
        EditText name = input("Nama siswa"), email = input("Email"), password = input("Password minimal 8 karakter");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(name, wrap()); box.addView(email, top(dp(46),7)); box.addView(password, top(dp(46),7));
        AlertDialog d = new AlertDialog.Builder(this).setTitle("Daftar akun CBT").setView(box)
                .setNegativeButton("Batal", null).setPositiveButton("Daftar", null).create();
        d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                JSONObject b = new JSONObject().put("csrf", csrf).put("name", name.getText().toString().trim())
                        .put("email", email.getText().toString().trim()).put("password", password.getText().toString());
                loading(true); api.postJson("/api/index.php?action=studentEmailRegister", b, new PortalHttpClient.JsonCallback() {
                    @Override public void onError(String m) { loading(false); toast(m); }
                    @Override public void onSuccess(JSONObject value) { d.dismiss(); loading(false); acceptStudentAuth(value); }
                });
            } catch (Exception e) { toast(e.getMessage()); }
        }));
        d.show();
    }

    /**
     * An empty user shows the entry screen, the "teacher" role shows the teacher list, and any
     * other non-empty user gets the student tabs.
     */
    private void showHome() { if (user == null || user.length() == 0) showEntry();
        else if ("teacher".equals(user.optString("role"))) showTeacherList();
        else showStudentTabs(); }

    /**
     * Every screen starts here: it clears the content area and draws the header with the user's
     * name, the class when present, and a GURU or SISWA badge taken from the role.
     */
    private void topIdentity(String section) {
        clearContent(); LinearLayout hero = tintedCard(0xFFF0F7FF, 0xFFCFE1F1); LinearLayout r = row(8); r.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout left = column(1); left.addView(text(section, 20, 0xFF083B73, true));
        left.addView(caption(user.optString("name") + (user.optString("className").isEmpty() ? "" : " • " + user.optString("className"))));
        r.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView role = badge("teacher".equals(user.optString("role")) ? "GURU" : "SISWA",
                "teacher".equals(user.optString("role")) ? 0xFF0A84FF : 0xFF159D66); r.addView(role); hero.addView(r); add(hero, 0);
    }

    private void showTeacherList() {
        // The "teacher" scope is never sent to the server, because loadCbtListIntoCurrent adds
        // scope only for non-teachers.
        scope = "teacher"; page = 1; loadCbtList();
    }

    /**
     * First student screen: a session bar, three tab buttons, then the assigned list loaded under
     * them. The tab buttons go through loadCbtList or loadHistory, which redraw the whole screen
     * with their own tab row.
     */
    private void showStudentTabs() {
        topIdentity("CBT Siswa"); addCbtSessionBar();
        LinearLayout tabs = row(6);
        Button assigned = button("Tugas Guru", true), pub = button("CBT Umum", false), history = button("Riwayat & Nilai", false);
        assigned.setOnClickListener(v -> { scope = "assigned"; page = 1; loadCbtList(); });
        pub.setOnClickListener(v -> { scope = "public"; page = 1; loadCbtList(); });
        history.setOnClickListener(v -> { page = 1; loadHistory(); });
        tabs.addView(assigned, new LinearLayout.LayoutParams(0, dp(50),1)); tabs.addView(pub, new LinearLayout.LayoutParams(0, dp(50),1)); tabs.addView(history, new LinearLayout.LayoutParams(0, dp(50),1));
        add(tabs, 8); scope = "assigned"; loadCbtListIntoCurrent(false);
    }

    /**
     * Draws the list screen for the current role and scope: title, session bar, search row, then
     * either the teacher's create button or the student tab row with the current scope
     * highlighted. The cards are then loaded below.
     */
    private void loadCbtList() {
        topIdentity("teacher".equals(user.optString("role")) ? "CBT Saya" : ("public".equals(scope)) ? "CBT Umum" : "Tugas dari Guru");
        addCbtSessionBar();
        LinearLayout searchBar = row(5); EditText search = input("Cari judul / mata pelajaran"); search.setSingleLine(true); search.setText(searchQuery);
        Button find = button(searchQuery.isEmpty() ? "Cari" : "Cari Ulang", false);
        // A new search always returns to page 1, so an old page number cannot point past the end
        // of the new results.
        find.setOnClickListener(v -> { searchQuery = search.getText().toString().trim(); page = 1; loadCbtList(); });
        searchBar.addView(search, new LinearLayout.LayoutParams(0, dp(46),1));
        searchBar.addView(find, new LinearLayout.LayoutParams(dp(112), dp(50))); add(searchBar, 6);
        if ("teacher".equals(user.optString("role"))) {
            Button create = button("+ Buat CBT", true); create.setOnClickListener(v -> openExamEditor(null)); add(create, 8);
        } else {
            LinearLayout tabs = row(5);
            Button a = button("Tugas", !"public".equals(scope)), p = button("Umum", "public".equals(scope)), h = button("Riwayat", false);
            a.setOnClickListener(v -> { scope = "assigned"; page = 1; loadCbtList(); });
            p.setOnClickListener(v -> { scope = "public"; page = 1; loadCbtList(); });
            h.setOnClickListener(v -> { page = 1; loadHistory(); });
            tabs.addView(a, new LinearLayout.LayoutParams(0, dp(50),1)); tabs.addView(p, new LinearLayout.LayoutParams(0, dp(50),1)); tabs.addView(h, new LinearLayout.LayoutParams(0, dp(50),1)); add(tabs,7);
        }
        loadCbtListIntoCurrent(true);
    }

    /**
     * Posts page, search and, for students, scope, then appends the cards under whatever is
     * already on screen. A failure shows an error card whose retry redraws the whole list screen.
     */
    private void loadCbtListIntoCurrent(boolean append) {
        loading(true);
        try {
            JSONObject b = new JSONObject().put("csrf", csrf).put("page", page).put("search", searchQuery);
            if (!"teacher".equals(user.optString("role"))) b.put("scope", scope);
            api.postJson("/api/index.php?action=list", b, new PortalHttpClient.JsonCallback() {
                @Override public void onSuccess(JSONObject value) { loading(false); renderExamCards(value); }
                @Override public void onError(String m) { loading(false); errorCard("Daftar CBT gagal dimuat", m, () -> loadCbtList()); }
            });
        } catch (Exception e) { loading(false); toast(e.getMessage()); }
    }

    /**
     * An empty or missing "items" shows a placeholder and no pager. Each exam card shows status
     * badge, audience, title, subject, counts and optional description and schedule. Teachers get
     * actions chosen by status, students a single open button, and a pager follows the cards.
     */
    private void renderExamCards(JSONObject result) {
        JSONArray items = result == null ? null : result.optJSONArray("items");
        if (items == null || items.length() == 0) { LinearLayout empty = card(); empty.addView(text("Belum ada CBT", 16, 0xFF083B73, true)); empty.addView(caption("CBT yang tersedia akan muncul di sini.")); add(empty,8); return; }
        boolean teacher = "teacher".equals(user.optString("role"));
        for (int i = 0; i < items.length(); i++) {
            JSONObject e = items.optJSONObject(i); if (e == null) continue; LinearLayout c = card(); LinearLayout head = row(6); head.setGravity(Gravity.CENTER_VERTICAL);
            head.addView(badge(e.optString("status","draft"), statusColor(e.optString("status")))); TextView meta=text(e.optString("audience",""),9,0xFF67798A,true); LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); mp.leftMargin=dp(8); head.addView(meta,mp); c.addView(head);
            c.addView(text(e.optString("title","CBT"),17,0xFF083B73,true), top(dp(22),6)); c.addView(caption(e.optString("subject")+" • "+e.optInt("questionCount")+" soal • "+e.optInt("durationMinutes")+" menit"));
            if(!e.optString("description").isEmpty()) c.addView(text(e.optString("description"),11,0xFF142A3B,false), top(-2,5));
            // The schedule line appears when either bound is set. An empty opening time reads as
            // "now" and an empty closing time as "no limit".
            if(!e.optString("opensAt").isEmpty()||!e.optString("closesAt").isEmpty()) c.addView(caption("Jadwal: "+(e.optString("opensAt").isEmpty()?"sekarang":e.optString("opensAt"))+" — "+(e.optString("closesAt").isEmpty()?"tanpa batas":e.optString("closesAt"))), top(-2,4));
            LinearLayout actions = row(4);
            if (teacher) {
                // The label says Edit only for drafts. Any other status opens the same editor,
                // which shows itself locked.
                Button edit=button(e.optString("status").equals("draft")?"Edit":"Lihat",false); edit.setOnClickListener(v->openExamEditor(e.optString("id"))); actions.addView(edit,new LinearLayout.LayoutParams(0,dp(50),1));
                Button results=button("Hasil",false); results.setOnClickListener(v->loadResults(e.optString("id"))); actions.addView(results,new LinearLayout.LayoutParams(0,dp(50),1));
                // Drafts can be published and published exams closed. Other statuses get no state
                // button here, though archive below is always offered.
                if("draft".equals(e.optString("status"))){Button publish=button("Terbitkan",true);publish.setOnClickListener(v->transition(e,"publish"));actions.addView(publish,new LinearLayout.LayoutParams(0,dp(50),1));}
                else if("published".equals(e.optString("status"))){Button close=button("Tutup",true);close.setOnClickListener(v->transition(e,"close"));actions.addView(close,new LinearLayout.LayoutParams(0,dp(50),1));}
            } else { Button open=button("Lihat & kerjakan",true); open.setOnClickListener(v->openExamIntro(e.optString("id"))); actions.addView(open,new LinearLayout.LayoutParams(0,dp(50),1)); }
            c.addView(actions, top(dp(42),8));
            if(teacher){
                LinearLayout more=row(4);
                Button duplicate=button("Duplikat",false); duplicate.setOnClickListener(v->duplicate(e.optString("id")));
                more.addView(duplicate,new LinearLayout.LayoutParams(0,dp(48),1));
                Button share=button("Bagikan",false); share.setOnClickListener(v->shareExam(e)); more.addView(share,new LinearLayout.LayoutParams(0,dp(48),1));
                Button archive=button("Arsip",false); archive.setOnClickListener(v->transition(e,"archive")); more.addView(archive,new LinearLayout.LayoutParams(0,dp(48),1));
                // Delete appears for drafts that no one has attempted and for closed exams, and it
                // asks for confirmation before sending the "delete" transition.
                if(("draft".equals(e.optString("status"))&&e.optInt("attemptCount")==0)||"closed".equals(e.optString("status"))){Button del=button("Hapus",false);del.setTextColor(0xFFD44949);del.setOnClickListener(v->confirm("Hapus CBT?","Soal dan hasil terkait akan dihapus sesuai aturan server.",()->transition(e,"delete")));more.addView(del,new LinearLayout.LayoutParams(0,dp(48),1));}
                c.addView(more,top(dp(48),5));
            }
            add(c,8);
        }
        // Uses the server's total, page and pageSize, with pageSize 30 when the reply has none.
        if(result!=null)addPagination(result.optInt("total"),result.optInt("page",page),result.optInt("pageSize",30),()->loadCbtList());
    }

    /**
     * Shares plain text with the title, the code and a link built from the site base. A slash is
     * inserted only when the base does not already end with one, and the code is URI-encoded into
     * the "code" query parameter.
     */
    private void shareExam(JSONObject exam) {
        String code = exam.optString("shareCode"); String link = "https://cbt.kelasku.example" +
                ("https://cbt.kelasku.example".endsWith("/") ? "" : "/") + "?code=" + Uri.encode(code);
        String text = "KELASKU CBT: " + exam.optString("title") + "\nKode: " + code + "\n" + link;
        Intent send = new Intent(Intent.ACTION_SEND); send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text); startActivity(Intent.createChooser(send,"Bagikan CBT"));
    }

    private void addCbtSessionBar() {
        LinearLayout bar = row(5); Button code = button("Kode CBT", false), logout = button("Keluar CBT", false);
        code.setOnClickListener(v -> publicCodeDialog()); logout.setOnClickListener(v -> logoutCbt());
        bar.addView(code, new LinearLayout.LayoutParams(0, dp(50),1)); bar.addView(logout, new LinearLayout.LayoutParams(0, dp(50),1));
        add(bar, 5);
    }

    /**
     * During an active attempt it asks first, because the server timer keeps running after logout.
     * Otherwise it logs out at once.
     */
    private void logoutCbt() {
        if (activeAttempt != null && "active".equals(activeAttempt.optString("status"))) {
            confirm("Keluar dari CBT?", "Waktu ujian tetap berjalan dan jawaban terakhir yang tersimpan tidak hilang.", this::performLogout); return;
        }
        performLogout();
    }

    /**
     * Local state changes only after the server confirms logout. It then stops the countdown,
     * clears the client session and all exam, attempt, answer and preview state, and runs
     * bootstrap again to choose the next screen. On error only a toast appears.
     */
    private void performLogout() {
        try {
            loading(true);
            api.postJson("/api/index.php?action=logout", new JSONObject().put("csrf", csrf), new PortalHttpClient.JsonCallback() {
                @Override public void onError(String m) { loading(false); toast(m); }
                @Override public void onSuccess(JSONObject v) {
                    loading(false); stopAttemptTimer(); api.clearSession(); user = new JSONObject(); activeAttempt = null;
                    activeExam = null; answers = new JSONObject(); sharedPreview = null; bootstrap();
                }
            });
        } catch (Exception e) { loading(false); toast(e.getMessage()); }
    }

    private void publicCodeDialog() {
        // setAllCaps only changes how the field shows text. loadPublicExam upper-cases the value
        // itself.
        EditText code = input("Kode CBT"); code.setAllCaps(true);
        new AlertDialog.Builder(this).setTitle("Buka CBT dengan kode").setView(code)
                .setNegativeButton("Batal", null)
                .setPositiveButton("Buka", (d, w) -> loadPublicExam(code.getText().toString())).show();
    }

    private void loadPublicExam(String code) {
        // Normalizes before checking: null becomes empty, then the value is trimmed and
        // upper-cased. Example: " ab3xyz " becomes "AB3XYZ" and passes; "AB1XYZ" fails, because
        // the allowed digits are 2 to 9; five characters fail the 6 to 24 length.
        String clean = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
        if (!clean.matches("^[A-Z2-9]{6,24}$")) { toast("Kode CBT belum valid."); return; }
        try {
            loading(true);
            api.postJson("/api/index.php?action=publicExam", new JSONObject().put("csrf", csrf).put("code", clean),
                    new PortalHttpClient.JsonCallback() {
                        @Override public void onError(String m) { loading(false); toast(m); }
                        // The preview screen reads sharedPreview, so this field must be set before
                        // rendering. A reply without "exam" leads straight back home.
                        @Override public void onSuccess(JSONObject v) { loading(false); sharedPreview = v.optJSONObject("exam"); renderPublicExamPreview(); }
                    });
        } catch (Exception e) { loading(false); toast(e.getMessage()); }
    }

    /**
     * Shows the coded exam's public details. The start button is enabled only when status is
     * "published". A student opens the intro directly; anyone else is sent to the entry screen
     * with sharedPreview kept, so acceptStudentAuth can open the exam after login.
     */
    private void renderPublicExamPreview() {
        if (sharedPreview == null) { showHome(); return; }
        clearContent();
        LinearLayout hero = tintedCard(0xFFF0F7FF, 0xFFCFE1F1);
        hero.addView(badge(sharedPreview.optString("status"), statusColor(sharedPreview.optString("status"))));
        hero.addView(text(sharedPreview.optString("title","CBT"), 21, 0xFF083B73, true), top(-2,7));
        hero.addView(caption(sharedPreview.optString("subject") + " • " + sharedPreview.optString("teacherName")));
        hero.addView(text(sharedPreview.optString("description","Baca petunjuk CBT sebelum mulai."), 12, 0xFF142A3B, false), top(-2,7));
        hero.addView(caption(sharedPreview.optInt("questionCount") + " soal • " + sharedPreview.optInt("durationMinutes") +
                " menit • maksimal " + sharedPreview.optInt("maxAttempts") + " kesempatan"), top(-2,7));
        if (!sharedPreview.optString("opensAt").isEmpty() || !sharedPreview.optString("closesAt").isEmpty()) {
            hero.addView(caption("Jadwal: " + sharedPreview.optString("opensAt", "-") + " — " +
                    sharedPreview.optString("closesAt", "-")), top(-2,4));
        }
        add(hero, 0);
        Button start = button(user != null && "student".equals(user.optString("role"))
                ? "Lihat & Kerjakan" : "Masuk sebagai Siswa untuk Mengerjakan", true);
        start.setEnabled("published".equals(sharedPreview.optString("status")));
        start.setOnClickListener(v -> {
            if (user != null && "student".equals(user.optString("role"))) openExamIntro(sharedPreview.optString("id"));
            else showEntryWithNotice("Login siswa dulu. Setelah berhasil, CBT ini akan dibuka otomatis.");
        });
        add(start, 9);
        Button back = button("← Kembali", false);
        // Clearing the preview here stops a later login from jumping into this exam.
        back.setOnClickListener(v -> { sharedPreview = null; showHome(); });
        add(back, 5);
    }

    /**
     * Shared end of the NIS, email, registration and Google logins. It stores csrf and user, then
     * opens the intro of a pending coded exam when it has an id, or otherwise goes home.
     */
    private void acceptStudentAuth(JSONObject value) {
        csrf = value.optString("csrf", csrf);
        JSONObject logged = value.optJSONObject("user");
        user = logged == null ? new JSONObject() : logged;
        if (sharedPreview != null) {
            String id = sharedPreview.optString("id");
            if (!id.isEmpty()) { openExamIntro(id); return; }
        }
        showHome();
    }

    /**
     * pages = ceil(total / pageSize), with pageSize at least 1 and pages at least 1, and nothing
     * is drawn for a single page. Example: total 61 and pageSize 30 give 3 pages; on page 3 only
     * the previous button is enabled. The buttons set the shared page field and then run reload.
     */
    private void addPagination(int total, int current, int pageSize, Runnable reload) {
        int pages = Math.max(1, (int) Math.ceil((double) total / Math.max(1, pageSize)));
        if (pages <= 1) return; LinearLayout nav = row(5); Button prev=button("← Sebelumnya",false), next=button("Berikutnya →",false);
        prev.setEnabled(current>1); next.setEnabled(current<pages); prev.setOnClickListener(v->{page=Math.max(1,current-1);reload.run();}); next.setOnClickListener(v->{page=Math.min(pages,current+1);reload.run();});
        TextView info=text("Halaman "+current+" / "+pages,10,0xFF67798A,true); info.setGravity(Gravity.CENTER); nav.addView(prev,new LinearLayout.LayoutParams(0,dp(50),1)); nav.addView(info,new LinearLayout.LayoutParams(0,dp(50),1)); nav.addView(next,new LinearLayout.LayoutParams(0,dp(50),1)); add(nav,8);
    }

    private void stopAttemptTimer() {
        if (attemptTimerTick != null) attemptTimerHandler.removeCallbacks(attemptTimerTick);
        attemptTimerTick = null;
    }

    /**
     * The deadline arrives in epoch seconds and is converted to milliseconds. A missing or zero
     * deadline shows fixed text and schedules nothing. Each tick compares with the device clock
     * plus the server offset and schedules the next tick one second later, until the time is up.
     */
    private void startAttemptTimer(TextView view) {
        stopAttemptTimer();
        long deadline = activeAttempt.optLong("deadline", 0L) * 1000L;
        if (deadline <= 0L) { view.setText("Waktu mengikuti server CBT"); return; }
        attemptTimerTick = new Runnable() {
            @Override public void run() {
                long serverNow = System.currentTimeMillis() + attemptServerOffsetMs;
                long remaining = Math.max(0L, deadline - serverNow);
                // Rounds up to whole seconds, so the display reaches 00:00:00 only when no time is
                // left. Example: 1,001 ms remaining gives 2 s; 3,725,000 ms gives 3725 s, shown as
                // 01:02:05.
                long sec = (remaining + 999L) / 1000L;
                view.setText(String.format(Locale.US, "Sisa waktu %02d:%02d:%02d",
                        sec / 3600L, (sec % 3600L) / 60L, sec % 60L));
                if (remaining <= 0L) {
                    view.setText("Waktu habis • mengirim jawaban…");
                    // At zero the tick stops rescheduling and submits exactly once.
                    // deadlineSubmitting blocks repeats until acceptAttempt resets it.
                    if (!deadlineSubmitting) { deadlineSubmitting = true; submitAttempt(); }
                    return;
                }
                attemptTimerHandler.postDelayed(this, 1000L);
            }
        };
        // The first tick runs through the handler rather than directly, so the view is updated on
        // the main thread in the same way as later ticks.
        attemptTimerHandler.post(attemptTimerTick);
    }

    @Override protected void onResume() {
        super.onResume();
        // The system can bring the bars back while the activity is away, so immersive mode is
        // applied again on return, but only after the gate was passed and while the attempt is not
        // locked.
        if (integrityActive() && integritySecureReady && !integrityLocked()) applyIntegrityFullscreen();
    }

    @Override protected void onStop() {
        // Leaving the visible activity, for example by switching apps, is reported as "page_leave"
        // while secure mode is on. The report is sent before the superclass call.
        if (integrityActive() && integritySecureReady && !integrityLocked()) reportIntegrityViolation("page_leave");
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Removes both handler callbacks so no countdown or poll runs against a destroyed
        // activity, and restores the system bars.
        stopAttemptTimer(); stopIntegrityPoll(); exitIntegrityFullscreen(); super.onDestroy();
    }

    /**
     * One call for every status change the teacher screens send: publish, close, archive, delete,
     * release and hide. It passes the exam's version, defaulting to 0, and after success it always
     * goes back to the teacher list, also when started from the results screen.
     */
    private void transition(JSONObject exam, String operation) {
        try { loading(true); JSONObject b=new JSONObject().put("csrf",csrf).put("id",exam.optString("id")).put("version",exam.optInt("version",0)).put("operation",operation);
            api.postJson("/api/index.php?action=transition",b,new PortalHttpClient.JsonCallback(){ @Override public void onError(String m){loading(false);toast(m);} @Override public void onSuccess(JSONObject v){loading(false);toast("Status CBT diperbarui.");showTeacherList();}});
        } catch(Exception e){loading(false);toast(e.getMessage());}
    }

    private void duplicate(String id) {
        // On success the copy is announced as a draft and the list is reloaded to show it.
        try{loading(true);api.postJson("/api/index.php?action=duplicate",new JSONObject().put("csrf",csrf).put("id",id),new PortalHttpClient.JsonCallback(){@Override public void onError(String m){loading(false);toast(m);}@Override public void onSuccess(JSONObject v){loading(false);toast("Salinan CBT dibuat sebagai draf.");showTeacherList();}});}catch(Exception e){loading(false);toast(e.getMessage());}
    }

    private interface RosterCallback { void done(JSONArray roster); }

    private void openExamEditor(String id) {
        // The roster is loaded first for both new and existing exams, because the editor needs it
        // for the class spinner and the recipient chooser. If the roster request fails, loadRoster
        // shows the error and the editor is never opened.
        loading(true); loadRoster((roster)->{
            // New exam template: 30 minutes, one attempt, both shuffles on, integrity on with
            // fullscreen and focus detection and a limit of 2, and one empty multiple-choice
            // question whose correctIndex is -1. Integrity settings are written both as flat keys
            // and inside "integrity", the two places the editor reads from.
            if(id==null||id.isEmpty()) { loading(false); JSONObject e=new JSONObject(); try{e.put("title","").put("subject","").put("description","").put("audience","class").put("className","").put("durationMinutes",30).put("opensAt","").put("closesAt","").put("maxAttempts",1).put("shuffleQuestions",true).put("shuffleOptions",true).put("integrityEnabled",true).put("integrityRequireFullscreen",true).put("integrityDetectFocus",true).put("integrityViolationLimit",2).put("integrity",new JSONObject().put("enabled",true).put("requireFullscreen",true).put("detectFocus",true).put("violationLimit",2)).put("questions",new JSONArray().put(new JSONObject().put("kind","mc").put("prompt","").put("points",1).put("media",new JSONArray()).put("options",new JSONArray()).put("correctIndex",-1).put("modelAnswer",""))).put("recipientIds",new JSONArray()).put("status","draft").put("attemptCount",0);}catch(Exception ignored){} renderExamEditor(e, roster); return; }
            try { api.postJson("/api/index.php?action=teacherExam", new JSONObject().put("csrf",csrf).put("id",id), new PortalHttpClient.JsonCallback(){@Override public void onError(String m){loading(false);toast(m);} @Override public void onSuccess(JSONObject v){loading(false);renderExamEditor(v.optJSONObject("exam"), roster);}}); } catch(Exception e){loading(false);toast(e.getMessage());}
        });
    }

    /**
     * Passes the "students" array to the callback, or an empty array when it is missing. On error
     * it only stops loading and toasts, and the callback is not called.
     */
    private void loadRoster(RosterCallback cb) {
        try { api.postJson("/api/index.php?action=roster", new JSONObject().put("csrf",csrf), new PortalHttpClient.JsonCallback(){@Override public void onError(String m){loading(false);toast(m);} @Override public void onSuccess(JSONObject v){cb.done(v.optJSONArray("students")==null?new JSONArray():v.optJSONArray("students"));}}); } catch(Exception e){loading(false);toast(e.getMessage());}
    }

    /**
     * Rebuilt after every change: question edits, moves, removals, imports and media changes all
     * call it again, and it reads activeExam and activeRoster each time. The exam is frozen when
     * its status is not "draft" or when it has attempts; it is still shown, but all inputs and
     * question buttons are disabled.
     */
    private void renderExamEditor(JSONObject exam, JSONArray roster) {
        activeExam = exam == null ? new JSONObject() : exam; activeRoster = roster == null ? new JSONArray() : roster;
        topIdentity(activeExam.optString("id").isEmpty() ? "Buat CBT Native" : "Editor CBT Native");
        String status=activeExam.optString("status","draft"); boolean frozen=!("draft".equals(status)) || activeExam.optInt("attemptCount",0)>0;
        if(frozen){LinearLayout note=tintedCard(0xFFFFF8E8,0xFFF0D8A2);note.addView(text("CBT terkunci karena sudah terbit atau pernah dikerjakan. Gunakan Duplikat untuk mengubah soal.",11,0xFFB7791F,true));add(note,7);}
        LinearLayout form=card(); EditText title=input("Judul CBT"); title.setText(activeExam.optString("title")); EditText subject=input("Mata pelajaran"); subject.setText(activeExam.optString("subject"));
        EditText desc=multiline("Petunjuk pengerjaan",3); desc.setText(activeExam.optString("description")); form.addView(title,wrap()); form.addView(subject,top(dp(46),7)); form.addView(desc,top(-2,7));
        // Position 0 is Kelas ("class"), 1 is "selected" and 2 is "public". A stored value outside
        // these shows position 0, and captureExamForm writes back from the same positions.
        Spinner audience=spinner(new String[]{"Kelas","Siswa terpilih","Umum"}); String av=activeExam.optString("audience","class"); audience.setSelection("selected".equals(av)?1:("public".equals(av)?2:0)); form.addView(audience,top(dp(48),7));
        // Position 0 is a placeholder that captureExamForm saves as an empty class. The positions
        // after it list the distinct trimmed class names in roster order.
        List<String> classLabels = new ArrayList<>(); classLabels.add("Pilih kelas");
        for (int i=0;i<activeRoster.length();i++){ String c = activeRoster.optJSONObject(i).optString("className").trim(); if(!c.isEmpty() && !classLabels.contains(c)) classLabels.add(c); }
        // A saved class no longer in the roster is still added, so it stays selected and is not
        // silently replaced by the placeholder.
        String currentClass = activeExam.optString("className"); if(!currentClass.isEmpty() && !classLabels.contains(currentClass)) classLabels.add(currentClass);
        Spinner className=spinner(classLabels.toArray(new String[0])); if(!currentClass.isEmpty()) className.setSelection(Math.max(0,classLabels.indexOf(currentClass))); form.addView(className,top(dp(48),7));
        EditText duration=input("Durasi menit (1-240)"); duration.setInputType(InputType.TYPE_CLASS_NUMBER); duration.setText(String.valueOf(activeExam.optInt("durationMinutes",30))); form.addView(duration,top(dp(46),7));
        // Stored times are reshaped by toLocalInput into the YYYY-MM-DDTHH:mm form that
        // captureExamForm accepts.
        EditText opens=input("Mulai WIB • YYYY-MM-DDTHH:mm (opsional)"); opens.setText(toLocalInput(activeExam.optString("opensAt"))); form.addView(opens,top(dp(46),7));
        EditText closes=input("Selesai WIB • YYYY-MM-DDTHH:mm (opsional)"); closes.setText(toLocalInput(activeExam.optString("closesAt"))); form.addView(closes,top(dp(46),7));
        EditText attempts=input("Kesempatan per siswa (1-5)"); attempts.setInputType(InputType.TYPE_CLASS_NUMBER); attempts.setText(String.valueOf(activeExam.optInt("maxAttempts",1))); form.addView(attempts,top(dp(46),7));
        CheckBox shuffleQ=new CheckBox(this); shuffleQ.setText("Acak urutan soal"); shuffleQ.setChecked(activeExam.optBoolean("shuffleQuestions",true)); form.addView(shuffleQ);
        CheckBox shuffleO=new CheckBox(this); shuffleO.setText("Acak pilihan jawaban"); shuffleO.setChecked(activeExam.optBoolean("shuffleOptions",true)); form.addView(shuffleO);
        JSONObject integrity = activeExam.optJSONObject("integrity") == null ? new JSONObject() : activeExam.optJSONObject("integrity");
        LinearLayout integrityBox=tintedCard(0xFFF4F9FF,0xFFCCE0F5); integrityBox.addView(text("Mode integritas / pengawasan",14,0xFF083B73,true)); integrityBox.addView(caption("Sama seperti CBT web terbaru: perpindahan aplikasi dicatat server dan pengerjaan dapat dikunci otomatis."));
        // A flat key wins when present; otherwise the nested "integrity" object decides, with true
        // as the default. The violation limit follows the same order with default 2.
        CheckBox integrityEnabled=new CheckBox(this); integrityEnabled.setText("Aktifkan pengawasan ujian"); integrityEnabled.setChecked(activeExam.has("integrityEnabled") ? activeExam.optBoolean("integrityEnabled") : integrity.optBoolean("enabled",true)); integrityBox.addView(integrityEnabled);
        CheckBox integrityFullscreen=new CheckBox(this); integrityFullscreen.setText("Wajib mode layar penuh"); integrityFullscreen.setChecked(activeExam.has("integrityRequireFullscreen") ? activeExam.optBoolean("integrityRequireFullscreen") : integrity.optBoolean("requireFullscreen",true)); integrityBox.addView(integrityFullscreen);
        CheckBox integrityFocus=new CheckBox(this); integrityFocus.setText("Deteksi keluar dari aplikasi / kehilangan fokus"); integrityFocus.setChecked(activeExam.has("integrityDetectFocus") ? activeExam.optBoolean("integrityDetectFocus") : integrity.optBoolean("detectFocus",true)); integrityBox.addView(integrityFocus);
        EditText integrityLimit=input("Batas pelanggaran sebelum dikunci (2-5)"); integrityLimit.setInputType(InputType.TYPE_CLASS_NUMBER); integrityLimit.setText(String.valueOf(activeExam.has("integrityViolationLimit") ? activeExam.optInt("integrityViolationLimit",2) : integrity.optInt("violationLimit",2))); integrityBox.addView(integrityLimit, top(dp(46),5));
        form.addView(integrityBox, top(-2,8));
        // Disables every view nested in the form when frozen. Only this form is covered; the
        // question buttons below set their enabled state one by one.
        setEnabledRecursive(form,!frozen); add(form,8);
        // A missing questions array is created and stored in activeExam first, so dialogs that
        // change "questions" in place change the exam itself.
        JSONArray qs=activeExam.optJSONArray("questions"); if(qs==null){qs=new JSONArray();try{activeExam.put("questions",qs);}catch(Exception ignored){}} JSONArray questions=qs;
        LinearLayout qHead=row(5); qHead.setGravity(Gravity.CENTER_VERTICAL); qHead.addView(text("Daftar soal ("+questions.length()+" / 200)",17,0xFF083B73,true),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        // These buttons use listener classes that hold every form field and capture the form
        // before acting, so values typed but not saved survive the re-render that follows.
        Button importBtn=button("Impor",false); importBtn.setEnabled(!frozen); importBtn.setOnClickListener(new CbtNativeActivityResetListener(this,title,subject,desc,audience,className,duration,opens,closes,attempts,shuffleQ,shuffleO,integrityEnabled,integrityFullscreen,integrityFocus,integrityLimit)); qHead.addView(importBtn,new LinearLayout.LayoutParams(dp(78),dp(48)));
        Button addMc=button("+ PG",true); addMc.setEnabled(!frozen);addMc.setOnClickListener(new CbtNativeActivitySaveListener(this,title,subject,desc,audience,className,duration,opens,closes,attempts,shuffleQ,shuffleO,integrityEnabled,integrityFullscreen,integrityFocus,integrityLimit,questions)); qHead.addView(addMc,new LinearLayout.LayoutParams(dp(78),dp(48)));
        Button addEssay=button("+ Esai",false); addEssay.setEnabled(!frozen);addEssay.setOnClickListener(new CbtNativeActivityCancelListener(this,title,subject,desc,audience,className,duration,opens,closes,attempts,shuffleQ,shuffleO,integrityEnabled,integrityFullscreen,integrityFocus,integrityLimit,questions)); qHead.addView(addEssay,new LinearLayout.LayoutParams(dp(88),dp(48)));
        add(qHead,12);
        // Each card binds its own index for Edit, Media, Remove and the move buttons. Up is
        // disabled on the first question and down on the last, and each change re-renders from
        // activeExam.
        for(int i=0;i<questions.length();i++){int idx=i; JSONObject q=questions.optJSONObject(i); if(q==null)continue; LinearLayout qc=card(); qc.addView(text("Soal "+(i+1)+" • "+("mc".equals(q.optString("kind"))?"Pilihan ganda":"Esai")+" • "+q.optDouble("points",1)+" poin",14,0xFF083B73,true));
            addQuestionMedia(qc,q.optJSONArray("media")); qc.addView(text(q.optString("prompt"),12,0xFF142A3B,false),top(-2,5)); LinearLayout qa=row(4); Button edit=button("Edit",false);edit.setEnabled(!frozen);edit.setOnClickListener(new CbtNativeActivityConfirmListener(this,title,subject,desc,audience,className,duration,opens,closes,attempts,shuffleQ,shuffleO,integrityEnabled,integrityFullscreen,integrityFocus,integrityLimit,questions,idx,q)); Button media=button("Media",false);media.setEnabled(!frozen);media.setOnClickListener(new CbtNativeActivityRemoveListener(this,title,subject,desc,audience,className,duration,opens,closes,attempts,shuffleQ,shuffleO,integrityEnabled,integrityFullscreen,integrityFocus,integrityLimit,questions,idx)); Button rem=button("Hapus",false);rem.setEnabled(!frozen);rem.setTextColor(0xFFD44949);rem.setOnClickListener(v->{removeJsonIndex(questions,idx);renderExamEditor(activeExam,activeRoster);}); qa.addView(edit,new LinearLayout.LayoutParams(0,dp(48),1)); qa.addView(media,new LinearLayout.LayoutParams(0,dp(48),1)); qa.addView(rem,new LinearLayout.LayoutParams(0,dp(48),1)); qc.addView(qa,top(dp(48),7)); LinearLayout move=row(4); Button up=button("↑",false); up.setEnabled(!frozen&&idx>0);up.setOnClickListener(v->{swapJson(questions,idx,idx-1);renderExamEditor(activeExam,activeRoster);}); Button down=button("↓",false); down.setEnabled(!frozen&&idx<questions.length()-1);down.setOnClickListener(v->{swapJson(questions,idx,idx+1);renderExamEditor(activeExam,activeRoster);}); move.addView(up,new LinearLayout.LayoutParams(0,dp(48),1)); move.addView(down,new LinearLayout.LayoutParams(0,dp(48),1)); qc.addView(move,top(dp(48),4)); add(qc,6); }
        if(!frozen){
            // Saving captures the form first. The "selected" audience goes through the recipient
            // chooser, which saves when confirmed; other audiences save directly. A capture error,
            // such as a bad time format, is shown as a toast and nothing is sent.
            Button save=button("Simpan draf CBT",true); save.setOnClickListener(v->{try{captureExamForm(activeExam,title,subject,desc,audience,className,duration,opens,closes,attempts,shuffleQ,shuffleO,integrityEnabled,integrityFullscreen,integrityFocus,integrityLimit);if("selected".equals(activeExam.optString("audience"))) chooseRecipientsAndSave(activeExam,activeRoster);else saveExam(activeExam);}catch(Exception e){toast(e.getMessage());}}); add(save,12);
        }
    }

    /**
     * The editor buttons' bodies; the screen creates their listener classes. Each copies the form
     * into activeExam first, and an invalid form stops with a toast.
     */
    private static boolean captured(CbtNativeActivity a,EditText title,EditText subject,EditText desc,Spinner audience,Spinner className,EditText duration,EditText opens,EditText closes,EditText attempts,CheckBox shuffleQ,CheckBox shuffleO,CheckBox integrityEnabled,CheckBox integrityFullscreen,CheckBox integrityFocus,EditText integrityLimit){try{a.captureExamForm(a.activeExam,title,subject,desc,audience,className,duration,opens,closes,attempts,shuffleQ,shuffleO,integrityEnabled,integrityFullscreen,integrityFocus,integrityLimit);return true;}catch(IllegalArgumentException e){a.toast(e.getMessage());return false;}}
    /** "Impor". */
    static void onResetClicked(CbtNativeActivity a,EditText title,EditText subject,EditText desc,Spinner audience,Spinner className,EditText duration,EditText opens,EditText closes,EditText attempts,CheckBox shuffleQ,CheckBox shuffleO,CheckBox integrityEnabled,CheckBox integrityFullscreen,CheckBox integrityFocus,EditText integrityLimit,View v){if(captured(a,title,subject,desc,audience,className,duration,opens,closes,attempts,shuffleQ,shuffleO,integrityEnabled,integrityFullscreen,integrityFocus,integrityLimit))a.openImportPicker();}
    /** "+ PG". */
    static void onSaveClicked(CbtNativeActivity a,EditText title,EditText subject,EditText desc,Spinner audience,Spinner className,EditText duration,EditText opens,EditText closes,EditText attempts,CheckBox shuffleQ,CheckBox shuffleO,CheckBox integrityEnabled,CheckBox integrityFullscreen,CheckBox integrityFocus,EditText integrityLimit,JSONArray questions,View v){if(captured(a,title,subject,desc,audience,className,duration,opens,closes,attempts,shuffleQ,shuffleO,integrityEnabled,integrityFullscreen,integrityFocus,integrityLimit))a.questionDialog(questions,-1,"mc",()->a.renderExamEditor(a.activeExam,a.activeRoster));}
    /** "+ Esai". */
    static void onCancelClicked(CbtNativeActivity a,EditText title,EditText subject,EditText desc,Spinner audience,Spinner className,EditText duration,EditText opens,EditText closes,EditText attempts,CheckBox shuffleQ,CheckBox shuffleO,CheckBox integrityEnabled,CheckBox integrityFullscreen,CheckBox integrityFocus,EditText integrityLimit,JSONArray questions,View v){if(captured(a,title,subject,desc,audience,className,duration,opens,closes,attempts,shuffleQ,shuffleO,integrityEnabled,integrityFullscreen,integrityFocus,integrityLimit))a.questionDialog(questions,-1,"essay",()->a.renderExamEditor(a.activeExam,a.activeRoster));}
    /** The question card's "Edit". */
    static void onConfirmClicked(CbtNativeActivity a,EditText title,EditText subject,EditText desc,Spinner audience,Spinner className,EditText duration,EditText opens,EditText closes,EditText attempts,CheckBox shuffleQ,CheckBox shuffleO,CheckBox integrityEnabled,CheckBox integrityFullscreen,CheckBox integrityFocus,EditText integrityLimit,JSONArray questions,int idx,JSONObject q,View v){if(captured(a,title,subject,desc,audience,className,duration,opens,closes,attempts,shuffleQ,shuffleO,integrityEnabled,integrityFullscreen,integrityFocus,integrityLimit))a.questionDialog(questions,idx,q.optString("kind","mc"),()->a.renderExamEditor(a.activeExam,a.activeRoster));}
    /** The question card's "Media". */
    static void onRemoveClicked(CbtNativeActivity a,EditText title,EditText subject,EditText desc,Spinner audience,Spinner className,EditText duration,EditText opens,EditText closes,EditText attempts,CheckBox shuffleQ,CheckBox shuffleO,CheckBox integrityEnabled,CheckBox integrityFullscreen,CheckBox integrityFocus,EditText integrityLimit,JSONArray questions,int idx,View v){if(captured(a,title,subject,desc,audience,className,duration,opens,closes,attempts,shuffleQ,shuffleO,integrityEnabled,integrityFullscreen,integrityFocus,integrityLimit))a.openMediaDialog(questions,idx);}

    /**
     * Copies the form into exam. Times must be empty or match the YYYY-MM-DDTHH:mm shape; the
     * class is empty when the placeholder is chosen; duration and attempts fall back to 30 and 1
     * when not numeric. The violation limit is clamped to 2..5: "9" gives 5, "1" gives 2, and ""
     * falls back to 2. Integrity values are written flat and nested, and any JSON failure becomes
     * an IllegalArgumentException so callers catch a single type.
     */
    private void captureExamForm(JSONObject exam,EditText title,EditText subject,EditText desc,Spinner audience,Spinner className,EditText duration,EditText opens,EditText closes,EditText attempts,CheckBox shuffleQ,CheckBox shuffleO,CheckBox integrityEnabled,CheckBox integrityFullscreen,CheckBox integrityFocus,EditText integrityLimit){
        try{String start=opens.getText().toString().trim(); String end=closes.getText().toString().trim(); if(!start.isEmpty()&&!start.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}"))throw new IllegalArgumentException("Format waktu mulai harus YYYY-MM-DDTHH:mm."); if(!end.isEmpty()&&!end.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}"))throw new IllegalArgumentException("Format waktu selesai harus YYYY-MM-DDTHH:mm."); String cls=className.getSelectedItemPosition()>0?String.valueOf(className.getSelectedItem()):""; int limit=Math.max(2,Math.min(5,parseInt(integrityLimit.getText().toString(),2)));boolean enabled=integrityEnabled.isChecked(),fullscreen=integrityFullscreen.isChecked(),focus=integrityFocus.isChecked();exam.put("title",title.getText().toString().trim()).put("subject",subject.getText().toString().trim()).put("description",desc.getText().toString().trim()).put("audience",audience.getSelectedItemPosition()==1?"selected":(audience.getSelectedItemPosition()==2?"public":"class")).put("className",cls).put("durationMinutes",parseInt(duration.getText().toString(),30)).put("opensAt",start).put("closesAt",end).put("maxAttempts",parseInt(attempts.getText().toString(),1)).put("shuffleQuestions",shuffleQ.isChecked()).put("shuffleOptions",shuffleO.isChecked()).put("integrityEnabled",enabled).put("integrityRequireFullscreen",fullscreen).put("integrityDetectFocus",focus).put("integrityViolationLimit",limit).put("integrity",new JSONObject().put("enabled",enabled).put("requireFullscreen",fullscreen).put("detectFocus",focus).put("violationLimit",limit)).put("csrf",csrf);}catch(Exception e){throw new IllegalArgumentException(e.getMessage());}
    }

    /**
     * Recursion reaches views nested in cards and rows, not only the direct children.
     */
    private void setEnabledRecursive(ViewGroup g,boolean enabled){for(int i=0;i<g.getChildCount();i++){View v=g.getChildAt(i);v.setEnabled(enabled);if(v instanceof ViewGroup) setEnabledRecursive((ViewGroup)v,enabled);}}

    /**
     * Pre-checks students whose id, converted to a string, appears in recipientIds. Ids stored as
     * numbers or as strings both match, because optString turns 12 into "12". Confirming replaces
     * recipientIds with the checked ids and saves; cancelling saves nothing.
     */
    private void chooseRecipientsAndSave(JSONObject exam, JSONArray roster) {
        String[] labels=new String[roster.length()]; boolean[] checked=new boolean[roster.length()]; Set<String> current=new HashSet<>(); JSONArray ids=exam.optJSONArray("recipientIds"); if(ids!=null)for(int i=0;i<ids.length();i++)current.add(ids.optString(i));
        for(int i=0;i<roster.length();i++){JSONObject s=roster.optJSONObject(i); labels[i]=s.optString("name")+" • "+s.optString("className")+" • "+s.optString("nis"); checked[i]=current.contains(String.valueOf(s.optInt("id")));}
        new AlertDialog.Builder(this).setTitle("Pilih siswa").setMultiChoiceItems(labels,checked,(d,w,c)->checked[w]=c).setNegativeButton("Batal",null).setPositiveButton("Simpan",(d,w)->{JSONArray selected=new JSONArray();for(int i=0;i<checked.length;i++)if(checked[i])selected.put(roster.optJSONObject(i).optInt("id"));try{exam.put("recipientIds",selected);}catch(Exception ignored){}saveExam(exam);}).show();
    }

    private void saveExam(JSONObject exam) {
        loading(true);
        // Only the normalized copy is sent, so activeExam keeps its editing shape.
        JSONObject payload = normalizeExamPayload(exam);
        api.postJson("/api/index.php?action=saveExam", payload, new PortalHttpClient.JsonCallback() {
            @Override public void onError(String m){loading(false);toast(m);}
            // After success it returns to the teacher list, so the editor is always reloaded from
            // the server before the next edit.
            @Override public void onSuccess(JSONObject v){loading(false);toast("Draf CBT tersimpan.");showTeacherList();}
        });
    }


    /**
     * Turns "YYYY-MM-DD HH:mm..." (a space at index 10) or a longer "T" form into the first 16
     * characters in "YYYY-MM-DDTHH:mm" form, dropping seconds. Shorter or differently shaped
     * values are returned trimmed and unchanged, and null becomes empty.
     */
    private static String toLocalInput(String value){
        if(value==null)return "";
        String s=value.trim();
        if(s.length()>=16&&s.charAt(10)==' ')return s.substring(0,10)+"T"+s.substring(11,16);
        if(s.length()>=16&&s.charAt(10)=='T')return s.substring(0,16);
        return s;
    }

    /**
     * Any index outside the array, or a null array, leaves it unchanged, so the move buttons
     * cannot go past either end.
     */
    private static void swapJson(JSONArray a,int x,int y){
        if(a==null||x<0||y<0||x>=a.length()||y>=a.length())return;
        Object left=a.opt(x),right=a.opt(y);
        try{a.put(x,right);a.put(y,left);}catch(Exception ignored){}
    }

    /**
     * Sends a deep copy in which each question is rebuilt with only kind, prompt, points, a media
     * copy, modelAnswer, options and correctIndex, so other keys such as a question id are left
     * out. Object options keep text and image, and string options become {text}. An option whose
     * id equals "answerKey" sets correctIndex: options with ids o1 and o2 and answerKey "o2" give
     * 1. Non-object questions are skipped, and on any exception the unnormalized exam is returned.
     */
    private JSONObject normalizeExamPayload(JSONObject exam){
        try{JSONObject out=new JSONObject(exam.toString());JSONArray source=exam.optJSONArray("questions");JSONArray normalized=new JSONArray();for(int i=0;source!=null&&i<source.length();i++){JSONObject q=source.optJSONObject(i);if(q==null)continue;JSONObject n=new JSONObject();String kind=q.optString("kind","mc");n.put("kind",kind).put("prompt",q.optString("prompt")).put("points",q.optDouble("points",1)).put("media",q.optJSONArray("media")==null?new JSONArray():new JSONArray(q.optJSONArray("media").toString())).put("modelAnswer",q.optString("modelAnswer"));JSONArray opts=q.optJSONArray("options");JSONArray normalizedOptions=new JSONArray();int correct=q.has("correctIndex")?q.optInt("correctIndex",-1):-1;String key=q.optString("answerKey");for(int j=0;opts!=null&&j<opts.length();j++){JSONObject obj=opts.optJSONObject(j);if(obj!=null){JSONObject editable=new JSONObject().put("text",obj.optString("text"));if(obj.optJSONObject("image")!=null)editable.put("image",new JSONObject(obj.optJSONObject("image").toString()));normalizedOptions.put(editable);if(!key.isEmpty()&&key.equals(obj.optString("id")))correct=j;}else normalizedOptions.put(new JSONObject().put("text",opts.optString(j)));}n.put("options",normalizedOptions).put("correctIndex",correct);normalized.put(n);}out.put("questions",normalized).put("csrf",csrf);return out;}catch(Exception e){return exam;}
    }

    /**
     * Request codes that route document-picker results in onActivityResult to question import or
     * image upload.
     */
    private static final int REQ_IMPORT = 9122;
    private static final int REQ_IMAGE = 9123;
    /**
     * Remembers which question an image pick belongs to while the picker activity is open. The
     * upload reply adds the media there and then clears both fields.
     */
    private JSONArray pendingMediaQuestions;
    private int pendingMediaIndex = -1;

    /**
     * Opens the document picker for any type but offers PDF and Word documents through
     * EXTRA_MIME_TYPES.
     */
    private void openImportPicker(){Intent picker=new Intent(Intent.ACTION_OPEN_DOCUMENT);picker.addCategory(Intent.CATEGORY_OPENABLE);picker.setType("*/*");picker.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"application/pdf","application/vnd.openxmlformats-officedocument.wordprocessingml.document"});startActivityForResult(picker,REQ_IMPORT);}

    private void importQuestions(Uri uri){
        // Both importer callbacks switch to the UI thread before touching views or activeExam. The
        // import is all or nothing against the 200-question cap: 190 existing plus 15 imported
        // would make 205, so nothing is added. Otherwise the questions are appended and the editor
        // redraws.
        loading(true); CbtDocumentImporter.importFile(this,uri,m->runOnUiThread(()->toast(m)),new CbtDocumentImporter.Callback(){@Override public void success(JSONArray imported,String fileName){runOnUiThread(()->{loading(false);JSONArray q=activeExam.optJSONArray("questions");if(q==null){q=new JSONArray();try{activeExam.put("questions",q);}catch(Exception ignored){}}if(q.length()+imported.length()>200){toast("Total soal akan melebihi 200.");return;}for(int j=0;j<imported.length();j++)q.put(imported.opt(j));toast(imported.length()+" soal diimpor dari "+fileName+".");renderExamEditor(activeExam,activeRoster);});}@Override public void error(String message){runOnUiThread(()->{loading(false);toast(message);});}} );
    }

    /**
     * Dispatches on the tapped row: passage, device upload, free image search, HTTPS link, table,
     * chart, and the last row manages or deletes media. The upload row stores the target question
     * before starting the picker, because the result arrives later in onActivityResult.
     */
    private void openMediaDialog(JSONArray questions,int index){JSONObject q=questions.optJSONObject(index);if(q==null)return;String[] items={"Teks bacaan / cerita","Unggah gambar dari HP","Cari gambar gratis (Wikimedia)","Tautan gambar HTTPS","Tambah tabel","Tambah grafik","Kelola / hapus media"};new AlertDialog.Builder(this).setTitle("Media soal "+(index+1)).setItems(items,(d,which)->{if(which==0)passageDialog(questions,index);else if(which==1){pendingMediaQuestions=questions;pendingMediaIndex=index;Intent pick=new Intent(Intent.ACTION_OPEN_DOCUMENT);pick.addCategory(Intent.CATEGORY_OPENABLE);pick.setType("image/*");startActivityForResult(pick,REQ_IMAGE);}else if(which==2)searchMediaDialog(questions,index);else if(which==3)imageUrlDialog(questions,index);else if(which==4)tableMediaDialog(questions,index);else if(which==5)chartMediaDialog(questions,index);else manageMediaDialog(questions,index);}).show();}

    /**
     * Creates and stores an empty media array when missing. Callers then append to the same array
     * that the question holds.
     */
    private JSONArray ensureMedia(JSONObject q){JSONArray m=q.optJSONArray("media");if(m==null){m=new JSONArray();try{q.put("media",m);}catch(Exception ignored){}}return m;}

    /**
     * Keeps at most one passage per question and prefills the first one found. Saving removes
     * every passage and adds the trimmed text only when it is non-empty, so saving an empty box
     * works like the delete button.
     */
    private void passageDialog(JSONArray qs,int index){JSONObject q=qs.optJSONObject(index);JSONArray media=ensureMedia(q);String old="";for(int i=0;i<media.length();i++){JSONObject m=media.optJSONObject(i);if(m!=null&&"passage".equals(m.optString("type"))){old=m.optString("text");break;}}EditText e=multiline("Teks cerita / bacaan",8);e.setText(old);new AlertDialog.Builder(this).setTitle("Teks bacaan").setView(e).setNegativeButton("Batal",null).setNeutralButton("Hapus",(d,w)->{removeMediaType(media,"passage");renderExamEditor(activeExam,activeRoster);}).setPositiveButton("Simpan",(d,w)->{try{removeMediaType(media,"passage");String t=e.getText().toString().trim();if(!t.isEmpty())media.put(new JSONObject().put("type","passage").put("text",t).put("caption",""));renderExamEditor(activeExam,activeRoster);}catch(Exception ex){toast(ex.getMessage());}}).show();}

    /**
     * Collects the image link and attribution fields. The add button's listener class appends one
     * "image" media object with all seven trimmed values, without checking them here.
     */
    private void imageUrlDialog(JSONArray qs,int index){LinearLayout b=column(5);b.setPadding(dp(15),dp(4),dp(15),0);EditText url=input("https://... gambar"),alt=input("Deskripsi gambar"),caption=input("Keterangan (opsional)"),source=input("URL sumber (opsional)"),author=input("Kredit pembuat (opsional)"),license=input("Lisensi (opsional)"),licenseUrl=input("URL lisensi (opsional)");for(EditText e:new EditText[]{url,alt,caption,source,author,license,licenseUrl})b.addView(e,top(dp(46),5));new AlertDialog.Builder(this).setTitle("Tautan gambar").setView(b).setNegativeButton("Batal",null).setPositiveButton("Tambah",new CbtNativeActivityDialogClickListener(this,qs,index,url,alt,caption,source,author,license,licenseUrl)).show();}
    /** imageUrlDialog's "Tambah". */
    static void onDialogButtonClicked(CbtNativeActivity a,JSONArray qs,int index,EditText url,EditText alt,EditText caption,EditText source,EditText author,EditText license,EditText licenseUrl,DialogInterface d,int which){try{a.ensureMedia(qs.optJSONObject(index)).put(new JSONObject().put("type","image").put("url",url.getText().toString().trim()).put("alt",alt.getText().toString().trim()).put("caption",caption.getText().toString().trim()).put("sourceUrl",source.getText().toString().trim()).put("author",author.getText().toString().trim()).put("license",license.getText().toString().trim()).put("licenseUrl",licenseUrl.getText().toString().trim()));a.renderExamEditor(a.activeExam,a.activeRoster);}catch(Exception e){a.toast(e.getMessage());}}

    /**
     * Requests only the first result page (offset 0). Each row is labeled with alt text, plus the
     * license when present, and the chosen result object is appended to the question's media
     * exactly as the server returned it.
     */
    private void searchMediaDialog(JSONArray qs,int index){EditText query=input("Kata pencarian gambar");new AlertDialog.Builder(this).setTitle("Cari gambar gratis").setView(query).setNegativeButton("Batal",null).setPositiveButton("Cari",(d,w)->{try{loading(true);api.postJson("/api/index.php?action=searchMedia",new JSONObject().put("csrf",csrf).put("query",query.getText().toString().trim()).put("offset",0),new PortalHttpClient.JsonCallback(){@Override public void onError(String m){loading(false);toast(m);}@Override public void onSuccess(JSONObject v){loading(false);JSONArray items=v.optJSONArray("items");if(items==null||items.length()==0){toast("Gambar tidak ditemukan.");return;}String[] labels=new String[items.length()];for(int i=0;i<items.length();i++){JSONObject m=items.optJSONObject(i);labels[i]=m.optString("alt","Gambar")+(m.optString("license").isEmpty()?"":" • "+m.optString("license"));}new AlertDialog.Builder(CbtNativeActivity.this).setTitle("Pilih gambar").setItems(labels,(dd,which)->{ensureMedia(qs.optJSONObject(index)).put(items.optJSONObject(which));renderExamEditor(activeExam,activeRoster);}).show();}});}catch(Exception e){loading(false);toast(e.getMessage());}}).show();}

    /**
     * Each non-blank line becomes a row, and its cells are split on "|" with trailing empty cells
     * kept. "Nama | Nilai" gives two cells, and "A||" gives "A", "" and "".
     */
    private void tableMediaDialog(JSONArray qs,int index){EditText e=multiline("Baris tabel; pisahkan kolom dengan |\nContoh: Nama | Nilai\nAyu | 90",7);new AlertDialog.Builder(this).setTitle("Tambah tabel").setView(e).setNegativeButton("Batal",null).setPositiveButton("Tambah",(d,w)->{try{JSONArray rows=new JSONArray();for(String line:e.getText().toString().split("\\r?\\n"))if(!line.trim().isEmpty()){JSONArray row=new JSONArray();for(String cell:line.split("\\|",-1))row.put(cell.trim());rows.put(row);}ensureMedia(qs.optJSONObject(index)).put(new JSONObject().put("type","table").put("caption","").put("rows",rows));renderExamEditor(activeExam,activeRoster);}catch(Exception ex){toast(ex.getMessage());}}).show();}

    /**
     * Each non-blank line is split at its first "=", and lines without one are skipped. A value
     * that is not a number rejects the whole chart with one toast. x is the point's 1-based
     * position among accepted lines: "Januari = 20" as the first line gives label Januari, value
     * 20.0, x 1.
     */
    private void chartMediaDialog(JSONArray qs,int index){LinearLayout b=column(5);b.setPadding(dp(15),dp(4),dp(15),0);Spinner kind=spinner(new String[]{"bar","line","pie","scatter","area"});EditText title=input("Judul grafik"),data=multiline("Data: Label = Nilai\nContoh: Januari = 20",6);b.addView(kind,wrap());b.addView(title,top(dp(46),5));b.addView(data,top(-2,5));new AlertDialog.Builder(this).setTitle("Tambah grafik").setView(b).setNegativeButton("Batal",null).setPositiveButton("Tambah",(d,w)->{try{JSONArray points=new JSONArray();for(String line:data.getText().toString().split("\\r?\\n")){if(line.trim().isEmpty())continue;String[] p=line.split("=",2);if(p.length==2)points.put(new JSONObject().put("label",p[0].trim()).put("value",Double.parseDouble(p[1].trim())).put("x",points.length()+1));}ensureMedia(qs.optJSONObject(index)).put(new JSONObject().put("type","chart").put("kind",String.valueOf(kind.getSelectedItem())).put("title",title.getText().toString().trim()).put("xLabel","").put("yLabel","").put("caption","").put("data",points));renderExamEditor(activeExam,activeRoster);}catch(Exception e){toast("Data grafik belum valid.");}}).show();}

    /**
     * Each row shows its number and type, then caption, alt, title or "media", in that order of
     * preference. Tapping a row removes it at once with no confirmation.
     */
    private void manageMediaDialog(JSONArray qs,int index){JSONArray media=ensureMedia(qs.optJSONObject(index));if(media.length()==0){toast("Belum ada media pada soal ini.");return;}String[] labels=new String[media.length()];for(int i=0;i<media.length();i++){JSONObject m=media.optJSONObject(i);labels[i]=(i+1)+". "+m.optString("type")+" • "+(m.optString("caption").isEmpty()?m.optString("alt",m.optString("title","media")):m.optString("caption"));}new AlertDialog.Builder(this).setTitle("Ketuk media untuk menghapus").setItems(labels,(d,w)->{removeJsonIndex(media,w);renderExamEditor(activeExam,activeRoster);}).setNegativeButton("Tutup",null).show();}

    /**
     * Walks backwards so each removal shifts only entries already checked.
     */
    private static void removeMediaType(JSONArray media,String type){for(int i=media.length()-1;i>=0;i--){JSONObject m=media.optJSONObject(i);if(m!=null&&type.equals(m.optString("type")))media.remove(i);}}

    /**
     * Works off the main thread. It decodes the image and scales it so the longest side is at most
     * 1600 px, keeping the aspect ratio: 4000x3000 becomes 1600x1200. It encodes JPEG at quality
     * 88 and, while the result exceeds 1,900,000 bytes and quality is above 45, retries 10 lower,
     * so 38 is the lowest. The base64 data URL is posted from the UI thread.
     */
    private void uploadQuestionImage(Uri uri){String filename=fileName(uri);loading(true);new Thread(()->{try{Bitmap bitmap;try(InputStream in=getContentResolver().openInputStream(uri)){bitmap=BitmapFactory.decodeStream(in);}if(bitmap==null)throw new IllegalArgumentException("Gambar tidak dapat dibaca.");int longest=Math.max(bitmap.getWidth(),bitmap.getHeight());if(longest>1600){float ratio=1600f/longest;Bitmap scaled=Bitmap.createScaledBitmap(bitmap,Math.round(bitmap.getWidth()*ratio),Math.round(bitmap.getHeight()*ratio),true);if(scaled!=bitmap)bitmap.recycle();bitmap=scaled;}ByteArrayOutputStream out=new ByteArrayOutputStream();int quality=88;bitmap.compress(Bitmap.CompressFormat.JPEG,quality,out);while(out.size()>1_900_000&&quality>45){out.reset();quality-=10;bitmap.compress(Bitmap.CompressFormat.JPEG,quality,out);}bitmap.recycle();String dataUrl="data:image/jpeg;base64,"+Base64.encodeToString(out.toByteArray(),Base64.NO_WRAP);JSONObject body=new JSONObject().put("csrf",csrf).put("dataUrl",dataUrl).put("filename",filename);runOnUiThread(()->api.postJson("/api/index.php?action=uploadQuestionImage",body,new PortalHttpClient.JsonCallback(){@Override public void onError(String m){loading(false);toast(m);}@Override public void onSuccess(JSONObject v){loading(false);if(pendingMediaQuestions!=null&&pendingMediaIndex>=0){JSONObject q=pendingMediaQuestions.optJSONObject(pendingMediaIndex);if(q!=null)ensureMedia(q).put(v.optJSONObject("media"));}pendingMediaQuestions=null;pendingMediaIndex=-1;renderExamEditor(activeExam,activeRoster);}}));}catch(Exception e){runOnUiThread(()->{loading(false);toast(e.getMessage());});}}).start();}

    /**
     * Reads the display name from the content resolver and falls back to "file" when there is no
     * row, no column, or an empty name.
     */
    private String fileName(Uri uri){String name="file";try(Cursor c=getContentResolver().query(uri,null,null,null,null)){if(c!=null&&c.moveToFirst()){int i=c.getColumnIndex(OpenableColumns.DISPLAY_NAME);if(i>=0)name=c.getString(i);}}catch(Exception ignored){}return name==null||name.isEmpty()?"file":name;}

    /**
     * Renders passages and tables as text cards (table cells joined with " | "), images with an
     * async load at width 1200 and an optional caption, and charts as a 220 dp CbtChartView.
     * Unknown types and non-object entries are skipped.
     */
    private void addQuestionMedia(LinearLayout parent,JSONArray media){for(int i=0;media!=null&&i<media.length();i++){JSONObject m=media.optJSONObject(i);if(m==null)continue;String type=m.optString("type");if("passage".equals(type)){LinearLayout p=tintedCard(0xFFF7FAFD,0xFFDCE5EF);p.addView(text(m.optString("text"),11,0xFF142A3B,false));parent.addView(p,top(-2,6));}else if("image".equals(type)){ImageView image=new ImageView(this);image.setAdjustViewBounds(true);image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);image.setMinimumHeight(dp(120));parent.addView(image,top(-2,6));String url=m.optString("url");FastImageLoader.url(this,url,1200,bmp->{if(bmp!=null)image.setImageBitmap(bmp);});if(!m.optString("caption").isEmpty())parent.addView(caption(m.optString("caption")),top(-2,3));}else if("table".equals(type)){JSONArray rows=m.optJSONArray("rows");StringBuilder t=new StringBuilder();for(int r=0;rows!=null&&r<rows.length();r++){JSONArray row=rows.optJSONArray(r);if(r>0)t.append('\n');for(int c=0;row!=null&&c<row.length();c++){if(c>0)t.append("  |  ");t.append(row.optString(c));}}LinearLayout tb=tintedCard(0xFFF7FAFD,0xFFDCE5EF);tb.addView(text(t.toString(),10,0xFF142A3B,false));parent.addView(tb,top(-2,6));}else if("chart".equals(type))parent.addView(new CbtChartView(this,m),top(dp(220),6));}}

    /**
     * Signing out first makes the next sign-in intent ask for an account instead of silently
     * reusing the last one.
     */
    private void startStudentGoogle(){google.signOut().addOnCompleteListener(t->startActivityForResult(google.getSignInIntent(),REQ_GOOGLE));}
    /**
     * The reply goes through acceptStudentAuth like the other student logins, so an exam opened
     * by code opens after it.
     */
    private void finishStudentGoogle(String idToken){try{api.postJson("/api/index.php?action=studentGoogleLogin",new JSONObject().put("csrf",csrf).put("idToken",idToken),new PortalHttpClient.JsonCallback(){@Override public void onError(String m){loading(false);toast(m);}@Override public void onSuccess(JSONObject v){loading(false);acceptStudentAuth(v);}});}catch(Exception e){loading(false);toast(e.getMessage());}}

    /**
     * Index -1 adds a new question, any other index edits that one. Multiple-choice questions get
     * options and key fields, and essay questions get a marking-guide field. Points are prefilled
     * from the old value, default 1. done runs after a successful save.
     */
    private void questionDialog(JSONArray questions,int index,String kind,Runnable done){
        JSONObject old=index>=0?questions.optJSONObject(index):new JSONObject(); LinearLayout box=column(6); box.setPadding(dp(16),dp(4),dp(16),0);
        EditText prompt=multiline("Teks soal",3); prompt.setText(old.optString("prompt")); EditText points=input("Bobot poin"); points.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL); points.setText(String.valueOf(old.optDouble("points",1)));
        box.addView(prompt,wrap()); box.addView(points,top(dp(46),6));
        EditText options=null,correct=null,model=null;
        // The key field is prefilled from the option whose id is "answerKey", else from
        // "correctIndex". String options are shown as they are.
        if("mc".equals(kind)){options=multiline("Pilihan, satu baris satu opsi",5);JSONArray a=old.optJSONArray("options");StringBuilder os=new StringBuilder();if(a!=null)for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i);if(i>0)os.append('\n');os.append(o==null?a.optString(i):o.optString("text"));}options.setText(os.toString());correct=input("Kunci: A / B / C / ...");String key=old.optString("answerKey");if(a!=null&&!key.isEmpty())for(int i=0;i<a.length();i++)if(key.equals(a.optJSONObject(i).optString("id")))correct.setText(optionLetter(i));if(key.isEmpty()&&old.optInt("correctIndex",-1)>=0)correct.setText(optionLetter(old.optInt("correctIndex")));box.addView(options,top(-2,6));box.addView(correct,top(dp(46),6));}
        else{model=multiline("Pedoman koreksi",3);model.setText(old.optString("modelAnswer"));box.addView(model,top(-2,6));}
        // Save is attached later in the show listener, so a failed parse keeps the dialog open.
        EditText fOptions=options,fCorrect=correct,fModel=model; AlertDialog d=new AlertDialog.Builder(this).setTitle(index<0?"Tambah soal":"Edit soal").setView(box).setNegativeButton("Batal",null).setPositiveButton("Simpan",null).create();
        d.setOnShowListener(new CbtNativeActivityDialogShowListener(this,d,kind,prompt,points,old,fOptions,fCorrect,fModel,index,questions,done));
        d.show();
    }

    /** questionDialog's show listener: attaches Save, so an invalid entry keeps the dialog open. */
    static void onEditDialogShown(CbtNativeActivity a,AlertDialog d,String kind,EditText prompt,EditText points,JSONObject old,EditText fOptions,EditText fCorrect,EditText fModel,int index,JSONArray questions,Runnable done,DialogInterface shown){
        // Empty points mean 1, and text that is not a number throws to the catch below with a
        // toast while the dialog stays open. The media of the old question is carried over.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{JSONObject q=new JSONObject().put("kind",kind).put("prompt",prompt.getText().toString().trim()).put("points",Double.parseDouble(points.getText().toString().trim().isEmpty()?"1":points.getText().toString().trim())).put("media",old.optJSONArray("media")==null?new JSONArray():old.optJSONArray("media"));
            // Options are rebuilt as plain strings from the non-blank lines, so option ids and
            // images from before are replaced. The key letter becomes an index through
            // letterIndex: "B" gives 1 and an empty key gives -1. Essays store no options and
            // correctIndex 0.
            if("mc".equals(kind)){String[] lines=fOptions.getText().toString().split("\\r?\\n");JSONArray arr=new JSONArray();for(String line:lines)if(!line.trim().isEmpty())arr.put(line.trim());q.put("options",arr).put("correctIndex",letterIndex(fCorrect.getText().toString().trim())).put("modelAnswer","");}else q.put("options",new JSONArray()).put("correctIndex",0).put("modelAnswer",fModel.getText().toString().trim());
            // A new question is appended, and an edited one is replaced at its index. The dialog
            // is closed before done re-renders the editor.
            if(index<0)questions.put(q);else replaceJsonIndex(questions,index,q);d.dismiss();done.run();}catch(Exception e){a.toast("Isi soal belum valid: "+e.getMessage());}});
    }

    /**
     * Loads the student view of the exam into activeExam before drawing the intro.
     */
    private void openExamIntro(String id){loading(true);try{api.postJson("/api/index.php?action=exam",new JSONObject().put("csrf",csrf).put("id",id),new PortalHttpClient.JsonCallback(){@Override public void onError(String m){loading(false);toast(m);}@Override public void onSuccess(JSONObject v){loading(false);activeExam=v.optJSONObject("exam");renderExamIntro();}});}catch(Exception e){loading(false);toast(e.getMessage());}}

    /**
     * Shows attempts used against the maximum and, when integrity is enabled, the rules with the
     * violation limit (default 2). The one button calls startAttempt, and the server's reply
     * decides which attempt is shown.
     */
    private void renderExamIntro(){topIdentity("Siap mengerjakan");LinearLayout c=card();c.addView(text(activeExam.optString("title"),20,0xFF083B73,true));c.addView(caption(activeExam.optString("subject")+" • "+activeExam.optInt("questionCount")+" soal • "+activeExam.optInt("durationMinutes")+" menit"));c.addView(text(activeExam.optString("description","Baca setiap soal dengan teliti."),12,0xFF142A3B,false),top(-2,8));c.addView(text("Kesempatan: "+activeExam.optInt("attemptsUsed")+" / "+activeExam.optInt("maxAttempts"),11,0xFF67798A,true),top(-2,8));JSONObject integrity=activeExam.optJSONObject("integrity");if(integrity!=null&&integrity.optBoolean("enabled")){LinearLayout watch=tintedCard(0xFFFFF8E8,0xFFF0D8A2);watch.addView(text("Mode pengawasan aktif",12,0xFFB7791F,true));watch.addView(caption("Perpindahan aplikasi dicatat server"+(integrity.optBoolean("requireFullscreen")?" • layar penuh diwajibkan":"")+" • dikunci setelah "+integrity.optInt("violationLimit",2)+" pelanggaran."));c.addView(watch,top(-2,9));}Button start=button("Mulai / lanjutkan",true);start.setOnClickListener(v->startAttempt(activeExam.optString("id")));c.addView(start,top(dp(52),10));add(c,8);}

    private void startAttempt(String id){loading(true);try{api.postJson("/api/index.php?action=startAttempt",new JSONObject().put("csrf",csrf).put("id",id),new PortalHttpClient.JsonCallback(){@Override public void onError(String m){loading(false);toast(m);}@Override public void onSuccess(JSONObject v){loading(false);acceptAttempt(v.optJSONObject("attempt"));}});}catch(Exception e){loading(false);toast(e.getMessage());}}

    /**
     * Never null: an attempt without an "integrity" object gives an empty config, in which every
     * flag reads false.
     */
    private JSONObject integrityConfig() { JSONObject cfg = activeAttempt == null ? null : activeAttempt.optJSONObject("integrity"); return cfg == null ? new JSONObject() : cfg; }
    /**
     * Integrity is in force only while the attempt's status is "active" and its config has
     * "enabled". A finished attempt never counts as locked or active.
     */
    private boolean integrityActive() { JSONObject cfg = integrityConfig(); return activeAttempt != null && "active".equals(activeAttempt.optString("status")) && cfg.optBoolean("enabled",false); }
    private boolean integrityLocked() { return integrityActive() && integrityConfig().optBoolean("locked",false); }
    /**
     * Only when the gate was passed and the config requires fullscreen. Immersive sticky lets a
     * swipe briefly show the bars, which then hide again.
     */
    private void applyIntegrityFullscreen() { if(integrityActive() && integritySecureReady && integrityConfig().optBoolean("requireFullscreen",false)) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); }
    /**
     * Keeping only LAYOUT_STABLE clears every hide flag set by applyIntegrityFullscreen.
     */
    private void exitIntegrityFullscreen() { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE); }
    /**
     * One draft per user id and attempt id, so drafts of different students or attempts on the
     * same device do not mix.
     */
    private String attemptDraftKey() { return activeAttempt == null ? "" : "attempt_" + user.optString("id") + "_" + activeAttempt.optString("id"); }
    /**
     * Saves the attempt version as "revision", the answers, the unsure flags and the dirty mark.
     * Dirty means the answers may not have reached the server yet.
     */
    private void storeAttemptDraft(boolean dirty) {
        if(activeAttempt == null) return;
        draftDirty=dirty;
        try {
            JSONArray flags=new JSONArray(); for(String questionId:flaggedQuestions) flags.put(questionId);
            JSONObject draft=new JSONObject().put("revision",activeAttempt.optInt("version")).put("answers",answers).put("flags",flags).put("dirty",dirty);
            getSharedPreferences("dalrevia_cbt_drafts",MODE_PRIVATE).edit().putString(attemptDraftKey(),draft.toString()).apply();
        } catch(Exception ignored) {}
    }
    /**
     * Flags are always restored from the draft. Answers are restored, and true returned, only when
     * the draft is dirty and its revision equals the attempt's current version. Example: a dirty
     * draft saved at version 4 while the server now reports version 5 restores only the flags and
     * returns false.
     */
    private boolean restoreAttemptDraft() {
        flaggedQuestions.clear(); if(activeAttempt == null) return false;
        try {
            String raw=getSharedPreferences("dalrevia_cbt_drafts",MODE_PRIVATE).getString(attemptDraftKey(),"");
            if(raw.isEmpty()) return false; JSONObject draft=new JSONObject(raw); JSONArray flags=draft.optJSONArray("flags");
            for(int i=0;flags!=null&&i<flags.length();i++){String questionId=flags.optString(i);if(!questionId.isEmpty())flaggedQuestions.add(questionId);}
            if(draft.optBoolean("dirty",false) && draft.optInt("revision",-1)==activeAttempt.optInt("version")){JSONObject local=draft.optJSONObject("answers");if(local!=null)answers=new JSONObject(local.toString());return true;}
        } catch(Exception ignored) {}
        return false;
    }
    /**
     * Drops the draft once the attempt is no longer active, so a finished attempt never restores
     * old answers.
     */
    private void clearAttemptDraft() { if(activeAttempt != null) getSharedPreferences("dalrevia_cbt_drafts",MODE_PRIVATE).edit().remove(attemptDraftKey()).apply(); }
    private void stopIntegrityPoll() { if(integrityPollTick != null) { attemptTimerHandler.removeCallbacks(integrityPollTick); integrityPollTick=null; } }
    /**
     * Runs only while locked. Every 6 s it fetches the attempt and takes the server answers and
     * clock offset, retrying after 8 s on failure. It stops when the attempt is no longer the one
     * it started with, or no longer locked. When it sees an unlock it hands the attempt to
     * acceptAttempt, which shows the gate again.
     */
    private void startIntegrityPoll() {
        stopIntegrityPoll(); if(!integrityLocked() || activeAttempt == null) return; final String attemptId=activeAttempt.optString("id");
        integrityPollTick = new Runnable() { @Override public void run() {
            if(activeAttempt == null || !attemptId.equals(activeAttempt.optString("id")) || !integrityLocked()) { stopIntegrityPoll(); return; }
            try { api.postJson("/api/index.php?action=attempt", new JSONObject().put("csrf",csrf).put("id",attemptId), new PortalHttpClient.JsonCallback() {
                // Retries only while integrityPollTick is still set, so a poll stopped during the
                // request does not restart.
                @Override public void onError(String m) { if(integrityPollTick!=null) attemptTimerHandler.postDelayed(integrityPollTick,8000); }
                @Override public void onSuccess(JSONObject v) { JSONObject updated=v.optJSONObject("attempt"); if(updated==null||activeAttempt==null||!attemptId.equals(activeAttempt.optString("id")))return; boolean wasLocked=integrityLocked(); activeAttempt=updated; if(activeAttempt.optJSONObject("answers")!=null)answers=activeAttempt.optJSONObject("answers"); if(wasLocked&&!integrityLocked()){stopIntegrityPoll();toast("Pengawas sudah membuka kunci. Masuk kembali ke mode ujian aman.");acceptAttempt(activeAttempt);return;} attemptServerOffsetMs=activeAttempt.optLong("serverNow",System.currentTimeMillis()/1000L)*1000L-System.currentTimeMillis(); attemptTimerHandler.postDelayed(integrityPollTick,6000); }
            }); } catch(Exception e) { if(integrityPollTick!=null) attemptTimerHandler.postDelayed(integrityPollTick,8000); }
        } }; attemptTimerHandler.postDelayed(integrityPollTick,6000);
    }
    /**
     * Common entry for started, loaded, polled and submitted attempts. It stops the timer and
     * poll, takes answers, offset and a fresh submit guard from the reply, clears secure mode, and
     * restores any local draft. A non-active attempt clears its draft and shows the finished
     * screen. An active one shows the lock screen, the integrity gate, or the questions, and in
     * the last case pushes restored answers at once. With "serverNow" missing, the offset falls
     * between -999 and 0 ms.
     */
    private void acceptAttempt(JSONObject a) { stopAttemptTimer(); stopIntegrityPoll(); activeAttempt=a==null?new JSONObject():a; answers=activeAttempt.optJSONObject("answers")==null?new JSONObject():activeAttempt.optJSONObject("answers"); questionIndex=0; attemptServerOffsetMs=activeAttempt.optLong("serverNow",System.currentTimeMillis()/1000L)*1000L-System.currentTimeMillis(); deadlineSubmitting=false; integritySecureReady=false; boolean restored=restoreAttemptDraft(); restoredDraftPendingSync=draftDirty=restored; if(!"active".equals(activeAttempt.optString("status"))) { clearAttemptDraft(); exitIntegrityFullscreen(); renderFinished(); } else { if(restored)toast("Jawaban lokal yang belum tersinkron dipulihkan."); if(integrityLocked())renderIntegrityLocked(); else if(integrityActive())renderIntegrityGate(); else { exitIntegrityFullscreen(); renderQuestion(); if(restored){restoredDraftPendingSync=false;saveAnswers(null);} } } }
    /**
     * Stops the countdown and leaves fullscreen, then lists the rules with any current warning
     * count. The enter button turns secure mode on and resets the report throttle, applies
     * fullscreen and shows the questions, then pushes restored answers if they are still waiting.
     */
    private void renderIntegrityGate() { stopAttemptTimer(); exitIntegrityFullscreen(); topIdentity("Mode ujian aman"); JSONObject cfg=integrityConfig(); LinearLayout c=tintedCard(0xFFF4F9FF,0xFFCCE0F5); c.addView(text("🔐  Pengawasan CBT aktif",18,0xFF083B73,true)); c.addView(text("Ujian ini memakai aturan integritas yang sama dengan CBT web terbaru.",12,0xFF142A3B,false),top(-2,5)); c.addView(caption("• Timer tetap berjalan di server\n• Jawaban tersimpan ke server\n• Meninggalkan aplikasi dapat dicatat sebagai pelanggaran\n"+(cfg.optBoolean("requireFullscreen")?"• Tampilan layar penuh akan diaktifkan\n":"")+"• Pada "+cfg.optInt("violationLimit",2)+" pelanggaran, pengerjaan dikunci sampai guru membuka kembali"),top(-2,9)); int strikes=cfg.optInt("violationCount",0); if(strikes>0)c.addView(text("Peringatan aktif: "+strikes+" / "+cfg.optInt("violationLimit",2),12,0xFFB7791F,true),top(-2,8)); Button enter=button(cfg.optBoolean("requireFullscreen")?"Masuk mode aman & layar penuh":"Masuk mode aman",true); enter.setOnClickListener(v->{ integritySecureReady=true; lastIntegrityReportMs=System.currentTimeMillis(); applyIntegrityFullscreen(); renderQuestion(); if(restoredDraftPendingSync){restoredDraftPendingSync=false;saveAnswers(null);} }); c.addView(enter,top(dp(52),12)); add(c,8); }
    /**
     * Stops the countdown and shows warning counts and total events. The check button reloads the
     * attempt by hand, and the poll started here checks on its own.
     */
    private void renderIntegrityLocked() { stopAttemptTimer(); exitIntegrityFullscreen(); topIdentity("CBT dikunci"); JSONObject cfg=integrityConfig(); LinearLayout c=tintedCard(0xFFFFF1F2,0xFFFFC7CD); c.addView(text("🔒  Pengerjaan sementara dikunci",18,0xFFD44949,true)); c.addView(text("Batas pelanggaran tampilan ujian sudah tercapai. Timer tetap mengikuti server. Minta guru/pengawas membuka kunci agar pengerjaan dapat dilanjutkan.",12,0xFF142A3B,false),top(-2,7)); c.addView(text("Peringatan aktif "+cfg.optInt("violationCount",0)+" / "+cfg.optInt("violationLimit",2)+" • total kejadian "+cfg.optInt("totalViolations",0),11,0xFFD44949,true),top(-2,8)); Button check=button("Periksa apakah sudah dibuka",true); check.setOnClickListener(v->loadAttempt(activeAttempt.optString("id"))); c.addView(check,top(dp(52),10)); c.addView(caption("Status kunci juga diperiksa otomatis setiap beberapa detik."),top(-2,5)); add(c,8); startIntegrityPoll(); }
    /**
     * Skipped when integrity is inactive, locked or already reporting, or within 2.5 s of the last
     * report: a report at t and an onStop at t+1.2 s send one request. The reply replaces the
     * attempt and answers. A lock leaves secure mode and shows the lock screen. A counted event
     * shows a non-cancelable warning whose button returns to fullscreen questions. An error
     * mentioning "dikunci" reloads the attempt.
     */
    private void reportIntegrityViolation(String event) { if(!integrityActive()||integrityLocked()||integrityReportBusy)return; long now=System.currentTimeMillis(); if(now-lastIntegrityReportMs<2500)return; lastIntegrityReportMs=now; integrityReportBusy=true; String attemptId=activeAttempt.optString("id"); try { api.postJson("/api/index.php?action=integrityViolation",new JSONObject().put("csrf",csrf).put("id",attemptId).put("event",event),new PortalHttpClient.JsonCallback(){ @Override public void onError(String m){integrityReportBusy=false; if(activeAttempt!=null&&attemptId.equals(activeAttempt.optString("id"))&&m!=null&&m.toLowerCase(Locale.ROOT).contains("dikunci"))loadAttempt(attemptId);}@Override public void onSuccess(JSONObject v){integrityReportBusy=false;if(activeAttempt==null||!attemptId.equals(activeAttempt.optString("id")))return;JSONObject updated=v.optJSONObject("attempt");if(updated!=null){activeAttempt=updated;if(activeAttempt.optJSONObject("answers")!=null)answers=activeAttempt.optJSONObject("answers");}JSONObject cfg=integrityConfig();if(cfg.optBoolean("locked",false)){integritySecureReady=false;renderIntegrityLocked();return;}if(v.optBoolean("counted",false)){String label=v.optString("eventLabel","meninggalkan tampilan ujian");new AlertDialog.Builder(CbtNativeActivity.this).setTitle("Peringatan pelanggaran "+cfg.optInt("violationCount",0)+" dari "+cfg.optInt("violationLimit",2)).setMessage("Sistem mendeteksi: "+label+". Pelanggaran berikutnya dapat mengunci soal sampai pengawas membuka kembali.").setPositiveButton("Kembali ke ujian",(d,w)->{integritySecureReady=true;applyIntegrityFullscreen();renderQuestion();}).setCancelable(false).show();}}}); }catch(Exception ignored){integrityReportBusy=false;} }

    /**
     * An option is selected when its id equals the stored answer. A tap on a locked attempt shows
     * the lock screen. Otherwise it stores the option id, writes a dirty draft before the network
     * call, and saves, then redraws after success. A failed save leaves the dirty draft for later
     * restore.
     */
    private LinearLayout optionChoice(JSONObject q,JSONObject option,int index,String existing){String oid=option.optString("id"),textValue=option.optString("text");boolean selected=oid.equals(existing);LinearLayout choice=tintedCard(selected?0xFFEAF4FF:0xFFFFFFFF,selected?0xFF0A84FF:0xFFD7E2EA);choice.setClickable(true);choice.setFocusable(true);choice.addView(text((selected?"✓ ":"")+optionLetter(index)+". "+textValue,13,selected?0xFF0A84FF:0xFF142A3B,true));JSONObject image=option.optJSONObject("image");if(image!=null&&!image.optString("url").isEmpty()){ImageView iv=new ImageView(this);iv.setAdjustViewBounds(true);iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);iv.setMinimumHeight(dp(110));choice.addView(iv,top(-2,6));FastImageLoader.url(this,image.optString("url"),1000,bmp->{if(bmp!=null)iv.setImageBitmap(bmp);});if(!image.optString("alt").isEmpty())choice.addView(caption(image.optString("alt")),top(-2,3));}choice.setOnClickListener(v->{if(integrityLocked()){renderIntegrityLocked();return;}try{answers.put(q.optString("id"),oid);}catch(Exception ignored){}storeAttemptDraft(true);saveAnswers(()->renderQuestion());});return choice;}

    /**
     * Stops the lock poll, sends a locked attempt to the lock screen and an unentered integrity
     * attempt to the gate, then draws the current question. An index outside the array is clamped:
     * with 10 questions, 12 becomes 9 and -1 becomes 0.
     */
    private void renderQuestion() {
        stopIntegrityPoll();
        if(integrityLocked()){renderIntegrityLocked();return;}
        if(integrityActive()&&!integritySecureReady){renderIntegrityGate();return;}
        applyIntegrityFullscreen();
        JSONArray qs=activeAttempt.optJSONArray("questions");
        if(qs==null||qs.length()==0){toast("Soal tidak tersedia.");return;}
        questionIndex=Math.max(0,Math.min(questionIndex,qs.length()-1));
        JSONObject q=qs.optJSONObject(questionIndex);
        topIdentity(activeAttempt.optString("title"));
        LinearLayout c=card();
        LinearLayout head=row(5);head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(text("SOAL "+(questionIndex+1)+" DARI "+qs.length()+" • "+q.optDouble("points",1)+" POIN",9,0xFF67798A,true),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        Button flag=button((flaggedQuestions.contains(q.optString("id"))?"★ Ragu":"☆ Ragu"),false);
        // A flag change rewrites the draft and keeps its dirty mark, so unsynced answers are still
        // restored. Flags are kept only on the device and are never part of saveAnswers.
        flag.setOnClickListener(v->{String qid=q.optString("id");if(flaggedQuestions.contains(qid))flaggedQuestions.remove(qid);else flaggedQuestions.add(qid);storeAttemptDraft(draftDirty);renderQuestion();});
        head.addView(flag,new LinearLayout.LayoutParams(dp(100),dp(48)));
        c.addView(head);
        if(integrityActive()){JSONObject cfg=integrityConfig();LinearLayout integrityLine=row(5);integrityLine.setGravity(Gravity.CENTER_VERTICAL);integrityLine.addView(badge("PENGAWASAN AKTIF",0xFFB7791F));TextView strikes=caption("Peringatan "+cfg.optInt("violationCount",0)+"/"+cfg.optInt("violationLimit",2));integrityLine.addView(strikes,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));c.addView(integrityLine,top(-2,5));}
        // Restarted on each redraw so the countdown writes to this screen's TextView and not to
        // one already removed.
        TextView timer=text("Menghitung waktu…",11,0xFFB7791F,true);c.addView(timer,top(-2,5));startAttemptTimer(timer);
        addQuestionMedia(c,q.optJSONArray("media"));
        c.addView(text(q.optString("prompt"),16,0xFF142A3B,true),top(-2,8));
        // The empty string means unanswered, both here and in the counts below.
        LinearLayout answerBox=column(5); String existing=answers.optString(q.optString("id"));
        if("mc".equals(q.optString("kind"))){JSONArray opts=q.optJSONArray("options");for(int i=0;opts!=null&&i<opts.length();i++){JSONObject o=opts.optJSONObject(i);if(o==null)o=new JSONObject();answerBox.addView(optionChoice(q,o,i,existing),top(-2,5));}
            // Clearing is offered only for an answered multiple-choice question. It removes the
            // key and then goes through the same draft-then-save path as choosing.
            if(!existing.isEmpty()){Button clear=button("Kosongkan jawaban",false);clear.setOnClickListener(v->{answers.remove(q.optString("id"));storeAttemptDraft(true);saveAnswers(()->renderQuestion());});answerBox.addView(clear,top(dp(48),5));}}
        else{EditText essay=multiline("Tulis jawaban esai...",7);essay.setText(existing);answerBox.addView(essay,wrap());Button save=button("Simpan jawaban",true);save.setOnClickListener(v->{if(integrityLocked()){renderIntegrityLocked();return;}try{answers.put(q.optString("id"),essay.getText().toString());}catch(Exception ignored){}storeAttemptDraft(true);saveAnswers(null);});answerBox.addView(save,top(dp(50),6));}
        c.addView(answerBox,top(-2,8));
        // A question counts as answered when its stored answer is non-empty after trimming, so an
        // essay of only spaces does not count.
        int answered=0;for(int i=0;i<qs.length();i++){JSONObject item=qs.optJSONObject(i);if(item!=null&&!answers.optString(item.optString("id")).trim().isEmpty())answered++;}
        c.addView(caption(answered+" dari "+qs.length()+" soal terisi • ★ = ditandai ragu"),top(-2,8));
        LinearLayout numberGrid=column(4);
        // Draws a number grid five per row, filling the last row with blank spacers: 12 questions
        // give rows 1–5, 6–10 and 11–12 plus three spacers. Unsure marks win over the answered
        // check, and the current question is highlighted. Tapping a number jumps there without
        // saving.
        for(int base=0;base<qs.length();base+=5){LinearLayout r=row(4);for(int j=0;j<5;j++){int idx=base+j;if(idx>=qs.length()){View spacer=new View(this);r.addView(spacer,new LinearLayout.LayoutParams(0,dp(48),1));continue;}JSONObject item=qs.optJSONObject(idx);String qid=item==null?"":item.optString("id");boolean filled=!answers.optString(qid).trim().isEmpty();boolean marked=flaggedQuestions.contains(qid);Button n=button((marked?"★":"")+String.valueOf(idx+1),idx==questionIndex);if(filled&&!marked)n.setText("✓"+(idx+1));final int target=idx;n.setOnClickListener(v->{questionIndex=target;renderQuestion();});r.addView(n,new LinearLayout.LayoutParams(0,dp(48),1));}numberGrid.addView(r,top(dp(48),4));}
        c.addView(numberGrid,top(-2,6));
        // On the last question the next button becomes submit and asks for confirmation first.
        // Moving between questions does not save anything.
        LinearLayout nav=row(5); Button prev=button("← Sebelumnya",false);prev.setEnabled(questionIndex>0);prev.setOnClickListener(v->{questionIndex--;renderQuestion();});Button next=button(questionIndex==qs.length()-1?"Kumpulkan":"Berikutnya →",true);next.setOnClickListener(v->{if(questionIndex==qs.length()-1)confirm("Kumpulkan jawaban?","Pastikan semua jawaban sudah tersimpan.",this::submitAttempt);else{questionIndex++;renderQuestion();}});nav.addView(prev,new LinearLayout.LayoutParams(0,dp(50),1));nav.addView(next,new LinearLayout.LayoutParams(0,dp(50),1));c.addView(nav,top(dp(50),9));add(c,8);
    }

    /**
     * Sends the attempt id, its version and the full answers object. The reply's attempt and
     * answers replace the local ones, and the draft is rewritten as clean. An error mentioning
     * "dikunci" reloads the attempt so the lock screen appears. Other errors only toast and leave
     * the dirty draft in place.
     */
    private void saveAnswers(Runnable done){if(integrityLocked()){renderIntegrityLocked();return;}try{loading(true);api.postJson("/api/index.php?action=saveAnswers",new JSONObject().put("csrf",csrf).put("id",activeAttempt.optString("id")).put("version",activeAttempt.optInt("version")).put("answers",answers),new PortalHttpClient.JsonCallback(){@Override public void onError(String m){loading(false);if(m!=null&&m.toLowerCase(Locale.ROOT).contains("dikunci"))loadAttempt(activeAttempt.optString("id"));else toast(m);}@Override public void onSuccess(JSONObject v){loading(false);JSONObject updated=v.optJSONObject("attempt");if(updated!=null)activeAttempt=updated;if(activeAttempt!=null&&activeAttempt.optJSONObject("answers")!=null)answers=activeAttempt.optJSONObject("answers");restoredDraftPendingSync=false;storeAttemptDraft(false);if(integrityLocked()){renderIntegrityLocked();return;}if(done!=null)done.run();else toast("Jawaban tersimpan.");}});}catch(Exception e){loading(false);toast(e.getMessage());}}

    /**
     * Sends the latest answers with the submit, so a last choice not yet saved is still included.
     * The reply goes through acceptAttempt, which clears the draft and shows the finished screen
     * once the status is no longer active.
     */
    private void submitAttempt(){if(integrityLocked()){renderIntegrityLocked();return;}try{loading(true);api.postJson("/api/index.php?action=submitAttempt",new JSONObject().put("csrf",csrf).put("id",activeAttempt.optString("id")).put("version",activeAttempt.optInt("version")).put("answers",answers),new PortalHttpClient.JsonCallback(){@Override public void onError(String m){loading(false);if(m!=null&&m.toLowerCase(Locale.ROOT).contains("dikunci"))loadAttempt(activeAttempt.optString("id"));else toast(m);}@Override public void onSuccess(JSONObject v){loading(false);acceptAttempt(v.optJSONObject("attempt"));}});}catch(Exception e){loading(false);toast(e.getMessage());}}

    /**
     * Shows the score with two decimals only when "score" is not null; otherwise a line says
     * marking or release is pending. An integrity note appears when violations were recorded.
     */
    private void renderFinished(){stopAttemptTimer();stopIntegrityPoll();integritySecureReady=false;exitIntegrityFullscreen();topIdentity("Jawaban diterima");LinearLayout c=card();c.addView(text(activeAttempt.optString("title"),19,0xFF083B73,true));c.addView(badge(activeAttempt.optString("status"),statusColor(activeAttempt.optString("status"))));if(!activeAttempt.isNull("score"))c.addView(text(String.format(Locale.US,"Nilai %.2f",activeAttempt.optDouble("score")),28,0xFF159D66,true),top(-2,10));else c.addView(caption("Nilai menunggu koreksi/rilis guru."));JSONObject cfg=integrityConfig();if(cfg.optBoolean("enabled")&&cfg.optInt("totalViolations",0)>0)c.addView(caption("Catatan integritas: "+cfg.optInt("totalViolations")+" kejadian selama pengerjaan."),top(-2,7));Button history=button("Riwayat & Nilai",true);history.setOnClickListener(v->{page=1;loadHistory();});c.addView(history,top(dp(52),10));add(c,8);}

    /**
     * Lists the student's attempts with status, lock state and any score. Each card reopens its
     * attempt through loadAttempt, whose reply picks the lock screen, the gate, the questions or
     * the result.
     */
    private void loadHistory(){topIdentity("Riwayat & Nilai");loading(true);try{api.postJson("/api/index.php?action=history",new JSONObject().put("csrf",csrf).put("page",page),new PortalHttpClient.JsonCallback(){@Override public void onError(String m){loading(false);errorCard("Riwayat gagal dimuat",m,()->loadHistory());}@Override public void onSuccess(JSONObject v){loading(false);JSONArray items=v.optJSONArray("items");if(items==null||items.length()==0){LinearLayout c=card();c.addView(text("Belum ada riwayat",16,0xFF083B73,true));add(c,8);return;}for(int i=0;i<items.length();i++){JSONObject a=items.optJSONObject(i);LinearLayout c=card();c.addView(text(a.optString("title"),16,0xFF083B73,true));c.addView(caption(a.optString("subject")+" • kesempatan ke-"+a.optInt("attemptNo")));c.addView(badge(a.optString("status"),statusColor(a.optString("status"))));if(a.optBoolean("integrityLocked",false))c.addView(text("🔒 Pengerjaan dikunci pengawas • "+a.optInt("integrityViolationCount",0)+" peringatan aktif",11,0xFFD44949,true),top(-2,5));if(!a.isNull("score"))c.addView(text("Nilai "+String.format(Locale.US,"%.2f",a.optDouble("score")),15,0xFF159D66,true),top(-2,6));Button open=button("active".equals(a.optString("status"))?(a.optBoolean("integrityLocked",false)?"Periksa status kunci":"Lanjutkan"):"Lihat hasil",true);open.setOnClickListener(x->loadAttempt(a.optString("id")));c.addView(open,top(dp(50),8));add(c,7);}int total=v.optInt("total"),pageNo=v.optInt("page",page),pageSize=v.optInt("pageSize",30);addPagination(total,pageNo,pageSize,()->loadHistory());}});}catch(Exception e){loading(false);toast(e.getMessage());}}

    /**
     * Used for history, lock checks and lock-related save errors. acceptAttempt decides the screen
     * from the returned status and integrity state.
     */
    private void loadAttempt(String id){loading(true);try{api.postJson("/api/index.php?action=attempt",new JSONObject().put("csrf",csrf).put("id",id),new PortalHttpClient.JsonCallback(){@Override public void onError(String m){loading(false);toast(m);}@Override public void onSuccess(JSONObject v){loading(false);acceptAttempt(v.optJSONObject("attempt"));}});}catch(Exception e){loading(false);toast(e.getMessage());}}

    /**
     * A new exam's results always start on page 1.
     */
    private void loadResults(String id){page=1;loadResultsPage(id);}

    private void loadResultsPage(String id){
        // Needs the reply's "exam" to draw anything. It becomes activeExam, so the release,
        // export, unlock and marking actions that follow refer to this exam.
        topIdentity("Hasil CBT");loading(true);try{api.postJson("/api/index.php?action=results",new JSONObject().put("csrf",csrf).put("id",id).put("page",page),new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject v){loading(false);activeExam=v.optJSONObject("exam");if(activeExam==null){errorCard("Hasil CBT tidak tersedia","Data ujian tidak ditemukan.",()->loadCbtList());return;}JSONObject counts=v.optJSONObject("counts");if(counts==null)counts=new JSONObject();
            LinearLayout stats=tintedCard(0xFFF0F7FF,0xFFCFE1F1);stats.addView(text(activeExam.optString("title"),18,0xFF083B73,true));stats.addView(caption("Total "+counts.optInt("total")+" • aktif "+counts.optInt("active")+" • dikunci "+counts.optInt("locked")+" • perlu koreksi "+counts.optInt("pending")+" • rata-rata "+counts.opt("averageScore")));add(stats,7);
            // The release button flips between "release" and "hide" based on resultsReleased.
            // transition then returns to the teacher list.
            LinearLayout action=row(5);Button release=button(activeExam.optBoolean("resultsReleased")?"Sembunyikan nilai":"Rilis nilai",true);release.setOnClickListener(x->transition(activeExam,activeExam.optBoolean("resultsReleased")?"hide":"release"));Button export=button("Ekspor CSV",false);export.setOnClickListener(x->exportResults(activeExam.optString("id")));action.addView(release,new LinearLayout.LayoutParams(0,dp(50),1));action.addView(export,new LinearLayout.LayoutParams(0,dp(50),1));add(action,6);
            // Integrity line per attempt: a locked attempt is red, zero total events is shown as
            // clean, and anything else shows active warnings and total. Locked active attempts get
            // an unlock button, and non-active ones a review button. Unlocked active attempts get
            // neither. The pager defaults to 100 per page.
            JSONArray items=v.optJSONArray("items");if(items==null||items.length()==0){LinearLayout empty=card();empty.addView(text("Belum ada hasil",16,0xFF083B73,true));empty.addView(caption("Hasil pengerjaan siswa akan muncul di sini."));add(empty,7);}for(int i=0;items!=null&&i<items.length();i++){JSONObject a=items.optJSONObject(i);if(a==null)continue;LinearLayout c=card();c.addView(text(a.optString("studentName"),15,0xFF083B73,true));c.addView(caption(a.optString("className")+" • kesempatan "+a.optInt("attemptNo")));c.addView(badge(a.optString("status"),statusColor(a.optString("status"))));int integrityTotal=a.optInt("integrityTotalViolations",0),integrityStrikes=a.optInt("integrityViolationCount",0);boolean locked=a.optBoolean("integrityLocked",false);TextView statusView=locked?text("🔒 Dikunci pengawas • "+integrityTotal+" kejadian",11,0xFFD44949,true):(integrityTotal<=0?text("✓ Catatan integritas bersih",11,0xFF159D66,true):text("⚠ Integritas: "+integrityStrikes+" peringatan aktif • "+integrityTotal+" total",11,0xFFB7791F,true));c.addView(statusView,top(-2,5));if(!a.isNull("score"))c.addView(text("Nilai "+String.format(Locale.US,"%.2f",a.optDouble("score")),13,0xFF159D66,true),top(-2,5));if("active".equals(a.optString("status"))&&locked){Button unlock=button("Buka kunci pengerjaan",true);unlock.setOnClickListener(x->unlockAttempt(a.optString("id")));c.addView(unlock,top(dp(50),7));}else if(!"active".equals(a.optString("status"))){Button review=button("Periksa / koreksi",false);review.setOnClickListener(x->openReview(a.optString("id")));c.addView(review,top(dp(50),7));}add(c,6);}addPagination(v.optInt("total"),v.optInt("page",page),v.optInt("pageSize",100),()->loadResultsPage(id));}@Override public void onError(String m){loading(false);errorCard("Hasil CBT gagal dimuat",m,()->loadResultsPage(id));}});}catch(Exception e){loading(false);toast(e.getMessage());}
    }

    /**
     * After confirmation it unlocks and reloads the current results page of activeExam.
     */
    private void unlockAttempt(String id){confirm("Buka kunci pengerjaan?","Hitungan peringatan aktif akan direset, tetapi riwayat pelanggaran tetap tersimpan.",()->{try{loading(true);api.postJson("/api/index.php?action=unlockAttempt",new JSONObject().put("csrf",csrf).put("id",id),new PortalHttpClient.JsonCallback(){@Override public void onError(String m){loading(false);toast(m);}@Override public void onSuccess(JSONObject v){loading(false);toast("Pengerjaan siswa sudah dibuka kembali.");loadResultsPage(activeExam.optString("id"));}});}catch(Exception e){loading(false);toast(e.getMessage());}});}

    private void openReview(String id){loading(true);try{api.postJson("/api/index.php?action=review",new JSONObject().put("csrf",csrf).put("id",id),new PortalHttpClient.JsonCallback(){@Override public void onError(String m){loading(false);toast(m);}@Override public void onSuccess(JSONObject v){loading(false);renderReview(v);}});}catch(Exception e){loading(false);toast(e.getMessage());}}

    /**
     * The audit card shows totals and at most the last 8 integrity events: with 20 events, entries
     * 12 to 19.
     */
    private void renderReview(JSONObject data){JSONObject attempt=data.optJSONObject("attempt");JSONArray qs=data.optJSONArray("questions");JSONObject marks=data.optJSONObject("marks");topIdentity("Koreksi • "+attempt.optString("studentName"));JSONObject cfg=attempt.optJSONObject("integrity");JSONArray events=data.optJSONArray("integrityEvents");if(cfg!=null&&cfg.optBoolean("enabled")){LinearLayout audit=tintedCard(cfg.optInt("totalViolations",0)>0?0xFFFFF8E8:0xFFF0FAF5,cfg.optInt("totalViolations",0)>0?0xFFF0D8A2:0xFFCBE8D8);audit.addView(text("Integritas pengerjaan",14,0xFF083B73,true));audit.addView(caption("Total kejadian "+cfg.optInt("totalViolations",0)+" • dibuka ulang "+cfg.optInt("unlockCount",0)+" kali"));if(events!=null&&events.length()>0){StringBuilder log=new StringBuilder();int from=Math.max(0,events.length()-8);for(int i=from;i<events.length();i++){JSONObject ev=events.optJSONObject(i);if(ev==null)continue;if(log.length()>0)log.append('\n');log.append("• ").append(ev.optString("label",ev.optString("event","Catatan"))).append(ev.optString("at").isEmpty()?"":" • "+ev.optString("at"));}audit.addView(text(log.toString(),10,0xFF67798A,false),top(-2,5));}add(audit,6);}
        // For multiple choice, the stored option id is shown as letter and text when an option
        // matches, otherwise as it is. Essay cards add points and feedback fields tagged "points:"
        // and "feedback:" plus the question id, which collectMarks later finds by walking the
        // views.
        for(int i=0;qs!=null&&i<qs.length();i++){JSONObject q=qs.optJSONObject(i); LinearLayout c=card(); c.addView(text("Soal "+(i+1)+" • "+q.optString("kind"),14,0xFF083B73,true)); addQuestionMedia(c,q.optJSONArray("media")); c.addView(text(q.optString("prompt"),12,0xFF142A3B,false),top(-2,5)); String ans=attempt.optJSONObject("answers")==null?"":attempt.optJSONObject("answers").optString(q.optString("id")); if("mc".equals(q.optString("kind"))){JSONArray opts=q.optJSONArray("options");String display=ans;for(int j=0;opts!=null&&j<opts.length();j++){JSONObject o=opts.optJSONObject(j);if(o!=null&&ans.equals(o.optString("id"))){display=optionLetter(j)+". "+o.optString("text");break;}} c.addView(text("Jawaban: "+display,11,0xFF67798A,false),top(-2,6));} else c.addView(text("Jawaban: "+ans,11,0xFF67798A,false),top(-2,6)); if("essay".equals(q.optString("kind"))){JSONObject old=marks==null?null:marks.optJSONObject(q.optString("id")); EditText pts=input("Poin 0 - "+q.optDouble("points")); pts.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL); if(old!=null&&!old.isNull("points"))pts.setText(String.valueOf(old.optDouble("points"))); EditText feedback=multiline("Catatan koreksi",2); if(old!=null)feedback.setText(old.optString("feedback")); c.addView(pts,top(dp(46),6)); c.addView(feedback,top(-2,6)); pts.setTag("points:"+q.optString("id")); feedback.setTag("feedback:"+q.optString("id"));} add(c,6);}
        // Collects marks from the whole content area and refuses to send when a points value does
        // not parse. The attempt's version is sent with them, and success reloads page 1 of the
        // results.
        Button save=button("Simpan koreksi",true); save.setOnClickListener(v->{JSONObject m=new JSONObject(); if(!collectMarks(content,m)){toast("Poin koreksi tidak valid.");return;} try{loading(true); api.postJson("/api/index.php?action=mark",new JSONObject().put("csrf",csrf).put("id",attempt.optString("id")).put("version",attempt.optInt("version")).put("marks",m),new PortalHttpClient.JsonCallback(){@Override public void onError(String mm){loading(false);toast(mm);}@Override public void onSuccess(JSONObject x){loading(false);toast("Koreksi tersimpan.");loadResults(activeExam.optString("id"));}});}catch(Exception e){loading(false);toast(e.getMessage());}}); add(save,10);
    }

    /**
     * Blank points count as 0, and a decimal comma reads as a point. Points that still don't parse
     * make this return false, and nothing is sent. Feedback without a matching field is sent empty.
     */
    private boolean collectMarks(ViewGroup group, JSONObject marks) {
        // Both maps are keyed by question id, taken from the tags the review screen set.
        Map<String, EditText> points = new HashMap<>(); Map<String, EditText> feedback = new HashMap<>(); collectTagged(group, points, feedback);
        for (String questionId : points.keySet()) try { String p = points.get(questionId).getText().toString().trim(); marks.put(questionId, new JSONObject().put("points", p.isEmpty() ? 0 : Double.parseDouble(p.replace(',', '.'))).put("feedback", feedback.containsKey(questionId) ? feedback.get(questionId).getText().toString() : "")); } catch (Exception invalid) { return false; }
        return true;
    }
    /**
     * Walks all nested view groups. The prefixes "points:" (7 characters) and "feedback:" (9) are
     * cut off, leaving the question id.
     */
    private void collectTagged(ViewGroup g, Map<String,EditText> p, Map<String,EditText> f) { for (int i=0;i<g.getChildCount();i++) { View v=g.getChildAt(i); if (v instanceof EditText && v.getTag() instanceof String) { String t=(String)v.getTag(); if(t.startsWith("points:")) p.put(t.substring(7), (EditText)v); if(t.startsWith("feedback:")) f.put(t.substring(9), (EditText)v); } if(v instanceof ViewGroup) collectTagged((ViewGroup)v,p,f);} }

    /**
     * Downloads the export as bytes and saves them under the server's filename, or "hasil-cbt.csv"
     * when none is given.
     */
    private void exportResults(String id){try{loading(true);api.postBytes("/api/index.php?action=export",new JSONObject().put("csrf",csrf).put("id",id),new PortalHttpClient.BytesCallback(){@Override public void onError(String m){loading(false);toast(m);}@Override public void onSuccess(byte[] bytes,String mime,String filename){loading(false);saveBytes(bytes,mime,filename.isEmpty()?"hasil-cbt.csv":filename);}});}catch(Exception e){loading(false);toast(e.getMessage());}}

    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // The Google ID token is exchanged through FirebaseAuthClient, and the "idToken" it
        // returns goes to finishStudentGoogle. A cancel, a missing account or an empty token all
        // end in one generic toast.
        if(requestCode==REQ_GOOGLE){Task<GoogleSignInAccount> task=GoogleSignIn.getSignedInAccountFromIntent(data);try{GoogleSignInAccount account=task.getResult(ApiException.class);String token=account==null?"":account.getIdToken();if(token.isEmpty())throw new IllegalArgumentException("Token Google tidak tersedia.");loading(true);FirebaseAuthClient.signInWithGoogle(token,new FirebaseAuthClient.Callback(){@Override public void onError(String m){loading(false);toast(m);}@Override public void onSuccess(JSONObject v){finishStudentGoogle(v.optString("idToken"));}});}catch(Exception ignored){loading(false);toast("Login Google dibatalkan atau belum berhasil.");}return;}
        // Import and image results are used only with RESULT_OK and a Uri. Asking for a
        // persistable read grant may fail for some providers, and that failure is ignored.
        if(resultCode==RESULT_OK&&data!=null&&data.getData()!=null){Uri uri=data.getData();try{getContentResolver().takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(Exception ignored){}if(requestCode==REQ_IMPORT)importQuestions(uri);else if(requestCode==REQ_IMAGE)uploadQuestionImage(uri);return;}
    }

    /**
     * During an active attempt, back asks first. On confirm it reports a leave when integrity is
     * active and unlocked, leaves secure mode and fullscreen, stops the timer and poll, drops
     * activeAttempt on the device only, and goes home. The report's reply is then ignored, because
     * its callbacks return once activeAttempt is null.
     */
    @Override public void onBackPressed() { if (activeAttempt != null && "active".equals(activeAttempt.optString("status"))) confirm("Keluar dari pengerjaan?", "Waktu CBT tetap berjalan. Jawaban terakhir yang sudah tersimpan tetap ada." + (integrityActive() ? " Keluar dari ujian diawasi dapat tercatat sebagai pelanggaran." : ""), () -> { if(integrityActive()&&!integrityLocked()) reportIntegrityViolation("page_leave"); integritySecureReady=false; exitIntegrityFullscreen(); stopAttemptTimer(); stopIntegrityPoll(); activeAttempt=null; showHome(); }); else super.onBackPressed(); }

    /**
     * Null values give an empty spinner instead of failing.
     */
    private Spinner spinner(String[] values){Spinner s=new Spinner(this);ArrayAdapter<String> a=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,values==null?new String[0]:values);a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);s.setAdapter(a);s.setPadding(dp(10),0,dp(10),0);s.setBackground(round(Color.WHITE,0xFFD7E2EA,12));s.setMinimumHeight(dp(46));return s;}
    /**
     * published, graded and submitted share one color; draft and active another; closed and
     * pending a third; all other statuses, including null, the last.
     */
    private static int statusColor(String s){return "published".equals(s)||"graded".equals(s)||"submitted".equals(s)?0xFF159D66:("draft".equals(s)||"active".equals(s)?0xFF0A84FF:("closed".equals(s)||"pending".equals(s)?0xFFB7791F:0xFF67798A));}
    /**
     * Trims first. Null, empty or text that is not a number returns the fallback f.
     */
    private static int parseInt(String v,int f){try{return Integer.parseInt(v.trim());}catch(Exception e){return f;}}
    /**
     * Bijective base-26 letters: 0 is A, 25 is Z, 26 is AA. For 27: n=28, minus 1 gives 27,
     * 27%26=1 gives B; n becomes 1, minus 1 gives 0, giving A, so the result is "AB".
     */
    private static String optionLetter(int i){StringBuilder s=new StringBuilder();for(int n=i+1;n>0;n/=26){n--;s.insert(0,(char)('A'+(n%26)));}return s.toString();}
    /**
     * Inverse of optionLetter after upper-casing and dropping everything but A–Z: "b." gives 1 and
     * "AA" gives 26. A key with no letters returns -1, which marks no correct option.
     */
    private static int letterIndex(String v){String s=v.toUpperCase(Locale.ROOT).replaceAll("[^A-Z]","");if(s.isEmpty())return -1;int n=0;for(char c:s.toCharArray())n=n*26+(c-'A'+1);return n-1;}
    /**
     * Each byte gives two lowercase hex characters, so randomHex(32) returns 64 characters.
     */
    private static String randomHex(int bytes){byte[] b=new byte[bytes];new SecureRandom().nextBytes(b);StringBuilder s=new StringBuilder();for(byte value:b)s.append(String.format(Locale.US,"%02x",value));return s.toString();}
    /**
     * Hashes the UTF-8 bytes and returns 64 lowercase hex characters. nativeSso sends this as the
     * challenge for the verifier it keeps.
     */
    private static String sha256(String v)throws Exception{byte[] b=MessageDigest.getInstance("SHA-256").digest(v.getBytes(StandardCharsets.UTF_8));StringBuilder s=new StringBuilder();for(byte value:b)s.append(String.format(Locale.US,"%02x",value));return s.toString();}
    /**
     * Rebuilds the array in place instead of replacing it, so activeExam and open dialogs that
     * hold the same array see the removal. An index outside the array leaves its contents
     * unchanged.
     */
    private static void removeJsonIndex(JSONArray a,int index){JSONArray b=new JSONArray();for(int i=0;i<a.length();i++)if(i!=index)b.put(a.opt(i));while(a.length()>0)a.remove(a.length()-1);for(int i=0;i<b.length();i++)a.put(b.opt(i));}
    /**
     * Used only for an index that already exists. Any put failure is ignored, and then the array
     * stays unchanged.
     */
    private static void replaceJsonIndex(JSONArray a,int index,Object value){try{a.put(index,value);}catch(Exception ignored){}}
}
