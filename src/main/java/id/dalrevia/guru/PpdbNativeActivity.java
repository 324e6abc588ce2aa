/*
 * Drives the admission (PPDB) portal as a native screen over a JSON API reached through
 * PortalHttpClient. Startup either resumes a saved role or shows a public school directory.
 * openRole asks the server who is signed in, keeps the reply in authState and csrf, and then shows
 * the student home, the school home or a login form. Login methods get an ID token from
 * FirebaseAuthClient and post it to the server, then call openRole again. The logged-in write
 * requests send csrf, and file pickers return through onActivityResult, which routes each picked
 * URI by request code.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single activity holding every PPDB screen: a public directory, a student portal with a
 * draft-backed application form, and a school admin portal. Each screen clears the shared content
 * area and rebuilds it from server JSON. Static on* methods are entry points for the separate
 * listener classes, which receive the activity instance explicitly.
 */
public final class PpdbNativeActivity extends NativePortalActivityBase {
    /**
     * Distinct request codes let onActivityResult tell the Google sign-in result apart from the
     * three file pickers: applicant document, agreement letter and school logo.
     */
    private static final int REQ_GOOGLE = 9021, REQ_DOC = 9022, REQ_AGREEMENT = 9023, REQ_SCHOOL_LOGO = 9024;
    private PortalHttpClient api;
    private GoogleSignInClient google;
    /**
     * loginRole is "student" or any other value, which every branch treats as the school role.
     * csrf is replaced from each auth response and cleared on logout.
     */
    private String loginRole = "student", csrf = "";
    /**
     * authState is the last auth reply (profile, google, state, request, closure). publicState is
     * the public summary. studentDraft is the last loaded or saved form and is what
     * renderApplicationForm restores from.
     */
    private JSONObject authState = new JSONObject(), publicState = new JSONObject(), studentDraft = new JSONObject();
    /**
     * Shared by the public directory and the application form; loadSchools and openApplicationForm
     * both overwrite it, and a missing array becomes an empty one.
     */
    private JSONArray schools = new JSONArray();
    /**
     * Set in documentPickerMenu just before the picker opens and read again in uploadDraftFile
     * once the result arrives, so the upload is stored under the slot the user tapped.
     */
    private String pendingDocField = "", pendingDocLabel = "";
    /**
     * Keyed by slot name such as "doc_1". Having a key is the only test used for "uploaded", both
     * for the check marks and for the submit check.
     */
    private final LinkedHashMap<String, JSONObject> uploadedDocs = new LinkedHashMap<>();
    /**
     * These views are rebuilt by each renderPublicHome or loadSchoolApplications call and stay
     * null until then, which is why the methods that use them test for null first.
     */
    private android.widget.EditText schoolSearch;
    private Spinner schoolLevelFilter, schoolCityFilter;
    private LinearLayout schoolDirectory, applicantDirectory;

    /**
     * The role saved in preferences is read first, because the branch below may reopen that role
     * straight away.
     */
    @Override protected void onCreate(Bundle state) {
        // buildShell must run before anything else adds views, since later steps call clearContent
        // and add on the shell it creates.
        super.onCreate(state); buildShell("PPDB / SPMB", "Penerimaan murid baru • native & sinkron dengan website");
        api = new PortalHttpClient(this, "ppdb", "https://ppdb.sekolahkita.example");
        // An ID token is requested because onActivityResult rejects a Google account whose token
        // is empty. Email and profile are requested as well.
        GoogleSignInOptions opts = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail().requestProfile().build();
        google = GoogleSignIn.getClient(this, opts);
        // The last_role preference is written only after a successful authenticated openRole, so
        // it defaults to "student" on a first run.
        loginRole = getSharedPreferences("dalrevia_ppdb_native", MODE_PRIVATE).getString("last_role", "student");
        // The saved role is reopened only when the coordinator reports "ppdb" as the active portal
        // and a PPDB session exists. In every other case the public home loads.
        if ("ppdb".equals(PortalSessionCoordinator.activePortal(this)) && PortalSessionCoordinator.hasPpdbSession(this)) openRole(loginRole);
        else loadPublicHome();
    }

    /* ===== public directory ===== */
    private void loadPublicHome() {
        // The screen is cleared before the request, so only the spinner shows while public.php
        // loads.
        clearContent(); loading(true);
        // publicState is stored before rendering. loadSchools(false) runs after renderPublicHome
        // so the directory container and filter spinners already exist when cards and cities are
        // filled in. On error, the retry card calls this method again.
        api.getJson("/api/public.php", new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject v){publicState=v;loading(false);renderPublicHome();loadSchools(false);}@Override public void onError(String m){loading(false);errorCard("PPDB belum dapat dimuat",m,()->loadPublicHome());}});
    }
    /**
     * A missing settings object becomes empty, so registrationOpen defaults to true and the
     * academic year falls back to the literal default.
     */
    private void renderPublicHome(){clearContent();JSONObject settings=publicState.optJSONObject("settings");if(settings==null)settings=new JSONObject();LinearLayout hero=tintedCard(0xfff1f7ff,0xffd2e4f5);hero.addView(text("PPDB / SPMB SEKOLAHKITA",21f,0xff083b73,true));hero.addView(caption((settings.optBoolean("registrationOpen",true)?"Pendaftaran sedang dibuka":"Pendaftaran sedang ditutup")+" • Tahun Ajaran "+settings.optString("academicYear","2026/2027")),top(-2,3));add(hero,0);
        // The four menu tiles take positions 0 to 3, so they fill the first row of the four-column
        // grid. Missing stats display as 0 through optInt.
        JSONObject stats=publicState.optJSONObject("stats");if(stats==null)stats=new JSONObject();LinearLayout strow=row(6);strow.addView(statCard("Sekolah",String.valueOf(stats.optInt("schools"))),new LinearLayout.LayoutParams(0,dp(82),1));strow.addView(statCard("Pendaftar",String.valueOf(stats.optInt("applications"))),new LinearLayout.LayoutParams(0,dp(82),1));add(strow,10);add(text("Menu PPDB",17f,0xff083b73,true),16);GridLayout nav=ppdbMenuGrid();nav.addView(ppdbMenuTile(14,"Calon Siswa",0,()->openRole("student")));nav.addView(ppdbMenuTile(4,"Admin Sekolah",1,()->openRole("school")));nav.addView(ppdbMenuTile(5,"Cek Status",2,this::trackDialog));nav.addView(ppdbMenuTile(3,"Daftar Sekolah",3,()->loadSchools(true)));add(nav,6);
        // At most three announcement titles are listed; with five announcements only the first
        // three appear.
        JSONArray ann=publicState.optJSONArray("announcements");if(ann!=null&&ann.length()>0){LinearLayout box=tintedCard(0xfffffaed,0xfff0dfb6);box.addView(text("Pengumuman",12f,0xffb7791f,true));for(int i=0;i<Math.min(3,ann.length());i++){JSONObject a=ann.optJSONObject(i);box.addView(text("• "+a.optString("title"),11f,0xff142a3b,true),top(-2,4));}add(box,10);}
        // The filter views are created again on every render and the fields are reassigned, so
        // renderSchoolCards always reads the views on screen. The city spinner starts with only
        // "Semua wilayah" until configureSchoolCityFilter fills it.
        add(text("Sekolah terverifikasi",17f,0xff083b73,true),16);LinearLayout filters=card();schoolSearch=input("Cari nama sekolah, NPSN, atau wilayah");schoolLevelFilter=spinner(new String[]{"Semua jenjang","TK","SD","SMP","SMA","SMK"});schoolCityFilter=spinner(new String[]{"Semua wilayah"});filters.addView(schoolSearch,wrap());filters.addView(schoolLevelFilter,top(dp(48),6));filters.addView(schoolCityFilter,top(dp(48),6));Button find=button("Cari Sekolah",true);find.setOnClickListener(v->renderSchoolCards());filters.addView(find,top(dp(50),7));schoolSearch.setOnEditorActionListener((tv,a,e)->{renderSchoolCards();return true;});add(filters,7);schoolDirectory=column(6);add(schoolDirectory,5);
    }
    /**
     * Builds a centred tile with the value in large type over a small label, used by the public,
     * student and school summaries.
     */
    private LinearLayout statCard(String label,String value){LinearLayout c=tintedCard(0xfff2f8ff,0xffd1e3f1);c.setGravity(Gravity.CENTER);TextView v=text(value,22f,0xff083b73,true);v.setGravity(Gravity.CENTER);TextView l=text(label,9f,0xff67798a,true);l.setGravity(Gravity.CENTER);c.addView(v);c.addView(l);return c;}
    /**
     * Four columns with bound alignment; tiles set their own margins, so the default margins are
     * turned off.
     */
    private GridLayout ppdbMenuGrid(){GridLayout g=new GridLayout(this);g.setColumnCount(4);g.setUseDefaultMargins(false);g.setAlignmentMode(GridLayout.ALIGN_BOUNDS);return g;}
    /**
     * Builds one menu tile and places it in a grid cell derived from position.
     */
    private View ppdbMenuTile(int iconType,String title,int position,Runnable action){
        LinearLayout item=column(0);item.setGravity(Gravity.CENTER_HORIZONTAL);item.setPadding(dp(4),dp(9),dp(4),dp(8));item.setBackground(ripple(round(0xffffffff,0xffd7e2ea,17),0x160a84ff));
        ClayIconView icon=new ClayIconView(this);icon.setType(iconType);item.addView(icon,new LinearLayout.LayoutParams(dp(54),dp(54)));
        TextView label=text(title,10f,0xff083b73,true);label.setGravity(Gravity.CENTER);label.setMaxLines(2);item.addView(label,top(-2,4));item.setOnClickListener(v->action.run());item.setContentDescription(title);
        // The row is position/4 and the column is position%4 with weight 1, and width 0 lets the
        // weights share the width equally. For example, position 5 lands in row 1, column 1.
        GridLayout.LayoutParams lp=new GridLayout.LayoutParams(GridLayout.spec(position/4),GridLayout.spec(position%4,1,1f));lp.width=0;lp.height=dp(106);lp.setMargins(dp(3),dp(3),dp(3),dp(3));item.setLayoutParams(lp);return item;
    }
    /**
     * When the flag is true, the whole public home is rendered again first, which also resets the
     * filters, before the city list and cards are rebuilt. A missing "schools" array is treated as
     * empty.
     */
    private void loadSchools(boolean scroll){loading(true);api.getJson("/api/schools.php",new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject v){loading(false);schools=v.optJSONArray("schools")==null?new JSONArray():v.optJSONArray("schools");if(scroll)renderPublicHome();configureSchoolCityFilter();renderSchoolCards();}@Override public void onError(String m){loading(false);toast(m);}});}
    /**
     * A TreeSet removes duplicates and sorts the trimmed cities, and blank cities are skipped. For
     * example, "Bekasi", " Bandung " and "Bandung" give the options Semua wilayah, Bandung,
     * Bekasi.
     */
    private void configureSchoolCityFilter(){if(schoolCityFilter==null)return;TreeSet<String> cities=new TreeSet<>();for(int i=0;i<schools.length();i++){JSONObject x=schools.optJSONObject(i);if(x!=null&&!x.optString("city").trim().isEmpty())cities.add(x.optString("city").trim());}List<String> list=new java.util.ArrayList<>();list.add("Semua wilayah");list.addAll(cities);schoolCityFilter.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,list));}
    /**
     * A school is shown only if it passes all three filters. A placeholder or empty level or city
     * means no filter. The query is lowercased with Locale.ROOT and matched as a substring of
     * name, NPSN, city, district and address. At most 50 cards are built, and an empty-result card
     * appears when none match.
     */
    private void renderSchoolCards(){if(schoolDirectory==null)return;schoolDirectory.removeAllViews();String q=schoolSearch==null?"":schoolSearch.getText().toString().trim().toLowerCase(Locale.ROOT),level=schoolLevelFilter==null?"":String.valueOf(schoolLevelFilter.getSelectedItem()),city=schoolCityFilter==null?"":String.valueOf(schoolCityFilter.getSelectedItem());int shown=0;for(int i=0;i<schools.length()&&shown<50;i++){JSONObject s=schools.optJSONObject(i);if(s==null)continue;if(!"Semua jenjang".equals(level)&&!level.isEmpty()&&!level.equals(s.optString("level")))continue;if(!"Semua wilayah".equals(city)&&!city.isEmpty()&&!city.equals(s.optString("city")))continue;String hay=(s.optString("name")+" "+s.optString("npsn")+" "+s.optString("city")+" "+s.optString("district")+" "+s.optString("address")).toLowerCase(Locale.ROOT);if(!q.isEmpty()&&!hay.contains(q))continue;LinearLayout c=card();LinearLayout h=row(5);h.addView(badge(s.optString("level"),0xff0a84ff));TextView loc=text(s.optString("city"),9f,0xff67798a,true);LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);cp.leftMargin=dp(7);h.addView(loc,cp);c.addView(h);c.addView(text(s.optString("name"),15f,0xff083b73,true),top(-2,5));c.addView(caption("NPSN "+s.optString("npsn")+" • Akreditasi "+s.optString("accreditation","-")+" • Daya tampung "+s.optInt("capacity")));Button detail=button("Lihat Detail Sekolah",false);detail.setOnClickListener(v->schoolDetail(s.optInt("id")));c.addView(detail,top(dp(50),7));schoolDirectory.addView(c,top(-2,6));shown++;}if(shown==0){LinearLayout empty=card();empty.addView(text("Sekolah belum ditemukan",15f,0xff083b73,true));empty.addView(caption("Coba ubah kata kunci, jenjang, atau wilayah."));schoolDirectory.addView(empty,top(-2,4));}}
    /**
     * The fee uses Locale.US grouping with no decimals, so 150000 displays as "150,000".
     * Underscores in pathway names become spaces. The positive button switches to the student role
     * and runs the same auth check as the menu.
     */
    private void schoolDetail(int id){loading(true);api.getJson("/api/schools.php?id="+id,new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject v){loading(false);JSONObject s=v.optJSONObject("school");if(s==null){toast("Sekolah tidak ditemukan.");return;}LinearLayout box=column(6);box.setPadding(dp(18),dp(5),dp(18),0);box.addView(text(s.optString("name"),17f,0xff083b73,true));box.addView(caption("NPSN "+s.optString("npsn")+" • "+s.optString("level")+" • "+s.optString("city")));String info="Alamat: "+s.optString("address")+"\nKontak: "+s.optString("phone","-")+"\nAkreditasi: "+s.optString("accreditation","-")+"\nDaya tampung: "+s.optInt("capacity")+" kursi\nBiaya pendaftaran: Rp"+String.format(Locale.US,"%,.0f",s.optDouble("registration_fee",0));box.addView(text(info,11f,0xff142a3b,false));JSONArray quotas=s.optJSONArray("quotas");if(quotas!=null&&quotas.length()>0){box.addView(text("Kuota Jalur",13f,0xff083b73,true),top(-2,8));for(int i=0;i<quotas.length();i++){JSONObject q=quotas.optJSONObject(i);if(q!=null)box.addView(caption("• "+q.optString("pathway").replace('_',' ')+" — "+q.optInt("quota_count")+" kursi / "+q.optDouble("quota_percent")+"%"),top(-2,2));}}JSONArray methods=s.optJSONArray("payment_methods");if(methods!=null&&methods.length()>0){box.addView(text("Metode Pembayaran",13f,0xff083b73,true),top(-2,8));for(int i=0;i<methods.length();i++){JSONObject m=methods.optJSONObject(i);if(m!=null)box.addView(caption("• "+m.optString("method_name")+" — "+m.optString("provider_name")+" "+m.optString("account_number")),top(-2,2));}}new AlertDialog.Builder(PpdbNativeActivity.this).setTitle("Sekolah Terverifikasi").setView(box).setNegativeButton("Tutup",null).setPositiveButton("Daftar ke Sekolah Ini",(d,w)->{loginRole="student";openRole("student");}).show();}@Override public void onError(String m){loading(false);toast(m);}});}
    /**
     * The field is set to all caps only for display; track normalises the text again before
     * sending it.
     */
    private void trackDialog(){android.widget.EditText reg=input("Nomor pendaftaran");reg.setAllCaps(true);new AlertDialog.Builder(this).setTitle("Cek status pendaftaran").setView(reg).setNegativeButton("Batal",null).setPositiveButton("Cek",(d,w)->track(reg.getText().toString())).show();}
    /**
     * The registration number is trimmed and uppercased with Locale.ROOT before posting. A
     * JSONException from building the body is caught and shown as a toast after the spinner stops.
     */
    private void track(String reg){try{loading(true);api.postJson("/api/track.php",new JSONObject().put("registration_no",reg.trim().toUpperCase(Locale.ROOT)),new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject v){loading(false);showApplicationDialog(v.optJSONObject("application"),true);}@Override public void onError(String m){loading(false);toast(m);}});}catch(Exception e){loading(false);toast(e.getMessage());}}

    /* ===== role shells ===== */
    private void openRole(String role){loginRole=role;String endpoint="student".equals(role)?"/api/student/auth.php?action=me":"/api/school/auth.php?action=me";loading(true);api.getJson(endpoint,new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject v){loading(false);authState=v;csrf=v.optString("csrf");if(v.optBoolean("authenticated",false)){getSharedPreferences("dalrevia_ppdb_native",MODE_PRIVATE).edit().putString("last_role",role).apply();PortalSessionCoordinator.setActivePortal(PpdbNativeActivity.this,"ppdb");renderRoleHome();}else{PortalSessionCoordinator.clearActivePortalIf(PpdbNativeActivity.this,"ppdb");showLogin(role);}}@Override public void onError(String m){loading(false);PortalSessionCoordinator.clearActivePortalIf(PpdbNativeActivity.this,"ppdb");showLogin(role);}});}
    /**
     * All three sign-in routes (email, Google and new account) receive the role, so the matching
     * student or school auth endpoint is used afterwards.
     */
    private void showLogin(String role){clearContent();add(heading("student".equals(role)?"Portal Calon Siswa":"Portal Admin Sekolah"),0);add(caption("Login native memakai Firebase Authentication dan sesi server PPDB yang sama dengan website."),2);LinearLayout c=card();android.widget.EditText email=input("Email");email.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);android.widget.EditText pass=input("Password");pass.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);c.addView(email,wrap());c.addView(pass,top(dp(46),7));Button login=button("Masuk",true);login.setOnClickListener(v->emailLogin(role,email.getText().toString(),pass.getText().toString()));c.addView(login,top(dp(50),8));Button googleBtn=button("Lanjutkan dengan Google",false);googleBtn.setOnClickListener(v->startGoogle(role));c.addView(googleBtn,top(dp(50),6));Button register=button("Buat akun baru",false);register.setOnClickListener(v->registerDialog(role));c.addView(register,top(dp(50),6));Button reset=button("Lupa password",false);reset.setOnClickListener(v->passwordResetDialog());c.addView(reset,top(dp(50),5));add(c,10);Button back=button("← Kembali ke PPDB",false);back.setOnClickListener(v->loadPublicHome());add(back,7);}
    /**
     * The spinner stays on after Firebase succeeds; finishFirebaseLogin is the method that turns
     * it off once the server replies.
     */
    private void emailLogin(String role,String email,String password){loading(true);FirebaseAuthClient.signIn(email.trim(),password,new FirebaseAuthClient.Callback(){@Override public void onSuccess(JSONObject v){finishFirebaseLogin(role,v.optString("idToken"));}@Override public void onError(String m){loading(false);toast(m);}});}
    /**
     * loginRole is stored because onActivityResult reads it later. Signing out of the Google
     * client first clears the cached account, so the sign-in intent presents account selection
     * instead of silently reusing the last account.
     */
    private void startGoogle(String role){loginRole=role;google.signOut().addOnCompleteListener(t->startActivityForResult(google.getSignInIntent(),REQ_GOOGLE));}
    /**
     * The Firebase ID token is exchanged for a server session at the role's auth endpoint. The
     * reply refreshes authState and csrf, and openRole then runs the "me" check again to choose
     * between the dashboard and the login form.
     */
    private void finishFirebaseLogin(String role,String idToken){try{JSONObject b=new JSONObject().put("action","firebase_login").put("id_token",idToken);String endpoint="student".equals(role)?"/api/student/auth.php":"/api/school/auth.php";api.postJson(endpoint,b,new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject v){loading(false);authState=v;csrf=v.optString("csrf");openRole(role);}@Override public void onError(String m){loading(false);toast(m);}});}catch(Exception e){loading(false);toast(e.getMessage());}}
    /**
     * The positive button gets a null listener here and its real handler is attached once the
     * dialog shows. Replacing the button's click handler keeps AlertDialog from dismissing on its
     * own, so a failed consent check or sign-up leaves the form open.
     */
    private void registerDialog(String role){LinearLayout b=column(6);b.setPadding(dp(16),dp(4),dp(16),0);android.widget.EditText name=input("Nama lengkap"),email=input("Email"),pass=input("Password minimal 6 karakter"),phone=input("No. HP/WhatsApp");pass.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);CheckBox consent=new CheckBox(this);consent.setText("Saya menyetujui penggunaan data untuk akun dan proses PPDB.");b.addView(name,wrap());b.addView(email,top(dp(46),6));b.addView(pass,top(dp(46),6));b.addView(phone,top(dp(46),6));b.addView(consent);AlertDialog d=new AlertDialog.Builder(this).setTitle("Buat akun "+("student".equals(role)?"Calon Siswa":"Admin Sekolah")).setView(b).setNegativeButton("Batal",null).setPositiveButton("Daftar",null).create();d.setOnShowListener(new PpdbNativeActivityRegisterShowListener(this,d,consent,email,pass,name,phone,role));d.show();}
    /**
     * Steps run in order: consent check, Firebase sign-up, server register_profile with the new
     * token, then a verification email. The dialog closes only after the profile is saved. If only
     * the verification email fails, it still closes, with a message that the account exists.
     */
    static void onRegisterDialogShown(PpdbNativeActivity a,AlertDialog d,CheckBox consent,android.widget.EditText email,android.widget.EditText pass,android.widget.EditText name,android.widget.EditText phone,String role,android.content.DialogInterface shown){d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{if(!consent.isChecked()){a.toast("Persetujuan wajib dicentang.");return;}a.loading(true);FirebaseAuthClient.signUp(email.getText().toString().trim(),pass.getText().toString(),new FirebaseAuthClient.Callback(){@Override public void onSuccess(JSONObject auth){String token=auth.optString("idToken");try{JSONObject p=new JSONObject().put("action","register_profile").put("id_token",token).put("name",name.getText().toString().trim()).put("phone",phone.getText().toString().trim()).put("consent",true);String endpoint="student".equals(role)?"/api/student/auth.php":"/api/school/auth.php";a.api.postJson(endpoint,p,new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject v){FirebaseAuthClient.sendEmailVerification(token,new FirebaseAuthClient.Callback(){@Override public void onSuccess(JSONObject s){a.loading(false);d.dismiss();a.toast("Registrasi berhasil. Verifikasi email lalu login.");}@Override public void onError(String m){a.loading(false);d.dismiss();a.toast("Akun dibuat. "+m);}});}@Override public void onError(String m){a.loading(false);a.toast(m);}});}catch(Exception e){a.loading(false);a.toast(e.getMessage());}}@Override public void onError(String m){a.loading(false);a.toast(m);}});});}
    /**
     * The trimmed email is handed straight to FirebaseAuthClient, and both results are shown as
     * toasts without leaving the current screen.
     */
    private void passwordResetDialog(){android.widget.EditText email=input("Email akun");new AlertDialog.Builder(this).setTitle("Reset password").setView(email).setNegativeButton("Batal",null).setPositiveButton("Kirim",(d,w)->FirebaseAuthClient.sendPasswordReset(email.getText().toString().trim(),new FirebaseAuthClient.Callback(){@Override public void onSuccess(JSONObject v){toast("Link reset password dikirim.");}@Override public void onError(String m){toast(m);}})).show();}
    private void renderRoleHome(){
        // Any role other than "student" renders the school view, which then branches on the
        // server-reported state.
        if("student".equals(loginRole)) renderStudentHome(); else renderSchoolState();
    }
    private void roleHeader(String title,String subtitle){
        // Every role screen starts from an empty content area, so callers add their sections after
        // this header.
        clearContent();
        LinearLayout h=tintedCard(0xfff1f7ff,0xffd2e4f5);h.setPadding(dp(16),dp(15),dp(16),dp(15));h.addView(text(title,20f,0xff083b73,true));
        // A null or blank subtitle is skipped, so no empty caption line appears.
        if(subtitle!=null&&!subtitle.trim().isEmpty())h.addView(caption(subtitle),top(-2,3));
        add(h,0);
    }
    /**
     * The header name prefers the profile name and falls back to the Google name when the profile
     * lacks one or is absent. The applications summary is then appended under the menu by a
     * separate request.
     */
    private void renderStudentHome(){JSONObject profile=authState.optJSONObject("profile"),g=authState.optJSONObject("google");String name=profile!=null?profile.optString("name",g==null?"":g.optString("name")):(g==null?"":g.optString("name"));roleHeader("Portal Calon Siswa",name);add(text("Akses cepat",16f,0xff083b73,true),12);GridLayout nav=ppdbMenuGrid();nav.addView(ppdbMenuTile(10,"Pendaftaran",0,this::loadStudentApplications));nav.addView(ppdbMenuTile(14,"Daftar Baru",1,this::openApplicationForm));nav.addView(ppdbMenuTile(12,"Hubungkan",2,this::linkApplicationDialog));nav.addView(ppdbMenuTile(4,"Akun",3,()->showStudentAccount(profile,g)));add(nav,5);loadStudentApplicationsInto();}
    /**
     * Re-rendering the whole home also reloads the application list, because renderStudentHome
     * ends by fetching it.
     */
    private void loadStudentApplications(){renderStudentHome();}
    /**
     * Appends below whatever is already on screen, so it relies on renderStudentHome having just
     * drawn the header and menu.
     */
    private void loadStudentApplicationsInto(){loading(true);api.getJson("/api/student/applications.php",new PortalHttpClient.JsonCallback(){
        @Override public void onSuccess(JSONObject v){
            loading(false);
            JSONObject m=v.optJSONObject("metrics");
            // Without a metrics object the summary rows are skipped entirely and the list follows
            // the menu.
            if(m!=null){
                add(text("Ringkasan",16f,0xff083b73,true),12);
                LinearLayout r=row(6);
                r.addView(statCard("Total",String.valueOf(m.optInt("total"))),new LinearLayout.LayoutParams(0,dp(78),1));
                r.addView(statCard("Dalam Proses",String.valueOf(m.optInt("in_process"))),new LinearLayout.LayoutParams(0,dp(78),1));
                add(r,5);
                r=row(6);
                r.addView(statCard("Perlu Tindakan",String.valueOf(m.optInt("need_action"))),new LinearLayout.LayoutParams(0,dp(78),1));
                r.addView(statCard("Lulus",String.valueOf(m.optInt("accepted"))),new LinearLayout.LayoutParams(0,dp(78),1));
                add(r,5);
                r=row(6);
                r.addView(statCard("Daftar Ulang",String.valueOf(m.optInt("completed"))),new LinearLayout.LayoutParams(0,dp(78),1));
                // An empty weighted spacer takes the second slot so the lone last card keeps half
                // the width, like the cards above it.
                View pad=new View(PpdbNativeActivity.this);
                r.addView(pad,new LinearLayout.LayoutParams(0,dp(78),1));
                add(r,5);
            }
            add(text("Pendaftaran saya",16f,0xff083b73,true),14);
            JSONArray a=v.optJSONArray("applications");
            // With no applications, a hint card is shown and the method returns before the list
            // loop.
            if(a==null||a.length()==0){
                LinearLayout e=card();
                e.addView(text("Belum ada pendaftaran",16f,0xff083b73,true));
                e.addView(caption("Tekan Daftar Baru untuk mengisi formulir PPDB."));
                add(e,8);
                return;
            }
            for(int i=0;i<a.length();i++){
                JSONObject app=a.optJSONObject(i);
                LinearLayout c=card();
                c.addView(text(app.optString("student_name"),15f,0xff083b73,true));
                c.addView(caption(app.optString("registration_no")+" • "+app.optString("school1_name")+" • "+app.optString("target_level")));
                c.addView(badge(app.optString("status"),statusColor(app.optString("status"))));
                Button d=button("Lihat perkembangan",false);
                // Only the numeric id is captured, so the detail dialog always shows the server's
                // current data.
                d.setOnClickListener(x->studentApplicationDetail(app.optInt("id")));
                c.addView(d,top(dp(50),7));
                add(c,6);
            }
        }
        @Override public void onError(String m){loading(false);toast(m);}
    });}
    /**
     * The email comes only from the Google object and the phone only from the profile, so either
     * line is omitted when its source is missing.
     */
    private void showStudentAccount(JSONObject profile,JSONObject g){roleHeader("Akun Calon Siswa","Profil & sesi PPDB");LinearLayout c=card();String name=profile==null?"":profile.optString("name"),email=g==null?"":g.optString("email"),phone=profile==null?"":profile.optString("phone");c.addView(text(name.isEmpty()?"Calon Siswa":name,17f,0xff083b73,true));if(!email.isEmpty())c.addView(caption(email),top(-2,3));if(!phone.isEmpty())c.addView(caption("WhatsApp • "+phone),top(-2,2));c.addView(caption("Status sinkron • Terhubung ke PPDB SEKOLAHKITA"),top(-2,5));add(c,8);Button back=button("Kembali ke Dashboard",false);back.setOnClickListener(v->openRole("student"));add(back,8);Button logout=button("Logout dari PPDB",false);logout.setOnClickListener(v->logoutRole("student"));add(logout,6);}
    /**
     * Opens the same dialog as public tracking, but through the student endpoint with the
     * application id.
     */
    private void studentApplicationDetail(int id){loading(true);api.getJson("/api/student/applications.php?id="+id,new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject v){loading(false);showApplicationDialog(v.optJSONObject("application"),false);}@Override public void onError(String m){loading(false);toast(m);}});}
    /**
     * The append helper drops blank values, so only filled fields show. The school name falls back
     * to school1_name. Payment and history sections appear only when present, and the
     * result-letter button appears only for the three final statuses.
     */
    private void showApplicationDialog(JSONObject a,boolean publicTrack){if(a==null)return;StringBuilder tx=new StringBuilder();append(tx,"Nomor",a.optString("registration_no"));append(tx,"Nama",a.optString("student_name"));append(tx,"Sekolah",a.optString("school_name",a.optString("school1_name")));append(tx,"Jenjang",a.optString("target_level"));append(tx,"Jalur",a.optString("pathway"));append(tx,"Status",a.optString("status"));JSONObject pay=a.optJSONObject("payment");if(pay!=null){append(tx,"Pembayaran",pay.optString("status"));append(tx,"Nominal","Rp"+String.format(Locale.US,"%,.0f",pay.optDouble("amount",0)));JSONArray methods=pay.optJSONArray("methods");if(methods!=null&&methods.length()>0){tx.append("Metode pembayaran:\n");for(int i=0;i<methods.length();i++){JSONObject m=methods.optJSONObject(i);tx.append("• ").append(m.optString("method_name")).append(" — ").append(m.optString("provider_name")).append(" ").append(m.optString("account_number")).append('\n');}}}JSONArray h=a.optJSONArray("history");if(h!=null&&h.length()>0){tx.append("\nRiwayat:\n");for(int i=0;i<h.length();i++){JSONObject x=h.optJSONObject(i);tx.append("• ").append(x.optString("new_status")).append(" — ").append(x.optString("created_at"));String note=x.optString("note");if(!note.isEmpty())tx.append("\n  ").append(note);tx.append('\n');}}LinearLayout box=column(6);box.setPadding(dp(16),dp(5),dp(16),0);box.addView(text(tx.toString(),11f,0xff142a3b,false));String status=a.optString("status");if(finalResultStatus(status)){Button letter=button("Unduh Surat Hasil PDF",true);letter.setOnClickListener(v->downloadResultLetter(a.optString("registration_no")));box.addView(letter,top(dp(50),8));}new AlertDialog.Builder(this).setTitle("Status Pendaftaran").setView(box).setPositiveButton("Tutup",null).show();}
    /**
     * Links an existing application to this account using its number and birth date; on success
     * the student home reloads to include it.
     */
    private void linkApplicationDialog(){LinearLayout b=column(6);b.setPadding(dp(15),dp(4),dp(15),0);android.widget.EditText no=input("Nomor pendaftaran"),birth=input("Tanggal lahir YYYY-MM-DD");b.addView(no,wrap());b.addView(birth,top(dp(46),6));new AlertDialog.Builder(this).setTitle("Hubungkan pendaftaran lama").setView(b).setNegativeButton("Batal",null).setPositiveButton("Hubungkan",(d,w)->{try{loading(true);api.postJson("/api/student/applications.php",new JSONObject().put("action","link_application").put("registration_no",no.getText().toString()).put("birth_date",birth.getText().toString()).put("csrf",csrf),new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject v){loading(false);toast(v.optString("message","Berhasil."));renderStudentHome();}@Override public void onError(String m){loading(false);toast(m);}});}catch(Exception e){loading(false);toast(e.getMessage());}}).show();}

    /* ===== student application form ===== */
    private void openApplicationForm(){
        // Schools are fetched first, then the draft, so the school spinners are built from a fresh
        // list before the draft's choices are restored.
        loading(true);
        api.getJson("/api/schools.php",new PortalHttpClient.JsonCallback(){
            @Override public void onSuccess(JSONObject schoolsResponse){
                schools=schoolsResponse.optJSONArray("schools")==null?new JSONArray():schoolsResponse.optJSONArray("schools");
                api.getJson("/api/student/draft.php",new PortalHttpClient.JsonCallback(){
                    @Override public void onSuccess(JSONObject draftResponse){
                        loading(false);
                        studentDraft=draftResponse.optJSONObject("draft")==null?new JSONObject():draftResponse.optJSONObject("draft");
                        // Slots from an earlier draft are cleared before the server's document
                        // list is loaded, so check marks reflect only this draft.
                        uploadedDocs.clear();
                        JSONArray docs=draftResponse.optJSONArray("documents");
                        for(int i=0;docs!=null&&i<docs.length();i++){
                            JSONObject doc=docs.optJSONObject(i);
                            // Documents without a field name are skipped because the slot key is
                            // the only link to the required-document list.
                            if(doc!=null&&!doc.optString("field").isEmpty())uploadedDocs.put(doc.optString("field"),doc);
                        }
                        renderApplicationForm();
                    }
                    // A failed draft fetch still opens the form, empty, so the applicant can start
                    // over.
                    @Override public void onError(String m){loading(false);studentDraft=new JSONObject();renderApplicationForm();}
                });
            }
            @Override public void onError(String m){loading(false);toast(m);}
        });
    }
    private void renderApplicationForm(){
        // The whole form is built inside one card, and its views are captured by the listeners
        // below instead of being kept in fields.
        roleHeader("Formulir PPDB Native","Identitas, wilayah resmi, pilihan sekolah, jalur, dokumen, dan persetujuan diproses lewat API PPDB yang sama.");
        JSONObject profile=authState.optJSONObject("profile");
        // LinkedHashMap keeps the declared field order, which is also the order keys are written
        // into the draft and submission JSON.
        Map<String,android.widget.EditText> f=new LinkedHashMap<>();
        // The first item of each pair is the JSON key used for the draft and the submission; the
        // second is the hint.
        String[][] fields={
            {"studentName","Nama lengkap calon murid"},{"studentNik","NIK calon murid (16 digit)"},{"nisn","NISN (10 digit, jika ada)"},
            {"birthPlace","Tempat lahir"},{"birthDate","Tanggal lahir YYYY-MM-DD"},{"originSchool","Sekolah asal"},
            {"kkNumber","Nomor KK (16 digit)"},{"kkDate","Tanggal terbit KK YYYY-MM-DD"},{"address","Alamat sesuai KK"},
            {"coordinates","Koordinat rumah (opsional)"},{"parentName","Nama orang tua/wali"},{"parentNik","NIK orang tua/wali"},
            {"occupation","Pekerjaan"},{"phone","No. WhatsApp aktif"},{"specialNote","Catatan prestasi/kebutuhan khusus"}
        };
        LinearLayout form=card();
        for(String[] x:fields){
            // Address and special note are two-line inputs with wrap-content height, and the other
            // fields use a fixed 46dp height.
            android.widget.EditText e=x[0].equals("address")||x[0].equals("specialNote")?multiline(x[1],2):input(x[1]);
            e.setText(studentDraft.optString(x[0]));
            f.put(x[0],e);form.addView(e,top(x[0].equals("address")||x[0].equals("specialNote")?-2:dp(46),6));
        }
        // Profile values fill the name and phone only when the draft left them blank, so saved
        // draft text always wins.
        if(profile!=null){
            if(f.get("studentName").getText().toString().trim().isEmpty())f.get("studentName").setText(profile.optString("name"));
            if(f.get("phone").getText().toString().trim().isEmpty())f.get("phone").setText(profile.optString("phone"));
        }
        Spinner gender=spinner(new String[]{"Pilih jenis kelamin","Laki-laki","Perempuan"});
        Spinner level=spinner(new String[]{"Pilih jenjang","TK","SD","SMP","SMA","SMK"});
        Spinner relation=spinner(new String[]{"Hubungan wali","Ayah","Ibu","Wali"});
        Spinner special=spinner(new String[]{"Kategori khusus (opsional)","Keluarga ekonomi tidak mampu","Penyandang disabilitas","Anak guru","Perpindahan tugas orang tua/wali"});
        form.addView(gender,top(dp(48),6));form.addView(level,top(dp(48),6));form.addView(relation,top(dp(48),6));form.addView(special,top(dp(48),6));
        android.widget.EditText pro=input("Provinsi • ketuk untuk memilih"),city=input("Kabupaten/Kota • ketuk untuk memilih"),dis=input("Kecamatan • ketuk untuk memilih"),vil=input("Kelurahan/Desa • ketuk untuk memilih"),post=input("Kode pos • ketuk untuk memilih");
        // Region fields are not typed into; each one opens a picker, so its text always comes from
        // server data.
        for(android.widget.EditText e:new android.widget.EditText[]{pro,city,dis,vil,post})regionInput(e);
        pro.setText(studentDraft.optString("province"));city.setText(studentDraft.optString("city"));dis.setText(studentDraft.optString("district"));vil.setText(studentDraft.optString("village"));post.setText(studentDraft.optString("postalCode"));
        // codes holds province, regency, district and village codes in that order. It is shared by
        // the listeners, which reset every deeper code when a higher level is chosen again.
        final String[] codes={studentDraft.optString("province_code"),studentDraft.optString("city_code"),studentDraft.optString("district_code"),studentDraft.optString("village_code")};
        pro.setOnClickListener(new PpdbNativeActivityProvinceClickListener(this,codes,pro,city,dis,vil,post));
        city.setOnClickListener(v->{if(codes[0].isEmpty()){toast("Pilih provinsi terlebih dahulu.");return;}pickRegion("regencies",codes[0],(code,name)->{codes[1]=code;codes[2]=codes[3]="";city.setText(name);dis.setText("");vil.setText("");post.setText("");});});
        dis.setOnClickListener(v->{if(codes[1].isEmpty()){toast("Pilih kabupaten/kota terlebih dahulu.");return;}pickRegion("districts",codes[1],(code,name)->{codes[2]=code;codes[3]="";dis.setText(name);vil.setText("");post.setText("");});});
        vil.setOnClickListener(v->{if(codes[2].isEmpty()){toast("Pilih kecamatan terlebih dahulu.");return;}pickRegion("villages",codes[2],(code,name)->{codes[3]=code;vil.setText(name);post.setText("");});});
        // Postal codes are looked up under the village code when one is set and otherwise under
        // the district code.
        post.setOnClickListener(v->{String parent=!codes[3].isEmpty()?codes[3]:codes[2];if(parent.isEmpty()){toast("Pilih kecamatan terlebih dahulu.");return;}pickRegion("postals",parent,(code,name)->post.setText(name));});
        form.addView(pro,top(dp(46),6));form.addView(city,top(dp(46),6));form.addView(dis,top(dp(46),6));form.addView(vil,top(dp(46),6));form.addView(post,top(dp(46),6));
        Spinner school1=new Spinner(this),school2=new Spinner(this),pathway=new Spinner(this);
        ArrayAdapter<String> school1Adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new java.util.ArrayList<>());ArrayAdapter<String> school2Adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new java.util.ArrayList<>());ArrayAdapter<String> pathwayAdapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new java.util.ArrayList<>());
        school1.setAdapter(school1Adapter);school2.setAdapter(school2Adapter);pathway.setAdapter(pathwayAdapter);
        // Index i of this list matches spinner position i + 1, because position 0 in both school
        // spinners is a placeholder.
        List<JSONObject> eligibleSchools=new java.util.ArrayList<>();
        refreshStudentSchoolChoices("",eligibleSchools,school1Adapter,school2Adapter,school1,school2,pathwayAdapter);
        // Position 0 is the "Pilih jenjang" placeholder and becomes "", which matches no school's
        // level, so only the placeholders remain in the school spinners. Both listeners are attached
        // after the first layout and skip the position already shown, so neither that layout nor an
        // accessibility service's selection notice undoes the draft restored below.
        level.post(()->{int[] shown={level.getSelectedItemPosition()};level.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){@Override public void onItemSelected(AdapterView<?> p,View v,int pos,long id){if(pos==shown[0])return;shown[0]=pos;String lv=pos>0?String.valueOf(level.getSelectedItem()):"";refreshStudentSchoolChoices(lv,eligibleSchools,school1Adapter,school2Adapter,school1,school2,pathwayAdapter);}@Override public void onNothingSelected(AdapterView<?> p){}});});
        // Only the primary school choice rebuilds the pathways, using that school's admission
        // scheme. The pos - 1 bound check guards positions outside the eligible list, which get
        // the level-only pathways.
        school1.post(()->{int[] shown={school1.getSelectedItemPosition()};school1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){@Override public void onItemSelected(AdapterView<?> p,View v,int pos,long id){if(pos==shown[0])return;shown[0]=pos;String lv=level.getSelectedItemPosition()>0?String.valueOf(level.getSelectedItem()):"";JSONObject selected=pos>0&&pos-1<eligibleSchools.size()?eligibleSchools.get(pos-1):null;refreshStudentPathways(lv,selected,pathwayAdapter,pathway);}@Override public void onNothingSelected(AdapterView<?> p){}});});
        // Values are matched by their displayed text, so a draft saved from the website restores
        // only when it uses the same labels.
        setSpinnerValue(gender,studentDraft.optString("gender"));setSpinnerValue(level,studentDraft.optString("targetLevel"));setSpinnerValue(relation,studentDraft.optString("relationship"));setSpinnerValue(special,studentDraft.optString("specialCategory"));
        // With a saved level, the school lists are rebuilt and saved choices re-selected. If
        // eligible ids are [7, 3] and schoolChoice1 is 3, it becomes position 2. Pathways are then
        // rebuilt for that school before the saved pathway is selected.
        String draftLevel=studentDraft.optString("targetLevel");if(!draftLevel.isEmpty()){refreshStudentSchoolChoices(draftLevel,eligibleSchools,school1Adapter,school2Adapter,school1,school2,pathwayAdapter);int s1=findSchoolPosition(eligibleSchools,studentDraft.optInt("schoolChoice1")),s2=findSchoolPosition(eligibleSchools,studentDraft.optInt("schoolChoice2"));if(s1>0)school1.setSelection(s1);if(s2>0)school2.setSelection(s2);JSONObject selected=s1>0?eligibleSchools.get(s1-1):null;refreshStudentPathways(draftLevel,selected,pathwayAdapter,pathway);setSpinnerValue(pathway,studentDraft.optString("pathway"));}
        form.addView(school1,top(dp(50),6));form.addView(school2,top(dp(50),6));form.addView(pathway,top(dp(50),6));
        // Both consent flags are restored through draftBool so either boolean or string values
        // count.
        CheckBox truth=new CheckBox(this);truth.setText("Saya menyatakan data benar dan dapat dipertanggungjawabkan.");truth.setChecked(draftBool(studentDraft,"truthConsent"));CheckBox privacy=new CheckBox(this);privacy.setText("Saya menyetujui pemrosesan data untuk proses PPDB.");privacy.setChecked(draftBool(studentDraft,"privacyConsent"));form.addView(truth);form.addView(privacy);add(form,8);
        // The document menu reads level and pathway at tap time, so the required list follows the
        // current selections.
        LinearLayout docs=card();docs.addView(text("Dokumen wajib",16f,0xff083b73,true));docs.addView(caption("PDF/JPG/PNG. Daftar dokumen mengikuti jenjang dan jalur yang dipilih, sama dengan aturan server PPDB."));Button docBtn=button("Kelola dokumen",false);docBtn.setOnClickListener(v->documentPickerMenu(level,pathway));docs.addView(docBtn,top(dp(50),8));add(docs,7);
        // Saving a draft does not check required fields; collectStudentDraft stores placeholders
        // as empty values.
        Button saveDraft=button("Simpan Draft",false);saveDraft.setOnClickListener(new PpdbNativeActivityDraftSaveListener(this,f,pro,city,dis,vil,post,codes,gender,level,relation,special,school1,school2,pathway,eligibleSchools,truth,privacy));add(saveDraft,7);
        // Checks run in order (choices, all four region codes, primary school, pathway, distinct
        // alternative) and stop at the first failure. An unselected alternative is sent as "". The
        // required documents are derived from the chosen level and pathway.
        Button submit=button("Kirim Pendaftaran",true);submit.setOnClickListener(v->{if(gender.getSelectedItemPosition()<1||level.getSelectedItemPosition()<1||relation.getSelectedItemPosition()<1){toast("Lengkapi jenis kelamin, jenjang, dan hubungan wali.");return;}if(codes[0].isEmpty()||codes[1].isEmpty()||codes[2].isEmpty()||codes[3].isEmpty()){toast("Pilih wilayah resmi sampai Kelurahan/Desa.");return;}if(school1.getSelectedItemPosition()<1){toast("Pilih sekolah utama sesuai jenjang.");return;}if(pathway.getSelectedItemPosition()<1){toast("Pilih jalur pendaftaran.");return;}if(school2.getSelectedItemPosition()==school1.getSelectedItemPosition()&&school2.getSelectedItemPosition()>0){toast("Sekolah alternatif harus berbeda.");return;}try{JSONObject data=new JSONObject();for(Map.Entry<String,android.widget.EditText> e:f.entrySet())data.put(e.getKey(),e.getValue().getText().toString().trim());data.put("province",pro.getText().toString().trim()).put("city",city.getText().toString().trim()).put("district",dis.getText().toString().trim()).put("village",vil.getText().toString().trim()).put("postalCode",post.getText().toString().trim()).put("gender",String.valueOf(gender.getSelectedItem())).put("targetLevel",String.valueOf(level.getSelectedItem())).put("relationship",String.valueOf(relation.getSelectedItem())).put("specialCategory",special.getSelectedItemPosition()>0?String.valueOf(special.getSelectedItem()):"").put("schoolChoice1",eligibleSchools.get(school1.getSelectedItemPosition()-1).optInt("id")).put("schoolChoice2",school2.getSelectedItemPosition()>0?eligibleSchools.get(school2.getSelectedItemPosition()-1).optInt("id"):"").put("pathway",String.valueOf(pathway.getSelectedItem())).put("truthConsent",truth.isChecked()).put("privacyConsent",privacy.isChecked());JSONObject g=authState.optJSONObject("google");data.put("email",g!=null?g.optString("email"):"");submitApplicationDraft(data,requiredDocs(String.valueOf(level.getSelectedItem()),String.valueOf(pathway.getSelectedItem())));}catch(Exception e){toast(e.getMessage());}});add(submit,10);Button back=button("← Kembali ke Portal Calon Siswa",false);back.setOnClickListener(v->renderStudentHome());add(back,5);
    }
    // Accepts real booleans as well as "true"/"1"/"on" strings stored by the website form.
    private static boolean draftBool(JSONObject o,String key){Object value=o.opt(key);if(value instanceof Boolean)return(Boolean)value;String text=String.valueOf(value);return"true".equalsIgnoreCase(text)||"1".equals(text)||"on".equalsIgnoreCase(text);}
    /**
     * Selects the first item whose text equals the value. A null, empty or unmatched value leaves
     * the current selection unchanged.
     */
    private void setSpinnerValue(Spinner spinner,String value){if(value==null||value.isEmpty())return;for(int i=0;i<spinner.getCount();i++)if(value.equals(String.valueOf(spinner.getItemAtPosition(i)))){spinner.setSelection(i);return;}}
    /**
     * Returns the spinner position for a school id, or 0 (the placeholder) when the id is 0 or
     * below or is not eligible.
     */
    private int findSchoolPosition(List<JSONObject> eligible,int id){if(id<=0)return 0;for(int i=0;i<eligible.size();i++)if(eligible.get(i).optInt("id")==id)return i+1;return 0;}
    /**
     * Differs from the submit payload: region codes are included, placeholder selections are
     * stored as "", and a missing or out-of-range school choice is stored as 0.
     */
    private JSONObject collectStudentDraft(Map<String,android.widget.EditText> f,android.widget.EditText pro,android.widget.EditText city,android.widget.EditText dis,android.widget.EditText vil,android.widget.EditText post,String[] codes,Spinner gender,Spinner level,Spinner relation,Spinner special,Spinner school1,Spinner school2,Spinner pathway,List<JSONObject> eligible,CheckBox truth,CheckBox privacy)throws Exception{JSONObject d=new JSONObject();for(Map.Entry<String,android.widget.EditText> e:f.entrySet())d.put(e.getKey(),e.getValue().getText().toString().trim());d.put("province",pro.getText().toString().trim()).put("city",city.getText().toString().trim()).put("district",dis.getText().toString().trim()).put("village",vil.getText().toString().trim()).put("postalCode",post.getText().toString().trim()).put("province_code",codes[0]).put("city_code",codes[1]).put("district_code",codes[2]).put("village_code",codes[3]);d.put("gender",gender.getSelectedItemPosition()>0?String.valueOf(gender.getSelectedItem()):"").put("targetLevel",level.getSelectedItemPosition()>0?String.valueOf(level.getSelectedItem()):"").put("relationship",relation.getSelectedItemPosition()>0?String.valueOf(relation.getSelectedItem()):"").put("specialCategory",special.getSelectedItemPosition()>0?String.valueOf(special.getSelectedItem()):"").put("pathway",pathway.getSelectedItemPosition()>0?String.valueOf(pathway.getSelectedItem()):"").put("truthConsent",truth.isChecked()).put("privacyConsent",privacy.isChecked());d.put("schoolChoice1",school1.getSelectedItemPosition()>0&&school1.getSelectedItemPosition()-1<eligible.size()?eligible.get(school1.getSelectedItemPosition()-1).optInt("id"):0).put("schoolChoice2",school2.getSelectedItemPosition()>0&&school2.getSelectedItemPosition()-1<eligible.size()?eligible.get(school2.getSelectedItemPosition()-1).optInt("id"):0);return d;}
    /**
     * Any exception from collecting the fields is shown as a toast, and nothing is sent.
     */
    static void onStudentDraftSave(PpdbNativeActivity a,Map<String,android.widget.EditText> f,android.widget.EditText pro,android.widget.EditText city,android.widget.EditText dis,android.widget.EditText vil,android.widget.EditText post,String[] codes,Spinner gender,Spinner level,Spinner relation,Spinner special,Spinner school1,Spinner school2,Spinner pathway,List<JSONObject> eligibleSchools,CheckBox truth,CheckBox privacy,View v){try{JSONObject drafted=a.collectStudentDraft(f,pro,city,dis,vil,post,codes,gender,level,relation,special,school1,school2,pathway,eligibleSchools,truth,privacy);a.saveStudentDraft(drafted);}catch(Exception e){a.toast(e.getMessage());}}
    /**
     * studentDraft is replaced only after the server accepts the save, so a later re-render
     * restores exactly what was stored.
     */
    private void saveStudentDraft(JSONObject draft){try{loading(true);api.postJson("/api/student/draft.php",new JSONObject().put("action","save").put("form",draft).put("csrf",csrf),new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject response){loading(false);studentDraft=draft;toast("Draft PPDB tersimpan.");}@Override public void onError(String message){loading(false);toast(message);}});}catch(Exception e){loading(false);toast(e.getMessage());}}
    /**
     * Keeps schools whose level equals the given level exactly; an empty level keeps none. A fee
     * of 250000 gives a label ending "• Rp250,000" and a zero fee ends "• Gratis". Both selections
     * reset, and pathways are rebuilt with no school, meaning the "auto" scheme.
     */
    private void refreshStudentSchoolChoices(String level,List<JSONObject> eligible,ArrayAdapter<String> a1,ArrayAdapter<String> a2,Spinner s1,Spinner s2,ArrayAdapter<String> pathwayAdapter){eligible.clear();a1.clear();a2.clear();a1.add("Pilih sekolah utama");a2.add("Tidak memilih sekolah alternatif");for(int i=0;i<schools.length();i++){JSONObject school=schools.optJSONObject(i);if(school==null||!level.equals(school.optString("level")))continue;eligible.add(school);String label=school.optString("name")+" • "+school.optString("city")+(school.optDouble("registration_fee",0)>0?" • Rp"+String.format(Locale.US,"%,.0f",school.optDouble("registration_fee")):" • Gratis");a1.add(label);a2.add(label);}a1.notifyDataSetChanged();a2.notifyDataSetChanged();s1.setSelection(0);s2.setSelection(0);refreshStudentPathways(level,null,pathwayAdapter,null);}
    /**
     * A school without admission_scheme counts as "auto". The selection is reset only when a
     * spinner is passed, because the school-list refresh passes null.
     */
    private void refreshStudentPathways(String level,JSONObject school,ArrayAdapter<String> adapter,Spinner spinner){adapter.clear();adapter.add("Pilih jalur / skema");String scheme=school==null?"auto":school.optString("admission_scheme","auto");List<String> list=allowedStudentPathways(level,scheme);adapter.addAll(list);adapter.notifyDataSetChanged();if(spinner!=null)spinner.setSelection(0);} 
    // TK and SMK schemes have a single pathway; SD/SMP/SMA also allow "mutasi".
    private List<String> allowedStudentPathways(String level,String scheme){
        // A school's scheme takes precedence over the level: "smk" with level SD still gives only
        // seleksi_smk. Under "auto", SD gives domisili, afirmasi and mutasi. A level outside SD,
        // SMP and SMA with any other scheme gives an empty list.
        List<String>out=new java.util.ArrayList<>();
        if("local_exempt".equals(scheme)||"tk".equals(scheme)||("auto".equals(scheme)&&"TK".equals(level))){out.add("umum");return out;}
        else if("smk".equals(scheme)||("auto".equals(scheme)&&"SMK".equals(level))){out.add("seleksi_smk");return out;}
        else if("SD".equals(level)){out.add("domisili");out.add("afirmasi");}
        else if("SMP".equals(level)||"SMA".equals(level)){out.add("domisili");out.add("afirmasi");out.add("prestasi");}
        else return out;
        // Reached only by the SD and SMP/SMA branches; the other branches have already returned.
        out.add("mutasi");
        return out;
    }

    /**
     * Builds a spinner over a fixed string array; position 0 is the placeholder in most callers.
     */
    private Spinner spinner(String[] values){Spinner s=new Spinner(this);s.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,values));return s;}
    private void documentPickerMenu(Spinner level,Spinner pathway){
        // The placeholder texts match no level or pathway, so they yield only the base document
        // list.
        String lv=String.valueOf(level.getSelectedItem()),pw=String.valueOf(pathway.getSelectedItem());
        List<String> labels=requiredDocs(lv,pw);
        String[] items=new String[labels.size()];
        // Slots are named by list index, so the first label is slot doc_1. An item gets a check
        // mark when that slot has an upload.
        for(int i=0;i<labels.size();i++)items[i]=(uploadedDocs.containsKey(docField(i))?"✓ ":"＋ ")+labels.get(i);
        new AlertDialog.Builder(this).setTitle("Dokumen PPDB").setItems(items,(d,which)->{
            pendingDocField=docField(which);pendingDocLabel=labels.get(which);
            Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
            i.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"application/pdf","image/jpeg","image/png"});
            startActivityForResult(i,REQ_DOC);
        }).setNegativeButton("Tutup",null).show();
    }
    /**
     * Converts a zero-based index to a one-based slot name: 0 gives "doc_1".
     */
    private static String docField(int i){return"doc_"+(i+1);} 
    /**
     * Three base documents, then extras by level and by pathway. For example, SMA with prestasi
     * gives 3 + 2 + 1 = 6 documents.
     */
    private List<String> requiredDocs(String level,String pathway){List<String> r=new java.util.ArrayList<>(Arrays.asList("Kartu Keluarga","Akta Kelahiran","Pas foto terbaru"));if("SMP".equals(level))r.add("Ijazah/SKL SD atau sederajat");if("SMA".equals(level)){r.add("Ijazah/SKL SMP atau sederajat");r.add("Rapor sesuai ketentuan daerah");}if("SMK".equals(level)){r.add("Ijazah/SKL SMP atau sederajat");r.add("Rapor");}if("afirmasi".equals(pathway))r.add("Bukti program penanganan keluarga tidak mampu dan/atau dokumen disabilitas yang sah");if("prestasi".equals(pathway))r.add("Rapor dan/atau sertifikat/piagam/bukti prestasi yang dapat divalidasi");if("mutasi".equals(pathway))r.add("Surat penugasan orang tua/wali atau bukti sebagai anak guru sesuai ketentuan");return r;}
    private void uploadDraftFile(Uri uri){
        // pendingDocField and pendingDocLabel are read when the response arrives, and the server's
        // document object is stored under that slot.
        String name=fileName(uri),mime=getContentResolver().getType(uri);Map<String,String>fields=new HashMap<>();fields.put("csrf",csrf);fields.put("field",pendingDocField);fields.put("label",pendingDocLabel);loading(true);api.postMultipart("/api/student/draft-file.php",fields,"file",uri,name,mime,new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject v){loading(false);uploadedDocs.put(pendingDocField,v.optJSONObject("document"));toast(pendingDocLabel+" tersimpan.");}@Override public void onError(String m){loading(false);toast(m);}});
    }
    private void submitApplicationDraft(JSONObject fields,List<String> required){
        // Every slot from doc_1 up to the required count must exist. With four required and doc_1,
        // doc_2 and doc_4 uploaded, the third label is reported as missing and nothing is sent.
        List<String> missing=new java.util.ArrayList<>();for(int i=0;i<required.size();i++)if(!uploadedDocs.containsKey(docField(i)))missing.add(required.get(i));if(!missing.isEmpty()){toast("Dokumen wajib belum lengkap: "+String.join(", ",missing));return;}
        // The labels are sent in order so the server can pair doc_N with its name. Slots are
        // cleared on success, and "Selesai" returns to the student home.
        try{loading(true);JSONArray labels=new JSONArray();for(String x:required)labels.put(x);api.postJson("/api/student/submit-draft.php",new JSONObject().put("fields",fields).put("document_labels",labels).put("csrf",csrf),new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject v){loading(false);uploadedDocs.clear();new AlertDialog.Builder(PpdbNativeActivity.this).setTitle("Pendaftaran berhasil").setMessage("Nomor pendaftaran: "+v.optString("registration_no")+"\n\nSimpan nomor ini untuk pelacakan status.").setPositiveButton("Selesai",(d,w)->renderStudentHome()).show();}@Override public void onError(String m){loading(false);toast(m);}});}catch(Exception e){loading(false);toast(e.getMessage());}
    }

    /* ===== school dashboard ===== */
    private void renderSchoolState(){String state=authState.optString("state","guest");JSONObject g=authState.optJSONObject("google");roleHeader("Portal Admin Sekolah",g==null?"":g.optString("name")+" • "+g.optString("email"));
        // A missing state counts as "guest". Only the "active" state gets the six-tile menu
        // (positions 0 to 3 in row 0, 4 and 5 in row 1) and the dashboard summary; it returns
        // before the status cards and the refresh and logout buttons.
        if("active".equals(state)){add(text("Menu sekolah",16f,0xff083b73,true),12);GridLayout nav=ppdbMenuGrid();nav.addView(ppdbMenuTile(5,"Dashboard",0,this::loadSchoolDashboard));nav.addView(ppdbMenuTile(1,"Pendaftar",1,this::loadSchoolApplications));nav.addView(ppdbMenuTile(11,"Pembayaran",2,this::loadSchoolPayments));nav.addView(ppdbMenuTile(4,"Profil Sekolah",3,this::loadSchoolProfile));nav.addView(ppdbMenuTile(6,"Kuota",4,this::loadSchoolQuota));nav.addView(ppdbMenuTile(10,"Ekspor CSV",5,this::downloadSchoolExport));add(nav,6);loadSchoolDashboardInto();return;}
        // "register" and "rejected" offer the registration form, and "closed" shows the closure
        // reason. Any other state shows the request status. Editing is offered only when
        // verification is pending or verified, the letter is awaiting upload and nothing has been
        // uploaded.
        JSONObject req=authState.optJSONObject("request");if("register".equals(state)||"rejected".equals(state)){LinearLayout c=card();c.addView(text("rejected".equals(state)?"Pengajuan sebelumnya belum disetujui":"Sekolah belum terhubung",16f,0xff083b73,true));if(req!=null&&!req.optString("decision_note").isEmpty())c.addView(caption(req.optString("decision_note")));c.addView(caption("Daftarkan sekolah melalui formulir native. Validasi wilayah, verifikasi, dan surat persetujuan tetap memakai server PPDB yang sama."));Button reg=button("rejected".equals(state)?"Ajukan Kembali Sekolah":"Daftarkan sekolah",true);reg.setOnClickListener(v->schoolRegistrationForm());c.addView(reg,top(dp(50),8));add(c,8);}else if("closed".equals(state)){LinearLayout c=tintedCard(0xfffff3f3,0xfff0c8c8);c.addView(text("Akun sekolah ditutup",17f,0xffd44949,true));JSONObject wf=authState.optJSONObject("closure");c.addView(caption(wf==null?"Tenggat verifikasi sekolah telah berakhir.":wf.optString("reason","Tenggat verifikasi sekolah telah berakhir.")));if(req!=null)c.addView(caption("Nomor pengajuan: "+req.optString("request_no")));add(c,8);}else{LinearLayout c=card();c.addView(text("Status pengajuan sekolah",16f,0xff083b73,true));c.addView(badge(state,statusColor(state)));if(req!=null){c.addView(text("No: "+req.optString("request_no")+"\n"+req.optString("name")+" • NPSN "+req.optString("npsn")+"\nStatus verifikasi: "+req.optString("verification_status")+"\nStatus surat: "+req.optString("agreement_status")+"\nTenggat: "+req.optString("agreement_deadline"),11f,0xff142a3b,false),top(-2,7));boolean editable=("pending".equals(req.optString("verification_status"))||"verified".equals(req.optString("verification_status")))&&"awaiting_upload".equals(req.optString("agreement_status"))&&req.optString("agreement_uploaded_at").isEmpty();LinearLayout a1=row(5);Button letter=button("Unduh Surat PDF",true),email=button("Kirim Ulang Email",false);letter.setOnClickListener(v->downloadAgreementLetter(req.optString("request_no")));email.setOnClickListener(v->resendAgreementEmail());a1.addView(letter,new LinearLayout.LayoutParams(0,dp(50),1));a1.addView(email,new LinearLayout.LayoutParams(0,dp(50),1));c.addView(a1,top(-2,8));LinearLayout a2=row(5);Button upload=button(req.optString("agreement_uploaded_at").isEmpty()?"Unggah Surat":"Unggah Ulang",false);upload.setOnClickListener(v->pickAgreementFile());a2.addView(upload,new LinearLayout.LayoutParams(0,dp(50),1));if(!req.optString("agreement_original_name").isEmpty()){Button view=button("Lihat Surat Terunggah",false);view.setOnClickListener(v->downloadAgreementDocument(req.optString("request_no")));a2.addView(view,new LinearLayout.LayoutParams(0,dp(50),1));}c.addView(a2,top(-2,5));if(editable){Button edit=button("Edit Data Pengajuan",false);edit.setOnClickListener(v->schoolRegistrationForm(req,true));c.addView(edit,top(dp(50),5));}}add(c,8);} 
        // These two buttons appear under every non-active state, and "Perbarui Status" runs the
        // server auth check again.
        Button refresh=button("Perbarui Status",false);refresh.setOnClickListener(v->openRole("school"));add(refresh,5);Button logout=button("Keluar PPDB",false);logout.setOnClickListener(v->logoutRole("school"));add(logout,5);
    }
    /**
     * The dashboard is the active-state render, which already reloads the summary.
     */
    private void loadSchoolDashboard(){renderSchoolState();}
    /**
     * Appends the summary below the menu that renderSchoolState has just drawn.
     */
    private void loadSchoolDashboardInto(){loading(true);api.getJson("/api/school/dashboard.php",new PortalHttpClient.JsonCallback(){
        @Override public void onSuccess(JSONObject v){
            loading(false);
            JSONObject m=v.optJSONObject("metrics");
            JSONObject s=v.optJSONObject("school");
            // The heading uses the school name when the school object is present, and otherwise a
            // generic title.
            add(text(s==null?"Ringkasan sekolah":s.optString("name","Ringkasan sekolah"),16f,0xff083b73,true),12);
            if(m!=null){
                LinearLayout r=row(6);
                r.addView(statCard("Total",String.valueOf(m.optInt("total"))),new LinearLayout.LayoutParams(0,dp(78),1));
                // "Verifikasi" is the sum of the two counts: 4 submitted and 2 verifying show 6.
                r.addView(statCard("Verifikasi",String.valueOf(m.optInt("submitted")+m.optInt("verifying"))),new LinearLayout.LayoutParams(0,dp(78),1));
                add(r,5);
                r=row(6);
                r.addView(statCard("Seleksi",String.valueOf(m.optInt("selection"))),new LinearLayout.LayoutParams(0,dp(78),1));
                r.addView(statCard("Lulus",String.valueOf(m.optInt("accepted"))),new LinearLayout.LayoutParams(0,dp(78),1));
                add(r,5);
            }
            JSONArray a=v.optJSONArray("recent");
            if(a!=null&&a.length()>0){
                add(text("Pendaftar terbaru",16f,0xff083b73,true),14);
                for(int i=0;i<a.length();i++){
                    JSONObject x=a.optJSONObject(i);
                    LinearLayout c=card();
                    c.addView(text(x.optString("student_name"),14f,0xff083b73,true));
                    c.addView(caption(x.optString("registration_no")+" • "+x.optString("pathway")));
                    c.addView(badge(x.optString("status"),statusColor(x.optString("status"))));
                    // The whole card is the tap target, opening the same detail dialog as the
                    // applicants list.
                    c.setOnClickListener(z->schoolApplicationDetail(x.optInt("id")));
                    add(c,5);
                }
            }
        }
        @Override public void onError(String m){loading(false);toast(m);}
    });}
    /**
     * Uses the dashboard endpoint again and reads capacity, the secondary_choice metric and the
     * quotas list from it.
     */
    private void loadSchoolQuota(){roleHeader("Kuota & Kapasitas","Ringkasan daya tampung dan jalur penerimaan");loading(true);api.getJson("/api/school/dashboard.php",new PortalHttpClient.JsonCallback(){
        @Override public void onSuccess(JSONObject v){
            loading(false);
            JSONObject s=v.optJSONObject("school"),m=v.optJSONObject("metrics");
            LinearLayout c=card();
            c.addView(text("Daya tampung",14f,0xff083b73,true));
            // Capacity shows 0 when the school object is missing.
            c.addView(text(String.valueOf(s==null?0:s.optInt("capacity"))+" kursi",24f,0xff0a84ff,true),top(-2,4));
            if(m!=null)c.addView(caption("Pilihan kedua ke sekolah ini • "+m.optInt("secondary_choice")),top(-2,3));
            add(c,8);
            JSONArray q=v.optJSONArray("quotas");
            if(q!=null&&q.length()>0){
                for(int i=0;i<q.length();i++){
                    JSONObject x=q.optJSONObject(i);
                    LinearLayout row=card();
                    row.addView(text(x.optString("pathway").replace('_',' '),14f,0xff083b73,true));
                    row.addView(caption(x.optInt("quota_count")+" kursi • "+x.optDouble("quota_percent")+"%"));
                    // Notes are shown only when non-empty, so quotas without notes keep a two-line
                    // card.
                    if(!x.optString("notes").isEmpty())row.addView(caption(x.optString("notes")),top(-2,3));
                    add(row,5);
                }
            }
            Button backQuota=button("Kembali ke Dashboard",false);backQuota.setOnClickListener(x->openRole("school"));add(backQuota,8);
        }
        @Override public void onError(String m){loading(false);toast(m);}
    });}
    private void loadSchoolProfile(){
        // The header is drawn before the request, so it stays on screen when the request fails.
        roleHeader("Profil Sekolah","Identitas sekolah yang terhubung dengan akun PPDB");loading(true);
        // Without a school object the method stops after a toast, leaving only the header.
        api.getJson("/api/school/dashboard.php",new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject v){loading(false);JSONObject s=v.optJSONObject("school");if(s==null){toast("Profil sekolah belum tersedia.");return;}LinearLayout c=card();c.addView(text(s.optString("name","Sekolah"),17f,0xff083b73,true));c.addView(caption("NPSN "+s.optString("npsn","-")+" • "+s.optString("level","-")+" • "+s.optString("ownership","-")),top(-2,3));c.addView(caption("Lokasi • "+s.optString("city","-")+" • "+s.optString("district","-")),top(-2,4));c.addView(caption("Akreditasi • "+s.optString("accreditation","-")+" • Daya tampung "+s.optInt("capacity")+" kursi"),top(-2,3));add(c,8);LinearLayout logoCard=card();logoCard.addView(text("Logo Sekolah",15f,0xff083b73,true));logoCard.addView(caption("Dipakai pada Surat Hasil Seleksi PDF. PNG/JPG/WebP akan dikonversi ke JPEG sebelum dikirim."),top(-2,3));Button uploadLogo=button("Pilih & Simpan Logo",true);uploadLogo.setOnClickListener(x->pickSchoolLogo());logoCard.addView(uploadLogo,top(dp(50),8));add(logoCard,7);Button back=button("Kembali ke Dashboard",false);back.setOnClickListener(x->openRole("school"));add(back,8);Button logout=button("Logout dari PPDB",false);logout.setOnClickListener(x->logoutRole("school"));add(logout,6);}@Override public void onError(String m){loading(false);toast(m);}});
    }
    /**
     * Limited to JPEG, PNG and WebP; every format is converted to JPEG in uploadSchoolLogo.
     */
    private void pickSchoolLogo(){Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);i.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"image/jpeg","image/png","image/webp"});startActivityForResult(i,REQ_SCHOOL_LOGO);}
    private void uploadSchoolLogo(Uri uri){
        // Decoding and compressing run on a worker thread. The image is shrunk to fit 1200 by 1200
        // and never enlarged: 3000x1500 scales by 0.4 to 1200x600, while 800x600 is kept. It is
        // encoded as JPEG at quality 88, and the upload and all UI calls return to the UI thread.
        loading(true);new Thread(()->{try(InputStream in=getContentResolver().openInputStream(uri)){Bitmap source=BitmapFactory.decodeStream(in);if(source==null)throw new Exception("Gambar logo belum dapat dibaca.");int max=1200;float scale=Math.min(1f,Math.min((float)max/source.getWidth(),(float)max/source.getHeight()));Bitmap scaled=scale<1f?Bitmap.createScaledBitmap(source,Math.max(1,Math.round(source.getWidth()*scale)),Math.max(1,Math.round(source.getHeight()*scale)),true):source;ByteArrayOutputStream bytes=new ByteArrayOutputStream();scaled.compress(Bitmap.CompressFormat.JPEG,88,bytes);if(scaled!=source)scaled.recycle();source.recycle();byte[] payload=bytes.toByteArray();runOnUiThread(()->{Map<String,String> fields=new HashMap<>();fields.put("csrf",csrf);api.postMultipartBytes("/api/school/logo.php",fields,"logo",payload,"logo-sekolah.jpg","image/jpeg",new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject v){loading(false);toast(v.optString("message","Logo sekolah berhasil disimpan."));loadSchoolProfile();}@Override public void onError(String m){loading(false);toast(m);}});});}catch(Exception e){runOnUiThread(()->{loading(false);toast(e.getMessage());});}}).start();
    }
    /**
     * Builds the filter card and the list container, then loads the unfiltered list; later filter
     * changes only refresh applicantDirectory.
     */
    private void loadSchoolApplications(){roleHeader("Pendaftar PPDB","Cari, filter, kelola status, dokumen, dan hasil seleksi.");LinearLayout filters=card();android.widget.EditText q=input("Cari nama / nomor pendaftaran / NISN");Spinner status=spinner(new String[]{"Semua status","Terkirim","Verifikasi Berkas","Perlu Perbaikan","Terverifikasi","Seleksi","Lulus","Tidak Lulus","Daftar Ulang Selesai"});Spinner pathway=spinner(new String[]{"Semua jalur","domisili","afirmasi","prestasi","mutasi","seleksi_smk","umum"});filters.addView(q,wrap());filters.addView(status,top(dp(48),6));filters.addView(pathway,top(dp(48),6));Button find=button("Terapkan Filter",true);find.setOnClickListener(v->fetchSchoolApplications(q.getText().toString(),String.valueOf(status.getSelectedItem()),String.valueOf(pathway.getSelectedItem())));filters.addView(find,top(dp(50),7));add(filters,7);LinearLayout tools=row(5);Button bk=button("Kembali",false),export=button("Unduh CSV",false);bk.setOnClickListener(v->openRole("school"));export.setOnClickListener(v->downloadSchoolExport());tools.addView(bk,new LinearLayout.LayoutParams(0,dp(50),1));tools.addView(export,new LinearLayout.LayoutParams(0,dp(50),1));add(tools,6);applicantDirectory=column(6);add(applicantDirectory,5);fetchSchoolApplications("","Semua status","Semua jalur");}
    /**
     * Always asks for up to 100 entries. The query, status and pathway are added only when set,
     * with "Semua …" meaning no filter, and each value is URI-encoded.
     */
    private void fetchSchoolApplications(String query,String status,String pathway){if(applicantDirectory!=null)applicantDirectory.removeAllViews();loading(true);String path="/api/school/applications.php?limit=100";if(query!=null&&!query.trim().isEmpty())path+="&q="+Uri.encode(query.trim());if(status!=null&&!status.startsWith("Semua"))path+="&status="+Uri.encode(status);if(pathway!=null&&!pathway.startsWith("Semua"))path+="&pathway="+Uri.encode(pathway);api.getJson(path,new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject v){loading(false);JSONArray a=v.optJSONArray("applications");if(a==null||a.length()==0){LinearLayout e=card();e.addView(text("Belum ada pendaftar sesuai filter",16f,0xff083b73,true));e.addView(caption("Ubah filter atau tunggu pendaftaran baru masuk."));if(applicantDirectory!=null)applicantDirectory.addView(e,top(-2,6));return;}for(int i=0;i<a.length();i++){JSONObject x=a.optJSONObject(i);LinearLayout c=card();c.addView(text(x.optString("student_name"),15f,0xff083b73,true));c.addView(caption(x.optString("registration_no")+" • "+x.optString("nisn")+" • "+x.optString("pathway")));c.addView(badge(x.optString("status"),statusColor(x.optString("status"))));Button detail=button("Detail & Kelola",false);detail.setOnClickListener(z->schoolApplicationDetail(x.optInt("id")));c.addView(detail,top(dp(50),7));if(applicantDirectory!=null)applicantDirectory.addView(c,top(-2,5));}}@Override public void onError(String m){loading(false);toast(m);}});}
    /**
     * The status spinner starts at the stored status when it is one of the eight labels. Document
     * buttons capture each id and name. Saving sends the spinner value and note, and deletion goes
     * through a confirmation first.
     */
    private void schoolApplicationDetail(int id){loading(true);api.getJson("/api/school/applications.php?id="+id,new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject v){loading(false);JSONObject a=v.optJSONObject("application");if(a==null){toast("Data pendaftar tidak ditemukan.");return;}String[] statuses={"Terkirim","Verifikasi Berkas","Perlu Perbaikan","Terverifikasi","Seleksi","Lulus","Tidak Lulus","Daftar Ulang Selesai"};Spinner sp=spinner(statuses);for(int i=0;i<statuses.length;i++)if(statuses[i].equals(a.optString("status")))sp.setSelection(i);android.widget.EditText note=multiline("Catatan perubahan status",2);LinearLayout box=column(6);box.setPadding(dp(16),dp(4),dp(16),0);StringBuilder tx=new StringBuilder();append(tx,"Nama",a.optString("student_name"));append(tx,"No. Pendaftaran",a.optString("registration_no"));append(tx,"NIK",a.optString("student_nik"));append(tx,"NISN",a.optString("nisn"));append(tx,"Sekolah Asal",a.optString("origin_school"));append(tx,"Jalur",a.optString("pathway"));append(tx,"Kontak",a.optString("phone"));append(tx,"Email",a.optString("email"));box.addView(text(tx.toString(),11f,0xff142a3b,false));JSONArray docs=a.optJSONArray("documents");if(docs!=null&&docs.length()>0){box.addView(text("Dokumen",13f,0xff083b73,true),top(-2,7));for(int i=0;i<docs.length();i++){JSONObject d=docs.optJSONObject(i);Button b=button("Buka • "+d.optString("document_label",d.optString("original_name","Dokumen")),false);int did=d.optInt("id");String fn=d.optString("original_name","dokumen");b.setOnClickListener(x->downloadSchoolDocument(did,fn));box.addView(b,top(dp(50),4));}}if(finalResultStatus(a.optString("status"))){Button result=button("Unduh Surat Hasil PDF",false);result.setOnClickListener(x->downloadResultLetter(a.optString("registration_no")));box.addView(result,top(dp(50),6));}JSONObject pay=a.optJSONObject("payment");if(pay!=null)box.addView(caption("Pembayaran: "+pay.optString("status")+" • Rp"+String.format(Locale.US,"%,.0f",pay.optDouble("amount",0))),top(-2,5));box.addView(text("Ubah status",13f,0xff083b73,true),top(-2,7));box.addView(sp,top(dp(48),4));box.addView(note,top(-2,5));Button delete=button("Hapus Pendaftaran",false);delete.setOnClickListener(x->confirm("Hapus pendaftaran?","Data pendaftaran dan dokumen terkait akan dihapus sesuai aturan server.",()->deleteSchoolApplication(id)));box.addView(delete,top(dp(50),7));new AlertDialog.Builder(PpdbNativeActivity.this).setTitle("Detail Pendaftar").setView(box).setNegativeButton("Tutup",null).setPositiveButton("Simpan status",(d,w)->updateSchoolStatus(id,String.valueOf(sp.getSelectedItem()),note.getText().toString())).show();}@Override public void onError(String m){loading(false);toast(m);}});}
    /**
     * After a successful update the list screen is rebuilt with its filters reset.
     */
    private void updateSchoolStatus(int id,String status,String note){try{loading(true);api.postJson("/api/school/applications.php",new JSONObject().put("action","update_status").put("id",id).put("status",status).put("note",note).put("csrf",csrf),new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject v){loading(false);toast(v.optString("message","Status diperbarui."));loadSchoolApplications();}@Override public void onError(String m){loading(false);toast(m);}});}catch(Exception e){loading(false);toast(e.getMessage());}}
    /**
     * The fee is cast to long for display, so 150000.75 shows "150000", and a missing fee (NaN)
     * shows 0. Each method card gets edit and delete actions.
     */
    private void loadSchoolPayments(){roleHeader("Pembayaran PPDB","Biaya dan metode pembayaran sekolah sama dengan konfigurasi website.");Button back=button("← Dashboard",false);back.setOnClickListener(v->openRole("school"));add(back,5);loading(true);api.getJson("/api/school/payments.php",new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject v){loading(false);LinearLayout fee=card();fee.addView(text("Biaya pendaftaran",14f,0xff083b73,true));android.widget.EditText amount=input("Nominal Rupiah");amount.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);amount.setText(String.valueOf((long)v.optDouble("registration_fee")));Button save=button("Simpan biaya",true);save.setOnClickListener(x->saveSchoolFee(amount.getText().toString()));fee.addView(amount,top(dp(46),6));fee.addView(save,top(dp(50),6));add(fee,7);JSONArray methods=v.optJSONArray("methods");for(int i=0;methods!=null&&i<methods.length();i++){JSONObject m=methods.optJSONObject(i);LinearLayout c=card();c.addView(text(m.optString("method_name"),14f,0xff083b73,true));c.addView(caption(m.optString("method_type")+" • "+m.optString("provider_name")+" • "+m.optString("account_number")+" • "+m.optString("account_holder")));if(!m.optString("instructions").isEmpty())c.addView(caption(m.optString("instructions")),top(-2,4));LinearLayout act=row(5);Button edit=button("Edit",false),del=button("Hapus",false);edit.setOnClickListener(x->paymentMethodDialog(m));del.setOnClickListener(x->confirm("Hapus metode?",m.optString("method_name"),()->deletePaymentMethod(m.optInt("id"))));act.addView(edit,new LinearLayout.LayoutParams(0,dp(50),1));act.addView(del,new LinearLayout.LayoutParams(0,dp(50),1));c.addView(act,top(dp(50),6));add(c,5);}Button addMethod=button("+ Tambah metode pembayaran",false);addMethod.setOnClickListener(x->paymentMethodDialog(null));add(addMethod,7);}@Override public void onError(String m){loading(false);toast(m);}});}
    /**
     * A blank amount is sent as 0, and text that does not parse as a number is caught and shown as
     * a toast.
     */
    private void saveSchoolFee(String amount){try{loading(true);api.postJson("/api/school/payments.php",new JSONObject().put("action","save_fee").put("registration_fee",Double.parseDouble(amount.trim().isEmpty()?"0":amount.trim())).put("csrf",csrf),new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject v){loading(false);toast(v.optString("message"));loadSchoolPayments();}@Override public void onError(String m){loading(false);toast(m);}});}catch(Exception e){loading(false);toast(e.getMessage());}}
    /**
     * A null existing method means a new one: fields start empty and the active box starts
     * checked. Otherwise fields and type are filled from the method.
     */
    private void paymentMethodDialog(JSONObject existing){LinearLayout b=column(5);b.setPadding(dp(15),dp(4),dp(15),0);String[] types={"bank_transfer","virtual_account","e_wallet","cash","other"};Spinner type=spinner(types);android.widget.EditText name=input("Nama metode"),provider=input("Bank/provider"),account=input("Nomor rekening/akun"),holder=input("Nama pemilik"),instructions=multiline("Instruksi",2);CheckBox active=new CheckBox(this);active.setText("Metode aktif");active.setChecked(existing==null||existing.optBoolean("is_active",true));if(existing!=null){for(int i=0;i<types.length;i++)if(types[i].equals(existing.optString("method_type")))type.setSelection(i);name.setText(existing.optString("method_name"));provider.setText(existing.optString("provider_name"));account.setText(existing.optString("account_number"));holder.setText(existing.optString("account_holder"));instructions.setText(existing.optString("instructions"));}b.addView(type,wrap());b.addView(name,top(dp(46),5));b.addView(provider,top(dp(46),5));b.addView(account,top(dp(46),5));b.addView(holder,top(dp(46),5));b.addView(instructions,top(-2,5));b.addView(active);new AlertDialog.Builder(this).setTitle(existing==null?"Tambah metode pembayaran":"Edit metode pembayaran").setView(b).setNegativeButton("Batal",null).setPositiveButton("Simpan",new PpdbNativeActivityPaymentMethodSaveListener(this,existing,type,name,provider,account,holder,instructions,active)).show();}
    /**
     * id 0 marks a new method, and an edited method keeps its sort_order. On success the payments
     * screen is rebuilt.
     */
    static void onPaymentMethodSave(PpdbNativeActivity a,JSONObject existing,Spinner type,android.widget.EditText name,android.widget.EditText provider,android.widget.EditText account,android.widget.EditText holder,android.widget.EditText instructions,CheckBox active,android.content.DialogInterface d,int w){try{a.loading(true);JSONObject payload=new JSONObject().put("action","save_method").put("id",existing==null?0:existing.optInt("id")).put("method_type",String.valueOf(type.getSelectedItem())).put("method_name",name.getText().toString()).put("provider_name",provider.getText().toString()).put("account_number",account.getText().toString()).put("account_holder",holder.getText().toString()).put("instructions",instructions.getText().toString()).put("is_active",active.isChecked()).put("sort_order",existing==null?0:existing.optInt("sort_order")).put("csrf",a.csrf);a.api.postJson("/api/school/payments.php",payload,new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject v){a.loading(false);a.toast(v.optString("message"));a.loadSchoolPayments();}@Override public void onError(String m){a.loading(false);a.toast(m);}});}catch(Exception e){a.loading(false);a.toast(e.getMessage());}}
    /**
     * Removes one method by id and rebuilds the payments screen so the list matches the server.
     */
    private void deletePaymentMethod(int id){try{loading(true);api.postJson("/api/school/payments.php",new JSONObject().put("action","delete_method").put("id",id).put("csrf",csrf),new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject v){loading(false);toast(v.optString("message","Metode pembayaran dihapus."));loadSchoolPayments();}@Override public void onError(String m){loading(false);toast(m);}});}catch(Exception e){loading(false);toast(e.getMessage());}}

    /* ===== regional data ===== */
    private interface RegionPickCallback{void onPick(String code,String name);}
    /**
     * Each item label is the name followed by the code when there is one. The callback receives
     * the picked item's code and name, and an empty or missing list shows a toast instead.
     */
    private void pickRegion(String type,String code,RegionPickCallback callback){loading(true);String path="/api/regions.php?type="+Uri.encode(type)+(code==null||code.isEmpty()?"":"&code="+Uri.encode(code));api.getJson(path,new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject v){loading(false);JSONArray a=v.optJSONArray("items");if(a==null||a.length()==0){toast("Data wilayah tidak tersedia.");return;}String[] labels=new String[a.length()];for(int i=0;i<a.length();i++){JSONObject x=a.optJSONObject(i);labels[i]=x.optString("name")+(x.optString("code").isEmpty()?"":" • "+x.optString("code"));}new AlertDialog.Builder(PpdbNativeActivity.this).setTitle("Pilih "+regionTitle(type)).setItems(labels,(d,w)->{JSONObject picked=a.optJSONObject(w);callback.onPick(picked.optString("code"),picked.optString("name"));}).setNegativeButton("Batal",null).show();}@Override public void onError(String m){loading(false);toast(m);}});}
    /**
     * Choosing a province clears the deeper codes and texts, so a regency from another province
     * cannot remain.
     */
    static void onProvinceClick(PpdbNativeActivity a,String[] codes,android.widget.EditText pro,android.widget.EditText city,android.widget.EditText dis,android.widget.EditText vil,android.widget.EditText post,View v){a.pickRegion("provinces","",(code,name)->{codes[0]=code;codes[1]=codes[2]=codes[3]="";pro.setText(name);city.setText("");dis.setText("");vil.setText("");post.setText("");});}
    /**
     * Any type not matched, including "postals", is titled "Kode Pos".
     */
    private static String regionTitle(String type){if("provinces".equals(type))return"Provinsi";if("regencies".equals(type))return"Kabupaten/Kota";if("districts".equals(type))return"Kecamatan";if("villages".equals(type))return"Kelurahan/Desa";return"Kode Pos";}
    /**
     * A non-focusable field opens no keyboard and passes taps to its click listener; long press is
     * off so text cannot be pasted in.
     */
    private void regionInput(android.widget.EditText field){field.setFocusable(false);field.setClickable(true);field.setLongClickable(false);field.setCompoundDrawablePadding(dp(5));}
    /**
     * Opens the form empty and in create mode.
     */
    private void schoolRegistrationForm(){schoolRegistrationForm(null,false);}
    private void schoolRegistrationForm(JSONObject initialData,boolean editing){
        // Edit mode changes the title and note here and, on submit, the endpoint and the
        // request_no sent.
        roleHeader(editing?"Edit Data Pengajuan":"Daftarkan Sekolah",editing?"Perubahan disimpan ke pengajuan yang sama. Surat PDF perlu diunduh ulang setelah data berubah.":"Form native memakai validasi wilayah dan API yang sama dengan website."); 
        JSONObject initial=initialData==null?new JSONObject():initialData;
        // Initial values for operator and headmaster are read from operator_name and
        // headmaster_name, while the form map keeps the short keys used when submitting.
        Map<String,android.widget.EditText> f=new LinkedHashMap<>();String[][] fields={{"npsn","NPSN 8 karakter"},{"name","Nama sekolah"},{"address","Alamat sekolah"},{"capacity","Daya tampung"},{"operator","Nama operator"},{"headmaster","Nama Kepala Sekolah"},{"phone","WhatsApp operator"},{"note","Catatan (opsional)"}};LinearLayout c=card();for(String[] x:fields){android.widget.EditText e=x[0].equals("address")||x[0].equals("note")?multiline(x[1],2):input(x[1]);String key="operator".equals(x[0])?"operator_name":"headmaster".equals(x[0])?"headmaster_name":x[0];e.setText(initial.optString(key));f.put(x[0],e);c.addView(e,top(x[0].equals("address")||x[0].equals("note")?-2:dp(46),5));}
        // The level is pre-selected by exact text and ownership only when it is "Swasta". Unlike
        // the student form, the village is optional.
        Spinner level=spinner(new String[]{"TK","SD","SMP","SMA","SMK"}),ownership=spinner(new String[]{"Negeri","Swasta"});String oldLevel=initial.optString("level");for(int i=0;i<5;i++)if(((String)level.getItemAtPosition(i)).equals(oldLevel))level.setSelection(i);if("Swasta".equals(initial.optString("ownership")))ownership.setSelection(1);c.addView(level,top(dp(48),5));c.addView(ownership,top(dp(48),5));android.widget.EditText pro=input("Provinsi • ketuk untuk memilih"),city=input("Kabupaten/Kota • ketuk untuk memilih"),dis=input("Kecamatan • ketuk untuk memilih"),vil=input("Kelurahan/Desa • opsional"),post=input("Kode pos • ketuk untuk memilih");for(android.widget.EditText e:new android.widget.EditText[]{pro,city,dis,vil,post})regionInput(e);pro.setText(initial.optString("province"));city.setText(initial.optString("city"));dis.setText(initial.optString("district"));vil.setText(initial.optString("village"));post.setText(initial.optString("postal_code"));final String[] code={initial.optString("province_code"),initial.optString("city_code"),initial.optString("district_code"),initial.optString("village_code")};pro.setOnClickListener(new PpdbNativeActivityProvinceClickListener(this,code,pro,city,dis,vil,post));city.setOnClickListener(v->{if(code[0].isEmpty()){toast("Pilih provinsi terlebih dahulu.");return;}pickRegion("regencies",code[0],(x,n)->{code[1]=x;code[2]=code[3]="";city.setText(n);dis.setText("");vil.setText("");post.setText("");});});dis.setOnClickListener(v->{if(code[1].isEmpty()){toast("Pilih kabupaten/kota terlebih dahulu.");return;}pickRegion("districts",code[1],(x,n)->{code[2]=x;code[3]="";dis.setText(n);vil.setText("");post.setText("");});});vil.setOnClickListener(v->{if(code[2].isEmpty()){toast("Pilih kecamatan terlebih dahulu.");return;}pickRegion("villages",code[2],(x,n)->{code[3]=x;vil.setText(n);post.setText("");});});post.setOnClickListener(v->{String parent=!code[3].isEmpty()?code[3]:code[2];if(parent.isEmpty()){toast("Pilih kecamatan terlebih dahulu.");return;}pickRegion("postals",parent,(x,n)->post.setText(n));});c.addView(pro,top(dp(46),5));c.addView(city,top(dp(46),5));c.addView(dis,top(dp(46),5));c.addView(vil,top(dp(46),5));c.addView(post,top(dp(46),5));add(c,7);Button submit=button(editing?"Simpan Perubahan":"Kirim Pengajuan Sekolah",true);submit.setOnClickListener(new PpdbNativeActivitySchoolSubmitListener(this,level,ownership,pro,code,city,dis,vil,post,f,editing,initial));add(submit,9);Button back=button("← Kembali",false);back.setOnClickListener(v->openRole("school"));add(back,5);}

    /**
     * Region codes must be chosen down to district, and the village may stay empty. Ownership is
     * sent as "status". Edits go to request-update with request_no, and new requests go to
     * school-register, which shows the number and deadline.
     */
    static void onSchoolRegistrationSubmit(PpdbNativeActivity a,Spinner level,Spinner ownership,android.widget.EditText pro,String[] code,android.widget.EditText city,android.widget.EditText dis,android.widget.EditText vil,android.widget.EditText post,Map<String,android.widget.EditText> f,boolean editing,JSONObject initial,View v){try{JSONObject b=new JSONObject().put("csrf",a.csrf).put("level",String.valueOf(level.getSelectedItem())).put("status",String.valueOf(ownership.getSelectedItem())).put("province",pro.getText().toString().trim()).put("province_code",code[0]).put("city",city.getText().toString().trim()).put("city_code",code[1]).put("district",dis.getText().toString().trim()).put("district_code",code[2]).put("village",vil.getText().toString().trim()).put("village_code",code[3]).put("postalCode",post.getText().toString().trim());for(Map.Entry<String,android.widget.EditText> e:f.entrySet())b.put(e.getKey(),e.getValue().getText().toString().trim());if(editing)b.put("request_no",initial.optString("request_no"));if(code[0].isEmpty()||code[1].isEmpty()||code[2].isEmpty()){a.toast("Pilih wilayah resmi sampai Kecamatan.");return;}a.loading(true);String endpoint=editing?"/api/school/request-update.php":"/api/school-register.php";a.api.postJson(endpoint,b,new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject v){a.loading(false);if(editing){a.toast(v.optString("message","Data pengajuan diperbarui."));a.openRole("school");}else new AlertDialog.Builder(a).setTitle("Pengajuan tersimpan").setMessage(v.optString("message")+"\n\nNomor: "+v.optString("request_no")+"\nTenggat: "+v.optString("agreement_deadline")).setPositiveButton("OK",(d,w)->a.openRole("school")).show();}@Override public void onError(String m){a.loading(false);a.toast(m);}});}catch(Exception e){a.loading(false);a.toast(e.getMessage());}}
    /* ===== document actions ===== */
    private static boolean finalResultStatus(String status){return "Lulus".equals(status)||"Tidak Lulus".equals(status)||"Daftar Ulang Selesai".equals(status);}    private void downloadResultLetter(String registration){if(registration==null||registration.trim().isEmpty()){toast("Nomor pendaftaran tidak tersedia.");return;}loading(true);api.getBytes("/api/result-letter.php?registration_no="+Uri.encode(registration),new PortalHttpClient.BytesCallback(){@Override public void onSuccess(byte[] bytes,String mime,String filename){loading(false);saveBytes(bytes,mime,filename.isEmpty()?"hasil-seleksi-"+registration+".pdf":filename);}@Override public void onError(String m){loading(false);toast(m);}});}
    /**
     * Saves the CSV under the server's file name, or pendaftar-ppdb.csv when that name is empty.
     */
    private void downloadSchoolExport(){loading(true);api.getBytes("/api/school/export.php",new PortalHttpClient.BytesCallback(){@Override public void onSuccess(byte[] b,String ct,String fn){loading(false);saveBytes(b,ct,fn.isEmpty()?"pendaftar-ppdb.csv":fn);}@Override public void onError(String m){loading(false);toast(m);}});}
    /**
     * When the reported file name is "dalrevia-download", the document's original name is used
     * instead.
     */
    private void downloadSchoolDocument(int id,String fallback){loading(true);api.getBytes("/api/school/document.php?id="+id,new PortalHttpClient.BytesCallback(){@Override public void onSuccess(byte[] b,String ct,String fn){loading(false);saveBytes(b,ct,"dalrevia-download".equals(fn)?fallback:fn);}@Override public void onError(String m){loading(false);toast(m);}});}
    /**
     * After deletion the list screen is rebuilt, which also closes the now-stale detail view.
     */
    private void deleteSchoolApplication(int id){try{loading(true);api.postJson("/api/school/applications.php",new JSONObject().put("action","delete_application").put("id",id).put("csrf",csrf),new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject v){loading(false);toast(v.optString("message","Pendaftaran dihapus."));loadSchoolApplications();}@Override public void onError(String m){loading(false);toast(m);}});}catch(Exception e){loading(false);toast(e.getMessage());}}
    /**
     * Uses a fixed PDF file name when the server gives none.
     */
    private void downloadAgreementLetter(String request){loading(true);api.getBytes("/api/school/agreement-letter.php?request_no="+Uri.encode(request),new PortalHttpClient.BytesCallback(){@Override public void onSuccess(byte[] b,String ct,String fn){loading(false);saveBytes(b,ct,fn.isEmpty()?"surat-persetujuan-sekolah.pdf":fn);}@Override public void onError(String m){loading(false);toast(m);}});}
    /**
     * Saves with whatever file name the server reports.
     */
    private void downloadAgreementDocument(String request){loading(true);api.getBytes("/api/school/agreement-document.php?request_no="+Uri.encode(request),new PortalHttpClient.BytesCallback(){@Override public void onSuccess(byte[] b,String ct,String fn){loading(false);saveBytes(b,ct,fn);}@Override public void onError(String m){loading(false);toast(m);}});}
    /**
     * After sending, the school view is reloaded so the request's status reflects the server.
     */
    private void resendAgreementEmail(){try{loading(true);api.postJson("/api/school/agreement-email.php",new JSONObject().put("csrf",csrf),new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject v){loading(false);toast(v.optString("message","Surat dikirim ke email."));openRole("school");}@Override public void onError(String m){loading(false);toast(m);}});}catch(Exception e){loading(false);toast(e.getMessage());}}
    /**
     * Accepts PDF, JPEG or PNG. The upload uses the display name and the resolver's MIME type, and
     * on success reopens the school role to refresh the request card.
     */
    private void pickAgreementFile(){Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);i.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"application/pdf","image/jpeg","image/png"});startActivityForResult(i,REQ_AGREEMENT);}    private void uploadAgreement(Uri uri){String name=fileName(uri),mime=getContentResolver().getType(uri);Map<String,String>fields=new HashMap<>();fields.put("csrf",csrf);loading(true);api.postMultipart("/api/school/agreement-upload.php",fields,"agreement",uri,name,mime,new PortalHttpClient.JsonCallback(){@Override public void onSuccess(JSONObject v){loading(false);toast(v.optString("message","Surat berhasil diunggah."));openRole("school");}@Override public void onError(String m){loading(false);toast(m);}});}
    /**
     * The local session is cleared whether the server logout succeeds, fails or cannot be built.
     */
    private void logoutRole(String role){
        try{
            String endpoint="student".equals(role)?"/api/student/auth.php":"/api/school/auth.php";
            loading(true);
            api.postJson(endpoint,new JSONObject().put("action","logout").put("csrf",csrf),new PortalHttpClient.JsonCallback(){
                @Override public void onSuccess(JSONObject v){finishLocalPpdbLogout();}
                @Override public void onError(String m){finishLocalPpdbLogout();}
            });
        }catch(Exception e){finishLocalPpdbLogout();}
    }
    private void finishLocalPpdbLogout(){
        loading(false);
        // Drops the client's session, then the coordinator's PPDB session, so the next launch
        // shows the public home.
        api.clearSession();
        PortalSessionCoordinator.clearPpdbSession(this);
        authState=new JSONObject();
        csrf="";
        // Closing the activity ends the portal rather than returning to the public screen.
        finish();
    }
    @Override protected void onActivityResult(int rq,int res,Intent data){
        super.onActivityResult(rq,res,data);
        // getResult throws ApiException on cancel or failure. That, like an empty token, falls
        // into one generic message. A valid token is exchanged with Firebase and then with the
        // server for the role saved in loginRole.
        if(rq==REQ_GOOGLE){Task<GoogleSignInAccount> task=GoogleSignIn.getSignedInAccountFromIntent(data);try{GoogleSignInAccount a=task.getResult(ApiException.class);String token=a==null?"":a.getIdToken();if(token.isEmpty())throw new Exception("Token Google tidak tersedia.");loading(true);FirebaseAuthClient.signInWithGoogle(token,new FirebaseAuthClient.Callback(){@Override public void onSuccess(JSONObject v){finishFirebaseLogin(loginRole,v.optString("idToken"));}@Override public void onError(String m){loading(false);toast(m);}});}catch(Exception e){loading(false);toast("Login Google dibatalkan atau belum berhasil.");}return;}
        // Cancelled or empty results are ignored. Persistable read permission is requested when
        // possible, and a provider that refuses it does not stop the upload.
        if(res!=RESULT_OK||data==null||data.getData()==null)return;Uri uri=data.getData();try{getContentResolver().takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(Exception ignored){}if(rq==REQ_DOC)uploadDraftFile(uri);else if(rq==REQ_AGREEMENT)uploadAgreement(uri);else if(rq==REQ_SCHOOL_LOGO)uploadSchoolLogo(uri);}
    /**
     * Uses the provider's display name when available, and "dokumen" when it is missing, empty or
     * the query fails.
     */
    private String fileName(Uri uri){String name="dokumen";try(Cursor c=getContentResolver().query(uri,null,null,null,null)){if(c!=null&&c.moveToFirst()){int i=c.getColumnIndex(OpenableColumns.DISPLAY_NAME);if(i>=0)name=c.getString(i);}}catch(Exception ignored){}return name==null||name.isEmpty()?"dokumen":name;}
    /**
     * Adds a "key: value" line only for non-blank values, so optional fields disappear from the
     * text.
     */
    private static void append(StringBuilder b,String k,String v){if(v!=null&&!v.trim().isEmpty())b.append(k).append(": ").append(v).append('\n');}
    /**
     * Order matters: "Tidak Lulus" contains "lulus" but is checked against the red words first and
     * comes out red. Red wins over green, green over amber, and anything unmatched is blue; null
     * is grey.
     */
    private static int statusColor(String s){if(s==null)return 0xff67798a;String v=s.toLowerCase(Locale.ROOT);if(v.contains("tidak")||v.contains("rejected")||v.contains("closed")||v.contains("expired"))return 0xffd44949;if(v.contains("lulus")||v.contains("selesai")||v.contains("verified")||v.contains("active")||v.contains("approved"))return 0xff159d66;if(v.contains("perbaikan")||v.contains("pending")||v.contains("seleksi")||v.contains("processing"))return 0xffb7791f;return 0xff0a84ff;} 
}
