package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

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
   case "bk_student":startActivity(new Intent(this,BkStudentNativeActivity.class));break;
   case "ppdb":startActivity(new Intent(this,PpdbNativeActivity.class));break;
   default:showLogin(portal);
  }
 }

 // ---- S1 login ----
 void showLogin(String portal){
  screen="login";buildShell("Masuk","Portal "+portal);
 }

 @Override public void onBackPressed(){if("login".equals(screen)){showChooser();return;}super.onBackPressed();}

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
