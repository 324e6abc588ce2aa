package id.dalrevia.guru;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The app's start: routes to the active portal and hosts the portal chooser, the logins and the
 * homes of the main portals with their screens.
 */
public class MainActivity extends NativePortalActivityBase {
 static final int REQ_NOTIF=7301,REQ_PHOTO=7302;static final String PHOTO_KEY="identity-photo";
 SessionStore session;String screen="";

 @Override protected void onCreate(Bundle b){super.onCreate(b);session=new SessionStore(this);route(getIntent());}

 /** An active BK student or PPDB session reopens that portal; a main session opens its home; else the chooser. */
 void route(Intent intent){
  String portal=PortalSessionCoordinator.activePortal(this);
  if(PortalSessionCoordinator.BK_STUDENT.equals(portal)&&PortalSessionCoordinator.hasBkStudentSession(this)){showChooser();startActivity(new Intent(this,BkStudentNativeActivity.class));return;}
  if(PortalSessionCoordinator.PPDB.equals(portal)&&PortalSessionCoordinator.hasPpdbSession(this)){showChooser();startActivity(new Intent(this,PpdbNativeActivity.class));return;}
  if(session.hasSession()){if(session.biometricEnabled()&&canUnlock())showLock();else enterPortal();return;}
  showChooser();
 }

 // ---- portal chooser ----
 void showChooser(){
  screen="chooser";buildShell(getString(R.string.app_name),"Portal sekolah digital");renderChooser(RemoteContentStore.cached(this));content.addView(new LoadingDotsView(this),0,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(48)));
  RemoteContentStore.refresh(this,(content,changed)->{if("chooser".equals(screen))renderChooser(content);});
 }
 void renderChooser(JSONObject content){
  clearContent();JSONObject home=content.optJSONObject("portalHome");if(home==null)home=new JSONObject();
  add(badge(home.optString("portalCount"),BLUE));add(heading(home.optString("portalTitle")));add(caption(home.optString("portalSubtitle")));
  LinearLayout grid=column(0);LinearLayout line=null;
  int[] roles={PortalRoleIconView.TEACHER,PortalRoleIconView.STUDENT,PortalRoleIconView.SCHOOL,PortalRoleIconView.COUNSELOR};
  String[] labels={getString(R.string.portal_guru),getString(R.string.portal_siswa),getString(R.string.portal_sekolah),getString(R.string.portal_guru_bk)};
  String[] portals={"teacher","student","school_admin","bk_teacher"};
  for(int i=0;i<roles.length;i++){if(i%2==0){line=row(8);grid.addView(line,matchWrap());}line.addView(portalTile(roles[i],labels[i],portals[i]),weightWrap(1));}
  add(grid);
  add(text(home.optString("solutionsTitle"),16,NAVY,true),14);add(caption(home.optString("solutionsSubtitle")));
  LinearLayout more=row(8);more.addView(portalTile(PortalRoleIconView.FOUNDATION,"Yayasan","foundation"),weightWrap(1));
  more.addView(portalTile(PortalRoleIconView.STUDENT_BK,PortalSessionCoordinator.hasBkStudentSession(this)?"Lanjutkan sesi":"Siswa BK","bk_student"),weightWrap(1));
  more.addView(portalTile(PortalRoleIconView.ADMISSION,"PPDB","ppdb"),weightWrap(1));add(more);
  LinearLayout exams=row(8);exams.addView(portalTile(PortalRoleIconView.STUDENT,"CBT","cbt"),weightWrap(1));add(exams);
  JSONObject promo=home.optJSONObject("promo");
  if(promo!=null&&promo.optBoolean("enabled")){LinearLayout card=tintedCard(0xFFFFF1F2,0xFFF5C2C7);card.addView(badge(promo.optString("badge"),RED));card.addView(text(promo.optString("title"),16,NAVY,true));card.addView(text(promo.optString("price"),18,RED,true));card.addView(caption(promo.optString("subtitle")));cardImage(card,promo.optString("imageUrl"));add(card,12);}
  JSONObject banners=content.optJSONObject("portalBanners");JSONArray homeBanners=banners==null?null:banners.optJSONArray("home");
  for(int i=0;homeBanners!=null&&i<homeBanners.length();i++){JSONObject b=homeBanners.optJSONObject(i);if(b==null||!b.optBoolean("enabled",true))continue;LinearLayout card=card();card.addView(badge(b.optString("badge"),BLUE));card.addView(text(b.optString("title"),15,NAVY,true));card.addView(caption(b.optString("subtitle")));cardImage(card,b.optString("imageUrl"));add(card,10);}
  add(caption(home.optString("footer")),16);
 }
 /** Shows an https imageUrl, warmed through the image cache, at the top of the card. */
 void cardImage(LinearLayout card,String url){if(url==null||!url.startsWith("https://"))return;ImageView image=new ImageView(this);image.setScaleType(ImageView.ScaleType.CENTER_CROP);image.setVisibility(View.GONE);card.addView(image,0,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(140)));
  FastImageLoader.prefetch(this,url,900);FastImageLoader.url(this,url,900,b->{if(b!=null){image.setImageBitmap(b);image.setVisibility(View.VISIBLE);}});}
 View portalTile(int role,String label,String portal){
  LinearLayout tile=card();tile.setGravity(Gravity.CENTER_HORIZONTAL);PortalRoleIconView icon=new PortalRoleIconView(this);icon.setRole(role);tile.addView(icon,new LinearLayout.LayoutParams(dp(72),dp(72)));
  TextView name=text(label,14,NAVY,true);name.setGravity(Gravity.CENTER);tile.addView(name,matchWrap());tile.setOnClickListener(v->openPortal(portal));return tile;
 }
 void openPortal(String portal){
  switch(portal){
   case "cbt":startActivity(new Intent(this,CbtNativeActivity.class));break;
   case "bk_student":startActivity(new Intent(this,BkStudentNativeActivity.class));break;
   case "ppdb":startActivity(new Intent(this,PpdbNativeActivity.class));break;
   default:showLogin(portal);
  }
 }

 // ---- login ----
 boolean teacherIndividual;
 /** portal, title, id hint, login action, id key */
 static final String[][] LOGINS={{"teacher","Portal Guru","","schoolEmployeeLogin","username"},{"student","Portal Siswa","NIS","studentLogin","nis"},{"school_admin","Portal Sekolah","Email admin sekolah","schoolAdminLogin","email"},{"bk_teacher","Portal Guru BK","Email","bkTeacherLogin","email"},{"foundation","Portal Yayasan","Email","foundationLogin","email"}};
 void showLogin(String portal){
  String[] form=LOGINS[0];for(String[] f:LOGINS)if(f[0].equals(portal))form=f;
  screen="login";buildShell(form[1],"Masuk ke akun");LinearLayout card=card();Button submit=button("Masuk",true);
  if("teacher".equals(portal)){
   LinearLayout tabs=row(8);TextView school=text("Akun Sekolah",14,NAVY,true),individual=text("Akun Individu",14,MUTED,false);for(TextView t:new TextView[]{school,individual}){t.setGravity(Gravity.CENTER);t.setPadding(0,dp(10),0,dp(10));tabs.addView(t,weightWrap(1));}
   TextView mode=caption("Masuk dengan NIP/username dari admin sekolah.");EditText username=input("NIP / username"),schoolPassword=secret(),email=input("Email"),individualPassword=secret();
   LinearLayout schoolPanel=column(0),individualPanel=column(0);schoolPanel.addView(username,matchWrap());schoolPanel.addView(schoolPassword,top(dp(8)));individualPanel.addView(email,matchWrap());individualPanel.addView(individualPassword,top(dp(8)));individualPanel.setVisibility(View.GONE);
   View.OnClickListener tab=new MainActivityLoginTabListener(this,school,individual,schoolPanel,individualPanel,mode);school.setOnClickListener(tab);individual.setOnClickListener(tab);teacherIndividual=false;
   card.addView(tabs,matchWrap());card.addView(mode);card.addView(schoolPanel,top(dp(8)));card.addView(individualPanel,top(dp(8)));submit.setOnClickListener(new MainActivityTeacherLoginListener(this,username,schoolPassword,email,individualPassword,submit));
  }else{
   String[] f=form;EditText id=input(f[2]),password=secret();card.addView(id,top(dp(8)));card.addView(password,top(dp(8)));
   submit.setOnClickListener(v->{if(value(id).isEmpty()||password.getText().length()==0){toast("Lengkapi "+f[2]+" dan kata sandi.");return;}submit.setEnabled(false);submit.setText("Memproses…");
    ApiClient.postMain(f[3],put(put(new JSONObject(),f[4],value(id)),"password",password.getText().toString()),login(submit,true,r->saveLogin(portal,r)));});
  }
  card.addView(submit,top(dp(12)));add(card,2);
 }
 EditText secret(){EditText e=input("Kata sandi");e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);return e;}
 /** The "Akun Sekolah"/"Akun Individu" tabs of the teacher login. */
 static void onLoginTabClick(MainActivity a,TextView tabSchool,TextView tabIndividual,LinearLayout panelSchool,LinearLayout panelIndividual,TextView modeCaption,View clicked){
  a.teacherIndividual=clicked==tabIndividual;
  for(TextView t:new TextView[]{tabSchool,tabIndividual}){boolean on=(t==tabIndividual)==a.teacherIndividual;t.setTextColor(on?NAVY:MUTED);t.setTypeface(Typeface.DEFAULT,on?Typeface.BOLD:Typeface.NORMAL);}
  panelSchool.setVisibility(a.teacherIndividual?View.GONE:View.VISIBLE);panelIndividual.setVisibility(a.teacherIndividual?View.VISIBLE:View.GONE);
  modeCaption.setText(a.teacherIndividual?"Masuk dengan email dan kata sandi akun individu.":"Masuk dengan NIP/username dari admin sekolah.");
 }
 /** The teacher login's submit: the school account signs in with the main API, the individual one through Firebase first. */
 static void onTeacherLoginSubmit(MainActivity a,EditText username,EditText schoolPassword,EditText email,EditText individualPassword,Button submit,View v){
  String id=a.value(a.teacherIndividual?email:username),password=(a.teacherIndividual?individualPassword:schoolPassword).getText().toString();
  if(id.isEmpty()||password.isEmpty()){a.toast("Lengkapi username/email dan kata sandi.");return;}
  submit.setEnabled(false);submit.setText("Memproses…");
  if(!a.teacherIndividual){ApiClient.postMain("schoolEmployeeLogin",a.put(a.put(new JSONObject(),"username",id),"password",password),a.login(submit,true,r->a.session.saveSchool(r.optString("token"),r.optJSONObject("employee"))));return;}
  FirebaseAuthClient.signIn(id,password,new FirebaseAuthClient.Callback(){
   @Override public void onSuccess(JSONObject auth){ApiClient.postMain("teacherLogin",a.put(new JSONObject(),"firebaseToken",auth.optString("idToken")),a.login(submit,false,r->a.session.saveIndividual(auth,r.optJSONObject("employee"))));}
   @Override public void onError(String message){a.loginFailed(submit,message);}});
 }
 /** A login reply: an empty token is a failed login; else the session is saved and the home opens. */
 ApiClient.JsonCallback login(Button submit,boolean tokenRequired,Consumer<JSONObject> save){return new ApiClient.JsonCallback(){
  @Override public void onSuccess(JSONObject r){if(tokenRequired&&r.optString("token").isEmpty()){onError("Login gagal. Periksa data akun.");return;}save.accept(r);afterLogin();}
  @Override public void onError(String message){loginFailed(submit,message);}};}
 void loginFailed(Button submit,String message){toast(message);submit.setEnabled(true);submit.setText("Masuk");}
 void saveLogin(String portal,JSONObject r){String token=r.optString("token");
  switch(portal){case "student":session.saveStudent(token,r.optJSONObject("student"));break;case "school_admin":session.saveSchoolAdmin(token,r.optJSONObject("bootstrap"));break;case "bk_teacher":session.saveBkTeacher(token,r.optJSONObject("context"));break;default:session.saveFoundationAdmin(token,r.optJSONObject("context"));}}
 void afterLogin(){PushNotifications.registerCurrentDevice(this,session);RealtimeSyncJobService.schedulePeriodic(this);showHome();}

 /** A submitted photo attendance is confirmed with the attendance tone. */
 @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data);
  if(requestCode==REQ_PHOTO&&resultCode==RESULT_OK&&data!=null&&data.getBooleanExtra("submitted",false)){PushNotifications.playAttendanceFeedback(this);showHome();}}

 // ---- lock, entering the portal, logout ----
 boolean canUnlock(){if(Build.VERSION.SDK_INT<30)return false;BiometricManager m=getSystemService(BiometricManager.class);return m!=null&&m.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)==BiometricManager.BIOMETRIC_SUCCESS;}
 void showLock(){
  screen="lock";buildShell(getString(R.string.app_name),"Portal terkunci");LinearLayout c=card();c.addView(text("Portal terkunci",18,NAVY,true));c.addView(caption("Buka dengan biometrik perangkat ini."));
  Button open=button("Buka",true),out=button("Keluar",false);open.setOnClickListener(v->new BiometricPrompt.Builder(this).setTitle("Buka Portal Dalrevia").setNegativeButton("Batal",getMainExecutor(),(d,w)->{}).build()
   .authenticate(new CancellationSignal(),getMainExecutor(),new BiometricPrompt.AuthenticationCallback(){@Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result){enterPortal();}}));
  out.setOnClickListener(v->logout());c.addView(open,top(dp(10)));c.addView(out,top(dp(8)));add(c,2);
 }
 /** An individual account first renews its Firebase ID token, then the portal opens whatever the renewal gives. */
 void enterPortal(){
  if(!session.isIndividual()||session.refreshToken().isEmpty()){openSession();return;}
  screen="";buildShell(getString(R.string.app_name),"Memuat sesi");content.addView(new LoadingDotsView(this),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(48)));
  FirebaseAuthClient.refresh(session.refreshToken(),new FirebaseAuthClient.Callback(){
   @Override public void onSuccess(JSONObject auth){session.updateIndividualTokens(auth);openSession();}
   @Override public void onError(String message){openSession();}});
 }
 void openSession(){PushNotifications.registerCurrentDevice(this,session);RealtimeSyncJobService.schedulePeriodic(this);if(LessonAlarmScheduler.supports(session))LessonAlarmScheduler.restore(this);showHome();openDestination(getIntent());}
 /** The device is unregistered before clear() wipes its FCM token. */
 void logout(){confirm("Keluar","Sesi portal di perangkat ini akan dihapus.",()->{PushNotifications.unregisterCurrentDevice(this,session);FastImageLoader.remove(this,PHOTO_KEY);new PortalHttpClient(this,"cbt","https://cbt.kelasku.example").clearSession();session.clear();showChooser();});}

 // ---- homes ----
 void showHome(){
  screen="home";
  if(session.isStudent()){JSONObject s=session.student();homeHeader("Portal Siswa",s.optString("name"),s.optString("kelas"));menu("Jadwal Pelajaran",this::showSchedule);
   menu("Absensi Foto",()->startActivityForResult(new Intent(this,StudentPhotoAttendanceActivity.class).putExtra("token",session.token()),REQ_PHOTO));menu("CBT",()->openCbt(true));reloadAcademic(null);}
  else if(session.isSchoolAdmin()){JSONObject b=session.schoolAdmin(),school=b.optJSONObject("school"),admin=b.optJSONObject("admin");homeHeader("Portal Sekolah",school==null?"":school.optString("name"),admin==null?"":admin.optString("name"));adminMenu();}
  else if(session.isBkTeacher()){JSONObject user=session.bkTeacherContext().optJSONObject("user");homeHeader("Portal Guru BK",user==null?"":user.optString("name"),user==null?"":user.optString("schoolName"));refreshContext("bkTeacherContext");bkAppointments();}
  else if(session.isFoundationAdmin()){JSONObject admin=session.foundationContext().optJSONObject("admin");homeHeader("Portal Yayasan",admin==null?"":admin.optString("name"),admin==null?"":admin.optString("email"));refreshContext("foundationContext");}
  else{JSONObject e=session.employee();homeHeader("Portal Guru",e.optString("name"),e.optString("position"));menu("Jadwal & Bel",this::showSchedule);teacherMenu();menu("Profil & Kartu",this::showProfile);menu("Premium",this::showPremium);menu("CBT",()->openCbt(false));}
  accountCard();
 }
 TextView homeName,homeDetail;
 void homeHeader(String title,String name,String detail){
  buildShell(title,detail);LinearLayout head=tintedCard(NAVY,NAVY);LinearLayout line=row(8);line.setGravity(Gravity.CENTER_VERTICAL);LinearLayout names=column(0);
  names.addView(homeName=text(name,18,Color.WHITE,true));names.addView(homeDetail=text(detail,12,0xFFD6E4F5,false));line.addView(names,weightWrap(1));head.addView(line,matchWrap());add(head,2);
  if(session.isBkTeacher())return;
  LinearLayout box=row(4);box.setGravity(Gravity.CENTER_VERTICAL);bell=new NavIconView(this);bell.setType(NavIconView.ACTIVITY);bell.setLightActive(true);bellCount=text("",13,Color.WHITE,true);
  box.addView(bell,new LinearLayout.LayoutParams(dp(40),dp(40)));box.addView(bellCount);box.setOnClickListener(v->showNotifications());line.addView(box);
  updateBell();syncNotifications(null);askNotificationPermission();
 }
 /** The CBT portal signs in with this session (single sign-on); from the student portal it takes only a student session. */
 void openCbt(boolean studentOnly){startActivity(new Intent(this,CbtNativeActivity.class).putExtra("studentOnly",studentOnly));}
 void menu(String label,Runnable open){Button b=button(label,false);b.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);b.setOnClickListener(v->open.run());add(b,6);}
 /** The BK teacher's and the foundation's context is refreshed from the server on every home render. */
 void refreshContext(String action){ApiClient.postMain(action,auth(),new ApiClient.JsonCallback(){
  @Override public void onSuccess(JSONObject r){JSONObject c=r.optJSONObject("context");if(session.isBkTeacher()){session.updateBkTeacherContext(c);fillAppointments();}else if(session.isFoundationAdmin()){session.updateFoundationContext(c);JSONObject admin=c==null?null:c.optJSONObject("admin");if(admin!=null&&"home".equals(screen)){homeName.setText(admin.optString("name"));homeDetail.setText(admin.optString("email"));}}}
  @Override public void onError(String message){toast(message);}});}
 void accountCard(){
  LinearLayout c=card();c.addView(text("Akun",15,NAVY,true));
  if(!session.biometricSuggestionDismissed()&&!session.biometricEnabled()&&canUnlock()){LinearLayout hint=column(0);hint.addView(caption("Kunci portal dengan biometrik perangkat ini?"));LinearLayout r=row(8);Button on=chipButton("Aktifkan"),later=chipButton("Nanti");
   on.setOnClickListener(v->{session.setBiometricEnabled(true);showHome();});later.setOnClickListener(v->{session.dismissBiometricSuggestion();hint.setVisibility(View.GONE);});r.addView(on,weightWrap(1));r.addView(later,weightWrap(1));hint.addView(r,matchWrap());c.addView(hint,matchWrap());}
  Button lock=button(lockLabel(),false),settings=button("Pengaturan notifikasi",false),out=button("Keluar",false);out.setTextColor(RED);
  lock.setOnClickListener(v->{session.setBiometricEnabled(!session.biometricEnabled());lock.setText(lockLabel());});settings.setOnClickListener(v->startActivity(PushNotifications.settingsIntent(this)));out.setOnClickListener(v->logout());
  c.addView(lock,top(dp(8)));c.addView(settings,top(dp(8)));c.addView(out,top(dp(8)));add(c,14);
 }
 String lockLabel(){return "Kunci biometrik: "+(session.biometricEnabled()?"aktif":"nonaktif");}
 /** A success message with its tone. */
 void done(String m){toast(m);if(PushNotifications.isPositiveAction(m))PushNotifications.playActionSound(this,m);}
 /** Builds a PDF on a worker and saves it to Downloads. */
 void savePdf(Callable<byte[]> build,String filename){loading(true);new Thread(()->{try{byte[] pdf=build.call();runOnUiThread(()->{loading(false);saveBytes(pdf,"application/pdf",filename);});}catch(Exception ex){runOnUiThread(()->{loading(false);toast(ex.getMessage());});}}).start();}

 // ---- notifications, push destinations, in-app broadcasts ----
 NavIconView bell;TextView bellCount;BroadcastReceiver receiver;
 @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);if(session.hasSession()&&!"lock".equals(screen))openDestination(intent);}
 @Override protected void onStart(){
  super.onStart();receiver=new BroadcastReceiver(){@Override public void onReceive(Context context,Intent intent){
   if(LessonAlarmScheduler.ACTION_PRESENTED.equals(intent.getAction())){toast("Bel pergantian jam: "+intent.getStringExtra(LessonAlarmScheduler.EXTRA_SUBJECT));if("schedule".equals(screen))showSchedule();return;}
   updateBell();if("notifications".equals(screen))renderNotifications();}};
  IntentFilter filter=new IntentFilter(PushNotifications.ACTION_RECEIVED);filter.addAction(LessonAlarmScheduler.ACTION_PRESENTED);ContextCompat.registerReceiver(this,receiver,filter,ContextCompat.RECEIVER_NOT_EXPORTED);
 }
 @Override protected void onStop(){unregisterReceiver(receiver);super.onStop();}
 /** The BK student portal's login clears the main session meanwhile; back from the alarm settings, the bell is set again. */
 @Override protected void onResume(){super.onResume();if(!screen.isEmpty()&&!"chooser".equals(screen)&&!"login".equals(screen)&&!session.hasSession())showChooser();else if("schedule".equals(screen)){LessonAlarmScheduler.reschedule(this);showSchedule();}}
 /** Back on the chooser, say after a BK student's logout, its tiles are drawn again. */
 @Override protected void onRestart(){super.onRestart();if("chooser".equals(screen))renderChooser(RemoteContentStore.cached(this));}
 void askNotificationPermission(){if(Build.VERSION.SDK_INT>=33&&!PushNotifications.permissionGranted(this)&&!session.notificationPermissionRequested()){session.setNotificationPermissionRequested();requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},REQ_NOTIF);}}
 void updateBell(){if(bell==null)return;int unread=session.unreadNotifications();bell.setActive(unread>0);bellCount.setText(unread>0?String.valueOf(unread):"");}
 String notificationsAction(){return session.isStudent()?"studentNotifications":session.isSchoolAdmin()?"schoolAdminNotifications":session.isFoundationAdmin()?"foundationNotifications":portalAction("schoolEmployeeNotifications");}
 /** Merges the server's list into the cache; unread rows not alerted yet are shown once (the first sync only seeds the alerted ones). */
 void syncNotifications(Runnable after){ApiClient.postMain(notificationsAction(),put(auth(),"markRead",false),new ApiClient.JsonCallback(){
  @Override public void onSuccess(JSONObject r){if(!session.hasSession())return;JSONArray in=r.optJSONArray("notifications");if(!session.notificationAlertsInitialized())session.initializeNotificationAlerts(in);JSONArray merged=session.mergeNotifications(in);
   for(int i=0;i<merged.length();i++){JSONObject it=merged.optJSONObject(i);if(it!=null&&!SessionStore.notificationRead(it)&&!session.notificationAlerted(it)){PushNotifications.show(MainActivity.this,it,null);session.markNotificationAlerted(it);}}
   updateBell();if(after!=null)after.run();}
  @Override public void onError(String message){}});}
 void showNotifications(){screen="notifications";buildShell("Notifikasi","Aktivitas portal");renderNotifications();syncNotifications(()->{if("notifications".equals(screen))renderNotifications();});}
 void renderNotifications(){
  clearContent();LinearLayout actions=row(8);Button read=chipButton("Tandai dibaca"),clear=chipButton("Bersihkan");actions.addView(read,weightWrap(1));actions.addView(clear,weightWrap(1));add(actions,2);
  read.setOnClickListener(v->ApiClient.postMain(notificationsAction(),put(auth(),"markRead",true),new ApiClient.JsonCallback(){
   @Override public void onSuccess(JSONObject r){session.markNotificationsRead();updateBell();if("notifications".equals(screen))renderNotifications();}
   @Override public void onError(String message){toast(message);}}));
  clear.setOnClickListener(v->{JSONArray items=session.notifications();PushNotifications.cancelItems(this,items);session.dismissNotifications(items);updateBell();renderNotifications();});
  JSONArray items=session.notifications();if(items.length()==0)add(caption("Belum ada notifikasi."));
  for(int i=0;i<items.length();i++){JSONObject it=items.optJSONObject(i);if(it==null)continue;LinearLayout row=card();LinearLayout title=row(6);
   if(!SessionStore.notificationRead(it))title.addView(text("●",12,BLUE,true));title.addView(text(it.optString("title"),14,NAVY,true),weightWrap(1));row.addView(title,matchWrap());
   row.addView(caption(it.optString("message",it.optString("body"))));row.addView(caption(it.optString("createdAt")));row.setOnClickListener(v->openDestination(PushNotifications.destinationFor(it)));add(row);}
 }
 /** A tapped notification's destination; the extra is removed so a re-create does not repeat it. */
 void openDestination(Intent intent){String destination=intent==null?null:intent.getStringExtra(PushNotifications.EXTRA_DESTINATION);if(destination==null||!session.hasSession())return;intent.removeExtra(PushNotifications.EXTRA_DESTINATION);openDestination(destination);}
 void openDestination(String destination){
  if(session.isBkTeacher()){showHome();return;}
  boolean teacher=!session.isStudent()&&!session.isSchoolAdmin()&&!session.isFoundationAdmin();
  switch(destination){
   case "lesson_schedule":case "schedule":if(LessonAlarmScheduler.supports(session))showSchedule();else showHome();return;
   case "attendance":if(teacher)showClassAttendance();else showHome();return;
   case "tasks":case "materials":case "grades":case "announcements":if(teacher)showTeacherCollection(destination);else showNotifications();return;
   case "extracurricular":if(teacher)showExtracurricular();else showNotifications();return;
   case "leave":case "payroll":case "letters":if(teacher&&!session.isIndividual())showEmployment();else if(session.isSchoolAdmin())showSchoolAdminCollection("letters".equals(destination)?"school_duty":destination);else showNotifications();return;
   case "employees":case "procurement":case "recruitment":if(session.isSchoolAdmin())showSchoolAdminCollection(destination);else showNotifications();return;
   case "profile":if(teacher)showProfile();else if(session.isFoundationAdmin())showNotifications();else showHome();return;
   case "subscription":if(teacher)showPremium();else showNotifications();return;
   default:showNotifications();
  }
 }

 // ---- lesson schedule and the lesson bell ----
 void showSchedule(){
  screen="schedule";boolean teacher=!session.isStudent();buildShell(teacher?"Jadwal & Bel":"Jadwal Pelajaran","Jadwal mingguan dan bel ganti jam");JSONArray rows=academic("schedules");
  if(teacher){Button add=button("+ Jadwal",true);add.setOnClickListener(v->editSchedule(new JSONObject()));add(add);}
  if(rows.length()==0)add(caption("Belum ada jadwal pelajaran."));
  for(String day:DAYS){boolean first=true;for(int i=0;i<rows.length();i++){JSONObject r=rows.optJSONObject(i);if(r==null||!day.equalsIgnoreCase(r.optString("dayName")))continue;if(first)add(text(day,15,NAVY,true),12);first=false;
   LinearLayout c=itemCard(r.optString("startTime")+"–"+r.optString("endTime")+" "+r.optString("subjectName")+" • "+r.optString("className"),r.optString("timezoneCode"));if(teacher)c.setOnClickListener(v->editSchedule(r));add(c);}}
  if(!LessonAlarmScheduler.supports(session))return;
  LinearLayout bell=card();bell.addView(text("Bel Ganti Jam",15,NAVY,true));bell.addView(caption(LessonAlarmScheduler.hasSchedule(this)?"Bel otomatis aktif.":"Belum ada jadwal untuk bel."));
  if(!LessonAlarmScheduler.canScheduleExactly(this))settingsButton(bell,"Izinkan alarm tepat waktu",new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,Uri.parse("package:"+getPackageName())));
  if(!LessonAlarmScheduler.canUseFullScreen(this))settingsButton(bell,"Izinkan bel layar penuh",new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,Uri.parse("package:"+getPackageName())));
  if(!LessonAlarmScheduler.batteryUnrestricted(this))settingsButton(bell,"Bebaskan dari optimasi baterai",new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
  Button test=button("Tes Bel",false);test.setOnClickListener(v->LessonAlarmService.ringTest(this));bell.addView(test,top(dp(8)));add(bell,14);
 }
 void settingsButton(LinearLayout card,String label,Intent settings){Button b=chipButton(label);b.setOnClickListener(v->startActivity(settings));card.addView(b,top(dp(6)));}
 void editSchedule(JSONObject row){
  JSONArray classes=academic("classes"),subjects=academic("subjects");if(classes.length()==0||subjects.length()==0){toast(ACADEMIC_MISSING);return;}
  Spinner kelas=pick(classes,row.optInt("classId")),subject=pick(subjects,row.optInt("subjectId")),day=spinner(DAYS,row.optString("dayName"));EditText start=inputValue("HH:mm",row.optString("startTime"),false),end=inputValue("HH:mm",row.optString("endTime"),false);
  LinearLayout f=dialogForm();fields(f,"Kelas",kelas,"Mata Pelajaran",subject,"Hari",day,"Mulai",start,"Selesai",end);AlertDialog d=editor(row.has("id")?"Edit Jadwal":"Tambah Jadwal",f);
  open(d,new MainActivityScheduleEditorShowListener(this,d,kelas,subject,row,day,start,end,()->reloadAcademic(this::showSchedule)));
 }
 static void onScheduleEditorShown(MainActivity a,AlertDialog d,Spinner kelas,Spinner subject,JSONObject row,Spinner day,EditText start,EditText end,Runnable reload,DialogInterface shown){d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
  if(a.fails(!a.isTime(a.value(start))||!a.isTime(a.value(end)),"Jam harus berformat HH:mm.")||a.fails(a.minutes(a.value(end))<=a.minutes(a.value(start)),"Jam selesai harus setelah jam mulai."))return;
  JSONObject p=a.classAndSubject(kelas,subject,row);a.put(p,"dayName",day.getSelectedItem());a.put(p,"startTime",a.value(start));a.put(p,"endTime",a.value(end));
  a.send(d,a.portalAction("schoolEmployeeSaveSchedule"),p,"Jadwal tersimpan.",r->reload.run());});}
 int minutes(String clock){String[] parts=clock.split(":");return Integer.parseInt(parts[0])*60+Integer.parseInt(parts[1]);}

 // ---- profile and identity card (teacher) ----
 Bitmap identityPhoto;
 void showProfile(){
  screen="profile";JSONObject e=session.employee();buildShell("Profil & Kartu",e.optString("name"));
  LinearLayout head=card();ProfileAvatarView avatar=new ProfileAvatarView(this,e.optString("name"));head.addView(avatar,new LinearLayout.LayoutParams(dp(84),dp(84)));
  String[][] rows={{"Nama","name"},{"NIP","employeeNumber"},{"Jabatan","position"},{"Email","email"},{"Telepon","phone"}};
  for(String[] r:rows){head.addView(caption(r[0]));head.addView(text(e.optString(r[1]),14,TEXT,true));}
  Button edit=button("Edit Profil",false);edit.setOnClickListener(v->editProfile());head.addView(edit,top(dp(8)));add(head,2);
  IdentityCardView card=new IdentityCardView(this);JSONObject[] shown={session.identityCardCache()};card.setCard(shown[0],false);add(card);
  LinearLayout sides=row(8);Button front=chipButton("Depan"),back=chipButton("Belakang");front.setOnClickListener(v->card.setCard(shown[0],false));back.setOnClickListener(v->card.setCard(shown[0],true));sides.addView(front,weightWrap(1));sides.addView(back,weightWrap(1));add(sides);
  Button pdf=button("Unduh Kartu PDF",true);add(pdf);
  pdf.setOnClickListener(v->{JSONObject c=shown[0],employee=c.optJSONObject("employee");Bitmap photo=identityPhoto;savePdf(()->PortalPdf.identityCard(this,c,photo),"Kartu-Identitas-"+(employee==null?"":employee.optString("employeeNumber"))+".pdf");});
  FastImageLoader.Callback photo=b->{if(b==null)return;identityPhoto=b;avatar.setPhoto(b);card.setPhoto(b);};FastImageLoader.cached(this,PHOTO_KEY,720,photo);
  ApiClient.postMain(portalAction("schoolEmployeeIdentityCard"),auth(),new ApiClient.JsonCallback(){
   @Override public void onSuccess(JSONObject r){JSONObject c=r.optJSONObject("card");if(c!=null){session.updateIdentityCardCache(c);shown[0]=c;card.setCard(c,false);}
    String data=r.optString("photo");if(!data.isEmpty())FastImageLoader.decodeAsync(Base64.decode(data,Base64.DEFAULT),720,b->{if(b!=null)FastImageLoader.put(MainActivity.this,PHOTO_KEY,b);photo.ready(b);});}
   @Override public void onError(String message){toast(message);}});
 }
 void editProfile(){
  JSONObject e=session.employee();LinearLayout form=dialogForm();
  EditText name=inputValue("Nama lengkap",e.optString("name"),false),number=inputValue("NIP",e.optString("employeeNumber"),false),position=inputValue("Jabatan",e.optString("position"),false),email=inputValue("Email",e.optString("email"),false),phone=inputValue("Telepon",e.optString("phone"),false),school=inputValue("Sekolah",e.optString("schoolName"),false);
  fields(form,"Nama",name,"NIP",number,"Jabatan",position,"Email",email,"Telepon",phone,"Sekolah",school);
  AlertDialog d=editor("Edit Profil",form);open(d,new MainActivityProfileEditorShowListener(this,d,name,number,position,email,phone,school));
 }
 static void onProfileEditorShown(MainActivity a,AlertDialog d,EditText name,EditText employeeNumber,EditText position,EditText email,EditText phone,EditText schoolName,DialogInterface shown){
  d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
   if(a.value(name).isEmpty()||a.value(email).isEmpty()){a.toast("Nama dan email wajib diisi.");return;}
   JSONObject p=a.auth();String[] keys={"name","employeeNumber","position","email","phone","schoolName"};EditText[] fields={name,employeeNumber,position,email,phone,schoolName};for(int i=0;i<keys.length;i++)a.put(p,keys[i],a.value(fields[i]));
   a.send(d,a.portalAction("schoolEmployeeSaveProfile"),p,"Profil diperbarui.",r->{a.session.updateEmployee(r.optJSONObject("employee"));a.showProfile();});});
 }

 // ---- premium (teacher) ----
 /** Shows what the server's entitlement says; nothing here grants it. */
 void showPremium(){
  screen="premium";buildShell("Premium","Portal Guru Premium");LinearLayout c=card();add(c,2);renderPremium(c,session.premiumEntitlement());
  ApiClient.postMain(portalAction("schoolEmployeePremiumEntitlement"),auth(),new ApiClient.JsonCallback(){
   @Override public void onSuccess(JSONObject r){JSONObject e=r.optJSONObject("entitlement");session.updatePremiumEntitlement(e);renderPremium(c,session.premiumEntitlement());}
   @Override public void onError(String message){toast(message);}});
 }
 void renderPremium(LinearLayout c,JSONObject e){c.removeAllViews();
  if(e.optBoolean("active")){c.addView(badge("Aktif",GREEN));c.addView(text("Premium aktif • "+e.optString("plan")+" • s/d "+e.optString("expiresAt"),15,NAVY,true));}
  else{c.addView(text("Belum berlangganan Premium",15,NAVY,true));c.addView(caption(e.optString("message")));}}

 @Override public void onBackPressed(){if("login".equals(screen)){showChooser();return;}if(!"chooser".equals(screen)&&!"lock".equals(screen)&&!"home".equals(screen)&&session.hasSession()){showHome();return;}super.onBackPressed();}

 // ---- teacher modules, school admin collections, school profile, BK appointments ----
 JSONObject currentProgram;
 static final String[] DAYS={"Senin","Selasa","Rabu","Kamis","Jumat","Sabtu","Minggu"};
 static final String ACADEMIC_MISSING="Tambahkan kelas dan mapel di Pengaturan Akademik.";
 static final String[][] TEACHER_COLLECTIONS={{"tasks","Tugas"},{"materials","Materi"},{"grades","Nilai"},{"announcements","Pengumuman"},{"classes","Kelas"},{"subjects","Mata Pelajaran"},{"students","Siswa"}};
 static final String[][] ADMIN_COLLECTIONS={{"employees","Pegawai"},{"students","Siswa"},{"payroll","Penggajian"},{"leave","Izin Pegawai"},{"school_duty","Surat Tugas"},{"procurement","Pengadaan"},{"recruitment","Rekrutmen"}};
 static final String[][] SCHOOL_FIELDS={{"name","Nama Sekolah"},{"npsn","NPSN"},{"address","Alamat"},{"city","Kota/Kabupaten"},{"province","Provinsi"},{"postalCode","Kode Pos"},{"phone","Telepon"},{"email","Email"},{"website","Situs Web"},{"headmasterName","Kepala Sekolah"},{"headmasterNip","NIP Kepala Sekolah"}};
 static final String[] ROLES={"teacher","principal","counselor","staff"},ROLE_LABELS={"Guru","Kepala Sekolah","Guru BK","Staf"};

 /** The teacher home's modules; the academic data they read is refreshed on every render. */
 void teacherMenu(){menu("Absensi Kelas",this::showClassAttendance);for(int i=0;i<4;i++){String c=TEACHER_COLLECTIONS[i][0];menu(TEACHER_COLLECTIONS[i][1],()->showTeacherCollection(c));}menu("Ekstrakurikuler",this::showExtracurricular);
  for(int i=4;i<7;i++){String c=TEACHER_COLLECTIONS[i][0];menu("Pengaturan "+TEACHER_COLLECTIONS[i][1],()->showTeacherCollection(c));}if(!session.isIndividual())menu("Kepegawaian",this::showEmployment);reloadAcademic(null);}
 void adminMenu(){for(String[] c:ADMIN_COLLECTIONS)menu(c[1],()->showSchoolAdminCollection(c[0]));menu("Profil Sekolah",this::showSchoolProfile);}

 /** A class's students marked H/I/S/A and saved as one lesson's attendance; the class's photo attendance is switched on from here. */
 void showClassAttendance(){
  screen="attendance";buildShell("Absensi Kelas","Kehadiran siswa per jam pelajaran");JSONArray classes=academic("classes"),subjects=academic("subjects");
  if(classes.length()==0||subjects.length()==0){add(caption(ACADEMIC_MISSING));return;}
  Spinner kelas=pick(classes,0),subject=pick(subjects,0),hour=spinner(new String[]{"1","2","3","4","5","6","7","8","9","10"},"1");EditText date=inputValue("YYYY-MM-DD",today(),false),topic=inputValue("Materi yang diajarkan","",false);
  FrameLayout host=new FrameLayout(this);Map<Integer,String> statuses=new LinkedHashMap<>();LinearLayout form=card();fields(form,"Kelas",kelas,"Tanggal",date,"Mata Pelajaran",subject,"Jam ke-",hour,"Topik",topic);
  Button load=button("Muat Siswa",false),save=button("Simpan Absensi",true),photo=button("Aktifkan Absensi Foto",false);form.addView(load,top(dp(10)));add(form);add(host);add(save);add(photo);
  load.setOnClickListener(v->ApiClient.postMain(portalAction("schoolEmployeeClassAttendance"),lesson(kelas,date,subject,hour),new ApiClient.JsonCallback(){
   @Override public void onSuccess(JSONObject r){JSONArray records=r.optJSONArray("records");if(r.has("topic"))topic.setText(r.optString("topic"));host.removeAllViews();statuses.clear();LinearLayout list=column(0);host.addView(list);if(records==null||records.length()==0)list.addView(caption("Belum ada siswa di kelas ini."));
    for(int i=0;records!=null&&i<records.length();i++){JSONObject x=records.optJSONObject(i);int id=x.optInt("studentId");statuses.put(id,x.optString("status"));
     list.addView(attendanceRow(put(put(put(new JSONObject(),"name",x.optString("studentName")),"nis",x.optString("nis")),"className",x.optString("className")),x.optString("status"),s->statuses.put(id,s)),top(dp(8)));}}
   @Override public void onError(String m){toast(m);}}));
  save.setOnClickListener(new MainActivityClassAttendanceSaveListener(this,statuses,kelas,date,subject,hour,topic,host));
  photo.setOnClickListener(v->photoAttendance(classes.optJSONObject(kelas.getSelectedItemPosition())));
 }
 JSONObject lesson(Spinner kelas,EditText date,Spinner subject,Spinner hour){JSONObject p=auth();put(p,"classId",idAt(academic("classes"),kelas));put(p,"date",value(date));put(p,"subjectId",idAt(academic("subjects"),subject));return put(p,"lessonHour",hour.getSelectedItemPosition()+1);}
 @SuppressWarnings("unchecked")
 static void onClassAttendanceSave(MainActivity a,Map statuses,Spinner kelas,EditText date,Spinner subject,Spinner hour,EditText topic,FrameLayout host,View v){
  Map<Integer,String> marks=statuses;if(marks.isEmpty()){a.toast("Muat daftar siswa terlebih dahulu.");return;}int missing=a.countUnselected(marks);if(missing>0){a.toast("Masih ada "+missing+" siswa yang belum diberi status.");return;}
  JSONArray records=new JSONArray();for(Map.Entry<Integer,String> e:marks.entrySet())records.put(a.put(a.put(new JSONObject(),"studentId",e.getKey()),"status",e.getValue()));int count=marks.size();
  ApiClient.postMain(a.portalAction("schoolEmployeeSaveAttendance"),a.put(a.put(a.lesson(kelas,date,subject,hour),"topic",a.value(topic)),"records",records),new ApiClient.JsonCallback(){
   @Override public void onSuccess(JSONObject r){String m="Absensi kelas tersimpan.";a.toast(m);if(PushNotifications.isPositiveAction(m))PushNotifications.showAction(a,"Absensi Kelas",m,true);host.removeAllViews();host.addView(a.badge("Tersimpan • "+count+" siswa",GREEN));marks.clear();}
   @Override public void onError(String m){a.toast(m);}});
 }
 void photoAttendance(JSONObject kelas){
  EditText radius=inputValue("Radius (meter)","150",true),accuracy=inputValue("Akurasi maksimal (meter)","80",true),place=inputValue("Nama lokasi","",false),lat=inputValue("Lintang","",false),lon=inputValue("Bujur","",false),date=inputValue("YYYY-MM-DD",today(),false);
  CheckBox required=new CheckBox(this);required.setText("Wajib berada di lokasi");LinearLayout f=dialogForm();fields(f,"Tanggal",date,"Radius",radius,"Akurasi GPS",accuracy,"Lokasi",place,"Syarat Lokasi",required,"Lintang",lat,"Bujur",lon);
  AlertDialog d=editor("Absensi Foto • "+kelas.optString("name"),f);open(d,new MainActivityPhotoAttendanceShowListener(this,d,radius,accuracy,place,kelas,required,lat,lon,date));
 }
 static void onPhotoAttendanceShown(MainActivity a,AlertDialog d,EditText radius,EditText accuracy,EditText place,JSONObject kelas,CheckBox required,EditText lat,EditText lon,EditText date,DialogInterface shown){d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
  if(a.fails(a.whole(radius)<=0||a.whole(accuracy)<=0,"Radius dan akurasi harus angka lebih dari 0.")||a.fails(required.isChecked()&&(a.decimal(lat)==null||a.decimal(lon)==null),"Lintang dan bujur harus angka.")||a.fails(!a.isDate(a.value(date)),"Tanggal harus YYYY-MM-DD."))return;
  JSONObject p=a.auth();a.put(p,"radiusM",a.whole(radius));a.put(p,"maxAccuracyM",a.whole(accuracy));a.put(p,"locationLabel",a.value(place));a.put(p,"classId",kelas.optInt("id"));a.put(p,"locationRequired",required.isChecked());a.put(p,"latitude",a.decimal(lat));a.put(p,"longitude",a.decimal(lon));a.put(p,"date",a.value(date));a.put(p,"enabled",true);
  a.send(d,a.portalAction("schoolEmployeeSavePhotoAttendance"),p,"Absensi Foto aktif untuk "+a.value(date)+".",r->{});});}

 /** The teacher's tasks, materials, grades, announcements and academic settings (classes, subjects, students), each with its editor. */
 void showTeacherCollection(String c){screen="collection";showCollectionList(title(TEACHER_COLLECTIONS,c),"Portal Guru",portalAction("schoolEmployeeCollection"),put(auth(),"collection",c),"+ Tambah",()->teacherEditor(c,new JSONObject()),(item,row)->row.setOnClickListener(v->teacherEditor(c,item)));}
 void teacherEditor(String c,JSONObject item){
  JSONArray classes=academic("classes"),subjects=academic("subjects"),students=academic("students");boolean editing=item.has("id");Runnable reload=()->showTeacherCollection(c),academicReload=()->reloadAcademic(reload);
  if(("tasks".equals(c)||"materials".equals(c))&&(classes.length()==0||subjects.length()==0)||"grades".equals(c)&&(subjects.length()==0||students.length()==0)){toast(ACADEMIC_MISSING);return;}
  LinearLayout f=dialogForm();AlertDialog d=editor((editing?"Edit ":"Tambah ")+title(TEACHER_COLLECTIONS,c),f);
  switch(c){
   case "tasks":{Spinner kelas=pick(classes,item.optInt("classId")),subject=pick(subjects,item.optInt("subjectId")),type=spinner(new String[]{"Tugas","PR","Proyek","Ulangan"},item.optString("type"));EditText title=inputValue("Judul tugas",item.optString("title"),false),description=inputMultiline("Petunjuk pengerjaan",item.optString("description")),due=inputValue("YYYY-MM-DD",item.optString("dueDate",today()),false),max=inputValue("Nilai maksimal",item.optString("maxScore","100"),true);
    fields(f,"Kelas",kelas,"Mata Pelajaran",subject,"Judul",title,"Jenis",type,"Deskripsi",description,"Tenggat",due,"Nilai Maksimal",max);open(d,new MainActivityTaskEditorShowListener(this,d,kelas,subject,item,title,type,description,due,max,reload));break;}
   case "materials":{Spinner kelas=pick(classes,item.optInt("classId")),subject=pick(subjects,item.optInt("subjectId")),type=spinner(new String[]{"Dokumen","Tautan","Video"},item.optString("type"));EditText title=inputValue("Judul materi",item.optString("title"),false),description=inputMultiline("Ringkasan materi",item.optString("description")),url=inputValue("https://",item.optString("url"),false),chapter=inputValue("Bab",item.optString("chapter"),false);
    fields(f,"Kelas",kelas,"Mata Pelajaran",subject,"Judul",title,"Jenis",type,"Deskripsi",description,"Tautan",url,"Bab",chapter);open(d,new MainActivityMaterialEditorShowListener(this,d,kelas,subject,item,title,type,description,url,chapter,reload));break;}
   case "grades":{Map<String,Integer> ids=new LinkedHashMap<>();String selected="";for(int i=0;i<students.length();i++){JSONObject s=students.optJSONObject(i);String label=s.optString("name")+" • "+s.optString("nis");ids.put(label,s.optInt("id"));if(s.optInt("id")==item.optInt("studentId"))selected=label;}
    EditText name=inputValue("Nama penilaian",item.optString("assessmentName"),false),score=inputValue("0-100",item.optString("score"),true);Spinner subject=pick(subjects,item.optInt("subjectId")),student=spinner(ids.keySet().toArray(new String[0]),selected),type=spinner(new String[]{"Tugas","Ulangan Harian","PTS","PAS"},item.optString("type"));
    fields(f,"Siswa",student,"Mata Pelajaran",subject,"Penilaian",name,"Jenis",type,"Nilai",score);open(d,new MainActivityGradeEditorShowListener(this,d,name,score,subject,student,ids,item,type));break;}
   case "announcements":{String[] audience=new String[classes.length()+1];audience[0]="Semua kelas";String selected=audience[0];for(int i=0;i<classes.length();i++){audience[i+1]=classes.optJSONObject(i).optString("name");if(classes.optJSONObject(i).optInt("id")==item.optInt("classId"))selected=audience[i+1];}
    EditText title=inputValue("Judul pengumuman",item.optString("title"),false),message=inputMultiline("Isi pengumuman",item.optString("message"));Spinner to=spinner(audience,selected);
    fields(f,"Judul",title,"Untuk",to,"Isi",message);open(d,new MainActivityAnnouncementEditorShowListener(this,d,title,message,item,to,editing,c));break;}
   case "classes":{EditText name=inputValue("Nama kelas",item.optString("name"),false),level=inputValue("Tingkat",item.optString("level"),false),year=inputValue("2024/2025",item.optString("academicYear"),false),room=inputValue("Ruang",item.optString("room"),false),homeroom=inputValue("Wali kelas",item.optString("homeroom"),false),capacity=inputValue("Kapasitas",item.optString("capacity","32"),true),notes=inputMultiline("Catatan",item.optString("notes"));
    fields(f,"Nama Kelas",name,"Tingkat",level,"Tahun Ajaran",year,"Ruang",room,"Wali Kelas",homeroom,"Kapasitas",capacity,"Catatan",notes);open(d,new MainActivityClassEditorShowListener(this,d,name,level,item,year,room,homeroom,capacity,notes,academicReload));break;}
   case "subjects":{EditText name=inputValue("Nama mapel",item.optString("name"),false),code=inputValue("Kode",item.optString("code"),false),kkm=inputValue("KKM",item.optString("kkm","75"),true);Spinner group=spinner(new String[]{"Umum","Kejuruan","Muatan Lokal"},item.optString("group"));
    fields(f,"Nama Mapel",name,"Kode",code,"KKM",kkm,"Kelompok",group);open(d,new MainActivitySubjectEditorShowListener(this,d,name,item,code,kkm,group));break;}
   default:{EditText name=inputValue("Nama siswa",item.optString("name"),false),nis=inputValue("NIS",item.optString("nis"),false),kelas=inputValue("Kelas",item.optString("className"),false),email=inputValue("Email",item.optString("email"),false),phone=inputValue("Telepon",item.optString("phone"),false),parent=inputValue("Telepon orang tua",item.optString("parentPhone"),false);Spinner gender=spinner(new String[]{"L","P"},item.optString("gender"));
    fields(f,"Nama",name,"NIS",nis,"Kelas",kelas,"Jenis Kelamin",gender,"Email",email,"Telepon",phone,"Telepon Orang Tua",parent);open(d,new MainActivityStudentEditorShowListener(this,d,name,nis,item,kelas,email,phone,gender,parent));}
  }
 }
 static void onTaskEditorShown(MainActivity a,AlertDialog d,Spinner kelas,Spinner subject,JSONObject item,EditText title,Spinner type,EditText description,EditText due,EditText max,Runnable reload,DialogInterface shown){d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
  if(a.fails(a.value(title).isEmpty(),"Judul tugas wajib diisi.")||a.fails(!a.isDate(a.value(due)),"Tenggat harus berformat YYYY-MM-DD.")||a.fails(a.whole(max)<=0,"Nilai maksimal harus angka."))return;
  JSONObject p=a.classAndSubject(kelas,subject,item);a.put(p,"title",a.value(title));a.put(p,"type",type.getSelectedItem());a.put(p,"description",a.value(description));a.put(p,"dueDate",a.value(due));a.put(p,"maxScore",a.whole(max));
  a.send(d,a.portalAction("schoolEmployeeSaveTask"),p,"Tugas tersimpan.",r->reload.run());});}
 static void onMaterialEditorShown(MainActivity a,AlertDialog d,Spinner kelas,Spinner subject,JSONObject item,EditText title,Spinner type,EditText description,EditText url,EditText chapter,Runnable reload,DialogInterface shown){d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
  if(a.fails(a.value(title).isEmpty(),"Judul materi wajib diisi.")||a.fails(!a.value(url).isEmpty()&&!a.value(url).startsWith("https://"),"Tautan harus diawali https://."))return;
  JSONObject p=a.classAndSubject(kelas,subject,item);a.put(p,"title",a.value(title));a.put(p,"type",type.getSelectedItem());a.put(p,"description",a.value(description));a.put(p,"url",a.value(url));a.put(p,"chapter",a.value(chapter));
  a.send(d,a.portalAction("schoolEmployeeSaveMaterial"),p,"Materi tersimpan.",r->reload.run());});}
 JSONObject classAndSubject(Spinner kelas,Spinner subject,JSONObject item){JSONObject p=auth();put(p,"classId",idAt(academic("classes"),kelas));put(p,"subjectId",idAt(academic("subjects"),subject));return put(p,"id",item.optInt("id"));}
 static void onGradeEditorShown(MainActivity a,AlertDialog d,EditText name,EditText score,Spinner subject,Spinner student,Map ids,JSONObject item,Spinner type,DialogInterface shown){d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
  Double value=a.decimal(score);if(a.fails(a.value(name).isEmpty(),"Nama penilaian wajib diisi.")||a.fails(value==null||value<0||value>100,"Nilai harus 0-100."))return;
  JSONObject p=a.auth();a.put(p,"assessmentName",a.value(name));a.put(p,"score",value);a.put(p,"subjectId",a.idAt(a.academic("subjects"),subject));a.put(p,"studentId",ids.get(student.getSelectedItem()));a.put(p,"id",item.optInt("id"));a.put(p,"type",type.getSelectedItem());
  a.send(d,a.portalAction("schoolEmployeeSaveGrade"),p,"Nilai tersimpan.",r->a.showTeacherCollection("grades"));});}
 static void onAnnouncementEditorShown(MainActivity a,AlertDialog d,EditText title,EditText message,JSONObject item,Spinner to,boolean editing,String collection,DialogInterface shown){d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
  if(a.fails(a.value(title).isEmpty()||a.value(message).isEmpty(),"Judul dan isi pengumuman wajib diisi."))return;int at=to.getSelectedItemPosition();
  JSONObject p=a.auth();a.put(p,"title",a.value(title));a.put(p,"message",a.value(message));a.put(p,"id",item.optInt("id"));a.put(p,"classId",at==0?0:a.academic("classes").optJSONObject(at-1).optInt("id"));
  a.send(d,a.portalAction("schoolEmployeeSaveAnnouncement"),p,editing?"Pengumuman diperbarui.":"Pengumuman dikirim.",r->a.showTeacherCollection(collection));});}
 static void onClassEditorShown(MainActivity a,AlertDialog d,EditText name,EditText level,JSONObject item,EditText year,EditText room,EditText homeroom,EditText capacity,EditText notes,Runnable reload,DialogInterface shown){d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
  if(a.fails(a.value(name).isEmpty()||a.value(level).isEmpty(),"Nama kelas dan tingkat wajib diisi.")||a.fails(a.whole(capacity)<0,"Kapasitas harus angka."))return;
  JSONObject p=a.auth();a.put(p,"name",a.value(name));a.put(p,"level",a.value(level));a.put(p,"id",item.optInt("id"));a.put(p,"academicYear",a.value(year));a.put(p,"room",a.value(room));a.put(p,"homeroom",a.value(homeroom));a.put(p,"capacity",a.whole(capacity));a.put(p,"notes",a.value(notes));
  a.send(d,a.portalAction("schoolEmployeeSaveClass"),p,"Kelas tersimpan.",r->reload.run());});}
 static void onSubjectEditorShown(MainActivity a,AlertDialog d,EditText name,JSONObject item,EditText code,EditText kkm,Spinner group,DialogInterface shown){d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
  if(a.fails(a.value(name).isEmpty(),"Nama mapel wajib diisi.")||a.fails(a.whole(kkm)<0||a.whole(kkm)>100,"KKM harus 0-100."))return;
  JSONObject p=a.auth();a.put(p,"name",a.value(name));a.put(p,"id",item.optInt("id"));a.put(p,"code",a.value(code));a.put(p,"kkm",a.whole(kkm));a.put(p,"group",group.getSelectedItem());
  a.send(d,a.portalAction("schoolEmployeeSaveSubject"),p,"Mapel tersimpan.",r->a.reloadAcademic(()->a.showTeacherCollection("subjects")));});}
 static void onStudentEditorShown(MainActivity a,AlertDialog d,EditText name,EditText nis,JSONObject item,EditText kelas,EditText email,EditText phone,Spinner gender,EditText parent,DialogInterface shown){d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
  if(a.fails(a.value(name).isEmpty()||a.value(nis).isEmpty(),"Nama dan NIS wajib diisi."))return;
  JSONObject p=a.auth();a.put(p,"name",a.value(name));a.put(p,"nis",a.value(nis));a.put(p,"id",item.optInt("id"));a.put(p,"className",a.value(kelas));a.put(p,"email",a.value(email));a.put(p,"phone",a.value(phone));a.put(p,"gender",gender.getSelectedItem());a.put(p,"parentPhone",a.value(parent));
  a.send(d,a.portalAction("schoolEmployeeSaveStudent"),p,"Data siswa tersimpan.",r->a.reloadAcademic(()->a.showTeacherCollection("students")));});}

 /** The extracurricular programs the teacher runs. */
 void showExtracurricular(){
  screen="extracurricular";buildShell("Ekstrakurikuler","Program, anggota, pertemuan dan rekap");Button add=button("+ Program",true);add.setOnClickListener(v->programEditor(new JSONObject(),false));add(add);
  load(portalAction("schoolEmployeeExtracurricularData"),auth(),(host,r)->section(host,"Program",r.optJSONArray("programs"),p->{LinearLayout c=itemCard(p.optString("name"),p.optString("coachName")+" • "+p.optString("dayName")+" "+p.optString("startTime")+"–"+p.optString("endTime"));c.setOnClickListener(v->showProgramDetail(p));return c;}));
 }
 /** One program with its members and meetings; each meeting's attendance goes through ExtracurricularAttendanceCallback, the recap through PortalPdf.extracurricular. */
 void showProgramDetail(JSONObject program){
  currentProgram=program;screen="program";buildShell(program.optString("name"),"Program ekstrakurikuler");
  load(portalAction("schoolEmployeeExtracurricularProgram"),put(auth(),"programId",program.optInt("id")),(host,r)->{
   JSONObject p=r.optJSONObject("program")==null?program:r.optJSONObject("program");JSONArray candidates=r.optJSONArray("candidates"),meetings=r.optJSONArray("meetings");currentProgram=p;
   LinearLayout info=itemCard(p.optString("name"),"Pembina: "+p.optString("coachName")+" • "+p.optString("dayName")+" "+p.optString("startTime")+"–"+p.optString("endTime")+" • "+p.optString("academicYear")+" "+p.optString("semester"));
   LinearLayout actions=row(8),more=row(8);Button edit=chipButton("Edit Program"),recap=chipButton("Rekap PDF"),member=chipButton("+ Anggota"),meeting=chipButton("+ Pertemuan");
   actions.addView(edit,weightWrap(1));actions.addView(recap,weightWrap(1));more.addView(member,weightWrap(1));more.addView(meeting,weightWrap(1));info.addView(actions,matchWrap());info.addView(more,matchWrap());host.addView(info,matchWrap());
   edit.setOnClickListener(v->programEditor(p,true));member.setOnClickListener(v->memberEditor(candidates==null?new JSONArray():candidates));meeting.setOnClickListener(v->meetingEditor(new JSONObject(),p,meetings==null?1:meetings.length()+1));
   recap.setOnClickListener(v->ApiClient.postMain(portalAction("schoolEmployeeExtracurricularReport"),put(auth(),"programId",p.optInt("id")),new ApiClient.JsonCallback(){
    @Override public void onSuccess(JSONObject report){savePdf(()->PortalPdf.extracurricular(MainActivity.this,report.optJSONObject("report")),"Rekap-Ekskul-"+p.optString("name")+".pdf");}
    @Override public void onError(String m){toast(m);}}));
   section(host,"Anggota",r.optJSONArray("members"),m->itemCard(m.optString("studentName"),m.optString("className")+" • "+m.optString("gender")+(m.optString("attendanceNote").isEmpty()?"":" • "+m.optString("attendanceNote"))));
   section(host,"Pertemuan",meetings,m->{LinearLayout c=itemCard("Pertemuan "+m.optInt("meetingNumber")+" • "+m.optString("topic"),m.optString("meetingDate")+" • "+m.optString("status")),line=row(8);Button change=chipButton("Edit"),attendance=chipButton("Absensi");
    change.setOnClickListener(v->meetingEditor(m,p,m.optInt("meetingNumber")));attendance.setOnClickListener(v->ApiClient.postMain(portalAction("schoolEmployeeExtracurricularAttendance"),put(auth(),"meetingId",m.optInt("id")),new ExtracurricularAttendanceCallback(this,m,p)));
    line.addView(change,weightWrap(1));line.addView(attendance,weightWrap(1));c.addView(line,matchWrap());return c;});});
 }
 void programEditor(JSONObject p,boolean editing){
  EditText name=inputValue("Nama program",p.optString("name"),false),coach=inputValue("Nama pembina",p.optString("coachName"),false),year=inputValue("2024/2025",p.optString("academicYear"),false),start=inputValue("HH:mm",p.optString("startTime","15:00"),false),end=inputValue("HH:mm",p.optString("endTime","17:00"),false);
  Spinner day=spinner(DAYS,p.optString("dayName")),semester=spinner(new String[]{"Ganjil","Genap"},p.optString("semester"));LinearLayout f=dialogForm();fields(f,"Nama Program",name,"Pembina",coach,"Tahun Ajaran",year,"Hari",day,"Mulai",start,"Selesai",end,"Semester",semester);
  AlertDialog d=editor(editing?"Edit Program":"Program Baru",f);open(d,new MainActivityProgramEditorShowListener(this,d,name,coach,year,editing,p,day,start,end,semester));
 }
 static void onProgramEditorShown(MainActivity a,AlertDialog d,EditText name,EditText coach,EditText year,boolean editing,JSONObject program,Spinner day,EditText start,EditText end,Spinner semester,DialogInterface shown){d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
  if(a.fails(a.value(name).isEmpty()||a.value(coach).isEmpty()||a.value(year).isEmpty(),"Nama program, pembina dan tahun ajaran wajib diisi.")||a.fails(!a.isTime(a.value(start))||!a.isTime(a.value(end)),"Jam harus berformat HH:mm."))return;
  JSONObject p=a.auth();a.put(p,"name",a.value(name));a.put(p,"coachName",a.value(coach));a.put(p,"academicYear",a.value(year));if(editing)a.put(p,"id",program.optInt("id"));a.put(p,"dayName",day.getSelectedItem());a.put(p,"startTime",a.value(start));a.put(p,"endTime",a.value(end));a.put(p,"semester",semester.getSelectedItem());
  a.send(d,a.portalAction("schoolEmployeeExtracurricularSaveProgram"),p,"Program ekskul tersimpan.",r->{if(editing)a.showProgramDetail(program);else a.showExtracurricular();});});}
 void memberEditor(JSONArray candidates){
  if(candidates.length()==0){toast("Semua siswa sudah menjadi anggota.");return;}String[] labels=new String[candidates.length()];for(int i=0;i<labels.length;i++)labels[i]=candidates.optJSONObject(i).optString("name")+" • "+candidates.optJSONObject(i).optString("className");
  Spinner candidate=spinner(labels,labels[0]),gender=spinner(new String[]{"L","P"},candidates.optJSONObject(0).optString("gender"));EditText kelas=inputValue("Kelas",candidates.optJSONObject(0).optString("className"),false),note=inputValue("Keterangan","",false);
  candidate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){@Override public void onItemSelected(AdapterView<?> p,View v,int pos,long id){JSONObject c=candidates.optJSONObject(pos);kelas.setText(c.optString("className"));gender.setSelection("P".equals(c.optString("gender"))?1:0);}@Override public void onNothingSelected(AdapterView<?> p){}});
  LinearLayout f=dialogForm();fields(f,"Siswa",candidate,"Kelas",kelas,"Jenis Kelamin",gender,"Keterangan",note);AlertDialog d=editor("Tambah Anggota",f);open(d,new MainActivityMemberEditorShowListener(this,d,candidates,candidate,kelas,gender,note));
 }
 static void onMemberEditorShown(MainActivity a,AlertDialog d,JSONArray candidates,Spinner candidate,EditText kelas,Spinner gender,EditText note,DialogInterface shown){d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
  JSONObject p=a.auth();a.put(p,"studentId",candidates.optJSONObject(candidate.getSelectedItemPosition()).optInt("id"));a.put(p,"className",a.value(kelas));a.put(p,"gender",gender.getSelectedItem());a.put(p,"attendanceNote",a.value(note));a.put(p,"programId",a.currentProgram.optInt("id"));
  a.send(d,a.portalAction("schoolEmployeeExtracurricularSaveMember"),p,"Anggota ditambahkan.",r->a.showProgramDetail(a.currentProgram));});}
 void meetingEditor(JSONObject m,JSONObject program,int number){
  JSONArray photos=m.optJSONArray("photos");JSONObject photo=photos==null||photos.length()==0?new JSONObject():photos.optJSONObject(0);
  EditText topic=inputValue("Topik kegiatan",m.optString("topic"),false),date=inputValue("YYYY-MM-DD",m.optString("meetingDate",today()),false),count=inputValue("Pertemuan ke-",String.valueOf(number),true),caption=inputValue("Keterangan foto",photo.optString("caption"),false),url=inputValue("https://",photo.optString("url"),false),notes=inputMultiline("Catatan",m.optString("notes"));
  Spinner status=spinner(new String[]{"Terlaksana","Dijadwalkan","Dibatalkan"},m.optString("status"));LinearLayout f=dialogForm();fields(f,"Topik",topic,"Tanggal",date,"Pertemuan Ke-",count,"Status",status,"Keterangan Foto",caption,"Tautan Foto",url,"Catatan",notes);
  AlertDialog d=editor(m.has("id")?"Edit Pertemuan":"Pertemuan Baru",f);open(d,new MainActivityMeetingEditorShowListener(this,d,topic,m,program,date,count,status,caption,url,notes));
 }
 static void onMeetingEditorShown(MainActivity a,AlertDialog d,EditText topic,JSONObject meeting,JSONObject program,EditText date,EditText number,Spinner status,EditText caption,EditText url,EditText notes,DialogInterface shown){d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
  if(a.fails(a.value(topic).isEmpty(),"Topik pertemuan wajib diisi.")||a.fails(!a.isDate(a.value(date)),"Tanggal harus berformat YYYY-MM-DD.")||a.fails(a.whole(number)<=0,"Pertemuan ke- harus angka.")||a.fails(!a.value(url).isEmpty()&&!a.value(url).startsWith("https://"),"Tautan foto harus diawali https://."))return;
  JSONArray photos=new JSONArray();if(!a.value(url).isEmpty())photos.put(a.put(a.put(new JSONObject(),"caption",a.value(caption)),"url",a.value(url)));
  JSONObject p=a.auth();a.put(p,"topic",a.value(topic));a.put(p,"id",meeting.optInt("id"));a.put(p,"programId",program.optInt("id"));a.put(p,"meetingDate",a.value(date));a.put(p,"meetingNumber",a.whole(number));a.put(p,"status",status.getSelectedItem());a.put(p,"photos",photos);a.put(p,"notes",a.value(notes));
  a.send(d,a.portalAction("schoolEmployeeExtracurricularSaveMeeting"),p,"Pertemuan tersimpan.",r->a.showProgramDetail(program));});}

 /** The school teacher's leave requests, payslips and duty letters; payslips and letters download as PDFs. */
 void showEmployment(){
  screen="employment";buildShell("Kepegawaian","Izin, slip gaji dan surat tugas");Button opener=button("Ajukan Izin",true);opener.setOnClickListener(v->leaveRequest(opener));add(opener);
  load(portalAction("schoolEmployeeEmployment"),auth(),(host,r)->{JSONObject employee=r.optJSONObject("employee");
   section(host,"Pengajuan Izin",r.optJSONArray("leaves"),x->{LinearLayout c=itemCard(x.optString("type")+" • "+x.optString("startDate")+" s.d. "+x.optString("endDate"),x.optString("reason"));c.addView(statusBadge(x.optString("statusLabel",x.optString("status"))),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));return c;});
   section(host,"Slip Gaji",r.optJSONArray("payslips"),x->download(itemCard(x.optString("label"),x.optString("period")+" • Gaji bersih "+NumberFormat.getCurrencyInstance(new Locale("id","ID")).format(x.optDouble("netSalary",0))),()->PortalPdf.payslip(this,employee,x),"Slip-Gaji-"+x.optString("period")+".pdf"));
   section(host,"Surat Tugas",r.optJSONArray("letters"),x->download(itemCard(x.optString("subject"),x.optString("letterNumber")+" • "+x.optString("assignmentPlace")+" • "+x.optString("assignmentStart")),()->PortalPdf.letter(this,employee,x),"Surat-Tugas-"+x.optString("letterNumber")+".pdf"));});
 }
 View download(LinearLayout card,Callable<byte[]> pdf,String filename){Button b=chipButton("Unduh PDF");b.setOnClickListener(v->savePdf(pdf,filename));card.addView(b,top(dp(6)));return card;}
 void leaveRequest(Button opener){
  Spinner type=spinner(new String[]{"Izin","Sakit","Cuti","Dinas Luar"},"Izin");EditText start=inputValue("YYYY-MM-DD",today(),false),end=inputValue("YYYY-MM-DD",today(),false),reason=inputMultiline("Alasan","");
  LinearLayout f=dialogForm();fields(f,"Jenis",type,"Mulai",start,"Selesai",end,"Alasan",reason);AlertDialog d=editor("Ajukan Izin",f);open(d,new MainActivityLeaveRequestShowListener(this,d,type,start,end,reason,opener));
 }
 static void onLeaveRequestShown(MainActivity a,AlertDialog d,Spinner type,EditText start,EditText end,EditText reason,Button opener,DialogInterface shown){d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
  if(a.fails(!a.isDate(a.value(start))||!a.isDate(a.value(end)),"Tanggal harus berformat YYYY-MM-DD.")||a.fails(a.value(end).compareTo(a.value(start))<0,"Tanggal selesai tidak boleh sebelum tanggal mulai.")||a.fails(a.value(reason).isEmpty(),"Alasan wajib diisi."))return;
  JSONObject p=a.auth();a.put(p,"type",type.getSelectedItem());a.put(p,"startDate",a.value(start));a.put(p,"endDate",a.value(end));a.put(p,"reason",a.value(reason));
  a.send(d,a.portalAction("schoolEmployeeSaveLeave"),p,"Pengajuan izin dikirim.",r->{opener.setText("Menunggu persetujuan");opener.setEnabled(false);});});}

 /** A school-admin collection with its editor; leave requests are decided on their rows, duty letters go through SuratTugasEditorCallback and SuratTugasEditCallback. */
 void showSchoolAdminCollection(String c){screen="admin";boolean leave="leave".equals(c);
  showCollectionList(title(ADMIN_COLLECTIONS,c),"Portal Sekolah","schoolAdminCollection",put(auth(),"collection",c),leave?null:"school_duty".equals(c)?"+ Buat":"+ Tambah",()->adminEditor(c,new JSONObject()),leave?this::leaveActions:(item,row)->row.setOnClickListener(v->adminEditor(c,item)));}
 void adminEditor(String c,JSONObject item){
  if("school_duty".equals(c)){ApiClient.postMain("schoolAdminEmployees",auth(),item.has("id")?new SuratTugasEditCallback(this,item):new SuratTugasEditorCallback(this,item));return;}
  LinearLayout f=dialogForm();boolean editing=item.has("id");AlertDialog d=editor((editing?"Edit ":"Tambah ")+title(ADMIN_COLLECTIONS,c),f);
  switch(c){
   case "employees":{EditText name=inputValue("Nama lengkap",item.optString("fullName"),false),number=inputValue("NIP",item.optString("employeeNumber"),false),email=inputValue("Email",item.optString("email"),false),phone=inputValue("Telepon",item.optString("phone"),false);
    Spinner role=spinner(ROLE_LABELS,ROLE_LABELS[Math.max(0,Arrays.asList(ROLES).indexOf(item.optString("role")))]),status=spinner(new String[]{"Aktif","Nonaktif"},"inactive".equals(item.optString("status"))?"Nonaktif":"Aktif");
    fields(f,"Nama",name,"NIP",number,"Email",email,"Peran",role,"Telepon",phone,"Status",status);open(d,new MainActivityEmployeeEditorShowListener(this,d,name,number,email,item,role,phone,status));break;}
   case "students":{String[][] keys={{"name","Nama siswa"},{"nis","NIS"},{"nisn","NISN"},{"className","Kelas"},{"gender","L/P"},{"birthDate","YYYY-MM-DD"},{"email","Email"},{"phone","Telepon"},{"parentName","Nama orang tua"},{"password","Kata sandi (kosongkan bila tetap)"}};EditText[] e=new EditText[10];
    for(int i=0;i<10;i++){e[i]=inputValue(keys[i][1],"password".equals(keys[i][0])?"":item.optString(keys[i][0]),false);f.addView(captioned(keys[i][1],e[i]),top(dp(9)));}
    open(d,new MainActivityAdminStudentEditorShowListener(this,d,e[0],e[1],e[2],e[3],e[4],e[5],item,e[6],e[7],e[8],e[9]));break;}
   case "payroll":{String[][] keys={{"label","Label slip"},{"baseSalary","Gaji pokok"},{"allowance","Tunjangan"},{"honorarium","Honorarium"},{"bonus","Bonus"},{"deduction","Potongan"},{"attendanceDeduction","Potongan absensi"},{"employeeNumber","NIP pegawai"},{"period","YYYY-MM"},{"paymentDate","Tanggal bayar"},{"notes","Catatan"}};EditText[] e=new EditText[11];
    for(int i=0;i<11;i++){e[i]=inputValue(keys[i][1],item.optString(keys[i][0]),i>0&&i<7);f.addView(captioned(keys[i][1],e[i]),top(dp(9)));}
    open(d,new MainActivityPayslipEditorShowListener(this,d,e[0],e[1],e[2],e[3],e[4],e[5],e[6],item,e[7],e[8],e[9],e[10]));break;}
   case "procurement":{EditText name=inputValue("Nama barang",item.optString("itemName"),false),quantity=inputValue("Jumlah",item.optString("quantity"),true),unit=inputValue("Satuan",item.optString("unit"),false),price=inputValue("Perkiraan harga",item.optString("estimatedPrice"),true),supplier=inputValue("Pemasok",item.optString("supplier"),false),notes=inputMultiline("Catatan",item.optString("notes"));
    Spinner status=spinner(new String[]{"Diajukan","Disetujui","Ditolak","Selesai"},item.optString("status"));fields(f,"Barang",name,"Jumlah",quantity,"Satuan",unit,"Perkiraan Harga",price,"Pemasok",supplier,"Status",status,"Catatan",notes);
    open(d,new MainActivityProcurementEditorShowListener(this,d,name,quantity,unit,price,supplier,editing,item,status,notes));break;}
   default:{EditText title=inputValue("Judul",item.optString("title"),false),detail=inputValue("Posisi dan kualifikasi",item.optString("detail"),false),description=inputMultiline("Deskripsi",item.optString("description"));Spinner status=spinner(new String[]{"Dibuka","Ditutup"},item.optString("status"));
    fields(f,"Judul",title,"Status",status,"Rincian",detail,"Deskripsi",description);open(d,new MainActivityRecruitmentEditorShowListener(this,d,c,item,"Lowongan",status,title,detail,description));}
  }
 }
 static void onEmployeeEditorShown(MainActivity a,AlertDialog d,EditText name,EditText number,EditText email,JSONObject item,Spinner role,EditText phone,Spinner status,DialogInterface shown){d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
  if(a.fails(a.value(name).isEmpty()||a.value(number).isEmpty()||a.value(email).isEmpty(),"Nama, NIP dan email wajib diisi."))return;
  JSONObject p=a.auth();a.put(p,"fullName",a.value(name));a.put(p,"employeeNumber",a.value(number));a.put(p,"email",a.value(email));a.put(p,"id",item.optInt("id"));a.put(p,"role",ROLES[role.getSelectedItemPosition()]);a.put(p,"phone",a.value(phone));a.put(p,"status",status.getSelectedItemPosition()==0?"active":"inactive");
  a.send(d,"schoolAdminSaveEmployee",p,"Data pegawai tersimpan.",r->a.showSchoolAdminCollection("employees"));});}
 static void onAdminStudentEditorShown(MainActivity a,AlertDialog d,EditText name,EditText nis,EditText nisn,EditText kelas,EditText gender,EditText birthDate,JSONObject item,EditText email,EditText phone,EditText parent,EditText password,DialogInterface shown){d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new MainActivityAdminStudentSaveListener(a,name,d,nis,nisn,kelas,gender,birthDate,item,email,phone,parent,password));}
 static void onAdminStudentSave(MainActivity a,EditText name,AlertDialog d,EditText nis,EditText nisn,EditText kelas,EditText gender,EditText birthDate,JSONObject item,EditText email,EditText phone,EditText parent,EditText password,View v){
  if(a.fails(a.value(name).isEmpty(),"Nama siswa wajib diisi."))return;
  JSONObject p=a.auth();a.put(p,"name",a.value(name));a.put(p,"nis",a.value(nis));a.put(p,"nisn",a.value(nisn));a.put(p,"className",a.value(kelas));a.put(p,"gender",a.value(gender));a.put(p,"birthDate",a.value(birthDate));a.put(p,"id",item.optInt("id"));a.put(p,"email",a.value(email));a.put(p,"phone",a.value(phone));a.put(p,"parentName",a.value(parent));if(!a.value(password).isEmpty())a.put(p,"password",a.value(password));
  a.send(d,"schoolAdminSaveStudent",p,"Data siswa tersimpan.",r->a.showSchoolAdminCollection("students"));}
 static void onPayslipEditorShown(MainActivity a,AlertDialog d,EditText label,EditText base,EditText allowance,EditText honorarium,EditText bonus,EditText deduction,EditText attendanceDeduction,JSONObject item,EditText number,EditText period,EditText paymentDate,EditText notes,DialogInterface shown){d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new MainActivityPayslipSaveListener(a,label,base,allowance,honorarium,bonus,deduction,attendanceDeduction,item,number,period,paymentDate,notes,d));}
 static void onPayslipSave(MainActivity a,EditText label,EditText base,EditText allowance,EditText honorarium,EditText bonus,EditText deduction,EditText attendanceDeduction,JSONObject item,EditText number,EditText period,EditText paymentDate,EditText notes,AlertDialog d,View v){
  EditText[] amounts={base,allowance,honorarium,bonus,deduction,attendanceDeduction};String[] keys={"baseSalary","allowance","honorarium","bonus","deduction","attendanceDeduction"};double[] n=new double[6];boolean bad=false;for(int i=0;i<6;i++){n[i]=a.value(amounts[i]).isEmpty()?0:a.decimal(amounts[i])==null?-1:a.decimal(amounts[i]);bad|=n[i]<0;}
  if(a.fails(a.value(label).isEmpty(),"Label slip wajib diisi.")||a.fails(bad,"Nominal harus angka 0 atau lebih.")||a.fails(a.value(number).isEmpty(),"NIP pegawai wajib diisi.")||a.fails(!a.value(period).matches("\\d{4}-\\d{2}"),"Periode harus berformat YYYY-MM."))return;
  JSONObject p=a.auth();a.put(p,"label",a.value(label));for(int i=0;i<6;i++)a.put(p,keys[i],n[i]);a.put(p,"netSalary",n[0]+n[1]+n[2]+n[3]-n[4]-n[5]);a.put(p,"id",item.optInt("id"));a.put(p,"employeeNumber",a.value(number));a.put(p,"period",a.value(period));a.put(p,"paymentDate",a.value(paymentDate));a.put(p,"notes",a.value(notes));
  a.send(d,"schoolAdminSavePayroll",p,"Slip gaji tersimpan.",r->a.showSchoolAdminCollection("payroll"));}
 void leaveActions(JSONObject item,LinearLayout row){
  FrameLayout status=new FrameLayout(this);status.addView(statusBadge(item.optString("statusLabel",item.optString("status"))));row.addView(status,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));if(!"pending".equals(item.optString("status")))return;
  LinearLayout actions=row(8);Button approve=chipButton("Setujui"),reject=chipButton("Tolak");actions.addView(approve,weightWrap(1));actions.addView(reject,weightWrap(1));row.addView(actions,matchWrap());Runnable hide=()->actions.setVisibility(View.GONE);
  approve.setOnClickListener(v->decideLeave(item.optString("id"),"approved",false,"Disetujui",status,hide));reject.setOnClickListener(v->decideLeave(item.optString("id"),"rejected",true,"Ditolak",status,hide));
 }
 void decideLeave(String id,String status,boolean noteRequired,String label,FrameLayout host,Runnable hide){
  EditText note=inputMultiline(noteRequired?"Alasan penolakan":"Catatan (opsional)","");LinearLayout f=dialogForm();fields(f,"Catatan",note);AlertDialog d=editor((noteRequired?"Tolak":"Setujui")+" Izin",f);
  open(d,new MainActivityLeaveDecisionShowListener(this,d,note,id,status,noteRequired,label,host,hide));
 }
 static void onLeaveDecisionShown(MainActivity a,AlertDialog d,EditText note,String id,String status,boolean noteRequired,String label,FrameLayout host,Runnable hide,DialogInterface shown){d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
  if(a.fails(noteRequired&&a.value(note).isEmpty(),"Alasan penolakan wajib diisi."))return;
  a.send(d,"schoolAdminDecideLeave",a.put(a.put(a.put(a.auth(),"id",id),"status",status),"note",a.value(note)),"Pengajuan izin "+label.toLowerCase(Locale.ROOT)+".",r->{host.removeAllViews();host.addView(a.statusBadge(label));hide.run();});});}
 static void onProcurementEditorShown(MainActivity a,AlertDialog d,EditText name,EditText quantity,EditText unit,EditText price,EditText supplier,boolean editing,JSONObject item,Spinner status,EditText notes,DialogInterface shown){d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
  if(a.fails(a.value(name).isEmpty()||a.value(quantity).isEmpty()||a.value(unit).isEmpty()||a.value(price).isEmpty()||a.value(supplier).isEmpty(),"Lengkapi barang, jumlah, satuan, harga dan pemasok.")||a.fails(a.decimal(quantity)==null||a.decimal(price)==null,"Jumlah dan harga harus angka."))return;
  JSONObject p=a.auth();a.put(p,"itemName",a.value(name));a.put(p,"quantity",a.decimal(quantity));a.put(p,"unit",a.value(unit));a.put(p,"estimatedPrice",a.decimal(price));a.put(p,"supplier",a.value(supplier));if(editing)a.put(p,"id",item.optInt("id"));a.put(p,"status",status.getSelectedItem());a.put(p,"notes",a.value(notes));
  a.send(d,"schoolAdminSaveProcurement",p,"Pengadaan tersimpan.",r->a.showSchoolAdminCollection("procurement"));});}
 static void onRecruitmentEditorShown(MainActivity a,AlertDialog d,String collection,JSONObject item,String category,Spinner status,EditText title,EditText detail,EditText description,DialogInterface shown){d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
  if(a.fails(a.value(title).isEmpty(),"Judul wajib diisi."))return;
  JSONObject p=a.auth();a.put(p,"collection",collection);a.put(p,"id",item.optInt("id"));a.put(p,"category",category);a.put(p,"status",status.getSelectedItem());a.put(p,"title",a.value(title));a.put(p,"detail",a.value(detail));a.put(p,"description",a.value(description));
  a.send(d,"schoolAdminSaveRecord",p,"Data tersimpan.",r->a.showSchoolAdminCollection(collection));});}

 /** The school admin's "Profil Sekolah": the 11 profile fields, saved into the stored bootstrap. */
 void showSchoolProfile(){
  JSONObject school=session.schoolAdmin().optJSONObject("school");if(school==null)school=new JSONObject();EditText[] e=new EditText[11];LinearLayout f=dialogForm();
  for(int i=0;i<11;i++){e[i]=inputValue(SCHOOL_FIELDS[i][1],school.optString(SCHOOL_FIELDS[i][0]),false);f.addView(captioned(SCHOOL_FIELDS[i][1],e[i]),top(dp(9)));}
  AlertDialog d=editor("Profil Sekolah",f);open(d,new MainActivitySchoolProfileShowListener(this,d,e[0],e[1],e[2],e[3],e[4],e[5],e[6],e[7],e[8],e[9],e[10]));
 }
 static void onSchoolProfileShown(MainActivity a,AlertDialog d,EditText name,EditText npsn,EditText address,EditText city,EditText province,EditText postalCode,EditText phone,EditText email,EditText website,EditText headmasterName,EditText headmasterNip,DialogInterface shown){d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new MainActivitySchoolProfileSaveListener(a,name,npsn,address,city,province,postalCode,phone,email,website,headmasterName,headmasterNip,d));}
 static void onSchoolProfileSave(MainActivity a,EditText name,EditText npsn,EditText address,EditText city,EditText province,EditText postalCode,EditText phone,EditText email,EditText website,EditText headmasterName,EditText headmasterNip,AlertDialog d,View v){
  if(a.fails(a.value(name).isEmpty()||a.value(npsn).isEmpty(),"Nama sekolah dan NPSN wajib diisi."))return;EditText[] e={name,npsn,address,city,province,postalCode,phone,email,website,headmasterName,headmasterNip};JSONObject p=a.auth();for(int i=0;i<11;i++)a.put(p,SCHOOL_FIELDS[i][0],a.value(e[i]));
  a.send(d,"schoolAdminSaveSchoolProfile",p,"Profil sekolah tersimpan.",r->{a.session.updateSchoolAdmin(r.optJSONObject("bootstrap"));a.showHome();});}

 LinearLayout appointmentList;
 /** BK home: the appointments of the context, refilled when the context is refreshed; a tap opens the appointment's editor. */
 void bkAppointments(){add(text("Jadwal Konseling",16,NAVY,true),14);appointmentList=column(0);add(appointmentList);fillAppointments();}
 void fillAppointments(){
  appointmentList.removeAllViews();JSONArray list=session.bkTeacherContext().optJSONArray("appointments");if(list==null||list.length()==0){appointmentList.addView(caption("Belum ada pengajuan konseling."));return;}
  for(int i=0;i<list.length();i++){JSONObject x=list.optJSONObject(i),student=x.optJSONObject("student");LinearLayout c=itemCard(student==null?"Siswa":student.optString("name"),x.optString("date")+" "+x.optString("time")+" • "+x.optString("sessionType"));
   c.addView(statusBadge(x.optString("status","Menunggu")),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));c.setOnClickListener(v->appointmentEditor(x));appointmentList.addView(c,top(dp(8)));}
 }
 void appointmentEditor(JSONObject x){
  JSONObject student=x.optJSONObject("student")==null?new JSONObject():x.optJSONObject("student");EditText date=inputValue("YYYY-MM-DD",x.optString("date"),false),kelas=inputValue("Kelas",x.optString("studentClass",student.optString("kelas")),false),note=inputMultiline("Catatan konselor",x.optString("note"));
  Spinner type=spinner(new String[]{"Konseling individu","Konsultasi singkat","Konseling kelompok"},x.optString("sessionType")),topic=spinner(new String[]{"Belajar dan akademik","Relasi pertemanan","Pengembangan diri","Rencana karier","Lainnya"},x.optString("topic")),time=spinner(new String[]{"08:00","09:00","10:00","11:00","13:00","14:00"},x.optString("time")),status=spinner(new String[]{"Menunggu","Disetujui","Ditolak"},x.optString("status"));
  LinearLayout f=dialogForm();fields(f,"Tanggal",date,"Jenis Sesi",type,"Topik",topic,"Kelas",kelas,"Jam",time,"Status",status,"Catatan",note);AlertDialog d=editor("Jadwal Konseling • "+student.optString("name"),f);
  open(d,new MainActivityAppointmentEditorShowListener(this,d,date,x,student,type,topic,kelas,time,status,note));
 }
 static void onAppointmentEditorShown(MainActivity a,AlertDialog d,EditText date,JSONObject appointment,JSONObject student,Spinner type,Spinner topic,EditText kelas,Spinner time,Spinner status,EditText note,DialogInterface shown){d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
  if(a.fails(!a.isDate(a.value(date)),"Tanggal harus berformat YYYY-MM-DD."))return;
  JSONObject p=a.auth();a.put(p,"date",a.value(date));a.put(p,"id",appointment.optInt("id"));a.put(p,"studentId",student.optInt("id"));a.put(p,"sessionType",type.getSelectedItem());a.put(p,"topic",topic.getSelectedItem());a.put(p,"studentClass",a.value(kelas));a.put(p,"time",time.getSelectedItem());a.put(p,"status",status.getSelectedItem());a.put(p,"note",a.value(note));
  a.send(d,"bkTeacherSaveAppointment",p,"Jadwal konseling diperbarui.",r->a.showHome());});}

 // helpers of the screens above
 /** A collection list: the action's items[] as rows (title, subtitle); row() hooks each row's editor or actions. */
 void showCollectionList(String title,String subtitle,String action,JSONObject body,String addLabel,Runnable onAdd,BiConsumer<JSONObject,LinearLayout> row){
  buildShell(title,subtitle);if(addLabel!=null){Button b=button(addLabel,true);b.setOnClickListener(v->onAdd.run());add(b);}
  load(action,body,(host,r)->section(host,null,r.optJSONArray("items"),item->{LinearLayout c=itemCard(item.optString("title"),item.optString("subtitle"));row.accept(item,c);return c;}));
 }
 /** Adds a column with loading dots until the action answers, then fills it through render (or shows the error). */
 void load(String action,JSONObject body,BiConsumer<LinearLayout,JSONObject> render){LinearLayout host=column(0);host.addView(new LoadingDotsView(this),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(48)));add(host);
  ApiClient.postMain(action,body,new ApiClient.JsonCallback(){@Override public void onSuccess(JSONObject r){host.removeAllViews();render.accept(host,r);}@Override public void onError(String m){host.removeAllViews();host.addView(caption(m));}});}
 void section(LinearLayout host,String title,JSONArray items,Function<JSONObject,View> row){if(title!=null)host.addView(text(title,16,NAVY,true),top(dp(14)));if(items==null||items.length()==0)host.addView(caption("Belum ada data."),top(dp(6)));for(int i=0;items!=null&&i<items.length();i++)host.addView(row.apply(items.optJSONObject(i)),top(dp(8)));}
 LinearLayout itemCard(String title,String subtitle){LinearLayout c=card();c.addView(text(title,14,TEXT,true));if(!subtitle.isEmpty())c.addView(caption(subtitle));return c;}
 TextView statusBadge(String label){return badge(label,"Disetujui".equals(label)?GREEN:"Ditolak".equals(label)?RED:AMBER);}
 AlertDialog editor(String title,LinearLayout form){return new AlertDialog.Builder(this).setTitle(title).setView(wrapDialog(form)).setNegativeButton("Batal",null).setPositiveButton("Simpan",null).create();}
 void open(AlertDialog d,DialogInterface.OnShowListener listener){d.setOnShowListener(listener);d.show();styleRetroDialogButtons(d);}
 void fields(LinearLayout form,Object... pairs){for(int i=0;i<pairs.length;i+=2)form.addView(captioned((String)pairs[i],(View)pairs[i+1]),top(dp(9)));}
 /** An editor's save: Simpan stays disabled while sending; success closes the dialog, tells and goes on; an error re-enables it. */
 void send(AlertDialog d,String action,JSONObject body,String message,Consumer<JSONObject> next){Button save=d.getButton(AlertDialog.BUTTON_POSITIVE);save.setEnabled(false);
  ApiClient.postMain(action,body,new ApiClient.JsonCallback(){@Override public void onSuccess(JSONObject r){d.dismiss();done(message);next.accept(r);}@Override public void onError(String m){save.setEnabled(true);toast(m);}});}
 boolean fails(boolean invalid,String message){if(invalid)toast(message);return invalid;}
 JSONArray academic(String key){JSONArray a=session.academicCache().optJSONArray(key);return a==null?new JSONArray():a;}
 Spinner pick(JSONArray items,int id){String[] names=new String[items.length()];String selected=null;for(int i=0;i<names.length;i++){names[i]=items.optJSONObject(i).optString("name");if(items.optJSONObject(i).optInt("id")==id)selected=names[i];}return spinner(names,selected);}
 int idAt(JSONArray items,Spinner s){JSONObject o=items.optJSONObject(s.getSelectedItemPosition());return o==null?0:o.optInt("id");}
 String title(String[][] names,String key){for(String[] n:names)if(n[0].equals(key))return n[1];return key;}
 String today(){return new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date());}
 boolean isDate(String s){return s.matches("\\d{4}-(0[1-9]|1[0-2])-(0[1-9]|[12]\\d|3[01])");}
 boolean isTime(String s){return s.matches("([01]?\\d|2[0-3]):[0-5]\\d");}
 int whole(EditText e){try{return Integer.parseInt(value(e));}catch(NumberFormatException x){return -1;}}
 Double decimal(EditText e){try{return Double.valueOf(value(e));}catch(NumberFormatException x){return null;}}
 /** Refreshes the academic data (classes, subjects, students, schedules) the editors and the bells read, then goes on. */
 void reloadAcademic(Runnable after){boolean student=session.isStudent();ApiClient.postMain(student?"studentData":portalAction("schoolEmployeeAcademicData"),auth(),new ApiClient.JsonCallback(){
  @Override public void onSuccess(JSONObject r){if(student)session.updateStudent(r.optJSONObject("student"));session.updateAcademicCache(r);if(after!=null)after.run();}
  @Override public void onError(String m){toast(m);if(after!=null)after.run();}});}

 // ---- shared helpers (also used by ExtracurricularAttendanceCallback, SuratTugasEditorCallback and SaveResultCallback) ----
 LinearLayout dialogForm(){LinearLayout form=column(0);form.setPadding(dp(20),dp(8),dp(20),dp(4));return form;}
 TextView label(String t,int sp,int color,boolean bold){return text(t,sp,color,bold);}
 Button chipButton(String t){Button b=button(t,false);b.setTextSize(12);b.setMinHeight(dp(40));b.setMinimumHeight(dp(40));return b;}
 LinearLayout.LayoutParams weightWrap(float w){return new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,w);}
 LinearLayout.LayoutParams matchWrap(){return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);}
 LinearLayout.LayoutParams top(int px){LinearLayout.LayoutParams p=matchWrap();p.topMargin=px;return p;}
 JSONObject put(JSONObject o,String k,Object v){try{o.put(k,v);}catch(Exception ignored){}return o;}
 interface StatusListener{void onStatus(String status);}
 /** A student row with the chips H/I/S/A; the initial status starts highlighted and a tap reports the chosen one. */
 View attendanceRow(JSONObject item,String initial,StatusListener listener){
  LinearLayout row=card();row.addView(text(item.optString("name"),14,TEXT,true));row.addView(caption(item.optString("nis")+" • "+item.optString("className")));
  LinearLayout chips=row(6);Button[] buttons=new Button[4];String[] codes={"H","I","S","A"};
  for(int i=0;i<4;i++){String code=codes[i];Button chip=chipButton(code);buttons[i]=chip;chip.setOnClickListener(v->{for(int j=0;j<4;j++)highlight(buttons[j],codes[j].equals(code));listener.onStatus(code);});highlight(chip,code.equals(initial));chips.addView(chip,weightWrap(1));}
  row.addView(chips,matchWrap());return row;
 }
 private void highlight(Button chip,boolean on){chip.setTextColor(on?0xFFFFFFFF:NAVY);chip.setBackground(round(on?BLUE:0xFFF3F7FA,on?BLUE:BORDER,15));}
 int countUnselected(Map<Integer,String> m){int n=0;for(String s:m.values())if(s==null||s.isEmpty())n++;return n;}
 View wrapDialog(View content){ScrollView scroll=new ScrollView(this);scroll.addView(content);return scroll;}
 void styleRetroDialogButtons(AlertDialog d){for(int which:new int[]{AlertDialog.BUTTON_POSITIVE,AlertDialog.BUTTON_NEGATIVE}){Button b=d.getButton(which);if(b==null)continue;b.setBackgroundResource(R.drawable.bg_retro_dialog_button);b.setTypeface(Typeface.DEFAULT,Typeface.BOLD);b.setAllCaps(false);}}
 JSONObject auth(){return put(new JSONObject(),session.isIndividual()?"firebaseToken":"token",session.token());}
 /** Individual accounts use the teacher actions: schoolEmployeeX becomes teacherX. */
 String portalAction(String x){return session.isIndividual()&&x.startsWith("schoolEmployee")?"teacher"+x.substring("schoolEmployee".length()):x;}
 EditText inputValue(String hint,String value,boolean numeric){EditText e=input(hint);e.setText(value==null?"":value);if(numeric)e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);return e;}
 EditText inputMultiline(String hint,String value){EditText e=multiline(hint,4);e.setText(value==null?"":value);return e;}
 String value(EditText e){return e.getText().toString().trim();}
 Spinner spinner(String[] items,String selected){Spinner s=new Spinner(this);s.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,items));for(int i=0;i<items.length;i++)if(items[i].equals(selected))s.setSelection(i);return s;}
 View captioned(String caption,View field){LinearLayout box=column(0);box.addView(label(caption,11,MUTED,true));box.addView(field,top(dp(4)));box.setPadding(0,dp(8),0,0);return box;}
 View captionedMultiline(String caption,EditText field){return captioned(caption,field);}
}
