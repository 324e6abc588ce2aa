/*
 * Gives portal screens an edge-to-edge window and a shared page shell: a white top bar with back
 * arrow, title and one-line subtitle, a thin indeterminate progress strip, a scrolling content
 * column and an optional bottom bar. It also supplies helpers that build styled text, cards,
 * badges, buttons, inputs and drawables sized in dp. A subclass calls buildShell first, because
 * page, content and progress only exist afterwards. It then fills the screen through add, loading,
 * setBottomBar, errorCard and saveBytes. Lifecycle callbacks are forwarded to an update reminder
 * created in onCreate.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;

abstract class NativePortalActivityBase extends FragmentActivity {
 /**
  * Shared ARGB palette for the helpers. badge compares its colour argument against GREEN, RED and
  * AMBER by value to pick a pale fill.
  */
 static final int NAVY=0xFF083B73,BLUE=0xFF0A84FF,GREEN=0xFF159D66,AMBER=0xFFB7791F,RED=0xFFD44949,TEXT=0xFF142A3B,MUTED=0xFF67798A,BORDER=0xFFD7E2EA,SURFACE=0xFFF6F9FC;
 /**
  * page is the vertical column under root, and content is the column inside the scroll view.
  * These, progress and root stay null until buildShell runs, and bottomBar is whichever view
  * setBottomBar last attached.
  */
 LinearLayout page,content;FrameLayout root;ProgressBar progress;View bottomBar;private NativePortalUpdateReminder appUpdateReminder;
 /**
  * With decor fitting off, the layout draws behind transparent status and navigation bars, so
  * buildShell's insets listener must add the padding back. Light bar flags ask for dark system
  * icons, and the navigation-bar variant is only applied on API 26 and above.
  */
 @Override protected void onCreate(Bundle b){super.onCreate(b);appUpdateReminder=new NativePortalUpdateReminder(this);WindowCompat.setDecorFitsSystemWindows(getWindow(),false);getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);int flags=View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)flags|=View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;getWindow().getDecorView().setSystemUiVisibility(flags);}
 /**
  * The reminder is told about resume after super, but pause and destroy are forwarded before
  * super, so it acts while the activity is still fully active. The null checks cover callbacks
  * arriving when onCreate did not create it.
  */
 @Override protected void onResume(){super.onResume();if(appUpdateReminder!=null)appUpdateReminder.onResume();}
 @Override protected void onPause(){if(appUpdateReminder!=null)appUpdateReminder.onPause();super.onPause();}
 @Override protected void onDestroy(){if(appUpdateReminder!=null)appUpdateReminder.onDestroy();super.onDestroy();}
 /**
  * Only the request code reaches the reminder; resultCode and data are not passed on.
  */
 @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data);if(appUpdateReminder!=null)appUpdateReminder.onActivityResult(requestCode);} 
 /**
  * Builds the whole view tree and sets it as the content view; it must run before add, loading or
  * setBottomBar. Calling it again replaces root, page, content and progress with fresh views.
  */
 void buildShell(String title,String subtitle){
  root=new FrameLayout(this);root.setBackgroundColor(0xFFF4F7FB);page=new LinearLayout(this);page.setOrientation(LinearLayout.VERTICAL);page.setBackgroundColor(0xFFF4F7FB);
  // The back glyph is a 46dp tap target that routes to onBackPressed. The titles column takes
  // weight 1 so a long subtitle is cut with an ellipsis instead of pushing the bar wider.
  LinearLayout top=row(8);top.setGravity(Gravity.CENTER_VERTICAL);top.setPadding(dp(12),dp(10),dp(14),dp(10));top.setBackgroundColor(Color.WHITE);TextView back=text("‹",32,NAVY,false);back.setGravity(Gravity.CENTER);back.setOnClickListener(v->onBackPressed());top.addView(back,new LinearLayout.LayoutParams(dp(46),dp(46)));LinearLayout titles=column(0);titles.addView(text(title,17,NAVY,true));TextView sub=text(subtitle,10,MUTED,false);sub.setMaxLines(1);sub.setEllipsize(TextUtils.TruncateAt.END);titles.addView(sub);top.addView(titles,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));page.addView(top,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(68)));
  // Hidden by default; loading(true) shows it as a 2dp strip between the top bar and the scroll
  // area.
  progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);progress.setIndeterminate(true);progress.setVisibility(View.GONE);page.addView(progress,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(2)));
  // fillViewport lets short content still fill the screen. The 30dp bottom padding keeps the last
  // card clear of the bottom edge or bar.
  ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);scroll.setClipToPadding(false);scroll.setVerticalScrollBarEnabled(false);content=column(10);content.setPadding(dp(14),dp(14),dp(14),dp(30));scroll.addView(content,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
  // Weight 1 with zero height makes the scroll view take all space left between the top bar and
  // any bottom bar appended later by setBottomBar.
  page.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));root.addView(page,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
  ViewCompat.setOnApplyWindowInsetsListener(root,(v,in)->{Insets bars=in.getInsets(WindowInsetsCompat.Type.systemBars()|WindowInsetsCompat.Type.displayCutout());
   // The bottom padding is the larger of the system-bar and keyboard insets. For example, a 48px
   // navigation bar and a 300px keyboard give 300px, so the bottom bar and inputs sit above the
   // keyboard.
   Insets imeInsets=in.getInsets(WindowInsetsCompat.Type.ime());v.setPadding(bars.left,bars.top,bars.right,Math.max(bars.bottom,imeInsets.bottom));return in;});
  // requestApplyInsets makes the listener run for the freshly set root instead of waiting for the
  // next insets change.
  setContentView(root);ViewCompat.requestApplyInsets(root);}
 /**
  * Does nothing before buildShell. The old bar is removed only while page is still its parent, and
  * it goes after the scroll view so it stays pinned below it. Passing null just detaches the
  * current bar.
  */
 void setBottomBar(View view){if(page==null)return;if(bottomBar!=null&&bottomBar.getParent()==page)page.removeView(bottomBar);bottomBar=view;if(bottomBar!=null)page.addView(bottomBar,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));}
 void clearBottomBar(){if(page!=null&&bottomBar!=null&&bottomBar.getParent()==page)page.removeView(bottomBar);bottomBar=null;}
 /**
  * Both are no-ops before buildShell; clearContent empties only the scroll column, not the top or
  * bottom bars.
  */
 void loading(boolean active){if(progress!=null)progress.setVisibility(active?View.VISIBLE:View.GONE);}void clearContent(){if(content!=null)content.removeAllViews();}
 TextView heading(String value){return text(value,22,NAVY,true);} TextView caption(String value){TextView t=text(value,11,MUTED,false);t.setLineSpacing(0,1.1f);return t;}
 LinearLayout card(){LinearLayout c=column(7);c.setPadding(dp(14),dp(13),dp(14),dp(13));c.setBackground(round(Color.WHITE,BORDER,17));return c;}LinearLayout tintedCard(int fill,int stroke){LinearLayout c=column(7);c.setPadding(dp(14),dp(13),dp(14),dp(13));c.setBackground(round(fill,stroke,17));return c;}
 /**
  * The border keeps the colour's RGB and ORs alpha 0x33 into its masked alpha. For GREEN
  * 0xFF159D66, 0x55159D66 | 0x33000000 gives 0x77159D66. A radius of 999dp rounds the badge into a
  * pill. The value must not be null, since it is upper-cased directly.
  */
 TextView badge(String value,int color){TextView t=text(value.toUpperCase(Locale.ROOT),9,color,true);t.setGravity(Gravity.CENTER);t.setPadding(dp(9),dp(5),dp(9),dp(5));int fill=color==GREEN?0xFFE6F7EF:color==RED?0xFFFFEBEC:color==AMBER?0xFFFFF5DD:0xFFEAF4FF;t.setBackground(round(fill,0x55FFFFFF&color|0x33000000,999));return t;}
 /**
  * Clearing the state list animator and elevation removes the platform button shadow so the flat
  * rounded background shows alone. The 50dp by 48dp minimum keeps the tap target usable.
  */
 Button button(String label,boolean primary){Button b=new Button(this);b.setAllCaps(false);b.setText(label);b.setTextSize(14);b.setTypeface(Typeface.DEFAULT,Typeface.BOLD);b.setTextColor(primary?Color.WHITE:NAVY);b.setGravity(Gravity.CENTER);b.setPadding(dp(16),dp(9),dp(16),dp(10));b.setMinHeight(dp(50));b.setMinimumHeight(dp(50));b.setMinWidth(dp(48));b.setMinimumWidth(dp(48));b.setStateListAnimator(null);b.setElevation(0);b.setBackground(round(primary?BLUE:0xFFF3F7FA,primary?BLUE:BORDER,15));return b;}
 EditText input(String hint){EditText e=new EditText(this);e.setHint(hint);e.setTextSize(13);e.setTextColor(TEXT);e.setHintTextColor(0xFF9AA8B5);e.setSingleLine(true);e.setPadding(dp(12),0,dp(12),0);e.setBackground(round(Color.WHITE,BORDER,12));e.setMinHeight(dp(46));return e;}
 /**
  * Builds on input, then undoes single-line mode. It top-aligns text and sets a multi-line input
  * type with sentence capitalisation.
  */
 EditText multiline(String hint,int lines){EditText e=input(hint);e.setSingleLine(false);e.setGravity(Gravity.TOP|Gravity.START);e.setMinLines(lines);e.setPadding(dp(12),dp(10),dp(12),dp(10));e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);return e;}
 /**
  * text turns null into an empty string. column's pad only sets divider padding on API 29 and
  * above, and row ignores its argument. add relies on content from buildShell and uses
  * WRAP_CONTENT (-2) height with an 8dp top margin. top's height is used as given and its margin
  * is converted to dp.
  */
 TextView text(String value,float sp,int color,boolean bold){TextView t=new TextView(this);t.setText(value==null?"":value);t.setTextSize(sp);t.setTextColor(color);t.setTypeface(Typeface.DEFAULT,bold?Typeface.BOLD:Typeface.NORMAL);return t;}LinearLayout column(int pad){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q&&pad>0)l.setDividerPadding(dp(pad));return l;}LinearLayout row(int pad){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.HORIZONTAL);return l;}void add(View v){content.addView(v,top(-2,8));}void add(View v,int margin){content.addView(v,top(-2,margin));}LinearLayout.LayoutParams top(int height,int margin){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height);p.topMargin=dp(margin);return p;}LinearLayout.LayoutParams wrap(){return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);}GradientDrawable round(int fill,int stroke,int radius){GradientDrawable d=new GradientDrawable();d.setColor(fill);d.setCornerRadius(dp(radius));d.setStroke(dp(1),stroke);return d;}Drawable ripple(Drawable content,int color){return new RippleDrawable(ColorStateList.valueOf(color),content,null);}
 /**
  * Null or blank names become "dalrevia-download", and \ / : * ? " < > | become "_", so "rapor
  * 7/A.pdf" is saved as "rapor 7_A.pdf". Any failure surfaces only as a toast of the exception
  * message.
  */
 void toast(String value){Toast.makeText(this,value==null?"":value,Toast.LENGTH_LONG).show();}void errorCard(String title,String message,Runnable retry){clearContent();LinearLayout card=tintedCard(0xFFFFF5F5,0xFFF0C5C7);card.addView(text(title,17,RED,true));card.addView(caption(message));if(retry!=null){Button button=button("Coba lagi",true);button.setOnClickListener(v->retry.run());card.addView(button,top(dp(45),8));}add(card,2);}void confirm(String title,String message,Runnable ok){new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNegativeButton("Batal",null).setPositiveButton("Lanjutkan",(d,w)->ok.run()).show();}void saveBytes(byte[] data,String mime,String filename){try{String cleanName=filename==null||filename.trim().isEmpty()?"dalrevia-download":filename.replaceAll("[\\\\/:*?\"<>|]","_");
 // From API 29 the file goes through MediaStore into Download/Dalrevia. Older versions write
 // straight to the public folder, overwriting a file of the same name.
 if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){ContentValues values=new ContentValues();values.put(MediaStore.Downloads.DISPLAY_NAME,cleanName);values.put(MediaStore.Downloads.MIME_TYPE,mime==null?"application/octet-stream":mime);values.put(MediaStore.Downloads.RELATIVE_PATH,Environment.DIRECTORY_DOWNLOADS+"/Dalrevia");Uri uri=getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI,values);if(uri==null)throw new Exception("Folder Download belum dapat ditulis.");try(OutputStream out=getContentResolver().openOutputStream(uri)){if(out==null)throw new Exception("File tidak dapat dibuat.");out.write(data);}toast("Tersimpan di Download/Dalrevia/"+cleanName);}else{File directory=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"Dalrevia");if(!directory.exists()&&!directory.mkdirs())throw new Exception("Folder Download belum dapat dibuat.");try(OutputStream stream=new FileOutputStream(new File(directory,cleanName))){stream.write(data);}toast("File tersimpan: "+cleanName);}
 }catch(Exception ex){toast(ex.getMessage());}}
 /**
  * Converts dp to pixels and rounds to nearest; for example, 14dp at density 2.625 gives 36.75,
  * which rounds to 37px.
  */
 int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
}
