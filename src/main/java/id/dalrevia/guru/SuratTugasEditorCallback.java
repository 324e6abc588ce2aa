/*
 * Shows the create or edit dialog for an assignment letter once the employee list has loaded.
 * onSuccess builds recipient labels, preselects a matching employee, fills the form from item and
 * opens the dialog. The show listener then replaces the positive button's click with save. save
 * checks required fields, builds the payload and posts it, and SaveResultCallback dismisses the
 * dialog only after the server succeeds.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity a provides every widget, toast and request helper used here. item is the letter
 * being edited, or an empty object for a new one.
 */
class SuratTugasEditorCallback implements ApiClient.JsonCallback{
final MainActivity a; final JSONObject item;
SuratTugasEditorCallback(MainActivity activity,JSONObject object){a=activity;item=object;}
/**
 * Without at least one employee the dialog is not opened, since the recipient spinner would have
 * nothing to select.
 */
@Override public void onSuccess(JSONObject r){final JSONArray staff=r.optJSONArray("employees"); if(staff==null||staff.length()==0){a.toast("Tambahkan pegawai aktif terlebih dahulu.");return;}
// recipientIds is a comma list, and the last employee whose id appears in it is preselected. For
// "4,9" with id 9 at index 2 and id 4 at index 5, index 5 wins. With no match, or no recipientIds
// at all, the first employee stays selected.
final String[] staffLabels=new String[staff.length()]; String targetIds=item.optString("recipientIds"); int selected=0; for(int i=0;i<staff.length();i++){JSONObject member=staff.optJSONObject(i);staffLabels[i]=member==null?"Pegawai":member.optString("fullName","Pegawai")+" • "+member.optString("employeeNumber");if(member!=null&&Arrays.asList(targetIds.split(",")).contains(String.valueOf(member.optInt("id"))))selected=i;}
LinearLayout f=a.dialogForm(); EditText subject=a.inputValue("Perihal tugas",item.optString("subject"),false),place=a.inputValue("Tempat",item.optString("assignmentPlace"),false);
// A new letter starts today in yyyy-MM-dd, and a missing end date copies whatever the start field
// already holds.
String today=new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date());EditText start=a.inputValue("YYYY-MM-DD",item.optString("assignmentStart",today),false),end=a.inputValue("YYYY-MM-DD",item.optString("assignmentEnd",a.value(start)),false),body=a.inputMultiline("Isi dan rincian penugasan",item.optString("content"));Spinner staffSpinner=a.spinner(staffLabels,staffLabels[0]);staffSpinner.setSelection(selected);
f.addView(a.captioned("Perihal",subject));f.addView(a.captioned("Penerima",staffSpinner),a.top(a.dp(9)));f.addView(a.captioned("Tempat",place),a.top(a.dp(9)));f.addView(a.captioned("Tanggal Mulai",start),a.top(a.dp(9)));f.addView(a.captioned("Tanggal Selesai",end),a.top(a.dp(9)));f.addView(a.captionedMultiline("Isi Surat",body),a.top(a.dp(9)));
// The positive button gets a null listener here and is rewired on show, so a failed check or
// failed request does not close the dialog.
final JSONObject current=item; AlertDialog dialog=new AlertDialog.Builder(a).setTitle(item.length()==0?"Buat Surat Tugas":"Edit Surat Tugas").setView(a.wrapDialog(f)).setNegativeButton("Batal",null).setPositiveButton("Simpan Draft",null).create();
dialog.setOnShowListener(onShow(dialog,subject,body,staff,staffSpinner,current,place,start,end));dialog.show();a.styleRetroDialogButtons(dialog);}
/** The editor's show listener: it installs save() on Simpan Draft. SuratTugasEditCallback answers its own forwarding class. */
DialogInterface.OnShowListener onShow(AlertDialog dialog,EditText subject,EditText body,JSONArray staff,Spinner staffSpinner,JSONObject current,EditText place,EditText start,EditText end){return shown->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->save(dialog,subject,body,staff,staffSpinner,current,place,start,end));}
/**
 * Only subject and body are required; place and dates are sent as typed. One recipient id goes in
 * an array, taken from the spinner position. A new letter's id comes from optInt and is 0, and
 * letterType defaults to Surat Tugas.
 */
void save(AlertDialog dialog,EditText subject,EditText body,JSONArray staff,Spinner staffSpinner,JSONObject current,EditText place,EditText start,EditText end){if(a.value(subject).isEmpty()||a.value(body).isEmpty()){a.toast("Perihal dan isi surat wajib diisi.");return;}JSONObject selectedStaff=staff.optJSONObject(staffSpinner.getSelectedItemPosition());JSONArray recipients=new JSONArray();if(selectedStaff!=null)recipients.put(selectedStaff.optInt("id"));JSONObject payload=a.auth();a.put(payload,"id",current.optInt("id"));a.put(payload,"letterNumber",current.optString("letterNumber"));a.put(payload,"letterType",current.optString("letterType","Surat Tugas"));a.put(payload,"subject",a.value(subject));a.put(payload,"assignmentPlace",a.value(place));a.put(payload,"assignmentStart",a.value(start));a.put(payload,"assignmentEnd",a.value(end));a.put(payload,"content",a.value(body));a.put(payload,"recipientIds",recipients);ApiClient.postMain("schoolAdminSaveLetter",payload,new SaveResultCallback(this,dialog));}
/**
 * If loading the employee list fails, only a toast appears and no editor opens.
 */
@Override public void onError(String message){a.toast(message);}}
