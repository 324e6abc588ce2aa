/*
 * Runs a native student counselling portal that logs in with a student number and password, keeps
 * the returned session token in private preferences, and shows every screen from one JSON snapshot
 * returned by the server. Each server request goes through call, which adds the token, and each
 * successful reply is merged by acceptContext into the shared context and student objects. The
 * screens read only those two objects, so a refresh simply re-runs the current screen's renderer.
 * While the activity is resumed and a token exists, a 30-second loop re-fetches the session and
 * redraws. Any error message containing "sesi" clears the token and returns to login.
 */
package id.dalrevia.guru;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screens are rebuilt from scratch on each navigation by clearing the content area and adding
 * cards. The bottom bar is replaced only by the dashboard, schedule, notification and profile
 * screens.
 */
public final class BkStudentNativeActivity extends NativePortalActivityBase {
    /**
     * Name of the private preferences file that holds the token, so a login survives process
     * restarts until clearToken removes it.
     */
    private static final String PREF = "dalrevia_bk_student_native";
    private static final String KEY_TOKEN = "student_token";
    private static final int TEAL = 0xFF078F9D;
    private static final int TEAL_DARK = 0xFF056C78;
    private static final int PURPLE = 0xFF6957D8;

    /**
     * Created in onCreate before boot, so every request helper below assumes it is non-null.
     */
    private PortalHttpClient api;
    private SharedPreferences prefs;
    /**
     * An empty string means logged out; boot, onResume, syncTick and onBackPressed all branch on
     * TextUtils.isEmpty(token).
     */
    private String token = "";
    /**
     * Last server snapshot, with keys such as teachers, appointments, materials, assessments,
     * assessmentSubmissions, notifications, user and student; it starts empty so optJSONArray
     * lookups return null, not throw, before the first sync.
     */
    private JSONObject context = new JSONObject();
    /**
     * The "student" object taken from context; it keeps its old value when a reply carries no
     * student.
     */
    private JSONObject student = new JSONObject();
    /**
     * Bound to the main looper, so the polling tick and its re-render run on the UI thread.
     */
    private final Handler syncHandler = new Handler(Looper.getMainLooper());
    /**
     * Redraws the visible screen after a background sync; null on form screens so a sync does not
     * rebuild the form and discard what the student has entered.
     */
    private Runnable currentRenderer;
    /**
     * True only while the dashboard is showing; onBackPressed uses it to send sub-screens back
     * home before the activity closes.
     */
    private boolean atDashboard = false;

    /**
     * Restores any saved token and marks this portal active before boot checks whether the server
     * still accepts it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildShell("Portal Siswa BK", "Bimbingan Konseling • native • sinkron web");
        api = new PortalHttpClient(this, "bk_student_native", "https://konseling.lumina.example");
        prefs = getSharedPreferences(PREF, MODE_PRIVATE);
        token = prefs.getString(KEY_TOKEN, "");
        if (!TextUtils.isEmpty(token)) PortalSessionCoordinator.setActivePortal(this, "bk_student");
        boot();
    }

    private void boot() {
        if (TextUtils.isEmpty(token)) {
            showLogin("");
            return;
        }
        loading(true);
        // Validates the stored token with the session action; on success the reply's context fills
        // the dashboard.
        call("session", new JSONObject(), new PortalHttpClient.JsonCallback(){
            // An expired or rejected stored session is dropped, and login is shown with the
            // server's message. Any other error (offline, timeout) keeps the token and offers a retry.
            public void onSuccess(JSONObject data){loading(false);claimActivePortal();acceptContext(data);showDashboard();}
            public void onError(String message){loading(false);if(message.toLowerCase(Locale.ROOT).contains("sesi")){clearToken();showLogin(message);}else errorCard("Portal Siswa BK belum tersinkron",message,BkStudentNativeActivity.this::boot);} });
    }

    /**
     * Clears the main app's session when one exists, then records this portal as active, so only
     * one portal stays signed in at a time.
     */
    private void claimActivePortal(){
        SessionStore mainSession = new SessionStore(this);
        if(mainSession.hasSession()) mainSession.clear();
        PortalSessionCoordinator.setActivePortal(this, "bk_student");
    }

    /**
     * Adds the current token to the request body when present and URL-encodes the action name into
     * the query string; every authenticated request except login goes through here.
     */
    private void call(String action, JSONObject body, PortalHttpClient.JsonCallback callback) {
        try { if (!TextUtils.isEmpty(token)) body.put("token", token); } catch (Exception ignored) {}
        api.postJson("/api/index.php?action=" + Uri.encode(action), body, callback);
    }

    /**
     * Merges a reply: context is replaced only when the reply has a "context" object, and student
     * only when that context has a "student", so a partial or null reply leaves the previous data
     * in place.
     */
    private void acceptContext(JSONObject data) {
        JSONObject next = data == null ? null : data.optJSONObject("context");
        if (next != null) context = next;
        JSONObject s = context.optJSONObject("student");
        if (s != null) student = s;
    }

    /**
     * Resets the navigation state and removes the renderer, so a stray sync tick cannot redraw a
     * logged-in screen over the login form.
     */
    private void showLogin(String notice) {
        atDashboard = false;
        clearBottomBar();
        currentRenderer = null;
        clearContent();
        add(heading("Portal Siswa BK"), 0);
        add(caption("Masuk dengan NIS dan password yang sama seperti Portal Siswa BK web. Setelah berhasil masuk, Portal Siswa BK menjadi portal aktif sampai kamu logout manual."), 3);
        // Shown only when a reason is passed, such as the server's session error from boot,
        // refresh or syncTick.
        if (!TextUtils.isEmpty(notice)) { LinearLayout w = tintedCard(0xFFFFF8E8, 0xFFF0D8A2); w.addView(text(notice, 11, 0xFFB7791F, true)); add(w, 10); }

        LinearLayout hero = tintedCard(0xFFF0FBFC, 0xFFCFECEE);
        LinearLayout heroRow = row(10); heroRow.setGravity(Gravity.CENTER_VERTICAL);
        PortalRoleIconView icon = new PortalRoleIconView(this);
        icon.setRole(6); icon.setAccentColor(TEAL);
        heroRow.addView(icon, new LinearLayout.LayoutParams(dp(92), dp(92)));
        LinearLayout heroText = column(4);
        heroText.addView(text("Ruang BK yang aman & terhubung", 17, TEAL_DARK, true));
        heroText.addView(caption("Janji konseling, kartu QR, materi, asesmen, AKPD, dan notifikasi dalam satu aplikasi native."));
        heroRow.addView(heroText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        hero.addView(heroRow); add(hero, 10);

        LinearLayout form = card(); form.addView(text("Masuk sebagai siswa", 17, 0xFF083B73, true));
        // Capital-letter input matches the normalization in loginStudent, which uppercases the
        // student number anyway.
        EditText nis = input("NIS / LUMINA-BK-..."); nis.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS); form.addView(nis, top(dp(52), 10));
        EditText pass = input("Password"); pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); form.addView(pass, top(dp(52), 8));
        CheckBox show = new CheckBox(this); show.setText("Tampilkan password"); show.setTextSize(11); show.setTextColor(0xFF67798A);
        // Changing the input type moves the cursor, so the previous selection start is saved and
        // restored, clamped to the current length.
        show.setOnCheckedChangeListener((b,c)->{ int s=pass.getSelectionStart(); pass.setInputType(InputType.TYPE_CLASS_TEXT | (c?InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:InputType.TYPE_TEXT_VARIATION_PASSWORD)); if(s>=0)pass.setSelection(Math.min(s,pass.length())); }); form.addView(show, top(-2,4));
        Button login = button("Masuk ke Portal Siswa BK", true); login.setBackground(round(TEAL,TEAL,13)); login.setOnClickListener(v->loginStudent(nis,pass,login)); form.addView(login, top(dp(52), 6));
        add(form, 10);

        LinearLayout info = tintedCard(0xFFF6F9FC, 0xFFD7E2EA);
        info.addView(text("Privasi layanan BK", 13, 0xFF083B73, true));
        info.addView(caption("QR dan data layanan BK hanya ditampilkan untuk akun yang berhasil masuk. Jangan bagikan QR siswa ke media sosial."));
        add(info, 8);
    }

    /**
     * Builds the login body directly instead of through call, because no token exists yet.
     */
    private void loginStudent(EditText nis, EditText pass, Button b) {
        // Normalizes the student number by trimming, uppercasing and removing all whitespace; for
        // example " ab 12 3" becomes "AB123".
        String n = nis.getText().toString().trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "");
        String p = pass.getText().toString();
        if (n.isEmpty() || p.isEmpty()) { toast("NIS dan password wajib diisi."); return; }
        // The token is emptied while the request runs, so any polling tick returns early until a
        // new token arrives.
        try { JSONObject body = new JSONObject().put("nis", n).put("password", p); b.setEnabled(false); b.setText("Memeriksa akun..."); loading(true); token = "";
            api.postJson("/api/index.php?action=studentLogin", body, new PortalHttpClient.JsonCallback(){
                // A reply without a token is treated as a failed login. On success the token is
                // saved, the portal is claimed and polling is started here, because onResume
                // already ran while the token was empty and did not schedule it.
                public void onSuccess(JSONObject data){loading(false);b.setEnabled(true);b.setText("Masuk ke Portal Siswa BK");String next=data.optString("token");if(next.isEmpty()){toast("Server belum mengirim sesi BK.");return;}token=next;prefs.edit().putString(KEY_TOKEN,token).apply();claimActivePortal();acceptContext(data);showDashboard();syncHandler.removeCallbacks(syncTick);syncHandler.postDelayed(syncTick,30000);}
                public void onError(String m){loading(false);b.setEnabled(true);b.setText("Masuk ke Portal Siswa BK");toast(m);} });
        } catch (Exception e) { loading(false); b.setEnabled(true); toast(e.getMessage()); }
    }

    /**
     * Sets itself as the renderer, so the unread count, the next appointment and the metrics
     * update after each background sync.
     */
    private void showDashboard() {
        atDashboard = true; setBottomBar(bkBottomNavigation("home")); currentRenderer = this::showDashboard; clearContent();
        add(dashboardHero(), 0);
        add(metricStrip(), 9);

        LinearLayout menuHead = column(2);
        menuHead.addView(text("Menu Siswa BK", 19, 0xFF083B73, true));
        menuHead.addView(caption("Pilih layanan konseling, asesmen, dan informasi yang ingin dibuka."));
        add(menuHead, 16);
        // Lays eight menu cards in four equal-weight columns; card i goes to column i % 4 and row
        // i / 4, so card 5 (Assessments) lands in column 1 of row 1.
        GridLayout grid = new GridLayout(this); grid.setColumnCount(4); grid.setUseDefaultMargins(false);
        String[] titles = {"QR & Kartu","Ajukan Konseling","Jadwal Saya","Materi","Asesmen","AKPD","Notifikasi","Profil Saya"};
        String[] subs = {"Identitas BK","Pilih guru","Status sesi","Dari Guru BK","File & kuis","Angket kebutuhan",unreadCount()+" baru","Akun & kelas"};
        int[] icons = {7,13,0,10,3,14,8,4};
        // The four arrays are parallel by index; titles, subtitles, icon codes and actions must
        // stay the same length and order.
        Runnable[] actions={this::showIdentity,this::showAppointmentForm,this::showSchedules,this::showMaterials,()->showAssessments(false),()->showAssessments(true),this::showNotifications,this::showProfile};
        for (int i=0;i<titles.length;i++) {
            View item = professionalMenuCard(titles[i], subs[i], icons[i], actions[i]);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(); lp.width = 0; lp.height = dp(114); lp.columnSpec = GridLayout.spec(i % 4, 1, 1); lp.rowSpec = GridLayout.spec(i / 4); lp.setMargins(dp(3), dp(4), dp(3), dp(4)); grid.addView(item, lp);
        }
        add(grid, 8);

        LinearLayout sync = tintedCard(0xFFF2FAF7, 0xFFD7EEE4);
        sync.addView(text("● Data BK tersinkron", 12, 0xFF159D66, true));
        sync.addView(caption("Jadwal, notifikasi, materi, asesmen, dan AKPD tetap membaca data terbaru dari server."));
        // Runs an immediate session fetch and redraws the dashboard afterwards, independent of the
        // 30-second loop.
        Button r = button("Sinkronkan data sekarang", false); r.setOnClickListener(v->refresh(this::showDashboard)); sync.addView(r, top(dp(50),8)); add(sync, 12);
    }

    private View dashboardHero() {
        LinearLayout hero = tintedCard(0xFFF0FAFB, 0xFFBFDDE0); hero.setPadding(dp(17),dp(14),dp(10),dp(14));
        LinearLayout row = row(10); row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout copy = column(3); copy.addView(text("Portal Siswa BK", 21, TEAL_DARK, true));
        copy.addView(text("Selamat datang, " + student.optString("name","Siswa"), 12, 0xFF142A3B, true));
        copy.addView(text(student.optString("kelas","-") + " • NIS " + student.optString("nis","-"), 10, 0xFF67798A, false));
        // Shows the earliest approved appointment from today on; when none exists, the pill
        // switches to grey text and background.
        JSONObject next = nextApprovedAppointment();
        TextView state = text(next == null ? "● Belum ada jadwal terdekat" : "● Jadwal: " + next.optString("date")+" • "+next.optString("time"), 10, next==null?0xFF67798A:0xFF159D66, true); state.setPadding(dp(9),dp(5),dp(9),dp(5)); state.setBackground(round(next==null?0xFFF6F9FC:0xFFE9F7EF,next==null?0xFFD7E2EA:0xFFCBE8D8,999)); copy.addView(state, top(-2,8));
        row.addView(copy, new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        PortalRoleIconView icon = new PortalRoleIconView(this); icon.setRole(6); icon.setAccentColor(TEAL); row.addView(icon, new LinearLayout.LayoutParams(dp(92),dp(92))); hero.addView(row); return hero;
    }

    /**
     * Builds a two-column grid of four tiles from the snapshot; tile i uses column i % 2 and row i
     * / 2, so "Pesan baru" (i = 3) sits bottom right.
     */
    private View metricStrip() {
        JSONObject latest = latestAppointment(); JSONObject next = nextApprovedAppointment();
        String[] labels={"Jadwal berikutnya","Status pengajuan","QR siswa","Pesan baru"};
        String[] values={next==null?"-":next.optString("time","-"),latest==null?"-":latest.optString("status","-"),"Aktif",String.valueOf(unreadCount())};
        GridLayout g=new GridLayout(this); g.setColumnCount(2); g.setUseDefaultMargins(false);
        // Only the status tile (i == 1) is turned red, and only when its value is "Ditolak" in any
        // letter case.
        for(int i=0;i<labels.length;i++){ LinearLayout c=column(2); c.setPadding(dp(13),dp(11),dp(13),dp(11)); c.setBackground(round(0xFFFFFFFF,0xFFCFE0E4,16)); c.addView(text(labels[i],9,0xFF67798A,true)); c.addView(text(values[i],18,i==1&&"Ditolak".equalsIgnoreCase(values[i])?0xFFD44949:TEAL_DARK,true),top(-2,3)); GridLayout.LayoutParams p=new GridLayout.LayoutParams(); p.width=0;p.height=dp(70);p.columnSpec=GridLayout.spec(i%2,1,1);p.rowSpec=GridLayout.spec(i/2);p.setMargins(dp(3),dp(3),dp(3),dp(3));g.addView(c,p);} return g;
    }

    private LinearLayout menuRow(View left, View right) { LinearLayout r=row(8); r.setPadding(0,0,0,dp(8)); LinearLayout.LayoutParams l=new LinearLayout.LayoutParams(0,dp(104),1); l.rightMargin=dp(4); LinearLayout.LayoutParams rr=new LinearLayout.LayoutParams(0,dp(104),1); rr.leftMargin=dp(4); r.addView(left,l); r.addView(right,rr); return r; }

    /**
     * Returns a clickable tile; titles longer than 14 characters drop to size 9, so "Ajukan
     * Konseling" (16 characters) uses 9 and "Materi" uses 10.
     */
    private View professionalMenuCard(String title,String sub,int iconType,Runnable action){
        LinearLayout cell=column(5); cell.setGravity(Gravity.CENTER); cell.setPadding(dp(5),dp(8),dp(5),dp(8));

        cell.setBackground(ripple(round(0xFFFEFEFE,0xFFBFDDE0,16),0x1F078F9D));

        ClayIconView icon=new ClayIconView(this); icon.setType(iconType); icon.setSurfaceVisible(false); icon.setBackgroundColor(Color.TRANSPARENT); cell.addView(icon,new LinearLayout.LayoutParams(dp(48),dp(48)));
        TextView label=text(title,title.length()>14?9:10,0xFF142A3B,true); label.setGravity(Gravity.CENTER); label.setMaxLines(2); cell.addView(label);
        // The subtitle is cut to one line with an ellipsis, and the content description joins
        // title and subtitle for screen readers.
        TextView detail=text(sub,8,0xFF67798A,false); detail.setGravity(Gravity.CENTER); detail.setMaxLines(1); detail.setEllipsize(TextUtils.TruncateAt.END); cell.addView(detail); cell.setContentDescription(title+". "+sub);
        cell.setOnClickListener(v->action.run()); return cell;
    }

    /**
     * Renders the student card and, when a qrCode value exists, a QR view of it. "Simpan QR"
     * searches the card's children for the QrCodeView and saves only that view. "Simpan Kartu"
     * saves the whole card, with the student number made filename-safe by safeName. Both need the
     * views to be laid out, which saveViewPng checks.
     */
    private void showIdentity() { atDashboard=false; currentRenderer = this::showIdentity; clearContent(); add(sectionHead("QR & Kartu Saya","Kartu pengenal khusus layanan Bimbingan Konseling."),0); LinearLayout card=tintedCard(0xFFEAF8FA,0xFFBFE2E7); card.setPadding(dp(18),dp(18),dp(18),dp(18)); card.addView(text("BIMBINGAN KONSELING • LUMINA",11,TEAL_DARK,true)); card.addView(text(student.optString("name","Siswa"),22,0xFF083B73,true),top(dp(30),8)); card.addView(text("NIS "+student.optString("nis","-")+" • Kelas "+student.optString("kelas","-"),11,0xFF67798A,true)); JSONObject school=student.optJSONObject("school"); if(school!=null)card.addView(text(school.optString("name","Portal Pendidikan"),10,0xFF67798A,false),top(dp(22),3)); String value=student.optString("qrCode",""); if(!value.isEmpty()){QrCodeView qr=new QrCodeView(this);qr.setValue(value);LinearLayout.LayoutParams q=new LinearLayout.LayoutParams(dp(238),dp(238));q.gravity=Gravity.CENTER_HORIZONTAL;q.topMargin=dp(12);card.addView(qr,q);}else card.addView(caption("QR belum tersedia pada data kartu siswa."),top(dp(30),12)); card.addView(text("Jangan unggah QR ke media sosial. Tunjukkan hanya kepada petugas sekolah yang berwenang.",10,TEAL_DARK,true),top(-2,10)); add(card,10); LinearLayout actions=row(7); if(!value.isEmpty()){Button saveQr=button("Simpan QR",false);saveQr.setOnClickListener(v->{for(int i=0;i<card.getChildCount();i++){View c=card.getChildAt(i);if(c instanceof QrCodeView){saveViewPng(c,"QR-BK-"+safeName(student.optString("nis","siswa"))+".png");break;}}});actions.addView(saveQr,new LinearLayout.LayoutParams(0,dp(50),1));} Button saveCard=button("Simpan Kartu",true);saveCard.setBackground(round(TEAL,TEAL,13));saveCard.setOnClickListener(v->saveViewPng(card,"Kartu-BK-"+safeName(student.optString("nis","siswa"))+".png"));actions.addView(saveCard,new LinearLayout.LayoutParams(0,dp(50),1)); add(actions,8); add(backHomeButton(),8); }

    /**
     * Builds the request form with renderer null, so syncing never resets it. The names and ids
     * lists are filled in the same loop, skipping null entries, so a spinner position indexes the
     * matching id, falling back to principalId when id is missing. The date field is not
     * focusable, so it changes only through pickDate and starts at tomorrow. On success the reply
     * is merged and the schedule screen is shown.
     */
    private void showAppointmentForm() { atDashboard=false; currentRenderer=null; clearContent(); add(sectionHead("Ajukan Konseling","Pilih guru, jenis sesi, kebutuhan, tanggal, dan waktu."),0); JSONArray teachers=context.optJSONArray("teachers"); if(teachers==null||teachers.length()==0){add(empty("Guru BK belum tersedia","Data guru BK akan muncul setelah sekolah/guru mengaktifkan layanan."),10);add(backHomeButton(),8);return;} LinearLayout form=card(); List<String> names=new ArrayList<>(); List<String> ids=new ArrayList<>(); for(int i=0;i<teachers.length();i++){JSONObject t=teachers.optJSONObject(i);if(t!=null){names.add(t.optString("name","Guru BK"));ids.add(t.optString("id",t.optString("principalId")));}} Spinner teacher=spinner(names); form.addView(fieldLabel("Pilih guru BK"));form.addView(teacher,top(dp(48),4)); Spinner type=spinner(list("Konseling individu","Konsultasi singkat","Konseling kelompok")); form.addView(fieldLabel("Jenis sesi"),top(dp(22),8));form.addView(type,top(dp(48),4)); Spinner topic=spinner(list("Belajar dan akademik","Relasi pertemanan","Pengembangan diri","Rencana karier","Lainnya")); form.addView(fieldLabel("Kebutuhan umum"),top(dp(22),8));form.addView(topic,top(dp(48),4)); EditText date=input("Tanggal (YYYY-MM-DD)"); date.setFocusable(false); date.setText(todayPlus(1)); date.setOnClickListener(v->pickDate(date)); form.addView(fieldLabel("Tanggal yang diharapkan"),top(dp(22),8));form.addView(date,top(dp(48),4)); Spinner tt=spinner(list("08:00","09:00","10:00","11:00","13:00","14:00")); form.addView(fieldLabel("Waktu yang diharapkan"),top(dp(22),8));form.addView(tt,top(dp(48),4)); EditText note=multiline("Catatan singkat (opsional)",4); form.addView(note,top(-2,9)); Button submit=button("Kirim Permintaan",true); submit.setBackground(round(TEAL,TEAL,13)); submit.setOnClickListener(v->{int idx=teacher.getSelectedItemPosition(); if(idx<0||idx>=ids.size()){toast("Pilih guru BK.");return;} try{JSONObject b=new JSONObject().put("teacherId",ids.get(idx)).put("sessionType",String.valueOf(type.getSelectedItem())).put("topic",String.valueOf(topic.getSelectedItem())).put("date",date.getText().toString()).put("time",String.valueOf(tt.getSelectedItem())).put("note",note.getText().toString()).put("studentClass",student.optString("kelas",""));submit.setEnabled(false);submit.setText("Mengirim...");loading(true);call("createAppointment",b,new PortalHttpClient.JsonCallback(){public void onSuccess(JSONObject d){loading(false);submit.setEnabled(true);submit.setText("Kirim Permintaan");acceptContext(d);toast("Permintaan konseling berhasil dikirim.");showSchedules();}public void onError(String m){loading(false);submit.setEnabled(true);submit.setText("Kirim Permintaan");toast(m);}});}catch(Exception e){toast(e.getMessage());} }); form.addView(submit,top(dp(52),11)); add(form,10); add(backHomeButton(),8); }

    /**
     * Lists every appointment in server order. The badge text defaults to "Menunggu", but its
     * colour comes from the raw status, so a missing status shows the amber colour. A quoted note
     * is added only when one exists.
     */
    private void showSchedules() { atDashboard=false; setBottomBar(bkBottomNavigation("schedule")); currentRenderer=this::showSchedules; clearContent(); add(sectionHead("Jadwal Saya","Pantau status permintaan dan jadwal yang dikonfirmasi Guru BK."),0); Button b=button("+ Buat Janji Baru",true);b.setBackground(round(TEAL,TEAL,13));b.setOnClickListener(v->showAppointmentForm());add(b,8); JSONArray rows=context.optJSONArray("appointments"); if(rows==null||rows.length()==0){add(empty("Belum ada janji konseling","Buat janji untuk memulai layanan BK."),10);add(backHomeButton(),8);return;} for(int i=0;i<rows.length();i++){JSONObject x=rows.optJSONObject(i);if(x==null)continue;LinearLayout c=card(); LinearLayout top=row(6); TextView status=badge(x.optString("status","Menunggu"),statusColor(x.optString("status"))); top.addView(status); TextView when=text(x.optString("date","-")+" • "+x.optString("time","-"),11,0xFF083B73,true); when.setGravity(Gravity.END|Gravity.CENTER_VERTICAL); top.addView(when,new LinearLayout.LayoutParams(0,dp(29),1)); c.addView(top); c.addView(text(x.optString("sessionType","Konseling"),16,0xFF142A3B,true),top(dp(24),7)); c.addView(text(x.optString("teacherName","Guru BK")+" • "+x.optString("topic","-"),11,0xFF67798A,false)); if(!x.optString("note").isEmpty())c.addView(text("“"+x.optString("note")+"”",10,0xFF67798A,false),top(-2,6)); add(c,8);} add(backHomeButton(),10); }

    /**
     * For each material, the download link prefers downloadUrl and falls back to fileUrl through
     * first; the open button appears only when one is non-blank.
     */
    private void showMaterials() { atDashboard=false; currentRenderer=this::showMaterials; clearContent(); add(sectionHead("Materi Pengembangan Diri","Materi yang dibagikan Guru BK untuk semua siswa atau khusus kelas kamu."),0); JSONArray rows=context.optJSONArray("materials"); if(rows==null||rows.length()==0){add(empty("Belum ada materi baru","Materi akan muncul otomatis saat Guru BK membagikannya."),10);add(backHomeButton(),8);return;} for(int i=0;i<rows.length();i++){JSONObject x=rows.optJSONObject(i);if(x==null)continue;LinearLayout c=card();c.addView(text(x.optString("title","Materi BK"),16,0xFF083B73,true));c.addView(text(x.optString("teacherName","Guru BK")+" • "+dateLabel(x.optString("createdAt")),10,0xFF67798A,false));if(!x.optString("description").isEmpty())c.addView(text(x.optString("description"),11,0xFF142A3B,false),top(-2,7));String url=first(x.optString("downloadUrl"),x.optString("fileUrl"));if(!url.isEmpty()){Button o=button("Buka / Unduh Materi",false);o.setOnClickListener(v->openExternal(url));c.addView(o,top(dp(50),8));}add(c,8);} add(backHomeButton(),10); }

    /**
     * One screen serves both lists: an item counts as AKPD when assessmentType equals "akpd" in
     * any case, and an item with no type counts as a regular assessment. The shown counter decides
     * whether the empty state appears. A matching submission replaces the action button with a
     * result line, and the score shows only when maxScore > 0, for example "Skor otomatis: 7/10".
     * Without a quiz the button submits an empty answer list.
     */
    private void showAssessments(boolean akpdOnly){ atDashboard=false; currentRenderer=()->showAssessments(akpdOnly); clearContent(); add(sectionHead(akpdOnly?"AKPD Saya":"Asesmen Saya",akpdOnly?"Isi Angket Kebutuhan Peserta Didik sesuai kondisi kamu.":"Buka file/link pendukung, kerjakan kuis, lalu kirim jawaban."),0); JSONArray rows=context.optJSONArray("assessments"); JSONArray submissions=context.optJSONArray("assessmentSubmissions"); int shown=0; for(int i=0;rows!=null&&i<rows.length();i++){JSONObject x=rows.optJSONObject(i);if(x==null)continue;boolean akpd="akpd".equalsIgnoreCase(x.optString("assessmentType","assessment"));if(akpd!=akpdOnly)continue;shown++;JSONObject sub=findSubmission(submissions,x.optString("id"));LinearLayout c=card();LinearLayout ttl=row(6);TextView title=text(x.optString("title",akpdOnly?"AKPD":"Asesmen"),16,0xFF083B73,true);ttl.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));ttl.addView(badge(sub==null?"PERLU DIISI":"SUDAH DIKIRIM",sub==null?0xFFB7791F:0xFF159D66));c.addView(ttl);c.addView(text(x.optString("teacherName","Guru BK")+" • "+dateLabel(x.optString("createdAt")),10,0xFF67798A,false));if(!x.optString("description").isEmpty())c.addView(text(x.optString("description"),11,0xFF142A3B,false),top(-2,6));LinearLayout links=row(6);String url=first(x.optString("downloadUrl"),x.optString("fileUrl"));String ext=x.optString("externalUrl");if(!url.isEmpty()){Button bf=button("File",false);bf.setOnClickListener(v->openExternal(url));links.addView(bf,new LinearLayout.LayoutParams(0,dp(48),1));}if(!ext.isEmpty()){Button be=button("Link",false);be.setOnClickListener(v->openExternal(ext));links.addView(be,new LinearLayout.LayoutParams(0,dp(48),1));}if(links.getChildCount()>0)c.addView(links,top(dp(48),8));JSONArray quiz=x.optJSONArray("quiz");if(sub!=null){String score=akpdOnly?"AKPD sudah dikirim.":(sub.optInt("maxScore",0)>0?"Skor otomatis: "+sub.optInt("score")+"/"+sub.optInt("maxScore"):"Asesmen sudah ditandai selesai.");c.addView(text(score,11,0xFF159D66,true),top(-2,8));}else{Button action=button(quiz!=null&&quiz.length()>0?(akpdOnly?"Isi AKPD":"Kerjakan Kuis"):"Tandai Selesai",true);action.setBackground(round(akpdOnly?PURPLE:TEAL,akpdOnly?PURPLE:TEAL,13));action.setOnClickListener(v->{if(quiz!=null&&quiz.length()>0)showQuiz(x,akpdOnly);else submitAssessment(x,new JSONArray(),akpdOnly);});c.addView(action,top(dp(50),9));}add(c,8);}if(shown==0)add(empty(akpdOnly?"Belum ada AKPD":"Belum ada asesmen",akpdOnly?"AKPD yang dibagikan Guru BK akan muncul di sini.":"Asesmen yang perlu dikerjakan akan muncul di sini."),10);add(backHomeButton(),10); }

    /**
     * Each non-null question gets its own RadioGroup in the groups list. Button ids are 1000 +
     * i*100 + j, so question 2 option 3 gets 1203, and the tag holds the option index j.
     * Submission stops at the first unanswered group and otherwise sends the selected option
     * indices in group order. A task without a quiz array returns straight to the list.
     */
    private void showQuiz(JSONObject task,boolean akpdOnly){ atDashboard=false; currentRenderer=null; clearContent(); add(sectionHead(task.optString("title",akpdOnly?"AKPD":"Asesmen"),akpdOnly?"Jawab semua pernyataan sebelum mengirim.":"Jawab semua soal sebelum mengirim."),0); JSONArray quiz=task.optJSONArray("quiz"); if(quiz==null){showAssessments(akpdOnly);return;} List<RadioGroup> groups=new ArrayList<>(); for(int i=0;i<quiz.length();i++){JSONObject q=quiz.optJSONObject(i);if(q==null)continue;LinearLayout c=card();c.addView(text((i+1)+". "+q.optString("question"),13,0xFF142A3B,true));RadioGroup group=new RadioGroup(this);group.setOrientation(LinearLayout.VERTICAL);groups.add(group);JSONArray options=q.optJSONArray("options");for(int j=0;options!=null&&j<options.length();j++){RadioButton rb=new RadioButton(this);rb.setId(1000+(i*100)+j);rb.setText(options.optString(j));rb.setTextSize(12);rb.setTextColor(0xFF142A3B);rb.setTag(j);group.addView(rb,new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));}c.addView(group,top(-2,7));add(c,8);}Button submit=button(akpdOnly?"Kirim AKPD":"Kirim Jawaban",true);submit.setBackground(round(akpdOnly?PURPLE:TEAL,akpdOnly?PURPLE:TEAL,13));submit.setOnClickListener(v->{JSONArray answers=new JSONArray();for(int i=0;i<groups.size();i++){RadioGroup g=groups.get(i);int selected=g.getCheckedRadioButtonId();if(selected==-1){toast("Jawab pertanyaan nomor "+(i+1)+" terlebih dahulu.");return;}RadioButton rb=g.findViewById(selected);answers.put((Integer)rb.getTag());}submitAssessment(task,answers,akpdOnly);});add(submit,12);Button back=button("Kembali",false);back.setOnClickListener(v->showAssessments(akpdOnly));add(back,6); }

    /**
     * Sends the assessment id and answer indices. The toast reads score and maxScore from the
     * reply itself, then the list is redrawn from the merged context so the item shows as
     * submitted.
     */
    private void submitAssessment(JSONObject task,JSONArray answers,boolean akpdOnly){try{loading(true);JSONObject b=new JSONObject().put("assessmentId",task.optString("id")).put("answers",answers);call("submitAssessment",b,new PortalHttpClient.JsonCallback(){public void onSuccess(JSONObject d){loading(false);acceptContext(d);String msg=akpdOnly?"AKPD berhasil dikirim ke Guru BK.":(d.optInt("maxScore",0)>0?"Jawaban terkirim. Skor "+d.optInt("score")+"/"+d.optInt("maxScore")+".":"Asesmen ditandai selesai.");toast(msg);showAssessments(akpdOnly);}public void onError(String m){loading(false);toast(m);}});}catch(Exception e){loading(false);toast(e.getMessage());}}

    /**
     * "Mark all read" posts markNotifications and redraws from the returned context. Unread items
     * get a tinted card and a dot. The detail link is the first non-blank of attachmentUrl,
     * actionUrl, url and imageUrl, and the button says "Lampiran" only when attachmentName is set.
     */
    private void showNotifications(){atDashboard=false;setBottomBar(bkBottomNavigation("activity"));currentRenderer=this::showNotifications;clearContent();add(sectionHead("Notifikasi","Konfirmasi guru, perubahan status, pengingat, dan informasi Lumina."),0);Button readAll=button("Tandai semua sudah dibaca",false);readAll.setOnClickListener(v->{loading(true);call("markNotifications",new JSONObject(),new PortalHttpClient.JsonCallback(){public void onSuccess(JSONObject d){loading(false);acceptContext(d);showNotifications();}public void onError(String m){loading(false);toast(m);}});});add(readAll,8);JSONArray rows=context.optJSONArray("notifications");if(rows==null||rows.length()==0){add(empty("Belum ada notifikasi","Pembaruan layanan BK akan muncul di sini."),10);add(backHomeButton(),8);return;}for(int i=0;i<rows.length();i++){JSONObject x=rows.optJSONObject(i);if(x==null)continue;LinearLayout c=x.optBoolean("isRead")?card():tintedCard(0xFFF0FAFB,0xFFCDE8EA);c.addView(text((x.optBoolean("isRead")?"":"● ")+x.optString("title","Notifikasi"),13,0xFF083B73,true));c.addView(text(x.optString("message",""),11,0xFF142A3B,false),top(-2,5));c.addView(text(dateLabel(x.optString("createdAt")),9,0xFF67798A,false),top(dp(20),5));String url=first(x.optString("attachmentUrl"),x.optString("actionUrl"),x.optString("url"),x.optString("imageUrl"));if(!url.isEmpty()){Button o=button(x.optString("attachmentName").isEmpty()?"Buka Detail":"Buka Lampiran",false);o.setOnClickListener(v->openExternal(url));c.addView(o,top(dp(48),7));}add(c,7);}add(backHomeButton(),10);}

    /**
     * The school name comes from student.school.name, otherwise from context.user.schoolName,
     * otherwise "-". Logout goes through a confirmation dialog before logout runs.
     */
    private void showProfile(){atDashboard=false;setBottomBar(bkBottomNavigation("profile"));currentRenderer=this::showProfile;clearContent();add(sectionHead("Profil Saya","Akun Portal Siswa BK yang aktif di perangkat ini."),0);LinearLayout hero=tintedCard(0xFFEAF8FA,0xFFC9E8EB);LinearLayout top=row(12);top.setGravity(Gravity.CENTER_VERTICAL);PortalRoleIconView avatar=new PortalRoleIconView(this);avatar.setRole(6);avatar.setAccentColor(TEAL);top.addView(avatar,new LinearLayout.LayoutParams(dp(78),dp(78)));LinearLayout d=column(3);d.addView(text(student.optString("name","Siswa"),20,0xFF083B73,true));d.addView(text("NIS "+student.optString("nis","-")+" • Kelas "+student.optString("kelas","-"),11,0xFF67798A,true));TextView activeBadge=badge("SESI AKTIF",0xFF159D66);LinearLayout.LayoutParams activeLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);activeLp.topMargin=dp(6);d.addView(activeBadge,activeLp);top.addView(d,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));hero.addView(top);add(hero,10);JSONObject school=student.optJSONObject("school");String schoolName=school==null? (context.optJSONObject("user")==null?"-":context.optJSONObject("user").optString("schoolName","-")):school.optString("name","-");LinearLayout info=card();info.addView(text("Informasi Akun",13,0xFF083B73,true));info.addView(profileRow("Nama",student.optString("name","-")),top(-2,9));info.addView(profileRow("NIS",student.optString("nis","-")),top(-2,7));info.addView(profileRow("Kelas",student.optString("kelas","-")),top(-2,7));info.addView(profileRow("Sekolah",schoolName),top(-2,7));add(info,8);LinearLayout sync=tintedCard(0xFFF2FAF7,0xFFD7EEE4);sync.addView(text("● Sinkron dengan Portal Pendidikan",12,0xFF159D66,true));sync.addView(caption("Jadwal konseling, kartu BK, notifikasi, materi, asesmen, dan AKPD diambil dari server terbaru."));Button refresh=button("Sinkronkan profil & data sekarang",true);refresh.setBackground(round(TEAL,TEAL,15));refresh.setOnClickListener(v->refresh(this::showProfile));sync.addView(refresh,top(dp(52),10));add(sync,8);LinearLayout app=card();app.addView(text("Aplikasi & Keamanan",13,0xFF083B73,true));app.addView(profileRow("Portal aktif","Portal Siswa BK"),top(-2,9));app.addView(profileRow("Versi aplikasi","1.11.42-debug (91)"),top(-2,7));app.addView(profileRow("Status login","Tetap masuk sampai logout manual"),top(-2,7));add(app,8);Button logout=button("Keluar dari Portal Siswa BK",true);logout.setBackground(round(0xFFD44949,0xFFD44949,15));logout.setTextColor(Color.WHITE);logout.setOnClickListener(v->confirm("Keluar dari Portal Siswa BK?","Kamu akan kembali ke pilihan portal dan perlu login lagi untuk membuka Portal Siswa BK.",this::logout));add(logout,12);add(backHomeButton(),8);}

    /**
     * Manual sync with the same session action as boot. A "sesi" error signs out to the login
     * screen; other errors only toast and leave the current screen.
     */
    private void refresh(Runnable after){loading(true);call("session",new JSONObject(),new PortalHttpClient.JsonCallback(){public void onSuccess(JSONObject d){loading(false);acceptContext(d);toast("Data BK terbaru dimuat.");after.run();}public void onError(String m){loading(false); if(m.toLowerCase(Locale.ROOT).contains("sesi")){clearToken();showLogin(m);}else toast(m);}});}

    /**
     * finishLogout runs on both outcomes, so the local session is cleared even when the server
     * call fails or the device is offline.
     */
    private void logout(){loading(true);call("logout",new JSONObject(),new PortalHttpClient.JsonCallback(){public void onSuccess(JSONObject d){finishLogout();}public void onError(String m){finishLogout();}});}
    /**
     * Clears the local session, then closes the activity rather than showing the login screen.
     */
    private void finishLogout() {
        loading(false);
        clearToken();
        finish();
    }

    /**
     * Stops polling, deletes the stored token, and releases the active-portal mark only if it
     * still belongs to this portal.
     */
    private void clearToken(){token="";syncHandler.removeCallbacks(syncTick);prefs.edit().remove(KEY_TOKEN).apply();PortalSessionCoordinator.clearActivePortalIf(this,"bk_student");api.clearSession();}

    /**
     * The selected key highlights one of four items; only home, schedule, activity and profile are
     * used, and any other key leaves all items inactive.
     */
    private View bkBottomNavigation(String selected){
        LinearLayout nav=row(0);
        nav.setGravity(Gravity.CENTER);
        nav.setPadding(dp(8),dp(6),dp(8),dp(8));
        nav.setBackground(round(0xFFFFFFFF,0xFFD4E1E7,16));
        nav.addView(bkNavItem("Beranda",0,"home",selected,this::showDashboard),new LinearLayout.LayoutParams(0,dp(58),1));
        nav.addView(bkNavItem("Jadwal",1,"schedule",selected,this::showSchedules),new LinearLayout.LayoutParams(0,dp(58),1));
        nav.addView(bkNavItem("Notifikasi",2,"activity",selected,this::showNotifications),new LinearLayout.LayoutParams(0,dp(58),1));
        nav.addView(bkNavItem("Profil",3,"profile",selected,this::showProfile),new LinearLayout.LayoutParams(0,dp(58),1));
        return nav;
    }

    /**
     * The type index (0–3) picks the NavIconView icon; an active item gets a tinted background,
     * teal label and bold text.
     */
    private View bkNavItem(String label,int type,String key,String selected,Runnable action){
        boolean active=key.equals(selected);
        LinearLayout cell=column(1);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(dp(5),dp(3),dp(5),dp(3));
        cell.setBackground(ripple(round(active?0xFFEAF7F8:0x00000000,active?0xFFC9E5E7:0x00000000,13),0x1F078F9D));
        NavIconView icon=new NavIconView(this);
        icon.setType(type);
        icon.setActive(active);
        cell.addView(icon,new LinearLayout.LayoutParams(dp(28),dp(28)));
        TextView text=text(label,9,active?TEAL_DARK:0xFF67798A,active);
        text.setGravity(Gravity.CENTER);
        cell.addView(text);
        cell.setOnClickListener(v->action.run());
        cell.setContentDescription(label);
        return cell;
    }

    private View sectionHead(String title,String subtitle){LinearLayout h=column(3);View accent=new View(this);accent.setBackground(round(TEAL,TEAL,999));LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(dp(36),dp(4));ap.bottomMargin=dp(5);h.addView(accent,ap);h.addView(text(title,20,0xFF083B73,true));TextView t=caption(subtitle);t.setLineSpacing(0,1.12f);h.addView(t);return h;}
    /**
     * Placeholder card with a fixed icon type, used whenever a list in the context is missing or
     * empty.
     */
    private View empty(String title,String subtitle){LinearLayout box=tintedCard(0xFFF8FAFC,0xFFD7E2EA);box.setGravity(Gravity.CENTER);box.setPadding(dp(18),dp(18),dp(18),dp(18));ClayIconView icon=new ClayIconView(this);icon.setType(4);icon.setSurfaceVisible(false);icon.setBackgroundColor(Color.TRANSPARENT);LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(dp(52),dp(52));ip.gravity=Gravity.CENTER_HORIZONTAL;box.addView(icon,ip);TextView h=text(title,15,0xFF083B73,true);h.setGravity(Gravity.CENTER);box.addView(h,top(-2,4));TextView s=caption(subtitle);s.setGravity(Gravity.CENTER);box.addView(s,top(-2,3));return box;}
    private TextView fieldLabel(String value){return text(value,10,0xFF67798A,true);}
    /**
     * Uses the dropdown item layout for both the closed spinner and its list.
     */
    private Spinner spinner(List<String> values){Spinner s=new Spinner(this);ArrayAdapter<String> a=new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,values);s.setAdapter(a);s.setBackground(round(0xFFFFFFFF,0xFFD7E2EA,12));s.setPadding(dp(8),0,dp(8),0);return s;}
    private List<String> list(String... values){List<String> out=new ArrayList<>();for(String v:values)out.add(v);return out;}
    private Button backHomeButton(){Button b=button("Kembali ke Beranda BK",false);b.setOnClickListener(v->showDashboard());return b;}
    private View profileRow(String label,String value){LinearLayout r=row(8);r.setGravity(Gravity.CENTER_VERTICAL);r.addView(text(label,10,0xFF67798A,true),new LinearLayout.LayoutParams(dp(88),ViewGroup.LayoutParams.WRAP_CONTENT));TextView v=text(value,12,0xFF142A3B,true);v.setGravity(Gravity.END);r.addView(v,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));return r;}
    /**
     * Returns the first submission whose assessmentId equals the given id, or null when the array
     * is null or has no match.
     */
    private JSONObject findSubmission(JSONArray rows,String id){for(int i=0;rows!=null&&i<rows.length();i++){JSONObject x=rows.optJSONObject(i);if(x!=null&&id.equals(x.optString("assessmentId")))return x;}return null;}
    /**
     * Counts notifications whose isRead is false or missing, since optBoolean returns false for
     * absent keys.
     */
    private int unreadCount(){int n=0;JSONArray rows=context.optJSONArray("notifications");for(int i=0;rows!=null&&i<rows.length();i++){JSONObject x=rows.optJSONObject(i);if(x!=null&&!x.optBoolean("isRead"))n++;}return n;}
    /**
     * Picks the appointment with the greatest createdAt by plain string order, which matches time
     * order only for fixed-width timestamps; entries with an empty createdAt never win, and the
     * method returns null when none qualifies.
     */
    private JSONObject latestAppointment(){JSONArray rows=context.optJSONArray("appointments");if(rows==null||rows.length()==0)return null;JSONObject best=null;String max="";for(int i=0;i<rows.length();i++){JSONObject x=rows.optJSONObject(i);if(x!=null&&x.optString("createdAt").compareTo(max)>0){max=x.optString("createdAt");best=x;}}return best;}
    /**
     * Keeps only appointments with status exactly "Disetujui" and builds a key date + "T" + time.
     * Keys before today + "T00:00" are dropped, so earlier times today still count. The smallest
     * remaining key wins: on one day "…T09:00" beats "…T13:00".
     */
    private JSONObject nextApprovedAppointment(){JSONArray rows=context.optJSONArray("appointments");String today=new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date());JSONObject best=null;String key="";for(int i=0;rows!=null&&i<rows.length();i++){JSONObject x=rows.optJSONObject(i);if(x==null||!"Disetujui".equals(x.optString("status")))continue;String k=x.optString("date")+"T"+x.optString("time");if(k.compareTo(today+"T00:00")>=0&&(best==null||k.compareTo(key)<0)){best=x;key=k;}}return best;}
    /**
     * Maps the approved status to green and rejected to red; every other status, including an
     * empty one, is amber.
     */
    private int statusColor(String status){return "Disetujui".equals(status)?0xFF159D66:"Ditolak".equals(status)?0xFFD44949:0xFFB7791F;}
    /**
     * Returns the first argument that is not null or blank, trimmed, or an empty string when every
     * argument is blank.
     */
    private String first(String... values){for(String v:values)if(v!=null&&!v.trim().isEmpty())return v.trim();return "";}
    /**
     * Locale.US keeps ASCII digits, so the default date matches the yyyy-MM-dd format that
     * pickDate writes.
     */
    private String todayPlus(int days){Calendar c=Calendar.getInstance();c.add(Calendar.DATE,days);return new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(c.getTime());}
    /**
     * Turns "T" into a space, parses the first 19 characters as yyyy-MM-dd HH:mm:ss and reformats
     * them in Indonesian; any parse failure returns the raw text unchanged, and null or empty
     * input shows "-".
     */
    private String dateLabel(String raw){if(raw==null||raw.isEmpty())return "-";try{String s=raw.replace('T',' ');SimpleDateFormat in=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);Date d=in.parse(s.length()>=19?s.substring(0,19):s);return new SimpleDateFormat("dd MMM yyyy • HH:mm",new Locale("id","ID")).format(d);}catch(Exception e){return raw;}}
    /**
     * DatePickerDialog months start at zero, so m + 1 is written; January arrives as 0 and is
     * stored as "01".
     */
    private void pickDate(EditText target){Calendar c=Calendar.getInstance();new DatePickerDialog(this,(view,y,m,d)->target.setText(String.format(Locale.US,"%04d-%02d-%02d",y,m+1,d)),c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DATE)).show();}
    /**
     * Opens only http and https links in an external viewer; other schemes, and any exception
     * while parsing or starting, show a toast.
     */
    private void openExternal(String url){try{Uri uri=Uri.parse(url);String s=uri.getScheme();if(!"https".equalsIgnoreCase(s)&&!"http".equalsIgnoreCase(s)){toast("Tautan tidak valid.");return;}startActivity(new Intent(Intent.ACTION_VIEW,uri));}catch(Exception e){toast("Tautan belum dapat dibuka.");}}
    /**
     * Collapses each run of characters outside letters, digits, dot, underscore and hyphen into
     * one hyphen; "A/B 12" becomes "A-B-12", and null or empty input becomes "siswa".
     */
    private String safeName(String value){if(value==null)value="siswa";value=value.replaceAll("[^A-Za-z0-9._-]+","-");return value.isEmpty()?"siswa":value;}

    /**
     * The view must already be measured, because the bitmap takes its width and height; a zero
     * size means layout has not run yet.
     */
    private void saveViewPng(View view,String fileName){
        if(view==null||view.getWidth()<=0||view.getHeight()<=0){ toast("Kartu belum siap disimpan. Coba lagi sesaat."); return; }
        // Draws the view into an ARGB bitmap, encodes it as PNG and passes the bytes to saveBytes;
        // the bitmap is recycled only after saving succeeds.
        try{Bitmap bitmap=Bitmap.createBitmap(view.getWidth(),view.getHeight(),Bitmap.Config.ARGB_8888);Canvas canvas=new Canvas(bitmap);view.draw(canvas);ByteArrayOutputStream out=new ByteArrayOutputStream();bitmap.compress(Bitmap.CompressFormat.PNG,100,out);saveBytes(out.toByteArray(),"image/png",fileName);bitmap.recycle();}catch(Exception e){toast("Kartu belum dapat disimpan: " + e.getMessage());}
    }

    /**
     * While logged in, back from any sub-screen or form returns to the dashboard; only from the
     * dashboard or the login screen does the default back action run.
     */
    @Override public void onBackPressed(){ if(!TextUtils.isEmpty(token) && !atDashboard){ showDashboard(); return; } super.onBackPressed(); }

    /**
     * Each tick makes one session request and schedules the next tick only after the reply, so at
     * most one request is in flight. A success merges the data and re-runs the current renderer. A
     * "sesi" error signs out and ends the loop, and any other error just retries after 30 seconds.
     */
    private final Runnable syncTick = new Runnable(){ public void run(){ if(TextUtils.isEmpty(token)||isFinishing())return; call("session",new JSONObject(),new PortalHttpClient.JsonCallback(){ public void onSuccess(JSONObject data){ acceptContext(data); if(currentRenderer!=null&&!isFinishing())currentRenderer.run(); syncHandler.postDelayed(syncTick,30000);} public void onError(String message){ if(message!=null&&message.toLowerCase(Locale.ROOT).contains("sesi")){clearToken();showLogin(message);}else syncHandler.postDelayed(syncTick,30000);} }); } };
    /**
     * Removing pending callbacks first keeps a single loop when the activity resumes repeatedly.
     */
    @Override protected void onResume(){super.onResume();syncHandler.removeCallbacks(syncTick);if(!TextUtils.isEmpty(token))syncHandler.postDelayed(syncTick,30000);}
    /**
     * Polling stops while the activity is not in the foreground; onResume restarts it.
     */
    @Override protected void onPause(){syncHandler.removeCallbacks(syncTick);super.onPause();}
}
