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
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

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
  if(session.hasSession()){if(session.biometricEnabled()&&canUnlock())showLock();else enterPortal();return;}
  showChooser();
 }

 // ---- S0 portal chooser ----
 void showChooser(){
  screen="chooser";buildShell(getString(R.string.app_name),"Portal sekolah digital");content.addView(new LoadingDotsView(this),new LinearLayout.LayoutParams(-1,dp(48)));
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
  if(promo!=null&&promo.optBoolean("enabled")){LinearLayout card=tintedCard(0xFFFFF1F2,0xFFF5C2C7);card.addView(badge(promo.optString("badge"),RED));card.addView(text(promo.optString("title"),16,NAVY,true));card.addView(text(promo.optString("price"),18,RED,true));card.addView(caption(promo.optString("subtitle")));add(card,12);}
  add(caption(home.optString("footer")),16);
 }
 View portalTile(int role,String label,String portal){
  LinearLayout tile=card();tile.setGravity(Gravity.CENTER_HORIZONTAL);PortalRoleIconView icon=new PortalRoleIconView(this);icon.setRole(role);tile.addView(icon,new LinearLayout.LayoutParams(dp(72),dp(72)));
  TextView name=text(label,14,NAVY,true);name.setGravity(Gravity.CENTER);tile.addView(name,matchWrap());tile.setOnClickListener(v->openPortal(portal));return tile;
 }
 void openPortal(String portal){
  switch(portal){
   default:showLogin(portal);
  }
 }

 // ---- S1 login ----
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
   View.OnClickListener tab=new MainActivity$$ExternalSyntheticLambda641(this,school,individual,schoolPanel,individualPanel,mode);school.setOnClickListener(tab);individual.setOnClickListener(tab);teacherIndividual=false;
   card.addView(tabs,matchWrap());card.addView(mode);card.addView(schoolPanel,top(dp(8)));card.addView(individualPanel,top(dp(8)));submit.setOnClickListener(new MainActivityClickListener326(this,username,schoolPassword,email,individualPassword,submit));
  }else{
   String[] f=form;EditText id=input(f[2]),password=secret();card.addView(id,top(dp(8)));card.addView(password,top(dp(8)));
   submit.setOnClickListener(v->{if(value(id).isEmpty()||password.getText().length()==0){toast("Lengkapi "+f[2]+" dan kata sandi.");return;}submit.setEnabled(false);submit.setText("Memproses…");
    ApiClient.postMain(f[3],put(put(new JSONObject(),f[4],value(id)),"password",password.getText().toString()),login(submit,true,r->saveLogin(portal,r)));});
  }
  card.addView(submit,top(dp(12)));add(card,2);
 }
 EditText secret(){EditText e=input("Kata sandi");e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);return e;}
 /** The "Akun Sekolah"/"Akun Individu" tabs of the teacher login. */
 static void $r8$lambda$QDZ0UplJRIzA27efgUwc3U_a3tk(MainActivity a,TextView tabSchool,TextView tabIndividual,LinearLayout panelSchool,LinearLayout panelIndividual,TextView modeCaption,View clicked){
  a.teacherIndividual=clicked==tabIndividual;
  for(TextView t:new TextView[]{tabSchool,tabIndividual}){boolean on=(t==tabIndividual)==a.teacherIndividual;t.setTextColor(on?NAVY:MUTED);t.setTypeface(Typeface.DEFAULT,on?Typeface.BOLD:Typeface.NORMAL);}
  panelSchool.setVisibility(a.teacherIndividual?View.GONE:View.VISIBLE);panelIndividual.setVisibility(a.teacherIndividual?View.VISIBLE:View.GONE);
  modeCaption.setText(a.teacherIndividual?"Masuk dengan email dan kata sandi akun individu.":"Masuk dengan NIP/username dari admin sekolah.");
 }
 /** The teacher login's submit: the school account signs in with the main API, the individual one through Firebase first. */
 static void $r8$lambda$VdHpBwIgY_t_CyAtcCnnn5z41qc(MainActivity a,EditText username,EditText schoolPassword,EditText email,EditText individualPassword,Button submit,View v){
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

 // ---- S2 lock, entering the portal, logout ----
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
  screen="";buildShell(getString(R.string.app_name),"Memuat sesi");content.addView(new LoadingDotsView(this),new LinearLayout.LayoutParams(-1,dp(48)));
  FirebaseAuthClient.refresh(session.refreshToken(),new FirebaseAuthClient.Callback(){
   @Override public void onSuccess(JSONObject auth){session.updateIndividualTokens(auth);openSession();}
   @Override public void onError(String message){openSession();}});
 }
 void openSession(){PushNotifications.registerCurrentDevice(this,session);RealtimeSyncJobService.schedulePeriodic(this);if(LessonAlarmScheduler.supports(session))LessonAlarmScheduler.restore(this);showHome();openDestination(getIntent());}
 /** The device is unregistered before clear() wipes its FCM token. */
 void logout(){confirm("Keluar","Sesi portal di perangkat ini akan dihapus.",()->{PushNotifications.unregisterCurrentDevice(this,session);FastImageLoader.remove(this,PHOTO_KEY);session.clear();showChooser();});}

 // ---- homes ----
 void showHome(){
  screen="home";
  if(session.isStudent()){JSONObject s=session.student();homeHeader("Portal Siswa",s.optString("name"),s.optString("kelas"));}
  else if(session.isSchoolAdmin()){JSONObject b=session.schoolAdmin(),school=b.optJSONObject("school"),admin=b.optJSONObject("admin");homeHeader("Portal Sekolah",school==null?"":school.optString("name"),admin==null?"":admin.optString("name"));}
  else if(session.isBkTeacher()){JSONObject user=session.bkTeacherContext().optJSONObject("user");homeHeader("Portal Guru BK",user==null?"":user.optString("name"),user==null?"":user.optString("schoolName"));refreshContext("bkTeacherContext");
   // BK teacher appointments (the teacher screens) go here
  }
  else if(session.isFoundationAdmin()){JSONObject admin=session.foundationContext().optJSONObject("admin");homeHeader("Portal Yayasan",admin==null?"":admin.optString("name"),admin==null?"":admin.optString("email"));refreshContext("foundationContext");
   // foundation screens go here
  }
  else{JSONObject e=session.employee();homeHeader("Portal Guru",e.optString("name"),e.optString("position"));menu("Profil & Kartu",this::showProfile);menu("Premium",this::showPremium);}
  accountCard();
 }
 void homeHeader(String title,String name,String detail){
  buildShell(title,detail);LinearLayout head=tintedCard(NAVY,NAVY);LinearLayout line=row(8);line.setGravity(Gravity.CENTER_VERTICAL);LinearLayout names=column(0);
  names.addView(text(name,18,Color.WHITE,true));names.addView(text(detail,12,0xFFD6E4F5,false));line.addView(names,weightWrap(1));head.addView(line,matchWrap());add(head,2);
  if(session.isBkTeacher())return;
  LinearLayout box=row(4);box.setGravity(Gravity.CENTER_VERTICAL);bell=new NavIconView(this);bell.setType(NavIconView.ACTIVITY);bell.setLightActive(true);bellCount=text("",13,Color.WHITE,true);
  box.addView(bell,new LinearLayout.LayoutParams(dp(40),dp(40)));box.addView(bellCount);box.setOnClickListener(v->showNotifications());line.addView(box);
  updateBell();syncNotifications(null);askNotificationPermission();
 }
 void menu(String label,Runnable open){Button b=button(label,false);b.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);b.setOnClickListener(v->open.run());add(b,6);}
 /** The BK teacher's and the foundation's context is refreshed from the server on every home render. */
 void refreshContext(String action){ApiClient.postMain(action,auth(),new ApiClient.JsonCallback(){
  @Override public void onSuccess(JSONObject r){JSONObject c=r.optJSONObject("context");if(session.isBkTeacher())session.updateBkTeacherContext(c);else if(session.isFoundationAdmin())session.updateFoundationContext(c);}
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

 // ---- S10 notifications, push destinations, in-app broadcasts ----
 NavIconView bell;TextView bellCount;BroadcastReceiver receiver;
 @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);if(session.hasSession()&&!"lock".equals(screen))openDestination(intent);}
 @Override protected void onStart(){
  super.onStart();receiver=new BroadcastReceiver(){@Override public void onReceive(Context context,Intent intent){
   updateBell();if("notifications".equals(screen))renderNotifications();}};
  IntentFilter filter=new IntentFilter(PushNotifications.ACTION_RECEIVED);ContextCompat.registerReceiver(this,receiver,filter,ContextCompat.RECEIVER_NOT_EXPORTED);
 }
 @Override protected void onStop(){unregisterReceiver(receiver);super.onStop();}
 /** The BK student portal's login clears the main session meanwhile. */
 @Override protected void onResume(){super.onResume();if(!screen.isEmpty()&&!"chooser".equals(screen)&&!"login".equals(screen)&&!session.hasSession())showChooser();}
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
   case "attendance":showHome();return;
   case "profile":if(teacher)showProfile();else if(session.isFoundationAdmin())showNotifications();else showHome();return;
   case "subscription":if(teacher)showPremium();else showNotifications();return;
   default:showNotifications();
  }
 }

 // ---- S9 profile and identity card (teacher) ----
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
  form.addView(captioned("Nama",name));form.addView(captioned("NIP",number));form.addView(captioned("Jabatan",position));form.addView(captioned("Email",email));form.addView(captioned("Telepon",phone));form.addView(captioned("Sekolah",school));
  AlertDialog d=new AlertDialog.Builder(this).setTitle("Edit Profil").setView(wrapDialog(form)).setNegativeButton("Batal",null).setPositiveButton("Simpan",null).create();
  d.setOnShowListener(new MainActivityShowListener125(this,d,name,number,position,email,phone,school));d.show();styleRetroDialogButtons(d);
 }
 static void $r8$lambda$9VWXX5oNn_LvwjPL0v7FLV5niuA(MainActivity a,AlertDialog d,EditText name,EditText employeeNumber,EditText position,EditText email,EditText phone,EditText schoolName,DialogInterface shown){
  d.getButton(-1).setOnClickListener(v->{
   if(a.value(name).isEmpty()||a.value(email).isEmpty()){a.toast("Nama dan email wajib diisi.");return;}
   d.getButton(-1).setEnabled(false);JSONObject p=a.auth();String[] keys={"name","employeeNumber","position","email","phone","schoolName"};EditText[] fields={name,employeeNumber,position,email,phone,schoolName};for(int i=0;i<keys.length;i++)a.put(p,keys[i],a.value(fields[i]));
   ApiClient.postMain(a.portalAction("schoolEmployeeSaveProfile"),p,new ApiClient.JsonCallback(){
    @Override public void onSuccess(JSONObject r){a.session.updateEmployee(r.optJSONObject("employee"));d.dismiss();a.done("Profil diperbarui.");a.showProfile();}
    @Override public void onError(String message){d.getButton(-1).setEnabled(true);a.toast(message);}});});
 }

 // ---- S12 premium (teacher) ----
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

 // ---- shared helpers (also used by MainActivity$129, SuratTugasEditorCallback and SaveResultCallback) ----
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
